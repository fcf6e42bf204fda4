/*
 * Exercises the plug-in paths that only open when host settings or node properties turn them on:
 * Redfish, inband REST and SSH, web inventory and node detection. hostSettings() points the config
 * system property at a temporary copy, and the AfterEach method points it back so later tests see
 * the plain file. withXpum() connects first and adds the inband REST port afterwards through
 * setNodeProperties. Tests that use it therefore depend on a property change taking effect on a
 * node that is already connected.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.api.exceptions.DcmDiscoverFailureException;
import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeDetectInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Node;

/** J7, J8, J19-J22 through the Redfish, XPUM, web and inband contexts. */
class ContextsTest extends PluginFixture {
    /**
     * Inband properties shared by the tests. detectsNodes reuses the first three entries by index
     * and swaps in a different password, so the order of this array matters.
     */
    private static final String[] XPUM = {"INBAND_ADDRESS=127.0.0.1", "INBAND_OS_TYPE=Linux", "INBAND_REST_USERNAME=xpum", "INBAND_REST_PASSWORD=XpumPass1"};

    @AfterEach
    void plainSettings() {
        // Runs after each test and is also called mid-test, so a single test can switch from
        // enabled settings back to the plain file.
        System.setProperty("com.intel.dcm.configfile", "home/conf/user.config.xml");
    }

    private static PluginNm30Impl withXpum(Node stand, String... more) throws Exception {
        // The caller's changes come first and the shared inband entries are appended after them,
        // so a later duplicate key overrides an earlier one when the properties are built.
        List<String> changes = new ArrayList<>(List.of(more));
        changes.addAll(List.of(XPUM));
        PluginNm30Impl nm = connected(stand, changes.toArray(new String[0]));
        // The REST port is added only after connect, so the node connects without it and learns it
        // through setNodeProperties.
        changes.add("INBAND_REST_PORT=" + stand.httpPort());
        nm.setNodeProperties(properties(stand, changes.toArray(new String[0])));
        return nm;
    }

