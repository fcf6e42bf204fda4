/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
    UNKNOW("Unknown"), WINDOWS("Windows"), LINUX("Linux"), XEN("Xen"), ESX("ESX");

    private final String name;

    InbandOSType(String name) {
        this.name = name;
    }

    public String value() {
        return name;
    }
}
