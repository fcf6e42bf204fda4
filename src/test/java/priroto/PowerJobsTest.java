/*
 * Exercises the power jobs of PluginNm30Impl against a Node started in each test: power readings,
 * sampling periods, power control policies, outlet thermal and airflow readings, and the PTU
 * launch. Each test connects the plug-in through the PluginFixture helpers and runs jobs in one of
 * two ways: through result, which gives the answer, or through call, whose second slot the tests
 * check as the error. Each test then checks either that answer or the nm.stats, nm.policy and
 * nm.ptu records kept in the node's state properties. Every test stops its node as its last step.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import org.junit.jupiter.api.Test;

import standin.Node;

/** J10-J14: power measurement, sampling periods, power control policies, outlet thermal and airflow, PTU. */
class PowerJobsTest extends PluginFixture {
    /**
     * Fills only the three public fields of ControlPolicy; for example, policy(300, 6000, 30) is a
     * 300 limit, a 6000 correction time and a 30 reporting period.
     */
    private static ControlPolicy policy(int limit, int correctionTime, int period) {
        ControlPolicy policy = new ControlPolicy();
        policy.powerLimit = limit;
        policy.correctionTime = correctionTime;
        policy.reportingPeriod = period;
        return policy;
    }

    @Test
    void measuresPower() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        assertEquals(220, ((PowerMeasurementData) result(h -> nm.getNodePowerMeasurementEx(h, StatisticsDomainId.ENTIRE_PLATFORM))).avgPower);
        assertEquals(35, ((PowerMeasurementData) result(h -> nm.getNodePowerMeasurementEx(h, StatisticsDomainId.HPIO))).currentPower);
        // Before any policy exists, the correction-time reading is expected to come back as an
        // operation failure; it answers only once the policy on the next line is set.
        assertTrue(call(nm::getNodePowerMeasurementInCorrectionTime)[1] instanceof PluginOperationFailedException);
        result(h -> nm.setNodePowerControlPolicyEx(h, policy(300, 6000, 30), StatisticsDomainId.ENTIRE_PLATFORM));
        PowerMeasurementData correction = (PowerMeasurementData) result(nm::getNodePowerMeasurementInCorrectionTime);
        // With the 300/6000/30 policy set, the reading reports an average of 208 and a period of
        // 6, so its period is not the policy's reporting period of 30.
        assertEquals(208, correction.avgPower);
        assertEquals(6, correction.reportingPeriod);
        // With a null handler and the CPU domain, the call is expected to throw straight away
        // instead of answering through a handler.
        assertThrows(PluginUnsupportedOperationException.class, () -> nm.getNodePowerMeasurementEx(null, StatisticsDomainId.CPU));
        stand.stop();
    }

    @Test
    void setsSamplingPeriods() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // Only the first entry of each array is checked: memory offers periods up to 3600, and the
        // dynamic CUPS domain starts at 0.
        assertEquals(3600, ((SamplingPeriod[]) result(h -> nm.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.MEMORY)))[0].maxVal);
        assertEquals(0, ((SamplingPeriod[]) result(h -> nm.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.DYNAMIC_CUPS_DATA)))[0].minVal);
        assertEquals(true, result(h -> nm.setPowerSamplingPeriodEx(h, 45, StatisticsDomainId.CPU)));
        // The period set just above is read back as the CPU reading's reportingPeriod.
        assertEquals(45, ((PowerMeasurementData) result(h -> nm.getNodePowerMeasurementEx(h, StatisticsDomainId.CPU))).reportingPeriod);
        // 3601 is one above the 3600 maximum offered for memory; for CPU it is expected to come
        // back through the handler as an illegal-argument error, not thrown.
        assertTrue(call(h -> nm.setPowerSamplingPeriodEx(h, 3601, StatisticsDomainId.CPU))[1] instanceof PluginIllegalArgumentException);
        // The record holds six comma-separated values, and its fifth is the 45 set above, so the
        // refused 3601 left the record unchanged.
        assertEquals("95,70,130,100,45,80", stand.state().getProperty("nm.stats.1.1"));
        stand.stop();
    }

    @Test
    void setsRemovesAndClearsPolicies() throws Exception {
        Node stand = node();
        // HARD_CAPPING=True is passed as a node property at connect and shows up as the trailing 2
        // of the stored policy record.
        PluginNm30Impl nm = connected(stand, "HARD_CAPPING=True");
        assertEquals(true, result(h -> nm.setNodePowerControlPolicyEx(h, policy(300, 6000, 30), StatisticsDomainId.ENTIRE_PLATFORM)));
        // The record reads 0, then limit 300, correction time 6000, period 30, and ends with 2.
        assertEquals("0,300,6000,30,2", stand.state().getProperty("nm.policy.0.16"));
        // A second policy with limit 500 on the same domain is expected to come back as an
        // illegal-argument error.
        assertTrue(call(h -> nm.setNodePowerControlPolicyEx(h, policy(500, 6000, 30), StatisticsDomainId.ENTIRE_PLATFORM))[1]
                instanceof PluginIllegalArgumentException);
        assertEquals(true, result(h -> nm.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM)));
        assertNull(stand.state().getProperty("nm.policy.0.16"));
        // Removing a second time, once nothing is stored, must answer with some error; the test
        // does not pin its type.
        assertTrue(call(h -> nm.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM))[1] != null);

        // The properties change without reconnecting; with HARD_CAPPING=False the CPU record below
        // ends in 0 instead of 2.
        nm.setNodeProperties(properties(stand, "HARD_CAPPING=False"));
        result(h -> nm.setNodePowerControlPolicyEx(h, policy(100, 2000, 10), StatisticsDomainId.CPU));
        result(h -> nm.setNodePowerControlPolicyEx(h, policy(50, 2000, 10), StatisticsDomainId.HPIO));
        assertEquals("0,100,2000,10,0", stand.state().getProperty("nm.policy.1.17"));
        assertEquals(true, result(nm::clearAllNodePowerControlPolicies));
        // The unescaped dots in the pattern match any single character, so a key such as
        // nm.policy.1.17 would match; after clearing, no such key may remain.
        assertTrue(stand.state().stringPropertyNames().stream().noneMatch(k -> k.matches("nm\\.policy\\..\\.1.")));
        stand.stop();
    }

    @Test
    void readsOutletAirflowAndLaunchesPtu() throws Exception {
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        // The outlet maximum of 42 and the airflow average of 390 come from the node's starting
        // records.
        assertEquals(42, ((ThermalMeasurementData) result(nm::getNodeOutletThermalMeasurement)).maxTemperature);
        assertEquals(390, ((AirflowMeasurementData) result(nm::getNodeAirflowMeasurement)).avgAirflow);
        // Replacing this record is expected to make the next outlet reading fail, which shows that
        // the record is read again on each call.
        stand.state().setProperty("nm.stats.5.0", "38,35,42,39,60,0");
        assertTrue(call(nm::getNodeOutletThermalMeasurement)[1] instanceof PluginOperationFailedException);
        // launchPTU answers true and leaves nm.ptu set to launched in the node state.
        assertEquals(true, result(nm::launchPTU));
        assertEquals("launched", stand.state().getProperty("nm.ptu"));
        stand.stop();
    }
}
