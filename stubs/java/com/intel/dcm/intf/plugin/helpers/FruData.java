/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class FruData {
    public String boardManufacturer;
    public String boardSerialNumber;
}
