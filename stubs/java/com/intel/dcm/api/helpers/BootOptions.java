/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.api.helpers;

public class BootOptions {
    public String bootSourceOverrideEnabled;
    public String bootSourceOverrideTarget;
}
