/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.time.ZonedDateTime;

/** The jobs a Node Manager 3.0 and later node adds to NodeMgmt. */
public interface NM30Mgmt extends NodeMgmt {
    void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void launchPTU(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getTelemetryData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getPccData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) throws PluginIllegalArgumentException;

    void getEntityTimeStamp(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException;

    void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException;

    void redfishMountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) throws PluginIllegalArgumentException;

    void redfishUnmountISO(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setBootTarget(NodeCommEventHandler nceh, String bootMode, String bootTarget, boolean autoResetSvr);
}
