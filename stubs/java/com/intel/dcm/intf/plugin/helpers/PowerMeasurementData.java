/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int currentPower;
    public int minPower;
    public int maxPower;
    public int avgPower;
    public int reportingPeriod;
}
