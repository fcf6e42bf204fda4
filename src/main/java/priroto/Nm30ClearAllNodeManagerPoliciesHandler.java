/*
 * Removes policies from a fixed list of four domains, one request at a time. start sends a
 * set-policy request for the domain at index, with this handler as the callback. handleEvent then
 * moves index on and calls start again until every domain has answered, and after that it reports
 * true. index is the only state the two methods share, so the requests are strictly sequential.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Removes the power limiting policy of every NM domain (platform, CPU, memory, HPIO) in turn. A domain
 * without a policy (completion code 0x80, -128 signed) is skipped; any other error ends the walk.
 */
public class Nm30ClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase {
    /**
     * The walk ends after DOMAINS.length replies, so the length of this array sets how many
     * requests are sent, in array order.
     */
    private static final byte[] DOMAINS = {PluginNm30Impl.domainId_0, PluginNm30Impl.domainId_1, PluginNm30Impl.domainId_2, PluginNm30Impl.domainId_4};
    private Nm30Commands nm30Commands;
    private int index = 0;

    public Nm30ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = (Nm30Commands) commands;
    }

    public int start() {
        nm30Commands.setNodeManagerPolicy(DOMAINS[index], nm30Commands.getPowerControlPolicyId(DOMAINS[index]),
                Nm15IpmiPayloadRequest.noPolicyTrigger, true, 0, 0, 0, 0, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // Any other node error goes to the caller and ends the walk. For example, a reply with
        // code -128 for the third domain still moves index on to the fourth.
        if (e != null && !(e instanceof PluginOperationFailedException
                && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -128)) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        if (++index < DOMAINS.length) {
            return start();
        }
        externalEventHandler.handleEvent(true, null);
        return 0;
    }
}
