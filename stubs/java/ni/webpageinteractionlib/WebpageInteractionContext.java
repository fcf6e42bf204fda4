/* Stand-in for the web page library's context of a node's BMC web pages. */
package ni.webpageinteractionlib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

public class WebpageInteractionContext implements NodeMonitoring {
    private String address = "";
    private String user = "";
    private String password = "";

    /** Keeps the BMC address and login. */
    public void setNodeProperties(Properties nodeProperties) {
        address = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString(), "");
        user = nodeProperties.getProperty(EntityProperty.BMC_USER.toString(), "");
        password = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
    }

    public boolean isInventorySupported() {
        return false;
    }

    public void getHealthData(NodeCommEventHandler nceh) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Web health not available"));
    }

    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Web inventory not available"));
    }

    public void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh) {
        nceh.handleEvent(info, null);
    }
}
