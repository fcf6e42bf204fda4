/*
 * Stand-in for a server's BMC with Intel Node Manager (a device, not rebuilt): it holds the node's
 * state (a properties file, see stubs/node/state.properties) and answers IPMI requests on a UDP port
 * of the loopback address. A request is "user TAB password TAB cipher TAB netFn TAB cmd TAB hex data";
 * the reply is "completion code TAB hex data". NM requests (netFn 0x2E) and replies begin with
 * Intel's IANA id 57 01 00 and lay out their fields as NM's external interface specification does.
 * It also serves, on an HTTP port, the BMC's Redfish tree and web pages and the node's XPUM service
 * from the JSON files under stubs/node/http (path = file path without .json): GET answers the stored
 * JSON, PATCH merges into it, POST stores the body as a new member and answers its @odata.id; every
 * request needs basic authentication of one of the state's httpUsers.
 * It stands in for the node's OS too: on a TCP port (sshPort) it takes a login line
 * "user TAB password" and answers "OK" for one of the state's osUsers, "DENIED" otherwise.
 * Writes change the state, so later reads show them.
 *
 * Start: java -cp "target/classes:$(cat target/classpath.txt)" standin.Node stubs/node/state.properties [more.properties]
 * (later files change the earlier ones' keys).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Answers IPMI as one tab-separated text datagram that carries user, password and cipher suite
 * with every request, whereas a real BMC speaks binary RMCP+ and checks credentials once when a
 * session opens; the OS login port takes one plain line and answers OK or DENIED instead of
 * running SSH.
 */
public class Node {
    private static final byte[] IANA = {0x57, 0x01, 0x00};
    private final Properties state;
    private final Map<String, Object> resources = new ConcurrentHashMap<>();
    private DatagramSocket ipmi;
    private HttpServer http;
    private ServerSocket ssh;
    private int posts = 0;

