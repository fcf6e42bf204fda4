/*
 * Collects a node's system information through a chain of asynchronous IPMI requests. start fills
 * the firmware version, description and device type at once, then asks for the MAC address with
 * this handler as the callback. Each handleEvent call stores one result, sets the phase field and
 * issues the next request, in this order: MAC address, device model, product serial, base board
 * FRU data when a FRU id is known, FRU product asset tag, system GUID, RMM info. The finished
 * NodeSysInfo goes to the external event handler. An error ends the chain with the error reported,
 * except in the RMM step.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.regex.Pattern;

import ni.nmlib.Nm15Commands;

import nm20plugin.Nm20GetSysInfoHandler;

public class Nm30GetSysInfoHandler  extends Nm20GetSysInfoHandler {

    /**
     * Tells handleEvent which request the incoming result answers, so it must be set before each
     * request is issued.
     */
    GetNodeSysInfoPhase phase;
    private PluginNm30Impl pluginImpl;
    /**
     * Matches text made only of dots: "...." matches, while "" and "A.B" do not. It is used to
     * spot a product serial that holds no real value.
     */
    private static final Pattern DOTS_ONLY = Pattern.compile("\\.+");

    public Nm30GetSysInfoHandler(PluginNm30Impl pluginImpl, NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        this.pluginImpl = pluginImpl;
    }

    public int start() {

        nodeSysInfo = new NodeSysInfo();

        byte[] firmwareVersion = nm15Commands.getIpmiInstance().getFirmwareVersion();

        // Needs at least two bytes; the minor part is zero-padded to two digits, so bytes {2, 5}
        // give "2.05".
        nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);

        // Version "6.0" is labelled OpenBMC, and any version not listed gets the plain "Node
        // Manager" text.
        if (nm15Commands.getNmVersion().equals("3.0")) {
            nodeSysInfo.nodeDesc = "Node Manager 3.0";
            nodeSysInfo.deviceModel = "Node Manager 3.0";
        } else if (nm15Commands.getNmVersion().equals("4.0")) {
            nodeSysInfo.nodeDesc = "Node Manager 4.0";
            nodeSysInfo.deviceModel = "Node Manager 4.0";
        } else if (nm15Commands.getNmVersion().equals("5.0")) {
            nodeSysInfo.nodeDesc = "Node Manager 5.0";
            nodeSysInfo.deviceModel = "Node Manager 5.0";
        } else if (nm15Commands.getNmVersion().equals("6.0")) {
            nodeSysInfo.nodeDesc = "OpenBMC";
            nodeSysInfo.deviceModel = "OpenBMC";
        } else {
            nodeSysInfo.nodeDesc = "Node Manager";
            nodeSysInfo.deviceModel = "Node Manager";
        }

        nodeSysInfo.deviceType = "Server";

        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        nm15Commands.getIpmiInstance().getMacAddress(this);

        // Returns before any data arrives; results come back through handleEvent.
        return 0;
    }


    @Override
    public int handleEvent(Object result, Throwable error) {

        if (error != null) {
            // In the RMM step the info gathered so far is reported as a success, but
            // pluginImpl.nodeSysInfo is not set on this path.
            if(phase == GetNodeSysInfoPhase.GET_RMM_INFO) {  //Ignore this exception
                externalEventHandler.handleEvent(nodeSysInfo, null);
            } else {
                PluginLogger.error("Fail to get sysinfo at phase " + phase.toString() + " with exception: " + error.getMessage());
                externalEventHandler.handleEvent(null, error);
            }
            return 0;
        }

        String model;
        switch (phase) {
            case GET_MAC_ADDRESS:
                try {
                    nodeSysInfo.nodeMacAddress = (String)result;
                    // The platform id is the MAC in upper case, e.g. "a4:bf:01" becomes
                    // "A4:BF:01". A null or non-String result is caught below and ends the chain.
                    nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
                }catch (Exception ex) {
                    PluginLogger.error("Convert Mac Address failed with exception: " + ex.getMessage());
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
                nm15Commands.getIpmiInstance().getDeviceModel(this);
                break;

            case GET_DEVICE_MODEL:
                model = (String)result;
                // A null or empty model leaves the description at the version text, and the chain
                // still moves on.
                if(model != null && model.length()>0) {
                    nm15Commands.setModel(model);
                    nodeSysInfo.deviceModel += (" " + model);
                    // Keeps the trimmed text after the last hyphen, so "S2600WF - R2208" gives
                    // "R2208"; with no hyphen, lastIndexOf is -1 and the whole model is kept.
                    pluginImpl.modelDirectFromDevice = model.substring(model.lastIndexOf('-') + 1).trim();
                    nodeSysInfo.productName = pluginImpl.modelDirectFromDevice;
                    nodeSysInfo.vendor = Vendor.getVendorForModelName(model);
                }
                phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
                nm15Commands.getIpmiInstance().getProductSerialNumber(this);
                pluginImpl.setModel(nodeSysInfo.deviceModel);
                break;

            case GET_PRODUCT_SERIAL:
                nodeSysInfo.assetTag = (String)result;
                // With a known base board FRU id, the FRU data is fetched first; otherwise the
                // chain goes straight to the asset tag step.
                Byte fruDeviceId = getBaseBoardFruDeviceId();

                if(fruDeviceId != null) {
                    phase = GetNodeSysInfoPhase.GET_BASE_BOARD_SERIAL;
                    nm15Commands.getIpmiInstance().getFruData(fruDeviceId, this);
                } else {
                    phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
                    nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
                }
                break;

            case GET_BASE_BOARD_SERIAL:
                FruData frudata = (FruData)result;

                // On Intel boards with NM 4.0 or 5.0, a serial made only of dots is replaced by
                // the FRU board serial.
                boolean needGetBaseBoard = ((nm15Commands.getIpmiInstance().getManufacturerId() == PluginNm30Impl.INTEL_MANUFACTURE_ID) &&
                        (nm15Commands.getNmVersion().equals("4.0") ||
                                nm15Commands.getNmVersion().equals("5.0")));

                if(needGetBaseBoard && (nodeSysInfo.assetTag != null) && DOTS_ONLY.matcher(nodeSysInfo.assetTag).matches()) {
                    if(frudata != null) nodeSysInfo.assetTag = frudata.boardSerialNumber;
                }

                //need override it for OpenBMC
                boolean bBaseBoard = ((nm15Commands.getIpmiInstance().getManufacturerId() == PluginNm30Impl.INTEL_MANUFACTURE_ID) &&
                                        (nm15Commands.getNmVersion().equals("6.0")));
                // On Intel boards with version 6.0, the board serial replaces the asset tag
                // whenever FRU data is present.
                if(bBaseBoard) {
                    if(frudata != null) nodeSysInfo.assetTag = frudata.boardSerialNumber;
                }

                // The FRU vendor overrides the vendor taken from the model only when it is not
                // OTHERS.
                if (frudata != null && Vendor.getVendorforFru(frudata) != Vendor.OTHERS)
                    nodeSysInfo.vendor = Vendor.getVendorforFru(frudata);

                phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
                nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
                break;

            case GET_USER_DEFINED_TAG:
                nodeSysInfo.userDefinedTag = (String)result;

                phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
                nm15Commands.getIpmiInstance().getSystemGuid(this);
                break;

            case GET_SYSTEM_GUID:
                String systemGuid = (String)result;
                // A null or empty GUID leaves systemGuid at its NodeSysInfo default.
                if(systemGuid != null && systemGuid.length()>0) {
                    nodeSysInfo.systemGuid = systemGuid;
                }
                phase = GetNodeSysInfoPhase.GET_RMM_INFO;
                nm15Commands.getIpmiInstance().getRMMInfo(this);
                break;

            case GET_RMM_INFO:
                byte[] data = (byte[])result;
                // Only a three-byte reply starting with 0 counts as valid; a third byte of 2 sets
                // the firmware type.
                if(data != null  && data.length == 3 && data[0] == 0) {
                    if(data[2] == 2) {
                        String nmVersion = nm15Commands.getNmVersion();
                        // Only the first character is parsed, so "6.0" gives 6 and "Intel
                        // OpenBMC", while "4.0" gives "RMM4 Lite".
                        String mainVerNumber = nmVersion.trim().substring(0, 1);
                        int ver = Integer.parseInt(mainVerNumber);
                        if (ver >= 6) {
                            nodeSysInfo.mngFirmwareType = "Intel OpenBMC";
                        } else {
                            nodeSysInfo.mngFirmwareType = "RMM4 Lite";
                        }
                    }
                    // Only this path stores the result on the plugin.
                    pluginImpl.nodeSysInfo = nodeSysInfo;
                    externalEventHandler.handleEvent(nodeSysInfo, null);
                } else {
                    // An invalid or missing reply still reports the collected info as a success.
                    PluginLogger.trace("Fail to get RMM Info, maybe RMM is not installed");
                    externalEventHandler.handleEvent(nodeSysInfo, null);
                }
                break;

            default:
                // Reached only when phase holds a value that none of the cases above handle.
                externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid get node sys info phase"));
        }

        return 0;
    }

}
