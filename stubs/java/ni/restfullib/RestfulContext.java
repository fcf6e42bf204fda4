/* Stand-in for the REST library's context of a node's XPUM service (inband REST). */
package ni.restfullib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

public class RestfulContext implements NodeMonitoring {
    private String address = "";
    private String port = "";
    private String user = "";
    private String password = "";

    private static void unsupported(NodeCommEventHandler nceh) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("XPUM not available"));
    }

    /** Keeps the inband REST address, port and login; true when any of them changed. */
    public boolean setNodeProperiesXPUM(Properties nodeProperties) {
        String before = address + "|" + port + "|" + user + "|" + password;
        address = nodeProperties.getProperty(EntityProperty.INBAND_ADDRESS.toString(), "");
        port = nodeProperties.getProperty(EntityProperty.INBAND_REST_PORT.toString(), "");
        user = nodeProperties.getProperty(EntityProperty.INBAND_REST_USERNAME.toString(), "");
        password = nodeProperties.getProperty(EntityProperty.INBAND_REST_PASSWORD.toString(), "");
        return !before.equals(address + "|" + port + "|" + user + "|" + password);
    }

    public void connect(NodeCommEventHandler nceh, int retries) {
        nceh.handleEvent(false, null);
    }

    public void setConfigBlocks(String managementFirmware, String model, String version) {
    }

    public void testXPUMConnection(NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void disconnect() {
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
