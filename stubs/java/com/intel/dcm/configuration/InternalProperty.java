/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.configuration;

public enum InternalProperty {
    ENABLE_REDFISH_MONITORING, ENABLE_OPTANE_DIMM_HEALTH_MONITORING
}
