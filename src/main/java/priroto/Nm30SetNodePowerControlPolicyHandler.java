/*
 * Runs two requests in order, tracked by phase. start reads the domain's capabilities. In
 * P_CHECK_LIMITS, handleEvent decodes the power and correction-time ranges and, if the policy
 * fits, switches phase and sends the set-policy request with itself as the callback. In
 * P_SET_POLICY, the second reply reports true. A node error in either phase ends the sequence with
 * that error. hardCapping is copied from the node in the constructor, so a later change on the
 * node does not affect a handler that is already built.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Sets the power limiting policy of a domain from a ControlPolicy. The limit and correction time are
 * checked against the domain's NM capabilities first. With hard capping on the node, the policy asks
 * for aggressive CPU power correction.
 */
public class Nm30SetNodePowerControlPolicyHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private ControlPolicy controlPolicy;
    private byte domainId;
    private boolean hardCapping;
    enum PHASE {
        P_CHECK_LIMITS,
        P_SET_POLICY
    }
    private PHASE phase;

    public Nm30SetNodePowerControlPolicyHandler(ControlPolicy cp, byte domainId, NodeCommEventHandler eventHandler, PluginNm30Impl node) {
        super(eventHandler, node.nmCommands);
        this.nm30Commands = (Nm30Commands) node.nmCommands;
        this.controlPolicy = cp;
        this.domainId = domainId;
        this.hardCapping = node.hard_capping;
    }

    public int start() {
        // phase is set before the request goes out, so the first reply is always treated as the
        // capabilities answer.
        phase = PHASE.P_CHECK_LIMITS;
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
            case P_CHECK_LIMITS:
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
                // The capabilities reply must be the IANA id plus exactly 18 bytes. Any other
                // length fails before any offset is read.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
                    return 0;
                }
                // Max and min power at +1 and +3 (2 bytes), min and max correction time at +5 and +9 (4 bytes).
                byte[] data = ipmiPayloadRes.getAddData();
                int maxPower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 1);
                int minPower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 3);
                int minCorrection = ByteArrayUtil.intFromByteArrayLsbFirst(data, ianaIdBytesLen + 5);
                int maxCorrection = ByteArrayUtil.intFromByteArrayLsbFirst(data, ianaIdBytesLen + 9);
                // The bounds are inclusive. With a power range of 100..400 and a correction range
                // of 1000..60000, a limit of 400 with a correction time of 6000 passes. A limit of
                // 401, or a correction time of 999, is rejected as an illegal argument and no set
                // request is sent.
                if (controlPolicy.powerLimit < minPower || controlPolicy.powerLimit > maxPower
                        || controlPolicy.correctionTime < minCorrection || controlPolicy.correctionTime > maxCorrection) {
                    externalEventHandler.handleEvent(null, new PluginIllegalArgumentException("Power limit " + controlPolicy.powerLimit
                            + " must be in " + minPower + ".." + maxPower + " and correction time " + controlPolicy.correctionTime
                            + " in " + minCorrection + ".." + maxCorrection));
                    return 0;
                }
                // phase is switched before the request is sent, so that its reply is handled as
                // the final step. The reportingPeriod from controlPolicy goes to the node without
                // any range check here.
                phase = PHASE.P_SET_POLICY;
                // Aggressive correction 2 forces hard capping; 0 leaves it to NM.
                nm30Commands.setNodeManagerPolicy(domainId, nm30Commands.getPowerControlPolicyId(domainId),
                        Nm15IpmiPayloadRequest.noPolicyTrigger, false, hardCapping ? 2 : 0, controlPolicy.powerLimit,
                        controlPolicy.correctionTime, controlPolicy.reportingPeriod, this);
                break;

            case P_SET_POLICY:
                externalEventHandler.handleEvent(true, null);
                break;
        }
        return 0;
    }
}
