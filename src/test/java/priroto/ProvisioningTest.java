/*
 * Exercises PluginNm30Impl's provisioning jobs: firmware updates from image folders, BIOS settings
 * through INI files, single options and defaults, virtual media, boot overrides, latest-firmware
 * lookup, the FIRMWARE_PROVISIONING capability, and cancelling queued tasks. Jobs that answer an
 * EntityProvisioningResult run through start and provisioning, which give the handler an entity
 * id; the other jobs go through the fixture's result and call. The order of calls matters: several
 * tests run getNodeSysInfo and getNodeCapabilities first, because the answers of later jobs change
 * after them, as the BIOS option naming and the firmware version lookup show.
 * PluginNm30Impl.fwConfig is static and shared by all instances, so the test that clears it
 * restores it in a finally block.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ni.provisioning.sdptool.FwProvisioningConfig;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Node;

/** J7 bottom half, J8 provisioning and J23 through the provisioning tool stand-in. */
class ProvisioningTest extends PluginFixture {
    /**
     * JUnit gives each test a fresh temporary directory here and deletes it afterwards, so image
     * folders, INI files and ISO files never carry over between tests.
     */
    @TempDir
    Path dir;

    @AfterEach
    void plainSettings() {
        // Restores the settings file path that Core's ConfigurationReader reads on every call, so
        // host settings chosen by one test do not reach the next.
        System.setProperty("com.intel.dcm.configfile", "home/conf/user.config.xml");
    }

    /** Starts a job on a handler with an entity id, as the host's handlers have. */
    private static CompletableFuture<Object[]> start(int id, Job job) throws Exception {
        // Completes with {result, error} from the first handleEvent; CompletableFuture ignores any
        // later completion, so only the first event counts.
        CompletableFuture<Object[]> event = new CompletableFuture<>();
        job.run(new NodeExtendCommEventHandler() {
            public int handleEvent(Object result, Throwable error) {
                event.complete(new Object[] {result, error});
                return 0;
            }

            // cancelProvisioningTaskInQueue matches tasks against this id; the cancel test gives
            // two tasks id 1 and one task id 2.
            public int getId() {
                return id;
            }

            // The id stays as it was given to start; this setter changes nothing.
            public void setId(int ignored) {
            }
        });
        return event;
    }

    private static EntityProvisioningResult provisioning(int id, Job job) throws Exception {
        // Waits up to 20 seconds and otherwise fails with a TimeoutException; a provisioning job
        // must answer with no error, so any failure has to show in the result's flag and message.
        Object[] event = start(id, job).get(20, TimeUnit.SECONDS);
        assertNull(event[1]);
        return (EntityProvisioningResult) event[0];
    }

    private static SDPToolResult tool(Job job) throws Exception {
        return (SDPToolResult) result(job);
    }

    private static String bios(Node stand, String name) {
        // Reads one attribute from the JSON the node serves for its Bios resource; getString
        // throws JSONException when the name is missing, which fails the test.
        return ((JSONObject) stand.resources().get("/redfish/v1/Systems/1/Bios")).getJSONObject("Attributes").getString(name);
    }

    @Test
    void provisionsFirmwareAndReadsItsVersions() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        String bin = Files.createDirectories(dir.resolve("bin")).toString();
        String sup = Files.createDirectories(dir.resolve("sup")).toString();
        Files.createFile(dir.resolve("bin/BIOS-SE5C620.86B.02.01.0015.bin"));
        Files.createFile(dir.resolve("sup/ME-4.1.5.1.sup"));
        // A .bin folder with isSup false updates BIOS, and the message names the image without its
        // extension; the next line shows that isSup true with autoResetSvr true adds "; server
        // reset".
        assertEquals("updated BIOS-SE5C620.86B.02.01.0015", tool(h -> nm.provisionFirmware(h, false, bin, false)).resultMsg);
        assertEquals("updated ME-4.1.5.1; server reset", tool(h -> nm.provisionFirmware(h, true, sup, true)).resultMsg);
        // The bottom half reports the two versions just flashed; SDR 1.98 comes from the node, not
        // from any image here.
        assertEquals(Map.of("BIOS", "SE5C620.86B.02.01.0015", "ME", "4.1.5.1", "SDR", "1.98"), result(nm::getNodeSysInfoBottomHalf));
        // The bin folder holds no .sup file, so a .sup run answers false and names that folder in
        // its message.
        SDPToolResult empty = tool(h -> nm.provisionFirmware(h, true, bin, false));
        assertFalse(empty.result);
        assertEquals("no .sup images in " + bin, empty.resultMsg);

