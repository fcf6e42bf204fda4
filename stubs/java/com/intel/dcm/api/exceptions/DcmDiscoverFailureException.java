/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.api.exceptions;

public class DcmDiscoverFailureException extends Exception {
    public enum DcmDiscoverFailureExceptionReason {
        CONNECT, AUTHTICATION
    }

    private DcmDiscoverFailureExceptionReason reason;

    public DcmDiscoverFailureException(String message) {
        super(message);
    }

    public DcmDiscoverFailureException(DcmDiscoverFailureExceptionReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public DcmDiscoverFailureExceptionReason getReason() {
        return reason;
    }
}
