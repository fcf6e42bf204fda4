/*
 * Stand-in for the Redfish library's system information relay: passes the node's system information
 * through each monitoring context that is set, each adding what it knows, then to the host.
 */
package ni.redfishlib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

public class GetNodeSysInfoListenersCallbackHandler implements NodeCommEventHandler {
    private final NodeMonitoring[] contexts;
    private final NodeCommEventHandler external;
    private int next = 0;

    public GetNodeSysInfoListenersCallbackHandler(NodeMonitoring redfish, NodeMonitoring web, NodeMonitoring xpum, NodeCommEventHandler external) {
        this.contexts = new NodeMonitoring[] {redfish, web, xpum};
        this.external = external;
    }

    public int handleEvent(Object result, Throwable e) {
        if (e != null || result == null) {
            return external.handleEvent(result, e);
        }
        while (next < contexts.length && contexts[next] == null) {
            next++;
        }
        if (next < contexts.length) {
            contexts[next++].addNodeSysInfo((NodeSysInfo) result, this);
            return 0;
        }
        return external.handleEvent(result, null);
    }
}
