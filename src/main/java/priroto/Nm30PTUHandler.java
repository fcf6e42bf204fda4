/*
 * Sends one request and reports its outcome directly, with no reply decoding and no follow-up
 * request.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Launches NM platform characterization (the power/thermal utility, PTU) on the node.
 */
public class Nm30PTUHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;

    public Nm30PTUHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
    }

    public int start() {
        nm30Commands.launchPlatformCharacterization(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // Only whether an error came back matters. The content of the reply is not read.
        externalEventHandler.handleEvent(e == null ? Boolean.TRUE : null, e);
        return 0;
    }
}
