package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30GetDynamicCupsMeasurememtHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30GetDynamicCupsMeasurememtHandler(PluginNm30Impl node, Nm30Commands commands) {
        this.externalEventHandler = null;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30GetDynamicCupsMeasurememtHandler"));
        }
        return 0;
    }
}
