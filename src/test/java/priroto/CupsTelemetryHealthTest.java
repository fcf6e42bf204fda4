/*
 * Covers CUPS sampling and averaging, telemetry and PCC reads, and health data that includes the
 * DIMMs collected in optaneDIMMs. CUPS values are read through getNodePowerMeasurementEx with the
 * DYNAMIC_CUPS_DATA domain. The sampling period sets the window size in capacity, cupsTask fetches
 * a sample from the Node, and updateCUPsData adds a sample whose non-negative fields are averaged
 * over the window. Health tests enable a host setting through hostSettings() and reset the config
 * property themselves.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Node;

/** J10, J11 and J16 for CUPS, J17 telemetry, J18 PCC data, J19 health with Optane DIMMs. */
class CupsTelemetryHealthTest extends PluginFixture {
    /**
     * Reads the current CUPS result; a field is -1 when no sample in the window has a value for
     * it.
     */
    private static DynamicCUPSData cups(PluginNm30Impl nm) throws Exception {
        return (DynamicCUPSData) result(h -> nm.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA));
    }

    /**
     * Builds a sample for updateCUPsData. A -1 field is left out of the average, and the io value
     * goes into DiskUsed.
     */
    private static DynamicCUPSData sample(int cpu, int memory, int io) {
        DynamicCUPSData data = new DynamicCUPSData();
        data.CPUUsed = cpu;
        data.MemoryUsed = memory;
        data.DiskUsed = io;
        return data;
    }

    @Test
    void samplesCups() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // No sampling period has been set, so there is no sample yet and CPUUsed is -1.
        assertEquals(-1, cups(nm).CPUUsed);
        // A period of 60 enables CUPS on the Node and sets a window of two samples.
        assertEquals(true, result(h -> nm.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
        assertEquals("true", stand.state().getProperty("nm.cupsEnabled"));
        assertEquals(2, nm.capacity);
        stand.state().setProperty("nm.cupsData", "40,-1,10");
        // cupsTask is run by hand instead of waiting for the timer. The loop polls up to 100 times
        // at 50 ms because the sample arrives asynchronously.
        nm.cupsTask.run();
        for (int i = 0; i < 100 && cups(nm).CPUUsed == -1; i++) {
            Thread.sleep(50);
        }
        assertEquals(40, cups(nm).CPUUsed);
        assertEquals(-1, cups(nm).MemoryUsed);

        // With CUPS disabled on the Node, the next run stores cupsExcp, and later reads post that
        // failure as a PluginOperationFailedException.
        stand.state().setProperty("nm.cupsEnabled", "false");
        nm.cupsTask.run();
        for (int i = 0; i < 100 && nm.cupsExcp == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(call(h -> nm.getNodePowerMeasurementEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA))[1] instanceof PluginOperationFailedException);
        nm.closeTimerTask();
        stand.stop();
    }

    @Test
    void averagesCupsOverTheWindow() throws Exception {
        PluginNm30Impl nm = make(node());
        // scheduleCUPSTask followed by closeTimerTask sets the window of two without leaving a
        // timer running, so only the samples fed below count.
        nm.scheduleCUPSTask(60);
        nm.closeTimerTask();
        // Window (40,20,-1),(-1,30,-1): CPU averages only 40 and gives 40, memory averages 20 and
        // 30 and gives 25.
        nm.updateCUPsData(sample(40, 20, -1));
        nm.updateCUPsData(sample(-1, 30, -1));
        assertEquals(40, cups(nm).CPUUsed);
        assertEquals(25, cups(nm).MemoryUsed);
        // The third sample pushes out the first, leaving (-1,30,-1),(50,50,7): CPU 50, memory
        // (30+50)/2 = 40, disk 7.
        nm.updateCUPsData(sample(50, 50, 7));
        DynamicCUPSData average = cups(nm);
        assertEquals(50, average.CPUUsed);
        assertEquals(40, average.MemoryUsed);
        assertEquals(7, average.DiskUsed);

        // A period of 10 gives a window of one, so only (60,-1,5) counts and memory with no valid
        // value reports -1.
        nm.scheduleCUPSTask(10);
        nm.closeTimerTask();
        nm.updateCUPsData(sample(30, 10, 5));
        nm.updateCUPsData(sample(60, -1, 5));
        assertEquals(60, cups(nm).CPUUsed);
        assertEquals(-1, cups(nm).MemoryUsed);
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsTelemetryAndPcc() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // Telemetry is unsupported until system information and capabilities have been read.
        assertTrue(call(nm::getTelemetryData)[1] instanceof PluginUnsupportedOperationException);
        result(nm::getNodeSysInfo);
        result(nm::getNodeCapabilities);
        Map<String, Double> values = (Map<String, Double>) result(nm::getTelemetryData);
        assertEquals(110.0, values.get("CPU0 package power (W)"));
        assertEquals(31.0, values.get("DIMM temperature (C)"));
        // Reading telemetry leaves items 16 and 17 enabled on the Node and the handler at the
        // READ_TELEMETRYHUB stage.
        assertEquals("16,17", stand.state().getProperty("nm.telemetry.enabled"));
        assertEquals(TelemetryhubDataHandler.TelemetryStage.READ_TELEMETRYHUB, nm.telemetryStage);
        // Changing item 16 and dropping the enabled list makes the next read post an error.
        stand.state().setProperty("nm.telemetry.16", "800");
        stand.state().remove("nm.telemetry.enabled");
        assertTrue(call(nm::getTelemetryData)[1] != null);

        // PCC data are read on the stock version but are unsupported after reconnecting with
        // nm.version 5.
        assertEquals(105, ((Map<String, Integer>) result(nm::getPccData)).get("CPU1 power"));
        stand.state().setProperty("nm.version", "5");
        assertTrue(call(connected(stand)::getPccData)[1] instanceof PluginUnsupportedOperationException);
        stand.stop();
    }

    @Test
    void readsHealthWithOptaneDimms() throws Exception {
        // The sdr entry adds a Memory Status record after the first one. Before the host setting,
        // the first record is OK with an inferred source.
        Node stand = node("sdr=Memory Status,health,0;NM Record,nm,0");
        PluginNm30Impl nm = connected(stand);
        EntityHealthData[] health = (EntityHealthData[]) result(nm::getHealthData);
        assertEquals("DESC: OK, SOURCE: INFERRED", health[0].getDesc());
        assertEquals("Memory Status", health[1].getComponentname());

        // After the DIMM health setting is enabled, capabilities must be read again for
        // optaneDIMMs to fill, here with two entries.
        hostSettings("ENABLE_OPTANE_DIMM_HEALTH_MONITORING");
        result(nm::getNodeCapabilities);
        assertEquals(2, nm.optaneDIMMs.size());
        health = (EntityHealthData[]) result(nm::getHealthData);
        assertEquals("ERROR", health[0].getStatus());
        // A faulted DIMM makes the first, overall record ERROR. The DIMM record's description
        // starts with the slot name for that DIMM.
        assertEquals("CPU2_DIMM_B1:DESC=LOW_BATTERY_SHUTDOWN (0),SOURCE=INFERRED", Arrays.stream(health)
                .filter(r -> r.getComponentname().equals("OPTANE_DIMM")).findFirst().get().getDesc());
        stand.state().setProperty("nm.optane.0.0", "DESC=MEDIA_FAULT (3),SOURCE=INFERRED");
        stand.state().setProperty("nm.optane.1.1", "OK");
        health = (EntityHealthData[]) result(nm::getHealthData);
        assertEquals("ERROR", Arrays.stream(health).filter(r -> r.getComponentname().equals("OPTANE_DIMM")).findFirst().get().getStatus());

        // With nm.version 8 the DIMM record is still produced.
        stand.state().setProperty("nm.version", "8");
        PluginNm30Impl six = connected(stand);
        result(six::getNodeCapabilities);
        assertTrue(Arrays.stream((EntityHealthData[]) result(six::getHealthData)).anyMatch(r -> r.getComponentname().equals("OPTANE_DIMM")));

        // Without nm.optaneManagement, capability discovery collects no DIMMs.
        stand.state().remove("nm.optaneManagement");
        PluginNm30Impl plain = connected(stand);
        result(plain::getNodeCapabilities);
        assertEquals(0, plain.optaneDIMMs.size());
        // This class has no AfterEach, so the test restores the config property itself.
        System.setProperty("com.intel.dcm.configfile", "home/conf/user.config.xml");
        stand.stop();
    }
}
