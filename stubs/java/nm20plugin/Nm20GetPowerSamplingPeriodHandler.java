/* Stand-in for the NM 2.0 plug-in's sampling periods: the reporting period range of a domain's NM capabilities. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetPowerSamplingPeriodHandler extends Nm15HandlerBase {
    private final byte domainId;

    public Nm20GetPowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        this.domainId = domainId;
    }

    public int start() {
        ((Nm20Commands) nm15Commands).getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    /** The min and max reporting periods follow the correction times, at IANA id + 13 and + 15. */
    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            return externalEventHandler.handleEvent(null, e);
        }
        IpmiPayloadResponse response = (IpmiPayloadResponse) result;
        if (response.getAddDataLength() != ianaIdBytesLen + 18) {
            debugPrint(response.toString());
            return externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
        }
        SamplingPeriod period = new SamplingPeriod();
        period.minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(response.getAddData(), ianaIdBytesLen + 13);
        period.maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(response.getAddData(), ianaIdBytesLen + 15);
        return externalEventHandler.handleEvent(new SamplingPeriod[] {period}, null);
    }
}
