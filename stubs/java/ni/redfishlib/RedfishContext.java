/*
 * Stand-in for the Redfish library's context of a node's BMC: each member is a Redfish request to the
 * BMC address at the BMC's HTTP port (system property bmc.http.port, 443 when unset), with the BMC
 * login, its JSON decoded with org.json.
 */
package ni.redfishlib;

import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ni.asynchttplib.HttpJsonClient;

import org.json.JSONObject;

public class RedfishContext implements NodeMonitoring {
    private static final String SYSTEM = "/redfish/v1/Systems/1";
    private static final String SEL = SYSTEM + "/LogServices/SEL/Entries";
    private static final String MEDIA = "/redfish/v1/Managers/1/VirtualMedia/CD";
    private final HttpJsonClient http = new HttpJsonClient();

    /** Keeps the BMC address and login. */
    public void setNodeProperties(Properties nodeProperties) {
        http.setTarget(nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString(), ""), System.getProperty("bmc.http.port", "443"),
                nodeProperties.getProperty(EntityProperty.BMC_USER.toString(), ""), nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString(), ""));
    }

    /** True when the service root answers. */
    public void connect(NodeCommEventHandler nceh, int retries) {
        http.request("GET", "/redfish/v1", null, nceh, json -> true);
    }

    /** HTTP keeps no session to close. */
    public void disconnect() {
    }

    /** How many of the category's resources the BMC has. */
    public int getConfigurationCount(RedfishSpiderConfig.ConfigCategory category) {
        return (int) Arrays.stream(category.resources).filter(r -> http.get(r) != null).count();
    }

    public void checkMountISOCapability(NodeCommEventHandler nceh, NodeCapabilities caps) {
        http.request("GET", MEDIA, null, (media, e) -> {
            if (e == null) {
                caps.addCapability(NodeCapabilityType.REDFISH_MOUNT_ISO);
            }
            return nceh.handleEvent(caps, null);
        }, json -> json);
    }

    private static List<Object> members(Object json) {
        return ((JSONObject) json).getJSONArray("Members").toList();
    }

    public void getSelLogEntryList(NodeCommEventHandler nceh) {
        http.request("GET", SEL, null, nceh, RedfishContext::members);
    }

    /** The entries created within timeRangeSec before dcmEndTimeStamp. */
    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) {
        http.request("GET", SEL, null, nceh, json -> members(json).stream().filter(entry -> {
            ZonedDateTime created = ZonedDateTime.parse((String) ((Map<?, ?>) entry).get("Created"));
            return !created.isAfter(dcmEndTimeStamp) && !created.isBefore(dcmEndTimeStamp.minusSeconds(timeRangeSec));
        }).toArray());
    }

    public void getEntityTimeStamp(NodeCommEventHandler nceh) {
        http.request("GET", "/redfish/v1/Managers/1", null, nceh, json -> ZonedDateTime.parse(((JSONObject) json).getString("DateTime")));
    }

    public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) {
        http.request("GET", "/redfish/v1/UpdateService", null, nceh, json -> ((JSONObject) json).toMap());
    }

    public void getFirmwareInventoryList(NodeCommEventHandler nceh) {
        http.request("GET", "/redfish/v1/UpdateService/FirmwareInventory", null, nceh, RedfishContext::members);
    }

    /** Posts the image to the SimpleUpdate action and keeps the task it answers on the tracking. */
    public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        JSONObject update = new JSONObject().put("ImageURI", tracking.getImageURI()).put("TransferProtocol", "HTTP");
        http.request("POST", "/redfish/v1/UpdateService/Actions/UpdateService.SimpleUpdate", update, nceh, json -> {
            tracking.setTaskURI(((JSONObject) json).getString("@odata.id"));
            return tracking.getTaskURI();
        });
    }

    public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) {
        http.request("GET", tracking.getTaskURI(), null, nceh, json -> ((JSONObject) json).toMap());
    }

    /** Inserts the image in the virtual CD, then, when asked, restarts the system. */
    public void mountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) {
        http.request("PATCH", MEDIA, new JSONObject().put("Image", isoPath).put("Inserted", true), reset ? (r, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            http.request("POST", SYSTEM + "/Actions/ComputerSystem.Reset", new JSONObject().put("ResetType", "ForceRestart"), nceh, json -> true);
            return 0;
        } : nceh, json -> true);
    }

    public void unmountISO(NodeCommEventHandler nceh) {
        http.request("PATCH", MEDIA, new JSONObject().put("Image", JSONObject.NULL).put("Inserted", false), nceh, json -> true);
    }

    /** Sets the boot override and answers the options the BMC then holds. */
    public void setSystemBootOptions(NodeCommEventHandler nceh, BootOptions options) {
        JSONObject boot = new JSONObject().put("BootSourceOverrideEnabled", options.bootSourceOverrideEnabled)
                .put("BootSourceOverrideTarget", options.bootSourceOverrideTarget);
        http.request("PATCH", SYSTEM, new JSONObject().put("Boot", boot), nceh, json -> {
            JSONObject held = ((JSONObject) json).getJSONObject("Boot");
            BootOptions read = new BootOptions();
            read.bootSourceOverrideEnabled = held.getString("BootSourceOverrideEnabled");
            read.bootSourceOverrideTarget = held.getString("BootSourceOverrideTarget");
            return read;
        });
    }

    /** The system's Redfish health rollup as one record. */
    public void getHealthData(NodeCommEventHandler nceh) {
        http.request("GET", SYSTEM, null, nceh, json -> {
            String health = ((JSONObject) json).getJSONObject("Status").getString("Health");
            EntityHealthData record = new EntityHealthData();
            record.setComponentname("REDFISH_SYSTEM");
            record.setStatus((health.equals("OK") ? HEALTHSTATUS.NORMAL : HEALTHSTATUS.ERROR).name());
            record.setDesc("DESC: " + health + ", SOURCE: REDFISH");
            return new EntityHealthData[] {record};
        });
    }

    /** Processors and memory from the system's summaries. */
    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        http.request("GET", SYSTEM, null, nceh, json -> {
            JSONObject system = (JSONObject) json;
            JSONObject cpus = system.getJSONObject("ProcessorSummary");
            return Map.of("Processors", List.of(cpus.getInt("Count") + " x " + cpus.getString("Model")),
                    "Memory", List.of(system.getJSONObject("MemorySummary").getInt("TotalSystemMemoryGiB") + " GiB"));
        });
    }

    /** Fills the GUID, product name and asset tag the IPMI reading left empty. */
    public void addNodeSysInfo(NodeSysInfo info, NodeCommEventHandler nceh) {
        http.request("GET", SYSTEM, null, (system, e) -> nceh.handleEvent(info, null), json -> {
            JSONObject system = (JSONObject) json;
            info.systemGuid = info.systemGuid != null ? info.systemGuid : system.optString("UUID", null);
            info.productName = info.productName != null ? info.productName : system.optString("Model", null);
            info.assetTag = info.assetTag != null ? info.assetTag : system.optString("AssetTag", null);
            return info;
        });
    }
}
