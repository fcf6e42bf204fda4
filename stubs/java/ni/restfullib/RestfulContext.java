/*
 * Stand-in for the REST library's context of a node's XPUM service: requests to the inband address and
 * REST port with the inband REST login; a refused login reaches the handler as HttpAuthException.
 */
package ni.restfullib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.util.Properties;

import ni.asynchttplib.HttpJsonClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestfulContext implements NodeMonitoring {
    private final HttpJsonClient http = new HttpJsonClient();
    private String target = "";
    private JSONObject configBlocks = new JSONObject();

    /** Keeps the inband REST address, port and login; true when any of them changed. */
    public boolean setNodeProperiesXPUM(Properties nodeProperties) {
        String[] value = new String[4];
        EntityProperty[] keys = {EntityProperty.INBAND_ADDRESS, EntityProperty.INBAND_REST_PORT, EntityProperty.INBAND_REST_USERNAME, EntityProperty.INBAND_REST_PASSWORD};
        for (int i = 0; i < keys.length; i++) {
            value[i] = nodeProperties.getProperty(keys[i].toString(), "");
        }
        String before = target;
        target = String.join("|", value);
        http.setTarget(value[0], value[1], value[2], value[3]);
        return !before.equals(target);
    }

    /** True when the XPUM service answers the login. */
    public void connect(NodeCommEventHandler nceh, int retries) {
        http.request("GET", "/rest/v1/xpum/version", null, nceh, json -> true);
    }

    /** The management firmware, model and version XPUM reports the node under. */
    public void setConfigBlocks(String managementFirmware, String model, String version) {
        configBlocks = new JSONObject().put("managementFirmware", managementFirmware).put("model", model).put("version", version);
    }

    /** Hands XPUM the config blocks; true when it takes them. */
    public void testXPUMConnection(NodeCommEventHandler nceh) {
        http.request("POST", "/rest/v1/xpum/config", configBlocks, nceh, json -> true);
    }

    /** HTTP keeps no session to close. */
    public void disconnect() {
    }

    /** A record per GPU XPUM watches. */
    public void getHealthData(NodeCommEventHandler nceh) {
        http.request("GET", "/rest/v1/xpum/health", null, nceh, json -> {
            JSONArray devices = (JSONArray) json;
            EntityHealthData[] records = new EntityHealthData[devices.length()];
            for (int i = 0; i < records.length; i++) {
                JSONObject device = devices.getJSONObject(i);
                records[i] = new EntityHealthData();
                records[i].setComponentname(device.getString("name"));
                records[i].setStatus((device.getString("health").equals("OK") ? HEALTHSTATUS.NORMAL : HEALTHSTATUS.ERROR).name());
                records[i].setDesc("DESC: " + device.getString("health") + ", SOURCE: XPUM");
            }
            return records;
        });
    }

    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        http.request("GET", "/rest/v1/xpum/inventory", null, nceh, json -> ((JSONObject) json).toMap());
    }

    /** XPUM adds nothing to the system information. */
    public void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh) {
        nceh.handleEvent(info, null);
    }
}
