package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30ClearAllNodeManagerPoliciesHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30ClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30ClearAllNodeManagerPoliciesHandler"));
        }
        return 0;
    }
}
