package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30SetCUPSConfigurationHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30SetCUPSConfigurationHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node, int samplingPeriod) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30SetCUPSConfigurationHandler"));
        }
        return 0;
    }
}
