/*
 * Sends one statistics request for the platform domain and turns the reply into a
 * ThermalMeasurementData. Its static readStatistics is a shared decoder that the airflow and
 * per-policy power handlers also call, so a change to its length check or status test changes all
 * three. Node errors and decode failures both reach the caller as exceptions with a null result.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads the outlet temperature from the NM statistics of mode 0x05 on the platform domain.
 */
public class Nm30GetNodeOutletThermalMeasurementHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;

    public Nm30GetNodeOutletThermalMeasurementHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
    }

    public int start() {
        nm30Commands.getNodeManagerStatistics(true, (byte)0x00, (byte)0x05, false, (byte)0x00, this);
        return 0;
    }

    /**
     * Current, min, max and average of a statistics reply, 2 bytes each after the IANA id, LSB first.
     * Null when the reply is not the IANA id plus 17 bytes, or when bit 0x40 of the status byte at
     * +16 says the statistics are not available.
     */
    static int[] readStatistics(IpmiPayloadResponse ipmiPayloadRes, int ianaIdBytesLen) {
        byte[] data = ipmiPayloadRes.getAddData();
        // The test is on bit 0x40 being clear. A status byte of 0x40 or 0xC0 lets the reply
        // through, while 0x00 or 0x80 gives null.
        if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)
                || (ByteArrayUtil.int1FromByteArray(data, ianaIdBytesLen + 16) & 0x40) == 0) {
            return null;
        }
        int[] values = new int[4];
        for (int i = 0; i < values.length; i++) {
            // The offsets are ianaIdBytesLen + 0, 2, 4 and 6, so the four words fill the first 8
            // bytes after the id. For example, bytes 0x1E 0x00 give 30.
            values[i] = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 2 * i);
        }
        return values;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        int[] values = readStatistics(ipmiPayloadRes, ianaIdBytesLen);
        if (values == null) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("Outlet temperature is not available"));
            return 0;
        }
        ThermalMeasurementData thermal = new ThermalMeasurementData();
        thermal.currentTemperature = values[0];
        thermal.minTemperature = values[1];
        thermal.maxTemperature = values[2];
        thermal.avgTemperature = values[3];
        externalEventHandler.handleEvent(thermal, null);
        return 0;
    }
}
