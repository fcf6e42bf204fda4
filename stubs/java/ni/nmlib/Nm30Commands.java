/* Stand-in for the NM library's Node Manager 3.0 command set. */
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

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

    /** Get NM Policy (0xC2): reply domain, trigger and flags, exceptions, limit 2, correction time 4, trigger limit 2, period 2. */
    public void getNodeManagerPolicy(byte domainId, byte policyId, NodeCommEventHandler handler) {
        nmRequest(handler, 0xC2, domainId, policyId);
    }

    /** Platform Characterization Launch (0x60): launch (1) on the platform domain. */
    public void launchPlatformCharacterization(NodeCommEventHandler handler) {
        nmRequest(handler, 0x60, (byte) 1, (byte) 0);
    }

    public void identifyOptaneDIMM(NodeCommEventHandler handler, int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
        handler.handleEvent(null, new PluginUnsupportedOperationException("Optane DIMM identification"));
    }

    public void getOptaneDIMMHealth(NodeCommEventHandler handler, int cpuId, int dimmIndex) throws PluginIllegalArgumentException {
        handler.handleEvent(null, new PluginUnsupportedOperationException("Optane DIMM health"));
    }

    public void getPccData(NodeCommEventHandler handler) {
        handler.handleEvent(null, new PluginUnsupportedOperationException("PCC data"));
    }
}
