/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends RuntimeException {
    public PluginUnsupportedOperationException() {
    }

    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
