/*
 * Drives plug-in nodes against a Node started on free ports and checks connect and disconnect,
 * system information, capability discovery, power draw ranges, inlet thermal data and sensor
 * reads. Each test builds its Node with node() and gets a PluginNm30Impl from make() or
 * connected() in PluginFixture. Results come through call() or result(), which wait for the first
 * event a job posts to its handler. Tests change the Node's state properties between calls to
 * steer later replies, so each step relies on the state the step before it left. Every test stops
 * its Node at the end.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import standin.Node;

/** J6-J9, J13, J15: connect, system information, capabilities, power draw range, inlet thermal, sensors. */
class ConnectAndReadTest extends PluginFixture {
    /**
     * Casts the error slot of a {result, error} pair from call(); if the job failed with any other
     * exception type, this cast throws ClassCastException and the test fails.
     */
    private static PluginOperationFailedException failure(Object[] event) {
        return (PluginOperationFailedException) event[1];
    }

    @Test
    void connectsAndTellsTheVersion() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // The stock state makes connect report 4.0, and the reconnect below shows that the
        // reported version follows the nm.version property rather than being fixed.
        assertEquals("4.0", nm.nmCommands.getNmVersion());
        assertTrue(nm.nmCommands.getConnectionState());
        // disconnect posts true and clears the connection state that the next line checks.
        assertEquals(true, result(nm::disconnect));
        assertFalse(nm.nmCommands.getConnectionState());
        // With nm.version set to 9 a fresh connect reports 5.0, so the reported string is derived
        // from the property, not copied from it.
        stand.state().setProperty("nm.version", "9");
        assertEquals("5.0", connected(stand).nmCommands.getNmVersion());

        stand.state().setProperty("nm.version", "4");
        // make() is used for the failing connects because connected() throws AssertionError on any
        // result other than true.
        assertEquals(PluginOperationFailureReason.WRONG_VERSION, failure(call(make(stand)::connect)).getReason());
        // A wrong password and cipher suite 17 each fail with their own completion code. Cipher
        // suite 4 is rejected as a thrown exception before any event is posted, so it needs
        // assertThrows and a bare handler instead of call().
        assertEquals(-44, failure(call(make(stand, "BMC_PASSWORD=wrong")::connect)).getOperationFailureCompletionCode());
        assertEquals(-52, failure(call(make(stand, "IPMI_CIPHER_SUITE=17")::connect)).getOperationFailureCompletionCode());
        assertThrows(PluginIllegalArgumentException.class, () -> make(stand, "IPMI_CIPHER_SUITE=4").connect((r, e) -> 0));

