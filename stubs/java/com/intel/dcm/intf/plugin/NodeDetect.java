/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** Detection of a node through its inband address. */
public interface NodeDetect {
    void nodeDetect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
