/*
 * Stand-in for the web page library's context of a node's BMC web pages (the BMC address at the
 * BMC's HTTP port, system property bmc.http.port, with the BMC login); the pages answer JSON.
 */
package ni.webpageinteractionlib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.util.Properties;

import ni.asynchttplib.HttpJsonClient;

import org.json.JSONObject;

public class WebpageInteractionContext implements NodeMonitoring {
    private final HttpJsonClient http = new HttpJsonClient();

    /** Keeps the BMC address and login. */
    public void setNodeProperties(Properties nodeProperties) {
        http.setTarget(nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString(), ""), System.getProperty("bmc.http.port", "443"),
                nodeProperties.getProperty(EntityProperty.BMC_USER.toString(), ""), nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString(), ""));
    }

    /** True when the BMC's inventory page answers. */
    public boolean isInventorySupported() {
        return http.get("/web/inventory") != null;
    }

    /** The BMC's overall health as its status page shows it. */
    public void getHealthData(NodeCommEventHandler nceh) {
        http.request("GET", "/web/status", null, nceh, json -> {
            String health = ((JSONObject) json).getString("health");
            EntityHealthData record = new EntityHealthData();
            record.setComponentname("BMC_WEB");
            record.setStatus((health.equals("OK") ? HEALTHSTATUS.NORMAL : HEALTHSTATUS.ERROR).name());
            record.setDesc("DESC: " + health + ", SOURCE: WEB");
            return new EntityHealthData[] {record};
        });
    }

    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        http.request("GET", "/web/inventory", null, nceh, json -> ((JSONObject) json).toMap());
    }

    /** The web pages add nothing to the system information. */
    public void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh) {
        nceh.handleEvent(info, null);
    }
}
