/*
 * Checks the plug-in's management surface directly: the property descriptions and capabilities it
 * advertises, how getNodeMgmtInstance turns host properties and context into nodes, the settings
 * Nm30Config reads, and when setNodeProperties reports a change. Only makesNodes and
 * takesNodeProperties start a Node. readsSettings moves the config property to a temporary home
 * and then puts it back.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import standin.Node;

/** J2-J5: the plug-in describes itself, makes nodes, reads its settings and takes node properties. */
class PluginMgmtTest extends PluginFixture {
    @Test
    void describesItself() throws Exception {
        PropertyEx[] properties = plugin.getPluginProperties();
        // Index 11 must be the cipher suite entry and its second option lists the accepted values,
        // so reordering the property list breaks this test.
        assertEquals(33, properties.length);
        assertEquals("IPMI_CIPHER_SUITE", properties[11].name);
        assertEquals("AUTO|0|1|2|3", properties[11].options[1].value);
        for (NodeCapabilityType type : new NodeCapabilityType[] {NodeCapabilityType.POWER, NodeCapabilityType.DYNAMIC_CUPS_DATA}) {
            assertTrue(plugin.getPluginCapabilities().isCapabilitySupported(type));
        }
        assertFalse(plugin.getPluginCapabilities().isCapabilitySupported(NodeCapabilityType.FIRMWARE_PROVISIONING));
        // Server-level management instances are not offered, so the result is null even for empty
        // properties.
        assertNull(plugin.getServerMgmtInstance(new Properties()));
    }

    @Test
    void makesNodes() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = make(stand);
        // The node takes the BMC address from the host properties and the RMCP port from the Node,
        // and the cipher suite defaults to AUTO.
        assertEquals("127.0.0.1", nm.bmcIp);
        assertEquals(stand.ipmiPort(), nm.RMCP_PORT);
        assertEquals("AUTO", nm.ipmiCipherSuite);
        // Null properties give a null node rather than an exception.
        assertNull(plugin.getNodeMgmtInstance(null));

        ConcurrentHashMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();
        context.put(PluginContextKey.PRECONFIG_CONNECTOR, "nm20plugin");
        // DEVICE_MODEL from the context is returned by getModelfromContext, and a
        // PRECONFIG_CONNECTOR naming another connector makes ignoreConnector() true.
        context.put(PluginContextKey.DEVICE_MODEL, "S2600WF");
        PluginNm30Impl other = (PluginNm30Impl) plugin.getNodeMgmtInstance(properties(stand), context);
        assertEquals("S2600WF", other.getModelfromContext());
        assertTrue(other.ignoreConnector());
        stand.stop();
    }

    @Test
    void readsSettings() throws Exception {
        // The values below come from the plain settings under home/conf.
        assertEquals("343", Nm30Config.getTelemetryProfile().get(0).manufacturerID);
        assertEquals(2, Nm30Config.getTelemetryProfile().get(0).telemetryItems.length);
        assertEquals("B1", Nm30Config.getOptaneSlotMapping().get(1));
        assertEquals(2, Nm30Config.getCPUNumber());

        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve("bin/plugins"));
        // The temporary home holds a PriroToConfig.xml with unclosed elements and no conf file.
        // readConfig still returns, while readFirmwareProvisioningConfig throws.
        Files.writeString(home.resolve("bin/plugins/PriroToConfig.xml"), "<PriroToConfig><DIMMConfigs>");
        System.setProperty("com.intel.dcm.configfile", home.resolve("conf/user.config.xml").toString());
        Nm30Config.readConfig();
        assertThrows(Exception.class, Nm30Config::readFirmwareProvisioningConfig);
        // After the property is restored, the DIMM index list has two entries.
        System.setProperty("com.intel.dcm.configfile", "home/conf/user.config.xml");
        assertEquals(2, Nm30Config.getOptaneDIMMIndexList().size());
    }

    @Test
    void takesNodeProperties() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = make(stand, "HARD_CAPPING=True");
        assertTrue(nm.hard_capping);
        Properties xpum = properties(stand, "HARD_CAPPING=False", "INBAND_ADDRESS=127.0.0.1", "INBAND_REST_PORT=8443", "INBAND_OS_TYPE=Linux");
        // setNodeProperties returns true when something changed: here hard capping turns off and
        // the inband address creates xpumInstance.
        assertTrue(nm.setNodeProperties(xpum));
        assertFalse(nm.hard_capping);
        assertTrue(nm.xpumInstance != null);
        // Passing the same properties again changes nothing, so it returns false.
        assertFalse(nm.setNodeProperties(xpum));
        // 70000 is above the largest TCP port; the change still reports true and xpumInstance is
        // dropped.
        xpum.setProperty("INBAND_REST_PORT", "70000");
        assertTrue(nm.setNodeProperties(xpum));
        assertNull(nm.xpumInstance);
        stand.stop();
    }
}
