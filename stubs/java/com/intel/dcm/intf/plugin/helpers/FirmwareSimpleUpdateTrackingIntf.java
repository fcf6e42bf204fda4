/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

/** The host's record of one Redfish simple update: the image to post and the task that tracks it. */
public interface FirmwareSimpleUpdateTrackingIntf {
    String getImageURI();

    String getTaskURI();

    void setTaskURI(String taskURI);
}
