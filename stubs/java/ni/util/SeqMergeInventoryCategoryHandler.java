/*
 * Stand-in for the util library's inventory merge: asks each monitoring context in turn for its
 * inventory (category -> items) and answers the items of every category together. A context that
 * fails adds nothing; the host hears an error only when no context answered.
 */
package ni.util;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SeqMergeInventoryCategoryHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler external;
    private final NodeMonitoring[] contexts;
    private final Map<String, List<String>> inventory = new TreeMap<>();
    private int next = 0;
    private Throwable error;

    public SeqMergeInventoryCategoryHandler(NodeCommEventHandler external, NodeMonitoring[] contexts) {
        this.external = external;
        this.contexts = contexts;
    }

    public void start() {
        handleEvent(null, null);
    }

    @SuppressWarnings("unchecked")
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            error = e;
        } else if (result instanceof Map) {
            ((Map<String, List<String>>) result).forEach((category, items) ->
                    inventory.computeIfAbsent(category, c -> new ArrayList<>()).addAll(items));
        }
        while (next < contexts.length && contexts[next] == null) {
            next++;
        }
        if (next < contexts.length) {
            contexts[next++].getInventoryInformationMeasurement(this);
            return 0;
        }
        if (inventory.isEmpty() && error != null) {
            return external.handleEvent(null, error);
        }
        return external.handleEvent(inventory, null);
    }
}
