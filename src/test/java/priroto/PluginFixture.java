/*
 * Shared base for the plug-in tests. Once per test class it starts a Felix OSGi framework, runs
 * the plug-in's Activator on that framework's bundle context and fetches the PluginMgmt service
 * that makes nodes. node() starts a Node from a state file plus per-test changes, and properties()
 * builds host node properties aimed at that Node's IPMI port. Jobs post their outcome
 * asynchronously to a handler: call() turns the first event into a {result, error} pair, and
 * result() fails the test when the error slot is set.
 */
package priroto;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import standin.Node;

/**
 * Loads the plug-in as the host does: Activator.start on a real Felix framework context, then the
 * PluginMgmt service; nodes are made from it and run against node stand-ins on free ports.
 */
abstract class PluginFixture {
    /**
     * The framework, context, Activator and plugin are static: load() sets them before a class's
     * tests run and unload() stops the framework after them.
     */
    static Framework framework;
    static BundleContext context;
    static Activator activator;
    static PluginMgmt plugin;

    /** A job started on a handler. */
    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    @BeforeAll
    static void load() throws Exception {
        // Points the host settings at the plain file before the framework and Activator start.
        System.setProperty("com.intel.dcm.configfile", "home/conf/user.config.xml");
        // Storage is cleaned on first init, so the framework does not reuse state cached by an
        // earlier run.
        framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-test",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        context = framework.getBundleContext();
        activator = new Activator();
        activator.start(context);
        plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
    }

    @AfterAll
    static void unload() throws Exception {
        framework.stop();
    }

    /** A node stand-in on a free port, from stubs/node/state.properties with "key=value" changes. */
    static Node node(String... changes) throws Exception {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream("stubs/node/state.properties")) {
            state.load(in);
        }
        // Port 0 lets the Node take free ports, which are read back through ipmiPort(), httpPort()
        // and sshPort().
        state.setProperty("ipmiPort", "0");
        state.setProperty("httpPort", "0");
        state.setProperty("sshPort", "0");
        for (String change : changes) {
            // A limit of 2 keeps any later '=' inside the value; a change without '=' throws
            // ArrayIndexOutOfBoundsException.
            String[] kv = change.split("=", 2);
            state.setProperty(kv[0], kv[1]);
        }
        Node node = new Node(state);
        node.start();
        // bmc.http.port is a single global system property, so it always names the most recently
        // started Node.
        System.setProperty("bmc.http.port", "" + node.httpPort());
        return node;
    }

    /** The host's properties of a node stand-in, with "KEY=value" changes. */
    static Properties properties(Node node, String... changes) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("stubs/node/host-node.properties")) {
            properties.load(in);
        }
        // Aims the node at this Node's IPMI port, which is only known after start().
        properties.setProperty("BMC_PORT", "" + node.ipmiPort());
        properties.setProperty("REQUESTED_TIMEOUT", "1");
        for (String change : changes) {
            String[] kv = change.split("=", 2);
            properties.setProperty(kv[0], kv[1]);
        }
        return properties;
    }

    /** Points the host settings at a copy of home/conf/user.config.xml with the named settings true. */
    static void hostSettings(String... enabled) throws Exception {
        String settings = Files.readString(Path.of("home/conf/user.config.xml"));
        for (String key : enabled) {
            // Only the exact text KEY">false is flipped; a setting written any other way keeps its
            // value.
            settings = settings.replace(key + "\">false", key + "\">true");
        }
        // Each call writes a new temporary file and repoints the config property at it.
        Path file = Files.createTempFile("user.config", ".xml");
        Files.writeString(file, settings);
        System.setProperty("com.intel.dcm.configfile", file.toString());
    }

    /** Runs a job and waits for its first event: {result, error}. */
    static Object[] call(Job job) throws Exception {
        CompletableFuture<Object[]> event = new CompletableFuture<>();
        // Only the first event counts, since complete() ignores later calls; the handler returns 0
        // for every event.
        job.run((result, error) -> {
            event.complete(new Object[] {result, error});
            return 0;
        });
        // Waits at most 20 seconds; a job that posts nothing ends in TimeoutException.
        return event.get(20, TimeUnit.SECONDS);
    }

    /** The result of a job that must succeed. */
    static Object result(Job job) throws Exception {
        Object[] event = call(job);
        if (event[1] != null) {
            // Wraps the posted error as the cause, so the test report shows the plug-in's own
            // exception.
            throw new AssertionError("job failed", (Throwable) event[1]);
        }
        return event[0];
    }

    /** A node of the plug-in made from the node stand-in's properties. */
    static PluginNm30Impl make(Node node, String... changes) throws Exception {
        return (PluginNm30Impl) plugin.getNodeMgmtInstance(properties(node, changes));
    }

    /** A node of the plug-in, connected. */
    static PluginNm30Impl connected(Node node, String... changes) throws Exception {
        PluginNm30Impl nm = make(node, changes);
        // connect must post exactly Boolean.TRUE. An error event already fails inside result(),
        // and any other result fails here.
        if (!Boolean.TRUE.equals(result(nm::connect))) {
            throw new AssertionError("connect failed");
        }
        return nm;
    }
}
