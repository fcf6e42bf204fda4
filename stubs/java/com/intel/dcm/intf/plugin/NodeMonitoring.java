/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

/** A monitoring context (Redfish, XPUM, web page) whose answers the plug-in merges with its own. */
public interface NodeMonitoring {
    void getHealthData(NodeCommEventHandler nceh);

    void getInventoryInformationMeasurement(NodeCommEventHandler nceh);

    /** Adds what the context knows to the node's system information and answers it. */
    void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh);
}
