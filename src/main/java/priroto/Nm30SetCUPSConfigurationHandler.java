/*
 * start sends the CUPS enable request. Only when that request succeeds does handleEvent call
 * node.scheduleCUPSTask and then report true, so the sampling task is scheduled before the caller
 * hears of success.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Enables CUPS on the node through NM, then schedules the plug-in's CUPS sampling over
 * samplingPeriod seconds. An NM failure reaches the caller and schedules nothing.
 */
public class Nm30SetCUPSConfigurationHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private PluginNm30Impl node;
    private int samplingPeriod;

    public Nm30SetCUPSConfigurationHandler(NodeCommEventHandler eventHandler, Nm30Commands commands, PluginNm30Impl node, int samplingPeriod) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.node = node;
        this.samplingPeriod = samplingPeriod;
    }

    public int start() {
        nm30Commands.setNodeManagerCupsConfiguration(true, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        // The period is passed as given; no range check is done here.
        node.scheduleCUPSTask(samplingPeriod);
        externalEventHandler.handleEvent(true, null);
        return 0;
    }
}