        nm.setNodeProperties(properties(stand, "BMC_PASSWORD=wrong"));
        // With a wrong BMC password, the bottom half answers an SDPToolResult that carries the
        // refusal as its result rather than as an error.
        assertEquals("login refused by 127.0.0.1", ((SDPToolResult) result(nm::getNodeSysInfoBottomHalf)).resultMsg);
        FwProvisioningConfig config = PluginNm30Impl.fwConfig;
        // Clearing the static config affects every instance, which is why the finally block puts
        // it back.
        PluginNm30Impl.fwConfig = null;
        try {
            // Without a config, the bottom half answers with neither a result nor an error, media
            // mounting fails as unsupported, and a boot override reports false.
            assertArrayEquals(new Object[] {null, null}, call(nm::getNodeSysInfoBottomHalf));
            assertTrue(call(h -> nm.mountISO(h, "os.iso", false))[1] instanceof PluginUnsupportedOperationException);
            assertFalse(provisioning(1, h -> nm.overrideBootSource(h, "Pxe", "Once", true)).isResult());
        } finally {
            PluginNm30Impl.fwConfig = config;
        }
        stand.stop();
    }

    @Test
    void setsBiosThroughIniOptionsAndDefaults() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        Path ini = dir.resolve("bios.ini");
        assertTrue(tool(h -> nm.getIni(h, ini.toString())).result);
        String settings = Files.readString(ini);
        assertTrue(settings.contains("Quiet Boot=Disabled"), settings);
        // Only the value changes; the INI keeps display names such as "Boot Mode", which the node
        // stores under the attribute BootMode.
        Files.writeString(ini, settings.replace("Boot Mode=UEFI", "Boot Mode=Legacy"));
        assertTrue(tool(h -> nm.deployBiosConfig(h, ini.toString(), false)).result);
        assertEquals("Legacy", bios(stand, "BootMode"));
        // A line that uses the attribute name instead of the display name is refused, and the
        // refusal names the key.
        Files.writeString(ini, "BootMode=UEFI\n");
        assertEquals("unknown BIOS setting: BootMode", tool(h -> nm.deployBiosConfig(h, ini.toString(), false)).resultMsg);
        // setBiosOption takes both names, the display name "Quiet Boot" and the attribute name
        // "QuietBoot", and the node stores the value under the attribute name.
        assertTrue(tool(h -> nm.setBiosOption(h, "Quiet Boot", "QuietBoot", "Enabled")).result);
        assertEquals("Enabled", bios(stand, "QuietBoot"));

        // The BMC's web inventory page answers: provisioning takes the Redfish names from now on.
        result(nm::getNodeSysInfo);
        result(nm::getNodeCapabilities);
        // The message now names the attribute TurboMode rather than the display name Turbo.
        assertEquals("TurboMode set to Disabled", tool(h -> nm.setBiosOption(h, "Turbo", "TurboMode", "Disabled")).resultMsg);
        assertTrue(provisioning(1, nm::loadBiosDefaultSettings).isResult());
        // The defaults undo both earlier changes: BootMode goes from Legacy back to UEFI, and
        // TurboMode from Disabled back to Enabled.
        assertEquals("UEFI Enabled", bios(stand, "BootMode") + " " + bios(stand, "TurboMode"));
        nm.setNodeProperties(properties(stand, "BMC_PASSWORD=wrong"));
        // The wrong-password refusal arrives as a false result with a message, not as an error;
        // this run uses entity id 2.
        EntityProvisioningResult refused = provisioning(2, nm::loadBiosDefaultSettings);
        assertFalse(refused.isResult());
        assertEquals("login refused by 127.0.0.1", refused.getResultMsg());
        stand.stop();
    }

    @Test
    void mountsMediaOverridesBootAndLooksUpFirmware() throws Exception {
        hostSettings("ENABLE_REDFISH_MONITORING");
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // Before getNodeSysInfo, the lookup throws straight from the call; after it, the answer
        // equals this model's BIOS version.
        assertThrows(PluginUnsupportedOperationException.class, () -> nm.getLatestFirmwareVersion((r, e) -> 0));
        result(nm::getNodeSysInfo);
        assertEquals("SE5C620.86B.02.01.0015", result(nm::getLatestFirmwareVersion));

        String iso = Files.createFile(dir.resolve("os.iso")).toString();
        assertEquals("mounted " + iso, tool(h -> nm.mountISO(h, iso, false)).resultMsg);
        // media is fetched only once, so the later Inserted check relies on the node updating this
        // same object.
        JSONObject media = (JSONObject) stand.resources().get("/redfish/v1/Managers/1/VirtualMedia/CD");
        assertEquals(iso, media.getString("Image"));
        // A path that does not exist answers false instead of mounting.
        assertFalse(tool(h -> nm.mountISO(h, dir.resolve("none.iso").toString(), false)).result);
        assertEquals("unmounted " + iso + "; server reset", tool(h -> nm.unmountISO(h, iso, true)).resultMsg);
        assertFalse(media.getBoolean("Inserted"));

        result(nm::getNodeCapabilities);
        // With autoResetSvr true, the message gains a second line, "server reset"; without it, the
        // message lists only the boot mode and target.
        assertEquals("Boot mode: Once target: Pxe;\nserver reset", provisioning(1, h -> nm.overrideBootSource(h, "Pxe", "Once", true)).getResultMsg());
        assertEquals("Boot mode: Continuous target: Hdd", provisioning(2, h -> nm.overrideBootSource(h, "Hdd", "Continuous", false)).getResultMsg());
        stand.stop();

        // For the unknown model S9999, after getNodeSysInfo the lookup no longer throws from the
        // call; it answers an unsupported error through the handler instead.
        Node other = node("fru.0.model=Intel Corporation - S9999");
        PluginNm30Impl unknown = connected(other);
        result(unknown::getNodeSysInfo);
        assertTrue(call(unknown::getLatestFirmwareVersion)[1] instanceof PluginUnsupportedOperationException);
        other.stop();
    }

    @Test
    void namesProvisioningWhenTheToolSupportsUpdates() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        result(nm::getNodeSysInfo);
        // The capability follows the ServiceEnabled flag of the UpdateService resource; setting
        // the flag to false removes the capability on the next call, so capabilities are worked
        // out again on each call.
        assertTrue(((NodeCapabilities) result(nm::getNodeCapabilities)).isCapabilitySupported(NodeCapabilityType.FIRMWARE_PROVISIONING));
        ((JSONObject) stand.resources().get("/redfish/v1/UpdateService")).put("ServiceEnabled", false);
        assertFalse(((NodeCapabilities) result(nm::getNodeCapabilities)).isCapabilitySupported(NodeCapabilityType.FIRMWARE_PROVISIONING));
        stand.stop();
    }

    @Test
    void cancelDropsOnlyThatEntitysQueuedTasks() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        CompletableFuture<Object[]> running;
        CompletableFuture<Object[]> queued;
        CompletableFuture<Object[]> kept;
        // Holding the node stand-in keeps its BMC from answering, so the first task stays running.
        synchronized (stand) {
            // The entity 1 task takes the node and blocks, and the next two wait in the queue
            // behind it: one for entity 2, then another for entity 1.
            running = start(1, h -> nm.getIni(h, dir.resolve("a.ini").toString()));
            queued = start(2, h -> nm.getIni(h, dir.resolve("b.ini").toString()));
            kept = start(1, h -> nm.getIni(h, dir.resolve("c.ini").toString()));
            nm.cancelProvisioningTaskInQueue(2);
            // The cancelled task must answer within one second while the node is still held, so
            // its answer cannot depend on the node.
            assertEquals("Task cancelled in queue", ((SDPToolResult) queued.get(1, TimeUnit.SECONDS)[0]).resultMsg);
        }
        assertTrue(((SDPToolResult) running.get(20, TimeUnit.SECONDS)[0]).result);
        // The other entity 1 task, which was queued next to the cancelled one, still runs once the
        // lock is released.
        assertTrue(((SDPToolResult) kept.get(20, TimeUnit.SECONDS)[0]).result);
        // The cancelled task never wrote its INI file.
        assertFalse(Files.exists(dir.resolve("b.ini")));
        stand.stop();
    }
}
