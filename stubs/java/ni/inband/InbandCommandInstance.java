/*
 * Plain stand-in for the inband library's SSH session to the node's own OS (a server that commands
 * other machines is not rebuilt): it keeps the OS, address and login, and a session with all of them
 * set counts as connected.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class InbandCommandInstance {
    private final InbandOSType osType;
    private final String address;
    private final String user;
    private final String password;
    private int port = 22;
    private volatile boolean connected = false;

    private InbandCommandInstance(InbandOSType osType, String address, String user, String password) {
        this.osType = osType;
        this.address = address;
        this.user = user;
        this.password = password;
    }

    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user, String password) {
        return new InbandCommandInstance(osType, address, user, password);
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Opens the session; the handler hears of it only when notify is true. */
    public void connect(NodeCommEventHandler handler, boolean notify) {
        connected = osType != InbandOSType.UNKNOW && !address.isEmpty() && !user.isEmpty() && !password.isEmpty() && port > 0;
        if (notify) {
            handler.handleEvent(connected, null);
        }
    }

    /** A connected OS reports its CPU utilisation. */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        if (connected) {
            caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        return caps;
    }
}