    @Test
    void mergesCapabilitiesHealthAndSystemInformation() throws Exception {
        // Enables ENABLE_REDFISH_MONITORING for this test only; the AfterEach method restores the
        // plain file.
        hostSettings("ENABLE_REDFISH_MONITORING");
        Node stand = node("guid=");
        PluginNm30Impl nm = withXpum(stand, "INBAND_USERNAME=root", "INBAND_PASSWORD=RootPass1", "INBAND_SSH_PORT=" + stand.sshPort());
        assertEquals("8c6e1f20-5b1d-11ee-8c99-0242ac120002", ((NodeSysInfo) result(nm::getNodeSysInfo)).systemGuid);
        NodeCapabilities caps = (NodeCapabilities) result(nm::getNodeCapabilities);
        for (NodeCapabilityType type : new NodeCapabilityType[] {NodeCapabilityType.SEL_LOG_CAPABILITY, NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING,
            NodeCapabilityType.REDFISH_MOUNT_ISO, NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY, NodeCapabilityType.XPUM_MONITORING_CAPABILITY,
            NodeCapabilityType.MONITORING_NODE_CPU_UTIL, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY}) {
            assertTrue(caps.isCapabilitySupported(type), type.name());
        }
        // Only INBAND_PASSWORD differs from the node above. The missing MONITORING_NODE_CPU_UTIL
        // therefore ties that capability to a successful SSH login.
        PluginNm30Impl refused = withXpum(stand, "INBAND_USERNAME=root", "INBAND_PASSWORD=wrong", "INBAND_SSH_PORT=" + stand.sshPort());
        assertFalse(((NodeCapabilities) result(refused::getNodeCapabilities)).isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
        // Records 3 to 6 come from the web, Redfish and two GPU sources in that order, and the
        // second GPU reports ERROR.
        EntityHealthData[] health = (EntityHealthData[]) result(nm::getHealthData);
        assertEquals("BMC_WEB REDFISH_SYSTEM GPU0 GPU1", String.join(" ", health[3].getComponentname(), health[4].getComponentname(),
                health[5].getComponentname(), health[6].getComponentname()));
        assertEquals("ERROR", health[6].getStatus());
        stand.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsInventoryDownEachBranch() throws Exception {
        hostSettings("ENABLE_REDFISH_MONITORING");
        // manufacturerId and the FRU model select the branch that reads the oem.inventory entries.
        // The semicolon in the third entry yields two disks.
        Node inspur = node("manufacturerId=37945", "fru.0.model=Inspur NF5280M5", "oem.inventory.3c50.0=CPU0 Xeon 6230",
                "oem.inventory.3c50.1=DIMM A0 32 GB", "oem.inventory.3c50.2=SSD0 480 GB;SSD1 480 GB");
        PluginNm30Impl nm = connected(inspur);
        // Inventory is read only after system information and capabilities. Near the end,
        // re-reading capabilities after removing /web/inventory makes inventory unsupported, so
        // capability discovery decides which source is used.
        result(nm::getNodeSysInfo);
        result(nm::getNodeCapabilities);
        Map<String, List<String>> inventory = (Map<String, List<String>>) result(nm::getInventoryInformationMeasurement);
        // Processors holds the CPU0 entry from the OEM state plus one more entry that does not
        // come from those entries.
        assertEquals(List.of("CPU0 Xeon 6230", "2 x Intel(R) Xeon(R) Gold 6338"), inventory.get("Processors"));
        assertEquals(2, inventory.get("Disks").size());

        // Adding the inband REST properties adds a GPUs list with two entries.
        PluginNm30Impl xpum = withXpum(inspur);
        inventory = (Map<String, List<String>>) result(xpum::getInventoryInformationMeasurement);
        assertEquals(2, inventory.get("GPUs").size());
        inspur.stop();

        // plainSettings() is called directly so the second manufacturer runs without Redfish
        // monitoring; its Processors list then holds only its OEM entry.
        plainSettings();
        Node sugon = node("manufacturerId=27500", "fru.0.model=Sugon I620-C30", "oem.inventory.3a70.0=CPU0 Hygon C86",
                "oem.inventory.3a70.1=DIMM 0 64 GB", "oem.inventory.3a70.2=HDD0 4 TB");
        nm = connected(sugon);
        result(nm::getNodeSysInfo);
        result(nm::getNodeCapabilities);
        assertEquals(List.of("CPU0 Hygon C86"), ((Map<String, List<String>>) result(nm::getInventoryInformationMeasurement)).get("Processors"));
        sugon.stop();

        // With neither OEM manufacturer, inventory comes from the /web/inventory resource and
        // gives one disk.
        Node intel = node();
        PluginNm30Impl web = connected(intel);
        result(web::getNodeCapabilities);
        assertEquals(1, ((Map<String, List<String>>) result(web::getInventoryInformationMeasurement)).get("Disks").size());
        intel.resources().remove("/web/inventory");
        result(web::getNodeCapabilities);
        assertTrue(call(web::getInventoryInformationMeasurement)[1] instanceof PluginUnsupportedOperationException);
        intel.stop();
    }

    @Test
    void detectsNodes() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = make(stand);
        // nodeDetect on a node without inband properties posts an illegal argument error.
        assertTrue(call(nm::nodeDetect)[1] instanceof PluginIllegalArgumentException);
        nm = withXpum(stand);
        assertEquals("127.0.0.1", ((NodeDetectInfo) result(nm::nodeDetect)).address);
        // The same inband settings with a wrong REST password make detection fail with the
        // AUTHTICATION reason.
        nm.setNodeProperties(properties(stand, "INBAND_REST_PORT=" + stand.httpPort(), XPUM[0], XPUM[1], XPUM[2], "INBAND_REST_PASSWORD=wrong"));
        assertEquals(DcmDiscoverFailureException.DcmDiscoverFailureExceptionReason.AUTHTICATION,
                ((DcmDiscoverFailureException) call(nm::nodeDetect)[1]).getReason());
        stand.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void runsRedfishJobs() throws Exception {
        // The Redfish jobs below run after enabling Redfish monitoring and reading capabilities;
        // the tail of the test repeats two of them on plain settings to see them refused.
        hostSettings("ENABLE_REDFISH_MONITORING");
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        result(nm::getNodeCapabilities);
        assertEquals(3, ((List<Object>) result(nm::getSelLogEntryList)).size());
        // The time-limited query with a 3600 window returns two of the three SEL entries.
        assertEquals(2, ((Object[]) result(h -> nm.getTimeLimitedSelLogEntryList(h, ZonedDateTime.parse("2026-12-15T10:00:00Z"), 3600L))).length);
        assertEquals(ZonedDateTime.parse("2026-12-15T10:00:00Z").toInstant(), ((ZonedDateTime) result(nm::getEntityTimeStamp)).toInstant());
        assertTrue(((Map<String, Object>) result(nm::getFirmwareUpdateParameters)).containsKey("Actions"));
        assertEquals(4, ((List<Object>) result(nm::getFirmwareInventoryList)).size());
        // A one-slot array lets the anonymous tracker keep the task URI that
        // postFirmwareSimpleUpdate sets and getFirmwareUpdateTask reads back.
        String[] task = new String[1];
        FirmwareSimpleUpdateTrackingIntf tracking = new FirmwareSimpleUpdateTrackingIntf() {
            public String getImageURI() {
                return "file:///images/bmc-2.6.bin";
            }

            public String getTaskURI() {
                return task[0];
            }

            public void setTaskURI(String taskURI) {
                task[0] = taskURI;
            }
        };
        result(h -> nm.postFirmwareSimpleUpdate(h, tracking));
        assertEquals("file:///images/bmc-2.6.bin", ((Map<String, Object>) result(h -> nm.getFirmwareUpdateTask(h, tracking))).get("ImageURI"));
        assertEquals(true, result(h -> nm.redfishMountISO(h, "/iso/rhel9.iso", true)));
        // The mount is checked on the Node's own resource map. The unmount changes the same
        // JSONObject in place, so Inserted can be read from this reference afterwards.
        JSONObject media = (JSONObject) stand.resources().get("/redfish/v1/Managers/1/VirtualMedia/CD");
        assertEquals("/iso/rhel9.iso", media.getString("Image"));
        result(nm::redfishUnmountISO);
        assertEquals(false, media.getBoolean("Inserted"));
        // setBootTarget returns the applied BootOptions, whose override target echoes the
        // requested Pxe.
        assertEquals("Pxe", ((BootOptions) result(h -> nm.setBootTarget(h, "Once", "Pxe", false))).bootSourceOverrideTarget);

        plainSettings();
        PluginNm30Impl plain = connected(stand);
        result(plain::getNodeCapabilities);
        // Without Redfish monitoring, the SEL read posts an unsupported error, but
        // redfishUnmountISO throws an illegal argument error directly instead of posting one.
        assertTrue(call(plain::getSelLogEntryList)[1] instanceof PluginUnsupportedOperationException);
        assertThrows(PluginIllegalArgumentException.class, () -> plain.redfishUnmountISO((r, e) -> 0));
        stand.stop();
    }
}