        // A PRECONFIG_CONNECTOR that names a different connector makes connect fail with
        // WRONG_PRECONFIG_CONNECTOR.
        ConcurrentHashMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();
        context.put(PluginContextKey.PRECONFIG_CONNECTOR, "nm20plugin");
        PluginNm30Impl other = (PluginNm30Impl) plugin.getNodeMgmtInstance(properties(stand), context);
        assertEquals(PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR, failure(call(other::connect)).getReason());
        // A silent Node sends no replies, so connect posts a communication exception rather than
        // an operation failure.
        stand.state().setProperty("silent", "true");
        assertTrue(call(make(stand)::connect)[1] instanceof PluginCommunicationException);
        stand.stop();
    }

    @Test
    void readsSystemInformation() throws Exception {
        // The asset tag is asserted to be the same for both productSerial values set in this test,
        // so it does not follow that property.
        Node stand = node("fru.0.productSerial=....");
        PluginNm30Impl nm = connected(stand);
        NodeSysInfo info = (NodeSysInfo) result(nm::getNodeSysInfo);
        assertEquals("2.05", info.nodeFirmwareVer);
        // deviceModel combines the reported version with the board model, and getModel() returns
        // the same string.
        assertEquals("Node Manager 4.0 Intel Corporation - S2600WF", info.deviceModel);
        assertEquals("A4:BF:01:2C:3D:4E", info.nodePlatformId);
        assertEquals("S2600WF", nm.modelDirectFromDevice);
        assertEquals("QSWF84200456", info.assetTag);
        assertEquals("RMM4 Lite", info.mngFirmwareType);
        assertEquals(info.deviceModel, nm.getModel());

        // Second pass with another serial, nm.version 8 and the rmm entry removed. The node
        // description changes, and mngFirmwareType becomes null without rmm.
        stand.state().setProperty("fru.0.productSerial", "BQWF1");
        stand.state().setProperty("nm.version", "8");
        stand.state().remove("rmm");
        info = (NodeSysInfo) result(connected(stand)::getNodeSysInfo);
        assertEquals("QSWF84200456", info.assetTag);
        assertEquals("OpenBMC", info.nodeDesc);
        assertEquals(null, info.mngFirmwareType);
        stand.stop();
    }

    @Test
    void discoversCapabilities() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // System information is read before capabilities here, while the second pass below reads
        // capabilities on a fresh node without it.
        result(nm::getNodeSysInfo);
        NodeCapabilities caps = (NodeCapabilities) result(nm::getNodeCapabilities);
        // With the stock state every listed type is supported; the type name serves as the
        // assertion message so a failure names the missing capability.
        for (NodeCapabilityType type : new NodeCapabilityType[] {NodeCapabilityType.AIRFLOW, NodeCapabilityType.OUTLET_THERMAL,
            NodeCapabilityType.THERMAL, NodeCapabilityType.MEM_POWER, NodeCapabilityType.CPU_POWER, NodeCapabilityType.CORE_CONFIGURATION,
            NodeCapabilityType.DYNAMIC_CUPS_DATA, NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY, NodeCapabilityType.MONITORING_HEALTH_CAPABILITY}) {
            assertTrue(caps.isCapabilitySupported(type), type.name());
        }
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.MIC_POWER));

        // After these three statistics changes, AIRFLOW and telemetry drop out, MIC_POWER appears
        // and THERMAL stays supported, so support is decided per statistics entry present on the
        // Node.
        stand.state().setProperty("nm.stats.4.0", "385,350,420,390,60,0");
        stand.state().remove("nm.stats.2.0");
        stand.state().setProperty("nm.stats.1.4", "35,20,50,36,60,80");
        nm = connected(stand);
        caps = (NodeCapabilities) result(nm::getNodeCapabilities);
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.AIRFLOW));
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.MIC_POWER));
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY));
        assertEquals(24, ((ThermalMeasurementData) result(nm::getNodeThermalMeasurement)).maxTemperature);
        stand.stop();
    }

    @Test
    void readsPowerDrawRange() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // The domain goes in through a lambda because a Job receives only the handler.
        PowerDrawRange range = (PowerDrawRange) result(h -> nm.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(450, range.maxPowerDraw);
        assertEquals(300, range.efficientPowerDraw);
        assertEquals(250, ((PowerDrawRange) result(h -> nm.getNodePowerDrawRange(h, StatisticsDomainId.CPU))).maxPowerDraw);
        // The HPIO domain posts an error event; only the presence of the error is checked.
        assertTrue(call(h -> nm.getNodePowerDrawRange(h, StatisticsDomainId.HPIO))[1] != null);

        // Without nm.powerRange.0 the maximum read is 32767. The read also leaves nm.caps.0.0 in
        // the Node's state, and its 6000 field appears as nodeMinCorrectionTime on the commands
        // object.
        stand.state().remove("nm.powerRange.0");
        range = (PowerDrawRange) result(h -> nm.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(32767, range.maxPowerDraw);
        assertEquals("16,32767,1,6000,600000,1,3600,0", stand.state().getProperty("nm.caps.0.0"));
        assertEquals(6000, ((ni.nmlib.Nm30Commands) nm.nmCommands).nodeMinCorrectionTime);
        // With nm.stats.1.4 present and the range entry restored, efficientPowerDraw comes back as
        // -1.
        stand.state().setProperty("nm.stats.1.4", "35,20,50,36,60,80");
        stand.state().setProperty("nm.powerRange.0", "120,450,300");
        assertEquals(-1, ((PowerDrawRange) result(h -> nm.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM))).efficientPowerDraw);
        stand.stop();
    }

    @Test
    void readsInletThermalAndSensors() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // The current temperature is 24 before thermal statistics are switched on.
        assertEquals(24, ((ThermalMeasurementData) result(nm::getNodeThermalMeasurement)).currentTemperature);
        ((ni.nmlib.Nm30Commands) nm.nmCommands).setIsNmSupportsThermalStats(true);
        assertEquals(27, ((ThermalMeasurementData) result(nm::getNodeThermalMeasurement)).maxTemperature);
        // The sampling period is checked through the nm.stats.2.0 entry that the call rewrites on
        // the Node.
        assertEquals(true, result(h -> nm.setThermalSamplingPeriod(h, 30)));
        assertEquals("24,22,27,24,30,80", stand.state().getProperty("nm.stats.2.0"));
        // The stock state yields eight sensors, and the third of them reads 5400.
        SensorConfig[] sensors = (SensorConfig[]) result(nm::getAllSensorData);
        assertEquals(8, sensors.length);
        assertEquals(5400, sensors[2].reading);
        stand.stop();
    }
}
