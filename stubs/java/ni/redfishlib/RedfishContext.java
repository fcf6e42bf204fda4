/* Stand-in for the Redfish library's context of a node's BMC. */
package ni.redfishlib;

import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.ZonedDateTime;
import java.util.Properties;

public class RedfishContext implements NodeMonitoring {
    private String address = "";
    private String user = "";
    private String password = "";

    private static void unsupported(NodeCommEventHandler nceh) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish not available"));
    }

    /** Keeps the BMC address and login. */
    public void setNodeProperties(Properties nodeProperties) {
        address = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString(), "");
        user = nodeProperties.getProperty(EntityProperty.BMC_USER.toString(), "");
        password = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
    }

    public void connect(NodeCommEventHandler nceh, int retries) {
        nceh.handleEvent(false, null);
    }

    public void disconnect() {
    }

    public int getConfigurationCount(RedfishSpiderConfig.ConfigCategory category) {
        return 0;
    }

    public void checkMountISOCapability(NodeCommEventHandler nceh, NodeCapabilities caps) {
        nceh.handleEvent(caps, null);
    }

    public void getSelLogEntryList(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) {
        unsupported(nceh);
    }

    public void getEntityTimeStamp(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void getFirmwareInventoryList(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        unsupported(nceh);
    }

    public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        unsupported(nceh);
    }

    public void mountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) {
        unsupported(nceh);
    }

    public void unmountISO(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void setSystemBootOptions(NodeCommEventHandler nceh, BootOptions options) {
        unsupported(nceh);
    }

    public void getHealthData(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh) {
        nceh.handleEvent(info, null);
    }
}
