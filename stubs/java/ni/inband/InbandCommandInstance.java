/*
 * Plain stand-in for the inband library's SSH session to the node's own OS (a server that commands
 * other machines is not rebuilt): connect opens a TCP connection to the address and port and sends
 * the login as one line "user TAB password"; the OS (standin.Node) answers "OK" or refuses, and only
 * an accepted login counts as connected.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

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
        connected = false;
        if (osType != InbandOSType.UNKNOW) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 3000);
                socket.setSoTimeout(3000);
                socket.getOutputStream().write((user + "\t" + password + "\n").getBytes(StandardCharsets.UTF_8));
                connected = "OK".equals(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            } catch (IOException e) {
                // refused or unreachable: the session stays unconnected
            }
        }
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
