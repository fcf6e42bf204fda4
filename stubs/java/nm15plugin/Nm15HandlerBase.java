/* Stand-in for the NM 1.5 plug-in's handler base: a handler of NM replies that answers the host's handler. */
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15Commands;

public abstract class Nm15HandlerBase implements NodeCommEventHandler {
    /** Length of Intel's IANA id (57 01 00) that opens every NM reply. */
    protected final int ianaIdBytesLen = 3;
    protected NodeCommEventHandler externalEventHandler;
    protected Nm15Commands nm15Commands;

    public Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        externalEventHandler = eventHandler;
        nm15Commands = commands;
    }

    protected void debugPrint(String message) {
        PluginLogger.trace(getClass().getSimpleName() + ": " + message);
    }
}
