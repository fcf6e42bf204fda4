/* Stand-in for the NM 2.0 plug-in's power reading: NM statistics mode 0x01 of a domain. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerMeasurementHandler extends Nm15HandlerBase {
    private final byte domainId;

    public Nm20GetPowerMeasurementHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        this.domainId = domainId;
    }

    public int start() {
        ((Nm20Commands) nm15Commands).getNodeManagerStatistics(true, (byte) 0, (byte) 0x01, false, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            return externalEventHandler.handleEvent(null, e);
        }
        try {
            int[] stats = Nm20Commands.statistics(result);
            PowerMeasurementData power = new PowerMeasurementData();
            power.currentPower = stats[0];
            power.minPower = stats[1];
            power.maxPower = stats[2];
            power.avgPower = stats[3];
            power.reportingPeriod = stats[4];
            return externalEventHandler.handleEvent(power, null);
        } catch (Exception error) {
            return externalEventHandler.handleEvent(null, error);
        }
    }
}
