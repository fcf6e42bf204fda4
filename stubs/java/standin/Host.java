/*
 * Stand-in for the server-management console that loads this plug-in (a host program, not rebuilt).
 * It starts an OSGi framework (Apache Felix) whose system bundle exports the stub packages, installs
 * and starts the built bundle (target/priroto-1.0.jar), takes the PluginMgmt service, and runs the
 * jobs named on its command line in order, printing each result or error; then it stops the bundle.
 *
 * java -Dcom.intel.dcm.configfile=home/conf/user.config.xml -cp target/classes:$(cat target/classpath.txt) \
 *     standin.Host stubs/node/host-node.properties job[:arg...] ...
 * Jobs are listed in README.md.
 */
package standin;

import com.intel.dcm.intf.plugin.NM30Mgmt;
import com.intel.dcm.intf.plugin.NodeDetect;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ProvisioningMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import nm20plugin.PluginNm20Impl;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Host {
    /** A job: a call on the plug-in that answers through the handler, or returns its result. */
    interface Job {
        Object run(String[] args, Answer answer) throws Exception;
    }

    /** The host's handler of one job: keeps the first event. */
    static class Answer implements NodeExtendCommEventHandler {
        final CompletableFuture<Object[]> event = new CompletableFuture<>();
        private int id;

        Answer(int id) {
            this.id = id;
        }

        public int handleEvent(Object result, Throwable error) {
            event.complete(new Object[] {result, error});
            return 0;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    /** A job on the node that answers through its handler. */
    interface NodeJob {
        void run(String[] args, Answer answer) throws Exception;
    }

    /** The host's record of the Redfish simple update in progress. */
    static class Tracking implements FirmwareSimpleUpdateTrackingIntf {
        String imageURI;
        String taskURI;

        public String getImageURI() {
            return imageURI;
        }

        public String getTaskURI() {
            return taskURI;
        }

        public void setTaskURI(String taskURI) {
            this.taskURI = taskURI;
        }
    }

    private final Tracking tracking = new Tracking();

    /** Marks a job that answers through its handler. */
    static final Object WAIT = new Object();

    private final Properties nodeProperties;
    private final Bundle bundle;
    private final PluginMgmt plugin;
    private NodeMgmt node;
    private final Map<String, Job> jobs = new java.util.LinkedHashMap<>();

    Host(Properties nodeProperties, Bundle bundle, PluginMgmt plugin) {
        this.nodeProperties = nodeProperties;
        this.bundle = bundle;
        this.plugin = plugin;
        nodeJobs();
        jobs.put("properties", (a, h) -> plugin.getPluginProperties());
        jobs.put("capabilities", (a, h) -> plugin.getPluginCapabilities());
        jobs.put("server", (a, h) -> plugin.getServerMgmtInstance(nodeProperties));
        jobs.put("node", (a, h) -> {
            ConcurrentHashMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();
            if (a.length > 0) {
                context.put(PluginContextKey.PRECONFIG_CONNECTOR, a[0]);
            }
            if (a.length > 1) {
                context.put(PluginContextKey.DEVICE_MODEL, a[1]);
            }
            node = plugin.getNodeMgmtInstance(nodeProperties, context);
            return describe(node);
        });
        jobs.put("config", (a, h) -> {
            Class<?> config = bundle.loadClass("priroto.Nm30Config");
            Map<String, Object> read = new java.util.LinkedHashMap<>();
            read.put("telemetry profiles", config.getMethod("getTelemetryProfile").invoke(null));
            read.put("Optane DIMM indexes", config.getMethod("getOptaneDIMMIndexList").invoke(null));
            read.put("Optane DIMM slots", config.getMethod("getOptaneSlotMapping").invoke(null));
            read.put("CPUs", config.getMethod("getCPUNumber").invoke(null));
            read.put("useIpmiSensor", config.getField("useIpmiSensor").get(null));
            read.put("provisioning config", bundle.loadClass("priroto.PluginNm30Impl").getField("fwConfig").get(null));
            return read;
        });
    }

    private void on(String name, NodeJob job) {
        jobs.put(name, (a, h) -> {
            job.run(a, h);
            return WAIT;
        });
    }

    private NM30Mgmt nm() {
        return (NM30Mgmt) node;
    }

    private ProvisioningMgmt provisioning() {
        return (ProvisioningMgmt) node;
    }

    private static boolean reset(String[] args, int index) {
        return args.length > index && Boolean.parseBoolean(args[index]);
    }

    private static StatisticsDomainId domain(String[] args, int index) {
        return args.length > index ? StatisticsDomainId.valueOf(args[index].toUpperCase()) : StatisticsDomainId.ENTIRE_PLATFORM;
    }

    private void nodeJobs() {
        on("connect", (a, h) -> node.connect(h));
        on("disconnect", (a, h) -> node.disconnect(h));
        on("sysinfo", (a, h) -> node.getNodeSysInfo(h));
        on("nodecaps", (a, h) -> node.getNodeCapabilities(h));
        on("drawrange", (a, h) -> node.getNodePowerDrawRange(h, domain(a, 0)));
        on("thermal", (a, h) -> node.getNodeThermalMeasurement(h));
        on("thermalperiod", (a, h) -> node.setThermalSamplingPeriod(h, Integer.parseInt(a[0])));
        on("sensors", (a, h) -> node.getAllSensorData(h));
        on("power", (a, h) -> node.getNodePowerMeasurementEx(h, domain(a, 0)));
        on("periods", (a, h) -> node.getAvailablePowerSamplingPeriodsEx(h, domain(a, 0)));
        on("setperiod", (a, h) -> node.setPowerSamplingPeriodEx(h, Integer.parseInt(a[0]), domain(a, 1)));
        on("policy", (a, h) -> {
            ControlPolicy policy = new ControlPolicy();
            policy.powerLimit = Integer.parseInt(a[0]);
            policy.correctionTime = Integer.parseInt(a[1]);
            policy.reportingPeriod = Integer.parseInt(a[2]);
            node.setNodePowerControlPolicyEx(h, policy, domain(a, 3));
        });
        on("removepolicy", (a, h) -> node.removeNodePowerControlPolicyEx(h, domain(a, 0)));
        on("clearpolicies", (a, h) -> node.clearAllNodePowerControlPolicies(h));
        on("health", (a, h) -> node.getHealthData(h));
        on("correction", (a, h) -> nm().getNodePowerMeasurementInCorrectionTime(h));
        on("outlet", (a, h) -> nm().getNodeOutletThermalMeasurement(h));
        on("airflow", (a, h) -> nm().getNodeAirflowMeasurement(h));
        on("ptu", (a, h) -> nm().launchPTU(h));
        on("telemetry", (a, h) -> nm().getTelemetryData(h));
        on("pcc", (a, h) -> nm().getPccData(h));
        on("sysinfo2", (a, h) -> nm().getNodeSysInfoBottomHalf(h));
        on("inventory", (a, h) -> nm().getInventoryInformationMeasurement(h));
        on("detect", (a, h) -> ((NodeDetect) node).nodeDetect(h));
        on("sel", (a, h) -> nm().getSelLogEntryList(h));
        on("sellimited", (a, h) -> nm().getTimeLimitedSelLogEntryList(h, ZonedDateTime.parse(String.join(":", Arrays.copyOfRange(a, 1, a.length))), Long.parseLong(a[0])));
        on("timestamp", (a, h) -> nm().getEntityTimeStamp(h));
        on("fwparams", (a, h) -> nm().getFirmwareUpdateParameters(h));
        on("fwinventory", (a, h) -> nm().getFirmwareInventoryList(h));
        on("fwupdate", (a, h) -> {
            tracking.imageURI = String.join(":", a);
            nm().postFirmwareSimpleUpdate(h, tracking);
        });
        on("fwtask", (a, h) -> nm().getFirmwareUpdateTask(h, tracking));
        on("rfmount", (a, h) -> nm().redfishMountISO(h, a[0], a.length > 1 && Boolean.parseBoolean(a[1])));
        on("rfunmount", (a, h) -> nm().redfishUnmountISO(h));
        on("boottarget", (a, h) -> nm().setBootTarget(h, a[0], a[1], false));
        on("provision", (a, h) -> provisioning().provisionFirmware(h, Boolean.parseBoolean(a[0]), a[1], reset(a, 2)));
        on("biosoption", (a, h) -> provisioning().setBiosOption(h, a[0], a[1], a[2]));
        on("getini", (a, h) -> provisioning().getIni(h, a[0]));
        on("deployini", (a, h) -> provisioning().deployBiosConfig(h, a[0], reset(a, 1)));
        on("latestfw", (a, h) -> provisioning().getLatestFirmwareVersion(h));
        on("mountiso", (a, h) -> provisioning().mountISO(h, a[0], reset(a, 1)));
        on("unmountiso", (a, h) -> provisioning().unmountISO(h, a[0], reset(a, 1)));
        on("biosdefaults", (a, h) -> provisioning().loadBiosDefaultSettings(h));
        on("bootsource", (a, h) -> provisioning().overrideBootSource(h, a[0], a[1], reset(a, 2)));
        jobs.put("cancel", (a, h) -> {
            provisioning().cancelProvisioningTaskInQueue(Integer.parseInt(a[0]));
            return "cancel requested for entity " + a[0];
        });
        jobs.put("wait", (a, h) -> {
            Thread.sleep(Long.parseLong(a[0]) * 1000);
            return "waited " + a[0] + " s";
        });
        jobs.put("set", (a, h) -> {
            Properties changed = new Properties();
            changed.putAll(nodeProperties);
            for (String change : a) {
                String[] kv = change.split("=", 2);
                changed.setProperty(kv[0], kv[1]);
            }
            return node.setNodeProperties(changed);
        });
    }

    public static void main(String[] args) throws Exception {
        Path classes = Path.of(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Map<String, String> config = new java.util.HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, classes.resolveSibling("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, stubPackages(classes));
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(classes.resolveSibling("priroto-1.0.jar").toUri().toString());
        bundle.start();
        PluginMgmt plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
        System.out.println("bundle " + bundle.getSymbolicName() + " started; PluginMgmt service registered, policy timer: "
                + Nm15SetNodePowerControlPolicyHandler.timer);
        Properties nodeProperties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            nodeProperties.load(in);
        }
        Host host = new Host(nodeProperties, bundle, plugin);
        for (int i = 1; i < args.length; i++) {
            host.run(args[i], i);
        }
        for (CompletableFuture<Object[]> answer : host.background) {
            answer.get(60, TimeUnit.SECONDS);
        }
        Object executor = bundle.loadClass("priroto.PluginNm30Impl").getMethod("getExecutorServiceInstance").invoke(null);
        bundle.stop();
        System.out.println("bundle stopped; PluginMgmt service registered: " + (context.getServiceReference(PluginMgmt.class.getName()) != null)
                + ", policy timer: " + Nm15SetNodePowerControlPolicyHandler.timer + ", CUPS executor shut down: "
                + ((java.util.concurrent.ExecutorService) executor).isShutdown());
        framework.stop();
        framework.waitForStop(5000);
        System.exit(0);
    }

    /** Every package of target/classes but the plug-in's own and the stand-ins', and the expression package. */
    private static String stubPackages(Path classes) throws Exception {
        try (Stream<Path> files = Files.walk(classes)) {
            return files.filter(f -> f.toString().endsWith(".class"))
                    .map(f -> classes.relativize(f.getParent()).toString().replace('/', '.'))
                    .filter(p -> !p.equals("priroto") && !p.equals("standin"))
                    .collect(Collectors.toCollection(TreeSet::new)).stream().collect(Collectors.joining(",", "", ",net.objecthunter.exp4j"));
        }
    }

    /** Answers of the jobs started with a trailing "&", printed when they arrive. */
    private final List<CompletableFuture<Object[]>> background = new ArrayList<>();

    void run(String call, int id) {
        boolean waits = !call.endsWith("&");
        String[] part = call.replaceAll("&$", "").split(":", -1);
        String[] args = Arrays.copyOfRange(part, 1, part.length);
        Job job = jobs.get(part[0]);
        System.out.println("== " + call);
        if (job == null) {
            System.out.println("unknown job; jobs: " + jobs.keySet());
            return;
        }
        try {
            if (node == null && !List.of("properties", "capabilities", "server", "node", "config").contains(part[0])) {
                node = plugin.getNodeMgmtInstance(nodeProperties);
            }
            Answer answer = new Answer(id);
            Object result = job.run(args, answer);
            if (result == WAIT && !waits) {
                background.add(answer.event.whenComplete((event, e) -> System.out.println("== " + call + " answered (entity " + id + ")\n"
                        + (event[1] == null ? show(event[0], "") : "error: " + show(event[1], "")))));
                System.out.println("started, entity " + id);
            } else if (result == WAIT) {
                Object[] event = answer.event.get(60, TimeUnit.SECONDS);
                System.out.println(event[1] == null ? show(event[0], "") : "error: " + show(event[1], ""));
            } else {
                System.out.println(show(result, ""));
            }
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("thrown: " + show(cause, ""));
        }
    }

    private static String describe(NodeMgmt node) {
        if (node == null) {
            return null;
        }
        PluginNm20Impl nm = (PluginNm20Impl) node;
        return node.getClass().getName() + " BMC " + nm.bmcIp + ":" + nm.RMCP_PORT + " user " + nm.userName + " cipher " + nm.ipmiCipherSuite
                + " timeout " + nm.timeout + " s, inband " + nm.inbandAddress + ", context model " + nm.getModelfromContext()
                + ", ignores this connector: " + nm.ignoreConnector();
    }

    /** A readable form of a result: its fields, arrays and collections element by element. */
    static String show(Object value, String indent) {
        if (indent.length() > 12) {
            return String.valueOf(value);
        }
        if (value == null || value instanceof Enum || value.getClass().getName().startsWith("java.")
                && !(value instanceof Collection) && !(value instanceof Map) && !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        List<String> lines = new ArrayList<>();
        if (value.getClass().isArray() || value instanceof Collection) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[Array.getLength(value)];
            for (int i = 0; value.getClass().isArray() && i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            for (Object item : items) {
                lines.add(show(item, indent + "  "));
            }
            return items.length + " items" + lines.stream().map(l -> "\n" + indent + "  " + l).collect(Collectors.joining());
        }
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> lines.add(k + " = " + show(v, indent + "  ")));
            return lines.stream().map(l -> "\n" + indent + "  " + l).collect(Collectors.joining("", "{", "\n" + indent + "}"));
        }
        if (value instanceof Throwable) {
            lines.add("message=" + ((Throwable) value).getMessage());
        }
        for (Class<?> type = value.getClass(); type != null && !type.getName().startsWith("java."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    try {
                        field.setAccessible(true);
                        lines.add(field.getName() + "=" + show(field.get(value), indent + "  "));
                    } catch (Exception e) {
                        lines.add(field.getName() + "=?");
                    }
                }
            }
        }
        return value.getClass().getSimpleName() + (lines.isEmpty() ? "" : " " + String.join(", ", lines));
    }
}
