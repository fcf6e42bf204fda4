/*
 * Works out the node's power draw range through a chain of node manager requests whose replies all
 * arrive at handleEvent, with phase choosing how each is read. start sends a statistics request
 * whose reply sets bMic, then the power range query runs; an error at either step, or a short
 * range reply, falls back to the capabilities request. That fallback also stores correction time,
 * averaging period, the pin flag and a range on nm30Commands, and may write the hardcoded 1..32767
 * range to the node before reporting. Each path ends with a single call to externalEventHandler.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm30GetNodePowerDrawRangeHandler  extends Nm15HandlerBase {
    private Nm30Commands nm30Commands;
    private IpmiPayloadResponse ipmiPayloadRes;
    /**
     * Phases in the order the requests are sent; P_WORKAROUND is reached only from
     * P_GET_NM15GETDRAWRANGE.
     */
    enum PHASE {
        P_CHECK_MIC,
        P_GET_DRAWRANGE,
        P_GET_NM15GETDRAWRANGE,
        P_WORKAROUND
    }
    /**
     * Bounds, 1 and 32767 W, reported when HPIO limits are present and written to the node by the
     * workaround step.
     */
    private int hardcodeMinPowerDrawWatts = 1;
    private int hardcodeMaxPowerDrawWatts = 32767;
    private PowerDrawRange powerDrawRange;
    private PHASE phase;
    /**
     * True when the statistics reply had the expected length and a nonzero min or max limit.
     */
    private boolean bMic = false;

    public Nm30GetNodePowerDrawRangeHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.powerDrawRange = new PowerDrawRange();
    }

    public int start() {
        phase = PHASE.P_CHECK_MIC;
        nm30Commands.getNodeManagerStatistics(true, nm30Commands.getPowerStatisticsPolicyId(
                (byte)0x04), (byte)0x01, false,
                (byte)0x04, this);
        return 0;
    }

    /**
     * In this workflow, we will check the support of HPIO first!
     * Data flow is different dependent on if support HPIO or not.
     */
    @Override
    public int handleEvent(Object result, Throwable e) {
        // A null result on error casts without failure; the payload is only read on the success
        // paths.
        ipmiPayloadRes = (IpmiPayloadResponse)result;
        switch(phase) {
            case P_CHECK_MIC:
                if (e != null) {
                    phase = PHASE.P_GET_NM15GETDRAWRANGE;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                    return 0;
                }
                // Any other length is taken as no HPIO support, but the flow still moves on to the
                // power range query.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    bMic = false;
                } else {
                    byte[] data = ipmiPayloadRes.getAddData();
                    debugPrint("NM supports HPIO power!");
                    int offset = ianaIdBytesLen;
                    offset += 2;
                    // Each limit is two bytes, low byte first, at IANA+2 and IANA+4; e.g. 0x2C
                    // 0x01 gives 300.
                    int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                    offset += 2;
                    int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                    if (minPowerLimit == 0 && maxPowerLimit == 0) {
                        bMic = false;
                    } else {
                        bMic = true;
                    }
                }
                phase = PHASE.P_GET_DRAWRANGE;
                nm30Commands.getNodeManagerPowerRange((byte)0x0, this);
                break;

            case P_GET_DRAWRANGE:
                if (e != null) {
                     phase = PHASE.P_GET_NM15GETDRAWRANGE;
                     nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                     return 0;
                }
                // Short replies fall back to the capabilities request instead of failing.
                if (ipmiPayloadRes.getAddDataLength() < (ianaIdBytesLen + 10)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    phase = PHASE.P_GET_NM15GETDRAWRANGE;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                    break;
                }

                byte[] data = ipmiPayloadRes.getAddData();
                int offset = ianaIdBytesLen;
                offset += 4;
                // Max limit is read at IANA+4 and the efficient draw at IANA+8; the two bytes at
                // IANA+6 are skipped.
                int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                offset += 2;
                int efficientPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                powerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                powerDrawRange.efficientPowerDraw = -1;
                // With HPIO the hardcoded 1..32767 range and efficient -1 are kept; otherwise
                // device values are used, and a max of 0 becomes 32767.
                if (!bMic) {
                    if (maxPowerLimit == 0)
                        maxPowerLimit = hardcodeMaxPowerDrawWatts;
                    powerDrawRange.maxPowerDraw = maxPowerLimit;
                    powerDrawRange.efficientPowerDraw = efficientPowerDraw;
                }

                externalEventHandler.handleEvent(powerDrawRange, null);
                break;

            // Fallback: read the power draw range from the node manager capabilities
            case P_GET_NM15GETDRAWRANGE:
                if (e != null) {
                    PluginLogger.error("Get PowerDrawRange failed with error: " + e.toString());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse)result;
                data = ipmiPayloadRes.getAddData();
                // Only this path reports an error for a bad reply, since it is the last fallback.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // Layout after the IANA id: max at +1, min at +3, correction time at +5, four
                // skipped bytes at +9, averaging period at +13, limiting scope at +17, which is
                // the last of the 18 bytes.
                offset = ianaIdBytesLen + 1;
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;

                nm30Commands.nodeMinCorrectionTime = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);// correction time
                offset += 4;
                offset += 4;
                nm30Commands.nodeMinAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 4;
                int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);
                // Bit 7 of the scope byte decides the flag: 0x01 sets true, 0x81 sets false.
                if ((limitingScope & 0x80) == 0) {
                    nm30Commands.setPin(true);
                } else {
                    nm30Commands.setPin(false);
                }

                powerDrawRange.minPowerDraw = 0; /* we treat it as invalid */
                powerDrawRange.maxPowerDraw = maxPowerLimit;

                // The commands object keeps min 1 and the device max, while the reported range
                // uses 0 for min.
                nm30Commands.nodePowerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                nm30Commands.nodePowerDrawRange.maxPowerDraw = maxPowerLimit;

                // Only when the device range is exactly 1..32767 is no write needed; any other
                // pair, e.g. 0..500, triggers the write.
                if (minPowerLimit == hardcodeMinPowerDrawWatts &&
                        maxPowerLimit == hardcodeMaxPowerDrawWatts) {
                    externalEventHandler.handleEvent(powerDrawRange, null);
                    break;
                }

                // Write the hardcoded min/max power draw range explicitly
                phase = PHASE.P_WORKAROUND;
                nm30Commands.setNodeManagerPowerDrawRange(hardcodeMinPowerDrawWatts, hardcodeMaxPowerDrawWatts,this);
                break;

            // On write failure the range read from capabilities is still reported, with no error
            // passed on.
            case P_WORKAROUND:
                if (e == null) {
                    powerDrawRange.minPowerDraw = 0; // invalid
                    powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;

                    nm30Commands.nodePowerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                    nm30Commands.nodePowerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                } else {
                    PluginLogger.warn("Update the power draw range failed with exception: " + e.toString());
                }
                externalEventHandler.handleEvent(powerDrawRange, null);
                break;
        }
        return 0;
    }
}
