/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
    INTEL, OTHERS;

    public static Vendor getVendorForModelName(String model) {
        return model != null && model.toUpperCase().contains(INTEL.name()) ? INTEL : OTHERS;
    }

    public static Vendor getVendorforFru(FruData fru) {
        return getVendorForModelName(fru.boardManufacturer);
    }
}
