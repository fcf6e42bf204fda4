/*
 * Results never go to a caller. handleEvent writes into the node instead: it stores the decoded
 * CPUUsed, MemoryUsed and DiskUsed through updateCUPsData, and it stores the last error in the
 * node's cupsExcp field. The outcome of a sample can only be seen through those node members.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * One CUPS sample, started by the plug-in's sampling task: reads the CPU, memory and IO use from the
 * node and hands them to updateCUPsData. A failure is kept in cupsExcp, which the next successful
 * sample clears.
 */
public class Nm30GetDynamicCupsMeasurementHandler extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private PluginNm30Impl node;

    public Nm30GetDynamicCupsMeasurementHandler(PluginNm30Impl node, Nm30Commands commands) {
        // super gets null, so externalEventHandler is not usable here, and every outcome goes to
        // node.
        super(null, commands);
        this.nm30Commands = commands;
        this.node = node;
    }

    public int start() {
        nm30Commands.getNodeManagerCupsData(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            node.cupsExcp = e;
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        // The reply must be the IANA id plus exactly 6 bytes, which holds three 2-byte values.
        // Anything else records an error and leaves the data stored earlier untouched.
        if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 6)) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            node.cupsExcp = new PluginOperationFailedException("Additional data result unexpected!");
            return 0;
        }
        // CPU, memory and IO use follow the IANA id, 2 bytes each, LSB first; 0xFFFF marks a
        // value that is not valid, kept as -1.
        byte[] data = ipmiPayloadRes.getAddData();
        int[] values = new int[3];
        for (int i = 0; i < values.length; i++) {
            values[i] = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 2 * i);
            // Example: the bytes 0x34 0x12 give 0x1234 = 4660, while 0xFF 0xFF give 0xFFFF.
            if (values[i] == 0xFFFF) {
                values[i] = -1;
            }
        }
        DynamicCUPSData cupsData = new DynamicCUPSData();
        cupsData.CPUUsed = values[0];
        cupsData.MemoryUsed = values[1];
        cupsData.DiskUsed = values[2];
        node.updateCUPsData(cupsData);
        node.cupsExcp = null;
        return 0;
    }
}
