package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30OemInspurInventoryHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30OemInspurInventoryHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30OemInspurInventoryHandler"));
        }
        return 0;
    }
}
