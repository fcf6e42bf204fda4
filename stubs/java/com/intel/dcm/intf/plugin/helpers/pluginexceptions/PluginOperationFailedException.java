/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
    private PluginOperationFailureReason reason;
    private int completionCode;

    public PluginOperationFailedException(String message) {
        super(message);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public PluginOperationFailedException(String message, byte completionCode) {
        super(message);
        this.completionCode = completionCode;
    }

    public PluginOperationFailureReason getReason() {
        return reason;
    }

    public int getOperationFailureCompletionCode() {
        return completionCode;
    }
}
