/*
 * Sends one set-policy request for the domain's power control policy id, with no trigger, the true
 * flag and all four numeric fields at zero, which is the same request the clear-all handler sends
 * for each domain. It reports true or the node's error.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Removes the power limiting policy of a domain; a domain without one answers the node's error.
 */
public class Nm30RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private byte domainId;

    public Nm30RemoveNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, byte domainId) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.domainId = domainId;
    }

    public int start() {
        nm30Commands.setNodeManagerPolicy(domainId, nm30Commands.getPowerControlPolicyId(domainId),
                Nm15IpmiPayloadRequest.noPolicyTrigger, true, 0, 0, 0, 0, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // Unlike the clear-all walk, this handler does not tolerate a no-policy completion code;
        // it reaches the caller as an error.
        externalEventHandler.handleEvent(e == null ? Boolean.TRUE : null, e);
        return 0;
    }
}
