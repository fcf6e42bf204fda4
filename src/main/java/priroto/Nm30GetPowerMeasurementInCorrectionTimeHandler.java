/*
 * Asks for the statistics of the domain's power control policy, using the id that
 * getPowerControlPolicyId gives for domainId. The reply goes through the shared readStatistics
 * decoder. One more field, the reporting period, is read from the same bytes into
 * PowerMeasurementData before the data reaches the caller.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads the power of a domain over its power limiting policy's correction time: the per-policy NM
 * statistics (mode 0x11) of that policy. A domain without a policy answers the node's error.
 */
public class Nm30GetPowerMeasurementInCorrectionTimeHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private byte domainId;

    public Nm30GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, byte domainId) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.domainId = domainId;
    }

    public int start() {
        // The first argument is false here, where the platform-domain handlers pass true, and
        // domainId is passed along with the policy id.
        nm30Commands.getNodeManagerStatistics(false, nm30Commands.getPowerControlPolicyId(domainId), (byte)0x01, false, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        int[] values = Nm30GetNodeOutletThermalMeasurementHandler.readStatistics(ipmiPayloadRes, ianaIdBytesLen);
        if (values == null) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("Policy power statistics are not available"));
            return 0;
        }
        PowerMeasurementData power = new PowerMeasurementData();
        power.currentPower = values[0];
        power.minPower = values[1];
        power.maxPower = values[2];
        power.avgPower = values[3];
        // The period is a 4-byte value at +12 to +15, after the four 2-byte words. It stops just
        // short of the status byte at +16 that readStatistics has already checked.
        power.reportingPeriod = ByteArrayUtil.intFromByteArrayLsbFirst(ipmiPayloadRes.getAddData(), ianaIdBytesLen + 12);
        externalEventHandler.handleEvent(power, null);
        return 0;
    }
}
