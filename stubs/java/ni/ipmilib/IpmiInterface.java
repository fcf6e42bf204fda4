/*
 * Stand-in for the IPMI library's LAN interface. Each request is a UDP datagram to the BMC, here the
 * node stand-in (standin.Node): "user TAB password TAB cipher TAB netFn TAB cmd TAB hex data"; the
 * reply is "completion code TAB hex data". Requests of one node go out one at a time on the node's
 * own thread, and each result or error reaches the handler from there.
 */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpmiInterface {
    /** Decodes the data of a successful reply into what the handler receives. */
    public interface Request {
        Object run() throws Exception;
    }

    private InetAddress address;
    private int port;
    private int timeoutMillis = 3000;
    private String user = "";
    private String password = "";
    private int cipherSuite = -1;
    /** From Get Device ID at connect: firmware at 2..3, manufacturer id at 6..8, product id at 9..10. */
    private byte[] deviceId = new byte[11];
    /** The node's sensor data records, read at connect. */
    private SensorConfig[] sdr = new SensorConfig[0];
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ipmi");
        thread.setDaemon(true);
        return thread;
    });

    public void init(String bmcIp, int bmcPort) throws PluginInitializationException {
        try {
            address = InetAddress.getByName(bmcIp);
        } catch (Exception e) {
            throw new PluginInitializationException("Unknown BMC address " + bmcIp);
        }
        port = bmcPort;
    }

    public void setTimeout(int seconds) {
        timeoutMillis = seconds * 1000;
    }

    /** Node Manager requests are bridged by the BMC itself in this stand-in, so there is nothing to switch. */
    public void setNodeManager(boolean nodeManager) {
    }

    public void setAuthenticationParams(String bmcIp, String user, String password, String bmcKey) {
        setAuthenticationParams(bmcIp, user, password, bmcKey, -1);
    }

    public void setAuthenticationParams(String bmcIp, String user, String password, String bmcKey, int cipherSuite) {
        this.user = user;
        this.password = password;
        this.cipherSuite = cipherSuite;
    }

    /** Runs a request on this node's thread and hands its result or error to the handler. */
    public void submit(NodeCommEventHandler handler, Request request) {
        queue.execute(() -> {
            Object result;
            try {
                result = request.run();
            } catch (Exception e) {
                handler.handleEvent(null, e);
                return;
            }
            handler.handleEvent(result, null);
        });
    }

    /** Sends one request and answers the reply's data, or throws on a timeout or a completion code. */
    public byte[] exchange(int netFn, int cmd, byte[] data) throws PluginCommunicationException, PluginOperationFailedException {
        if (address == null) {
            throw new PluginCommunicationException("IPMI interface not initialised");
        }
        String request = user + "\t" + password + "\t" + cipherSuite + "\t" + netFn + "\t" + cmd + "\t" + HexFormat.of().formatHex(data);
        String[] reply;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            byte[] out = request.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(out, out.length, address, port));
            DatagramPacket in = new DatagramPacket(new byte[65507], 65507);
            socket.receive(in);
            reply = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\t", -1);
        } catch (SocketTimeoutException e) {
            throw new PluginCommunicationException("No answer from " + address.getHostAddress() + ":" + port + " within " + timeoutMillis + " ms");
        } catch (Exception e) {
            throw new PluginCommunicationException(e.toString());
        }
        int completionCode = Integer.parseInt(reply[0], 16);
        if (completionCode != 0) {
            throw new PluginOperationFailedException(String.format("IPMI request %02X/%02X failed with completion code %02X", netFn, cmd, completionCode), (byte) completionCode);
        }
        return HexFormat.of().parseHex(reply[1]);
    }

    private String text(int netFn, int cmd, byte[] data) throws Exception {
        return new String(exchange(netFn, cmd, data), StandardCharsets.UTF_8);
    }

    private String fru(int fruId, String field) throws Exception {
        byte[] name = field.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[name.length + 1];
        data[0] = (byte) fruId;
        System.arraycopy(name, 0, data, 1, name.length);
        return text(0x0A, 0x11, data);
    }

    /** Records are "name,type,reading" separated by ';'. */
    private SensorConfig[] readSdr() throws Exception {
        String records = text(0x0A, 0x23, new byte[0]);
        return Arrays.stream(records.split(";")).filter(r -> !r.isBlank()).map(r -> {
            String[] field = r.split(",");
            SensorConfig sensor = new SensorConfig();
            sensor.name = field[0];
            sensor.type = field[1];
            sensor.reading = Integer.parseInt(field[2].trim());
            return sensor;
        }).toArray(SensorConfig[]::new);
    }

    private boolean hasSensor(String type) {
        return Arrays.stream(sdr).anyMatch(s -> s.type.equals(type));
    }

    /** Logs in (Get Device ID with the credentials) and reads the SDR. */
    public void connect(NodeCommEventHandler handler) {
        submit(handler, () -> {
            deviceId = exchange(0x06, 0x01, new byte[0]);
            sdr = readSdr();
            return true;
        });
    }

    public void disconnect(NodeCommEventHandler handler) {
        submit(handler, () -> exchange(0x06, 0x3C, new byte[0]) != null);
    }

    /** Chassis control is what IPMI itself offers: power on and off. */
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        submit(handler, () -> {
            exchange(0x00, 0x01, new byte[0]);
            NodeCapabilities caps = new NodeCapabilities();
            caps.addCapability(NodeCapabilityType.POWER_ON);
            caps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            caps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            return caps;
        });
    }

    public void setSystemXPolicy(boolean enable, NodeCommEventHandler handler) {
        submit(handler, () -> exchange(0x3A, 0x01, new byte[] {(byte) (enable ? 1 : 0)}) != null);
    }

    /** The monitored sensors of the SDR: every record but the FRU and NM locators. */
    public SensorConfig[] getSensorConfigList(String pluginKey, String model, int manufacturerId, int productId) {
        return Arrays.stream(sdr).filter(s -> !s.type.equals("fru") && !s.type.equals("nm")).toArray(SensorConfig[]::new);
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
        return configList != null && configList.length > 0;
    }

    public boolean initTempHealthMonitor() {
        return hasSensor("temp");
    }

    public boolean initFanFailureMonitor() {
        return hasSensor("fan");
    }

    public boolean initComponentHealthMonitor(String model) {
        return hasSensor("health");
    }

    public SensorConfig[] getSdr() {
        return sdr;
    }

    public int getManufacturerId() {
        return (deviceId[6] & 0xFF) | (deviceId[7] & 0xFF) << 8 | (deviceId[8] & 0xFF) << 16;
    }

    public int getProductId() {
        return (deviceId[9] & 0xFF) | (deviceId[10] & 0xFF) << 8;
    }

    public byte[] getFirmwareVersion() {
        return new byte[] {deviceId[2], deviceId[3]};
    }

    public void getMacAddress(NodeCommEventHandler handler) {
        submit(handler, () -> text(0x0C, 0x02, new byte[] {1, 5}));
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        submit(handler, () -> fru(0, "model"));
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        submit(handler, () -> fru(0, "productSerial"));
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        submit(handler, () -> fru(0, "assetTag"));
    }

    public void getFruData(byte fruId, NodeCommEventHandler handler) {
        submit(handler, () -> {
            FruData data = new FruData();
            data.boardSerialNumber = fru(fruId, "boardSerial");
            data.boardManufacturer = fru(fruId, "boardManufacturer");
            return data;
        });
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        submit(handler, () -> text(0x06, 0x37, new byte[0]));
    }

    public void getRMMInfo(NodeCommEventHandler handler) {
        submit(handler, () -> exchange(0x30, 0x4C, new byte[0]));
    }

    public void getSDRData(NodeCommEventHandler handler) {
        submit(handler, this::readSdr);
    }
}
