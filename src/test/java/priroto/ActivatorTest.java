/*
 * Relies on PluginFixture having already started the activator. The test first checks what start
 * set up, then stops the activator and checks that each part is gone. It then starts it again and
 * uses a node from node(), connected through connected(), to check that a sampling-period request
 * succeeds after the restart.
 */
package priroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.util.List;

import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.junit.jupiter.api.Test;

import standin.Node;

/** J1: loading registers the service, reads the settings and makes the policy timer; stopping undoes it. */
class ActivatorTest extends PluginFixture {
    @Test
    void startAndStop() throws Exception {
        assertNotNull(plugin);
        assertNotNull(Nm15SetNodePowerControlPolicyHandler.timer);
        assertEquals(1, Nm30Config.getTelemetryProfile().size());
        assertNotNull(PluginNm30Impl.fwConfig);

        activator.stop(context);
        assertNull(context.getServiceReference(PluginMgmt.class.getName()));
        assertNull(Nm15SetNodePowerControlPolicyHandler.timer);
        assertNull(PluginNm30Impl.getExecutorServiceInstance());

        // Starting again must rebuild the timer and the service, and reload the same
        // configuration: one telemetry profile and the DIMM index list 0, 1.
        activator.start(context);
        assertTrue(Nm15SetNodePowerControlPolicyHandler.timer != null && context.getServiceReference(PluginMgmt.class.getName()) != null);
        assertEquals(1, Nm30Config.getTelemetryProfile().size());
        assertEquals(List.of(0, 1), Nm30Config.getOptaneDIMMIndexList());
        Node stand = node();
        PluginNm30Impl nm = connected(stand);
        assertEquals(true, result(h -> nm.setPowerSamplingPeriodEx(h, 60, StatisticsDomainId.DYNAMIC_CUPS_DATA)));
        // Cleanup runs in this order: the plug-in's timer task first, then the node it talked to.
        nm.closeTimerTask();
        stand.stop();
    }
}
