/*
 * Stand-in for the NM library's Node Manager 1.5 command set: the node's IPMI interface, its state
 * (version, connection, model) and the NM requests (netFn 0x2E, Intel's IANA id first), whose
 * replies reach the handler as IpmiPayloadResponse holding the data after the completion code.
 */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Arrays;

import ni.ipmilib.IpmiInterface;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm15Commands {
    private final IpmiInterface ipmi = new IpmiInterface();
    private NodeCapabilities ipmiNodeCapabilities;
    private volatile String nmVersion = "";
    private volatile boolean connectionState = false;
    private volatile String model = "";

    public IpmiInterface getIpmiInstance() {
        return ipmi;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities caps) {
        ipmiNodeCapabilities = caps;
    }

    /** Sends one NM command; the data follows the IANA id 57 01 00. */
    public byte[] nmExchange(int cmd, byte... data) throws Exception {
        byte[] request = new byte[data.length + 3];
        request[0] = 0x57;
        request[1] = 0x01;
        System.arraycopy(data, 0, request, 3, data.length);
        return ipmi.exchange(0x2E, cmd, request);
    }

    public void nmRequest(NodeCommEventHandler handler, int cmd, byte... data) {
        ipmi.submit(handler, () -> new IpmiPayloadResponse(nmExchange(cmd, data)));
    }

    /** True when the node's SDR holds a Node Manager record. */
    public boolean scanNmSdr() {
        return Arrays.stream(ipmi.getSdr()).anyMatch(s -> s.type.equals("nm"));
    }

    /** Without an NM SDR record the ME is asked directly; the BMC stand-in bridges it the same way. */
    public void getNmMEConfig(NodeCommEventHandler handler) {
        getNodeManagerVersion(handler);
    }

    public void getNodeManagerVersion(NodeCommEventHandler handler) {
        nmRequest(handler, 0xCA);
    }

    public String getNmVersion() {
        return nmVersion;
    }

    public void setNmVersion(String nmVersion) {
        this.nmVersion = nmVersion;
    }

    public boolean getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