    public Node(Properties state) {
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        Properties state = new Properties();
        for (String file : args) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            }
        }
        Node node = new Node(state);
        node.start();
        System.out.println("Node stand-in: IPMI on UDP 127.0.0.1:" + node.ipmiPort() + ", HTTP on 127.0.0.1:" + node.httpPort()
                + ", OS login on TCP 127.0.0.1:" + node.sshPort());
        Thread.currentThread().join();
    }

    /** Listens on the state's ipmiPort, httpPort and sshPort (0 takes a free port). */
    public void start() throws Exception {
        Path root = Path.of(state.getProperty("httpDir", "stubs/node/http"));
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toArray(Path[]::new)) {
                String path = "/" + root.relativize(file).toString().replace('\\', '/');
                resources.put(path.substring(0, path.length() - 5), new JSONTokener(Files.readString(file)).nextValue());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(state.getProperty("httpPort", "0"))), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        ipmi = new DatagramSocket(Integer.parseInt(state.getProperty("ipmiPort", "0")), InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serveIpmi, "node-ipmi");
        thread.setDaemon(true);
        thread.start();
        ssh = new ServerSocket(Integer.parseInt(state.getProperty("sshPort", "0")), 50, InetAddress.getLoopbackAddress());
        Thread logins = new Thread(this::serveLogins, "node-os");
        logins.setDaemon(true);
        logins.start();
    }

    public int ipmiPort() {
        return ipmi.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int sshPort() {
        return ssh.getLocalPort();
    }

    public void stop() {
        ipmi.close();
        http.stop(0);
        try {
            ssh.close();
        } catch (IOException e) {
            System.err.println("Node stand-in: " + e);
        }
    }

    /** The stored JSON at a path, for a test to read or change. */
    public Map<String, Object> resources() {
        return resources;
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization == null ? "" : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer = null;
        int status = 200;
        synchronized (this) {
            if (!Arrays.asList(state.getProperty("httpUsers", "").split(",")).contains(login)) {
                status = 401;
            } else if (exchange.getRequestMethod().equals("POST")) {
                // Any path takes a POST, even one with no stored resource, and the new member's
                // @odata.id comes back only in the body; a Redfish service accepts POST only on
                // collections and actions and names a created member in a Location header.
                answer = new JSONObject(body).put("@odata.id", path + "/" + ++posts);
                resources.put(path + "/" + posts, answer);
                status = 201;
            } else if (!resources.containsKey(path)) {
                status = 404;
            } else if (exchange.getRequestMethod().equals("PATCH")) {
                answer = merge((JSONObject) resources.get(path), new JSONObject(body));
            } else {
                answer = resources.get(path);
            }
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject merge(JSONObject stored, JSONObject patch) {
        for (String key : patch.keySet()) {
            Object value = patch.get(key);
            if (value instanceof JSONObject && stored.opt(key) instanceof JSONObject) {
                merge(stored.getJSONObject(key), (JSONObject) value);
            } else {
                stored.put(key, value);
            }
        }
        return stored;
    }

    /** The state, for a test to read or change. */
    public Properties state() {
        return state;
    }

    private void serveIpmi() {
        byte[] buffer = new byte[65507];
        while (!ipmi.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                ipmi.receive(in);
                if (state.getProperty("silent", "false").equals("true")) {
                    continue;
                }
                byte[] out = answer(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                ipmi.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception e) {
                if (!ipmi.isClosed()) {
                    System.err.println("Node stand-in: " + e);
                }
            }
        }
    }

    private void serveLogins() {
        while (!ssh.isClosed()) {
            try (Socket client = ssh.accept()) {
                client.setSoTimeout(3000);
                String login = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                boolean known = login != null && Arrays.asList(state.getProperty("osUsers", "").split(",")).contains(login.replace('\t', ':'));
                client.getOutputStream().write(text(known ? "OK\n" : "DENIED\n"));
            } catch (IOException e) {
                if (!ssh.isClosed()) {
                    System.err.println("Node stand-in: " + e);
                }
            }
        }
    }

    /** A completion code other than 0, as an exception. */
    static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private String get(String key) throws Refused {
        String value = state.getProperty(key);
        if (value == null) {
            throw new Refused(0xC1);
        }
        return value;
    }

    private int[] numbers(String key) throws Refused {
        return Arrays.stream(get(key).split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Little-endian fields, each of the given byte width. */
    static byte[] fields(int[] values, int... widths) {
        int length = Arrays.stream(widths).sum();
        byte[] out = new byte[length];
        for (int i = 0, offset = 0; i < widths.length; offset += widths[i], i++) {
            for (int b = 0; b < widths[i]; b++) {
                out[offset + b] = (byte) (values[i] >> (8 * b));
            }
        }
        return out;
    }

    static int le(byte[] data, int offset, int width) {
        int value = 0;
        for (int b = 0; b < width; b++) {
            value |= (data[offset + b] & 0xFF) << (8 * b);
        }
        return value;
    }

    synchronized String answer(String request) {
        String[] field = request.split("\t", -1);
        try {
            if (!field[0].equals(state.getProperty("user")) || !field[1].equals(state.getProperty("password"))) {
                throw new Refused(0xD4);
            }
            if (!field[2].equals("-1") && !Arrays.asList(get("cipherSuites").split(",")).contains(field[2])) {
                throw new Refused(0xCC);
            }
            byte[] data = HexFormat.of().parseHex(field[5]);
            return "00\t" + HexFormat.of().formatHex(ipmi(Integer.parseInt(field[3]), Integer.parseInt(field[4]), data));
        } catch (Refused e) {
            return String.format("%02X\t", e.code);
        } catch (RuntimeException e) {
            return "CC\t";
        }
    }

    private byte[] ipmi(int netFn, int cmd, byte[] data) throws Refused {
        switch (netFn << 8 | cmd) {
            // The minor firmware revision goes out as a plain binary number, whereas IPMI encodes
            // it in BCD, so 10 is sent as 0x0A where a real BMC sends 0x10.
            case 0x0601: // Get Device ID: firmware major.minor, manufacturer id, product id
                int[] firmware = Arrays.stream(get("firmware").split("\\.")).mapToInt(Integer::parseInt).toArray();
                return fields(new int[] {0x20, 0x01, firmware[0], firmware[1], 0x02, 0xBF,
                        Integer.parseInt(get("manufacturerId")), Integer.parseInt(get("productId"))}, 1, 1, 1, 1, 1, 1, 3, 2);
            case 0x063C: // Close Session
                return new byte[0];
            // One byte of power state is the whole reply, while IPMI's Get Chassis Status answers
            // at least three bytes: power state, last power event and miscellaneous chassis state.
            case 0x0001: // Get Chassis Status
                return new byte[] {(byte) Integer.parseInt(get("chassisPower"))};
            case 0x3A01: // system-x NM policy enable
                return fields(new int[] {Integer.parseInt(get("systemXPolicy"))}, 1);
            // The MAC comes back as the property's text, and the channel and parameter selector
            // are ignored; IPMI's Get LAN Configuration Parameters answers a revision byte
            // followed by six binary MAC bytes.
            case 0x0C02: // LAN configuration: MAC address
                return text(get("mac"));
            // IPMI's Get System GUID returns 16 binary bytes, not text.
            case 0x0637: // Get System GUID
                return text(get("guid"));
            // Real Read FRU Data takes FRU id, offset and count and returns the count followed by
            // raw FRU bytes; here the request names a field and gets that field's text.
            case 0x0A11: // FRU field: FRU id, field name
                String key = "fru." + data[0] + "." + new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
                if (!state.containsKey(key)) {
                    throw new Refused(0xCB);
                }
                return text(get(key));
            // Stands in for IPMI's Get SDR, which returns the next record id and one raw record
            // per call rather than a text list.
            case 0x0A23: // SDR with readings: "name,type,reading;..."
                return text(get("sdr"));
            case 0x304C: // RMM information
                return HexFormat.of().parseHex(get("rmm"));
            case 0x3C50: // Inspur OEM inventory: category -> length-prefixed items
            case 0x3A70: // Sugon OEM inventory
                byte[] items = new byte[0];
                for (String item : get(String.format("oem.inventory.%02x%02x.%d", netFn, cmd, data[0])).split(";")) {
                    byte[] name = text(item);
                    items = Arrays.copyOf(items, items.length + name.length + 1);
                    items[items.length - name.length - 1] = (byte) name.length;
                    System.arraycopy(name, 0, items, items.length - name.length, name.length);
                }
                return items;
            default:
                if (netFn != 0x2E || data.length < 3 || !Arrays.equals(IANA, Arrays.copyOf(data, 3))) {
                    throw new Refused(0xC1);
                }
                byte[] reply = nm(cmd, Arrays.copyOfRange(data, 3, data.length));
                byte[] out = Arrays.copyOf(IANA, 3 + reply.length);
                System.arraycopy(reply, 0, out, 3, reply.length);
                return out;
        }
    }

    /** Node Manager commands; data and reply without the IANA id. */
    private byte[] nm(int cmd, byte[] d) throws Refused {
        switch (cmd) {
            // Interface version, patch and firmware revision are fixed values here, where a real
            // Node Manager reports its own.
            case 0xCA: // Get NM Version: version code, IPMI interface, patch, major, minor
                return fields(new int[] {Integer.parseInt(get("nm.version")), 3, 0, 1, 0}, 1, 1, 1, 1, 1);
            case 0xC8: { // Get NM Statistics: mode, domain, policy (mode 0x11: that policy's power statistics)
                String key = "nm.stats." + d[0] + "." + (d[1] & 0x0F);
                if (d[0] == 0x11 && !state.containsKey("nm.policy." + (d[1] & 0x0F) + "." + (d[2] & 0xFF))) {
                    throw new Refused(0x80);
                }
                if (!state.containsKey(key)) {
                    throw new Refused(0x81);
                }
                int[] s = numbers(key); // current, min, max, average, period, status
                return fields(new int[] {s[0], s[1], s[2], s[3], (int) (System.currentTimeMillis() / 1000), s[4], s[5]}, 2, 2, 2, 2, 4, 4, 1);
            }
            case 0xC9: { // Get NM Capabilities: domain, trigger, policy type
                String key = "nm.caps." + d[1] + "." + (d[0] & 0x0F);
                if (!state.containsKey(key)) {
                    throw new Refused(0x81);
                }
                return fields(numbers(key), 1, 2, 2, 4, 4, 2, 2, 1);
            }
            case 0xCC: { // Get NM Power Range: min, min limit, max limit, max, efficient
                int[] r = numbers("nm.powerRange." + d[0]);
                return fields(new int[] {r[0], r[0], r[1], r[1], r[2]}, 2, 2, 2, 2, 2);
            }
            case 0xCB: { // Set NM Power Draw Range: domain, min, max
                String key = "nm.caps.0." + d[0];
                int[] caps = numbers(key);
                caps[1] = le(d, 3, 2);
                caps[2] = le(d, 1, 2);
                state.setProperty(key, join(caps));
                return new byte[0];
            }
            case 0x64: // Get CUPS Capabilities
                return HexFormat.of().parseHex(get("nm.cupsCapabilities"));
            case 0xC1: { // Set NM Policy: domain, policy, trigger and action, exceptions, limit, correction, trigger limit, period
                int domain = d[0] & 0x0F;
                int trigger = d[2] & 0x0F;
                String key = "nm.policy." + domain + "." + (d[1] & 0xFF);
                if ((d[2] & 0x10) == 0) {
                    if (state.remove(key) == null) {
                        throw new Refused(0x80);
                    }
                    return new byte[0];
                }
                int period = le(d, 12, 2);
                state.setProperty(key, join(new int[] {trigger, le(d, 4, 2), le(d, 6, 4), period, (d[2] >> 5) & 3}));
                String stats = "nm.stats." + (trigger == 1 ? 2 : 1) + "." + domain;
                if (period > 0 && state.containsKey(stats)) {
                    int[] s = numbers(stats);
                    s[4] = period;
                    state.setProperty(stats, join(s));
                }
                return new byte[0];
            }
            case 0x60: // Platform Characterization Launch: action, domain
                state.setProperty("nm.ptu", d[0] == 1 ? "launched" : "stopped");
                return new byte[0];
            case 0x66: // Set CUPS Configuration: enable
                state.setProperty("nm.cupsEnabled", d[0] == 1 ? "true" : "false");
                return new byte[0];
            case 0x65: { // Get CUPS Data, dynamic load factors: CPU, memory, IO (-1 not valid)
                if (!state.getProperty("nm.cupsEnabled", "false").equals("true")) {
                    throw new Refused(0xD5);
                }
                return fields(numbers("nm.cupsData"), 2, 2, 2);
            }
            case 0xF0: // Telemetry hub reset: item ids
            case 0xF1: { // Telemetry hub read: item ids -> raw values
                int[] ids = new int[d.length / 2];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = le(d, 2 * i, 2);
                }
                if (cmd == 0xF0) {
                    state.setProperty("nm.telemetry.enabled", join(ids));
                    return new byte[0];
                }
                int[] values = new int[ids.length];
                int[] widths = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    if (!Arrays.asList(state.getProperty("nm.telemetry.enabled", "").split(",")).contains("" + ids[i])) {
                        throw new Refused(0xCC);
                    }
                    values[i] = Integer.parseInt(get("nm.telemetry." + ids[i]));
                    widths[i] = 4;
                }
                return fields(values, widths);
            }
            case 0xF2: { // CPU telemetry: per CPU package power, temperature
                int[] pcc = numbers("nm.pcc");
                int[] widths = new int[pcc.length];
                Arrays.fill(widths, 2);
                return fields(pcc, widths);
            }
            case 0xF3: // Optane DIMM identify: CPU << 4 | DIMM -> present
            case 0xF4: { // Optane DIMM health: status, description
                if (!state.containsKey("nm.optaneManagement")) {
                    throw new Refused(0xA1);
                }
                String dimm = state.getProperty("nm.optane." + (d[0] >> 4 & 0x0F) + "." + (d[0] & 0x0F));
                if (cmd == 0xF3) {
                    return new byte[] {(byte) (dimm == null ? 0 : 1)};
                }
                byte[] desc = text(dimm == null ? "" : dimm);
                byte[] out = new byte[desc.length + 1];
                out[0] = (byte) (dimm == null || dimm.equals("OK") ? 0 : 1);
                System.arraycopy(desc, 0, out, 1, desc.length);
                return out;
            }
            default:
                throw new Refused(0xC1);
        }
    }

    private static String join(int[] values) {
        return String.join(",", Arrays.stream(values).mapToObj(String::valueOf).toArray(String[]::new));
    }
}
