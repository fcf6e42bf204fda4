/*
 * start builds itemIds from the profile's items in their order, then sends a reset or a read
 * request depending on stage. handleEvent either finishes the reset stage or decodes a read reply.
 * To finish the reset stage it waits, records READ_TELEMETRYHUB on the node with
 * setTelemetryStage, and sends the read. The new stage is stored on the node as well as in this
 * handler. itemIds and the profile's items must keep the same order, because the i-th value in the
 * reply is matched to the i-th item.
 */
package priroto;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.objecthunter.exp4j.ExpressionBuilder;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads the items of the node's telemetry profile from its telemetry hub. In the reset stage the hub
 * is first reset to collect the profile's items, and after the profile's delay the node moves to the
 * reading stage. The answer maps each item's description to its raw value with calc applied.
 */
public class TelemetryhubDataHandler extends Nm15HandlerBase {
    /**
     * The first call of a node resets the hub; later calls only read.
     */
    enum TelemetryStage {
        RESET_TELEMETRYHUB,
        READ_TELEMETRYHUB
    }

    private Nm30Commands nm30Commands;
    private PluginNm30Impl node;
    private TelemetryProfile profile;
    private TelemetryStage stage;
    private int[] itemIds;

    public TelemetryhubDataHandler(PluginNm30Impl node, NodeCommEventHandler eventHandler, TelemetryProfile profile, Nm30Commands commands, TelemetryStage stage) {
        super(eventHandler, commands);
        this.nm30Commands = commands;
        this.node = node;
        this.profile = profile;
        this.stage = stage;
    }

    public int start() {
        // Only a node whose capabilities matched a profile has one.
        if (profile == null || profile.telemetryItems.length == 0) {
            externalEventHandler.handleEvent(null, new PluginUnsupportedOperationException("No telemetry profile matches this node"));
            return 0;
        }
        itemIds = new int[profile.telemetryItems.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = profile.telemetryItems[i].ID;
        }
        if (stage == TelemetryStage.RESET_TELEMETRYHUB) {
            nm30Commands.resetTelemetryHub(itemIds, this);
        } else {
            nm30Commands.readTelemetryHub(itemIds, this);
        }
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        switch (stage) {
            case RESET_TELEMETRYHUB:
                try {
                    // The wait runs inside handleEvent, on the thread that delivered the reset
                    // reply, for profile.delay milliseconds; 0 means no wait.
                    Thread.sleep(profile.delay);
                } catch (InterruptedException ie) {
                    // An interrupt cuts the wait short, but the read request is still sent; the
                    // interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt();
                }
                stage = TelemetryStage.READ_TELEMETRYHUB;
                node.setTelemetryStage(stage);
                nm30Commands.readTelemetryHub(itemIds, this);
                break;

            case READ_TELEMETRYHUB:
                // One raw value of 4 bytes, LSB first, per item after the IANA id.
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
                // Example: three items need the IANA id plus 12 bytes, and any other length fails
                // the whole read.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 4 * itemIds.length)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
                    return 0;
                }
                Map<String, Double> values = new LinkedHashMap<String, Double>();
                // If any item's calc fails to parse or evaluate, the whole answer fails, and no
                // partial map is sent.
                try {
                    for (int i = 0; i < itemIds.length; i++) {
                        TelemetryProfile.TelemetryItem item = profile.telemetryItems[i];
                        // The raw value is widened to double before calc is applied, so a formula
                        // such as x/10 on a raw value of 255 gives 25.5.
                        double raw = ByteArrayUtil.intFromByteArrayLsbFirst(ipmiPayloadRes.getAddData(), ianaIdBytesLen + 4 * i);
                        // An item with a null or blank calc keeps its raw value. If two items
                        // share a description, the map keeps only the later value, in the earlier
                        // item's position.
                        values.put(item.description, item.calc == null || item.calc.isBlank() ? raw
                                : new ExpressionBuilder(item.calc).variable("x").build().setVariable("x", raw).evaluate());
                    }
                } catch (RuntimeException ex) {
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("Bad telemetry calc: " + ex.getMessage()));
                    return 0;
                }
                externalEventHandler.handleEvent(values, null);
                break;
        }
        return 0;
    }
}
