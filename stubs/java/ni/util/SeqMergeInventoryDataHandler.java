/* Stand-in for the util library's merge of a node's own inventory with one monitoring context's. */
package ni.util;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class SeqMergeInventoryDataHandler extends SeqMergeInventoryCategoryHandler {
    public SeqMergeInventoryDataHandler(NodeCommEventHandler external, NodeMonitoring context) {
        super(external, new NodeMonitoring[] {context});
    }
}
