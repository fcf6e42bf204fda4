package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;

public class Nm30GetPowerMeasurementInCorrectionTimeHandler {
    private NodeCommEventHandler externalEventHandler;

    public Nm30GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, byte domainId) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        if (externalEventHandler != null) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("Nm30GetPowerMeasurementInCorrectionTimeHandler"));
        }
        return 0;
    }
}
