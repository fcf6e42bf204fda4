/*
 * Stand-in for the util library's capability merge: answers once, with the union of the capability
 * sets, after its own event and the event of every handler addEvent() gave out have arrived.
 */
package ni.util;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class MergeCapabilityEventHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler external;
    private final NodeCapabilities merged = new NodeCapabilities();
    /** Events still awaited: its own and one per addEvent(). */
    private int pending = 1;
    private Throwable error;

    public MergeCapabilityEventHandler(NodeCommEventHandler external) {
        this.external = external;
    }

    public synchronized NodeCommEventHandler addEvent() {
        pending++;
        return (result, e) -> arrive(result);
    }

    /** The main event; its error, if any, reaches the host with the merged set. */
    public int handleEvent(Object result, Throwable e) {
        synchronized (this) {
            error = e;
        }
        return arrive(result);
    }

    private int arrive(Object result) {
        synchronized (this) {
            if (result instanceof NodeCapabilities) {
                merged.addCapabilities((NodeCapabilities) result);
            }
            if (--pending > 0) {
                return 0;
            }
        }
        return external.handleEvent(merged, error);
    }
}
