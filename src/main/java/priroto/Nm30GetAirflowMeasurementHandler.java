/*
 * Sends one statistics request for the platform domain and decodes the reply with the
 * readStatistics helper of the outlet-thermal handler, so both handlers accept the same reply
 * length and status bit. The four decoded words become the current, min, max and average fields of
 * an AirflowMeasurementData for the caller. Every failure, whether from the node or from decoding,
 * reaches the caller as an exception with a null result.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads the outlet airflow, in tenths of CFM as NM reports it, from the NM statistics of mode 0x04
 * on the platform domain.
 */
public class Nm30GetAirflowMeasurementHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;

    public Nm30GetAirflowMeasurementHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
    }

    public int start() {
        nm30Commands.getNodeManagerStatistics(true, (byte)0x00, (byte)0x04, false, (byte)0x00, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        // values is null for a wrong length or a clear status bit. In either case no partial data
        // is reported.
        int[] values = Nm30GetNodeOutletThermalMeasurementHandler.readStatistics(ipmiPayloadRes, ianaIdBytesLen);
        if (values == null) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("Airflow is not available"));
            return 0;
        }
        AirflowMeasurementData airflow = new AirflowMeasurementData();
        airflow.currentAirflow = values[0];
        airflow.minAirflow = values[1];
        airflow.maxAirflow = values[2];
        airflow.avgAirflow = values[3];
        externalEventHandler.handleEvent(airflow, null);
        return 0;
    }
}
