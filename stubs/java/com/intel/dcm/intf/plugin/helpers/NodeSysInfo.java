/* Stand-in for the host console's plug-in API: only the members this plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String productName;
    public Vendor vendor;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String mngFirmwareType;
}
