/*
 * Follows the same two-phase pattern as the policy-limit handler. start reads the capabilities
 * with phase set to P_CHECK_RANGE. handleEvent checks samplingPeriod against the range in that
 * reply and, if it fits, moves to P_SET_PERIOD and sends a set-policy request for the statistics
 * policy id of domainId. Only the last argument of that request, the period, is non-zero. The
 * second reply reports true, and a node error in either phase goes to the caller and stops the
 * sequence.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Sets the statistics reporting period of a domain. The period is checked against the reporting
 * period range of the domain's NM capabilities, then written through the domain's statistics policy.
 */
public class Nm30SetPowerSamplingPeriodHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private int samplingPeriod;
    private byte domainId;
    enum PHASE {
        P_CHECK_RANGE,
        P_SET_PERIOD
    }
    private PHASE phase;

    public Nm30SetPowerSamplingPeriodHandler(int samplingPeriod, byte domainId, NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.samplingPeriod = samplingPeriod;
        this.domainId = domainId;
    }

    public int start() {
        phase = PHASE.P_CHECK_RANGE;
        nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        switch(phase) {
            case P_CHECK_RANGE:
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
                // This uses the same 18-byte length rule as the capabilities check of the
                // policy-limit handler.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
                    return 0;
                }
                // The min and max reporting periods, in seconds, are at +13 and +15 after the IANA id.
                byte[] data = ipmiPayloadRes.getAddData();
                int minPeriod = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 13);
                int maxPeriod = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 15);
                // The bounds are inclusive. With a range of 1..3600, 60 and 3600 pass, while 0 and
                // 3601 are rejected without sending the set request.
                if (samplingPeriod < minPeriod || samplingPeriod > maxPeriod) {
                    externalEventHandler.handleEvent(null, new PluginIllegalArgumentException("Sampling period " + samplingPeriod
                            + " is out of the range " + minPeriod + ".." + maxPeriod));
                    return 0;
                }
                // phase is set before sending, so the reply is handled in P_SET_PERIOD.
                phase = PHASE.P_SET_PERIOD;
                // getPowerStatisticsPolicyId is used here rather than the power control id, so
                // this request targets a different policy id from the one the limit and removal
                // handlers use.
                nm30Commands.setNodeManagerPolicy(domainId, nm30Commands.getPowerStatisticsPolicyId(domainId),
                        Nm15IpmiPayloadRequest.noPolicyTrigger, false, 0, 0, 0, samplingPeriod, this);
                break;

            case P_SET_PERIOD:
                externalEventHandler.handleEvent(true, null);
                break;
        }
        return 0;
    }
}
