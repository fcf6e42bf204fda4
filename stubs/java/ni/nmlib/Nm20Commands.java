/* Stand-in for the NM library's Node Manager 2.0 command set: statistics and capabilities by domain. */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Nm20Commands extends Nm15Commands {
    private volatile boolean nmSupportsThermalStats = false;

    public boolean isNmSupportsThermalStats() {
        return nmSupportsThermalStats;
    }

    public void setIsNmSupportsThermalStats(boolean supported) {
        nmSupportsThermalStats = supported;
    }

    /**
     * Get NM Statistics (0xC8): mode (0x10 added for per-policy statistics), domain (bit 7 per
     * component), policy id. The reply holds current, min, max and average (2 bytes each, LSB first),
     * timestamp 4, reporting period 4 and status 1.
     */
    public void getNodeManagerStatistics(boolean global, byte policyId, byte mode, boolean perComponent, byte domainId, NodeCommEventHandler handler) {
        nmRequest(handler, 0xC8, (byte) (global ? mode : mode | 0x10), (byte) (perComponent ? domainId | 0x80 : domainId), policyId);
    }

    /** Get NM Capabilities (0xC9) of the platform domain for a policy trigger type. */
    public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler handler) {
        getNodeManagerCapabilities(trigger, (byte) 0, handler);
    }

    /** Get NM Capabilities (0xC9): domain, trigger type, policy type power control (0x10). */
    public void getNodeManagerCapabilities(byte trigger, byte domainId, NodeCommEventHandler handler) {
        nmRequest(handler, 0xC9, domainId, trigger, (byte) 0x10);
    }

    /**
     * Set NM Policy (0xC1): domain (0x10 enabled: a policy without a power limit only carries
     * statistics settings and stays disabled), policy id, trigger type with the configuration
     * action in bit 4 (1 add or modify, 0 remove) and the aggressive correction in bits 5-6, no
     * exception actions, power limit 2, correction time 4 (ms), trigger limit 2, reporting period 2 (s).
     */
    public void setNodeManagerPolicy(byte domainId, byte policyId, byte trigger, boolean remove, int aggressive,
            int powerLimit, int correctionTime, int reportingPeriod, NodeCommEventHandler handler) {
        nmRequest(handler, 0xC1, (byte) (powerLimit > 0 ? domainId | 0x10 : domainId), policyId, (byte) (trigger | (remove ? 0 : 0x10) | aggressive << 5), (byte) 0,
                (byte) powerLimit, (byte) (powerLimit >> 8), (byte) correctionTime, (byte) (correctionTime >> 8),
                (byte) (correctionTime >> 16), (byte) (correctionTime >> 24), (byte) 0, (byte) 0,
                (byte) reportingPeriod, (byte) (reportingPeriod >> 8));
    }

    /** The id of the policy that carries a domain's statistics settings. */
    public byte getPowerStatisticsPolicyId(byte domainId) {
        return (byte) (0x20 + domainId);
    }

    /** Current, min, max, average and reporting period of a statistics reply whose status says available. */
    public static int[] statistics(Object reply) throws PluginOperationFailedException {
        byte[] data = ((IpmiPayloadResponse) reply).getAddData();
        if (data.length != 3 + 17 || (data[3 + 16] & 0x40) == 0) {
            throw new PluginOperationFailedException("NM statistics not available: " + reply);
        }
        return new int[] {ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3), ByteArrayUtil.int2FromByteArrayLsbFirst(data, 5),
                ByteArrayUtil.int2FromByteArrayLsbFirst(data, 7), ByteArrayUtil.int2FromByteArrayLsbFirst(data, 9),
                ByteArrayUtil.intFromByteArrayLsbFirst(data, 15)};
    }
}
