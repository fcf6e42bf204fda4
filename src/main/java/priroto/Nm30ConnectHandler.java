/*
 * Runs the connect handshake as a callback state machine: start resets phaseIndex and connects,
 * and each reply comes back to handleEvent, which acts on the current phase and sends the next
 * request. Phases go from connect, to node capabilities, to a version reply whose code sets the NM
 * version string and marks the connection up. Failures after connect are stored in failedException
 * and a disconnect is requested; phase 3 reports them when that disconnect calls back.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm20plugin.Nm20ConnectHandler;

public class Nm30ConnectHandler extends Nm20ConnectHandler {


    public Nm30ConnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    /**
     * Resets phaseIndex so the first callback, from connect, is handled as phase 0; returns 0 at
     * once, and the outcome arrives later through the event handler.
     */
    public int start() {
        phaseIndex = 0;
        ipmiInterface.connect(this);
        return 0;

    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        switch(phaseIndex) {
            case 0:
                // A connect failure ends the handshake at once, with no disconnect call.
                if (e != null) {
                    externalEventHandler.handleEvent(false, e);
                    return 0;
                }
                phaseIndex++;
                nm15Commands.getIpmiInstance().getNodeCapabilities(this);
                break;
            case 1:
                // A failure here is logged and does not stop the handshake; result is stored as
                // the capabilities either way.
                if (e != null) {
                    PluginLogger.error("Get IPMI Capabilities failed with error: " + e.toString());
                }
                NodeCapabilities cap = (NodeCapabilities)result;
                nm15Commands.setIpmiNodeCapabilities(cap);
                phaseIndex++;
                // Both branches bring their reply to phase 2, which parses it as the version
                // response.
                if (!nm15Commands.scanNmSdr()) {
                    nm15Commands.getNmMEConfig(this);
                } else {
                    nm15Commands.getNodeManagerVersion(this);
                }
                break;
            case 2:
                // Errors store the failure and disconnect; phase 3 reports it when the disconnect
                // callback arrives.
                if (e != null) {
                    failedException = new PluginOperationFailedException(e.getMessage());
                    phaseIndex = 3;
                    ipmiInterface.disconnect(this);
                    break;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
                byte[] data = ipmiPayloadRes.getAddData();

                // The node manager version code follows the IANA id
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    failedException = new PluginOperationFailedException("Additional data result unexpected!");
                    phaseIndex = 3;
                    ipmiInterface.disconnect(this);
                    break;
                }
                // With the length check above, data[offset] is always in bounds.
                int offset = ianaIdBytesLen;
                byte nmVersionCode = data[offset];
                // data is a signed byte, so codes 0x80 and above read as negative and are refused
                // here too; e.g. 0x04 fails with WRONG_VERSION, and phase 3 reports it after the
                // disconnect.
                if (nmVersionCode < 5) {
                    phaseIndex++;
                    failedException = new PluginOperationFailedException(
                            "This is not an Intel(R) Node Manager V3.0/4.0/5.0 Platform.",
                            PluginOperationFailureReason.WRONG_VERSION);
                    nm15Commands.getIpmiInstance().disconnect(this);
                    break;
                }
                // Example: 0x6 sets "4.0"; any code above 0x8, such as 0x9, falls to default and
                // is recorded as "5.0".
                switch (nmVersionCode) {
                    case 0x5:
                        nm15Commands.setNmVersion("3.0");
                        break;
                    case 0x6:
                        nm15Commands.setNmVersion("4.0");
                        break;
                    case 0x7:
                        nm15Commands.setNmVersion("5.0");
                        break;
                    case 0x8:
                        nm15Commands.setNmVersion("6.0");
                        break;
                    default:
                        nm15Commands.setNmVersion("5.0");
                        break;
                }
                // Success reports true with no error and leaves the connection open; phaseIndex
                // stays at 2.
                nm15Commands.setConnectionState(true);
                externalEventHandler.handleEvent(true, null);
                break;
            case 3:
                externalEventHandler.handleEvent(false, failedException);
                break;
        }

        return 0;
    }
}
