/* Stand-in for the NM library's Node Manager 3.0 command set. */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm30Commands extends Nm20Commands {
    public int nodeMinCorrectionTime;
    public int nodeMinAvgPeriodSecs;
    public PowerDrawRange nodePowerDrawRange = new PowerDrawRange();
    /** Whether the platform limit is taken at the power input (limiting scope bit 7 clear). */
    private volatile boolean pin;

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    /** Get CUPS Capabilities (0x64): reply IANA id + 4. */
    public void getNodeManagerCupsCapabilities(NodeCommEventHandler handler) {
        nmRequest(handler, 0x64);
    }

    /** Get NM Power Range (0xCC) of a domain: min, min limit, max limit, max, efficient, 2 bytes each. */
    public void getNodeManagerPowerRange(byte domainId, NodeCommEventHandler handler) {
        nmRequest(handler, 0xCC, domainId);
    }

    /** Set NM Power Draw Range (0xCB) of the platform: min and max watts, LSB first. */
    public void setNodeManagerPowerDrawRange(int min, int max, NodeCommEventHandler handler) {
        nmRequest(handler, 0xCB, (byte) 0, (byte) min, (byte) (min >> 8), (byte) max, (byte) (max >> 8));
    }

    /** The id of the power limiting policy of a domain. */
    public byte getPowerControlPolicyId(byte domainId) {
        return (byte) (0x10 + domainId);
    }

    /** Platform Characterization Launch (0x60): launch (1) on the platform domain. */
    public void launchPlatformCharacterization(NodeCommEventHandler handler) {
        nmRequest(handler, 0x60, (byte) 1, (byte) 0);
    }

    /** Set CUPS Configuration (0x66): enable (1) or disable (0) CUPS. */
    public void setNodeManagerCupsConfiguration(boolean enable, NodeCommEventHandler handler) {
        nmRequest(handler, 0x66, (byte) (enable ? 1 : 0));
    }

    /** Get CUPS Data (0x65), dynamic load factors: CPU, memory and IO use in percent, 2 bytes each, 0xFFFF when not valid. */
    public void getNodeManagerCupsData(NodeCommEventHandler handler) {
        nmRequest(handler, 0x65, (byte) 2);
    }

    private static byte[] ids(int[] ids) {
        byte[] data = new byte[ids.length * 2];
        for (int i = 0; i < ids.length; i++) {
            data[2 * i] = (byte) ids[i];
            data[2 * i + 1] = (byte) (ids[i] >> 8);
        }
        return data;
    }

    /** Telemetry hub reset (0xF0): the item ids to collect from now on, 2 bytes each. */
    public void resetTelemetryHub(int[] itemIds, NodeCommEventHandler handler) {
        nmRequest(handler, 0xF0, ids(itemIds));
    }

    /** Telemetry hub read (0xF1): the item ids, 2 bytes each; the reply holds their raw values, 4 bytes each. */
    public void readTelemetryHub(int[] itemIds, NodeCommEventHandler handler) {
        nmRequest(handler, 0xF1, ids(itemIds));
    }

    /** CPU telemetry (0xF2): per CPU package power (W) and temperature (C), 2 bytes each; answers them by name. */
    public void getPccData(NodeCommEventHandler handler) {
        getIpmiInstance().submit(handler, () -> {
            byte[] data = nmExchange(0xF2);
            Map<String, Integer> pcc = new LinkedHashMap<>();
            for (int offset = 3; offset + 4 <= data.length; offset += 4) {
                pcc.put("CPU" + (offset - 3) / 4 + " power", ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset));
                pcc.put("CPU" + (offset - 3) / 4 + " temperature", ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset + 2));
            }
            return pcc;
        });
    }

    /** An OEM inventory request for one category; the reply holds the items as length-prefixed texts. */
    public void getOemInventory(int netFn, int cmd, byte category, NodeCommEventHandler handler) {
        getIpmiInstance().submit(handler, () -> new IpmiPayloadResponse(getIpmiInstance().exchange(netFn, cmd, new byte[] {category})));
    }

    private static void checkDimm(int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
        if (cpuId < 0 || cpuId > 15 || dimmIndex < 0 || dimmIndex > 15) {
            throw new PluginIllegalArgumentException("Invalid CPU " + cpuId + " or DIMM " + dimmIndex);
        }
    }

    /** Optane DIMM identify (0xF3): CPU and DIMM in one byte; answers whether an Optane DIMM sits there. */
    public void identifyOptaneDIMM(NodeCommEventHandler handler, int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
        checkDimm(cpuId, dimmIndex);
        getIpmiInstance().submit(handler, () -> nmExchange(0xF3, (byte) (cpuId << 4 | dimmIndex))[3] == 1);
    }

    /** Optane DIMM health (0xF4): status (0 normal) and the fault description. */
    public void getOptaneDIMMHealth(NodeCommEventHandler handler, int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
        checkDimm(cpuId, dimmIndex);
        getIpmiInstance().submit(handler, () -> {
            byte[] data = nmExchange(0xF4, (byte) (cpuId << 4 | dimmIndex));
            EntityHealthData health = new EntityHealthData();
            health.setComponentname(Component.OPTANE_DIMM.name());
            health.setStatus((data[3] == 0 ? HEALTHSTATUS.NORMAL : HEALTHSTATUS.ERROR).name());
            health.setDesc(new String(data, 4, data.length - 4, StandardCharsets.UTF_8));
            return health;
        });
    }
}
