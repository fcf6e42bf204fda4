/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

/** Firmware, BIOS and media provisioning jobs of a node. */
public interface ProvisioningMgmt {
    void provisionFirmware(NodeCommEventHandler nceh, boolean isSup, String imageFolder, boolean autoResetSvr) throws PluginIllegalArgumentException;

    void setBiosOption(NodeCommEventHandler nceh, String option, String redfishOption, String value);

    void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException;

    void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath, boolean autoResetSvr) throws PluginIllegalArgumentException;

    void getLatestFirmwareVersion(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void mountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException;

    void unmountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException;

    void loadBiosDefaultSettings(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void overrideBootSource(NodeCommEventHandler nceh, String target, String enable, boolean autoResetSvr);

    void cancelProvisioningTaskInQueue(int entityId) throws PluginIllegalArgumentException;
}
