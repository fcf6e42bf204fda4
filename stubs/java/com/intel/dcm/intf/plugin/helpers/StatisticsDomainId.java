/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
    ENTIRE_PLATFORM, CPU, MEMORY, HPIO, DYNAMIC_CUPS_DATA
}
