/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.api.constants;

public enum ProvisionResultCode {
    NONE, TASK_OPERATION_FAILURE, RUN_TIME_ERROR
}
