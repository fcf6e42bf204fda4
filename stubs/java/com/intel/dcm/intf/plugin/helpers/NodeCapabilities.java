/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {
    private final EnumSet<NodeCapabilityType> set = EnumSet.noneOf(NodeCapabilityType.class);

    public synchronized void addCapability(NodeCapabilityType type) {
        set.add(type);
    }

    public synchronized void addCapabilities(NodeCapabilities caps) {
        if (caps != null) {
            set.addAll(caps.set);
        }
    }

    public synchronized boolean isCapabilitySupported(NodeCapabilityType type) {
        return set.contains(type);
    }
}
