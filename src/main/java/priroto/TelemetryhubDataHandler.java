package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import ni.nmlib.Nm30Commands;

public class TelemetryhubDataHandler {
    enum TelemetryStage {
        RESET_TELEMETRYHUB, READ_TELEMETRYHUB
    }

    private NodeCommEventHandler externalEventHandler;

    public TelemetryhubDataHandler(PluginNm30Impl node, NodeCommEventHandler eventHandler, TelemetryProfile profile, Nm30Commands commands, TelemetryStage stage) {
        this.externalEventHandler = eventHandler;
    }

    public int start() {
        externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("TelemetryhubDataHandler"));
        return 0;
    }
}
