/*
 * Stand-in for the util library's health merge: takes the node's health records, then asks each
 * monitoring context in turn for its records and answers the whole list.
 */
package ni.util;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeqMergeHealthDataHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler external;
    private final NodeMonitoring[] contexts;
    private final List<EntityHealthData> records = new ArrayList<>();
    private int next = 0;
    private Throwable error;

    public SeqMergeHealthDataHandler(NodeCommEventHandler external, NodeMonitoring[] contexts) {
        this.external = external;
        this.contexts = contexts;
    }

    /** The node's own records; a failure is answered with the contexts' records. */
    public int handleEvent(Object result, Throwable e) {
        error = e;
        return add(result, null);
    }

    private int add(Object result, Throwable e) {
        if (result instanceof EntityHealthData[]) {
            records.addAll(Arrays.asList((EntityHealthData[]) result));
        }
        while (next < contexts.length && contexts[next] == null) {
            next++;
        }
        if (next < contexts.length) {
            contexts[next++].getHealthData(this::add);
            return 0;
        }
        if (records.isEmpty() && error != null) {
            return external.handleEvent(null, error);
        }
        return external.handleEvent(records.toArray(new EntityHealthData[0]), null);
    }
}
