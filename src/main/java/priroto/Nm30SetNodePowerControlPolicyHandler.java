package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30SetNodePowerControlPolicyHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30SetNodePowerControlPolicyHandler(com.intel.dcm.intf.plugin.helpers.ControlPolicy cp, byte domainId, NodeCommEventHandler eventHandler, PluginNm30Impl node) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30SetNodePowerControlPolicyHandler"));
        }
        return 0;
    }
}
