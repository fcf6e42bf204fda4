/*
 * Stand-in for the provisioning library's tool runner: each member runs the provisioning tool that the
 * config names (stubs/sdptool) with the BMC address, login and the job's arguments, one task at a time
 * in arrival order, and hands the tool's exit status and output on as an SDPToolResult. The tool reaches
 * the BMC at its HTTP port (system property bmc.http.port, 443 when unset).
 */
package ni.provisioning.sdptool;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class FwProvisioningConfig {
    private final Properties settings;
    private final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "provisioning tool");
        thread.setDaemon(true);
        return thread;
    });

    FwProvisioningConfig(Properties settings) {
        this.settings = settings;
    }

    /** One run of the tool for an entity; answer turns the tool's result into what the handler gets. */
    private class Task implements Runnable {
        final int entityId;
        final NodeCommEventHandler nceh;
        final Function<SDPToolResult, Object> answer;
        final List<String> command = new ArrayList<>(Arrays.asList(settings.getProperty("tool").split(" ")));

        Task(NodeCommEventHandler nceh, Function<SDPToolResult, Object> answer, String... args) {
            this.entityId = nceh instanceof NodeExtendCommEventHandler ? ((NodeExtendCommEventHandler) nceh).getId() : 0;
            this.nceh = nceh;
            this.answer = answer;
            command.addAll(Arrays.asList(args));
        }

        public void run() {
            try {
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                builder.environment().put("BMC_HTTP_PORT", System.getProperty("bmc.http.port", "443"));
                Process tool = builder.start();
                String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                nceh.handleEvent(answer.apply(result(tool.waitFor() == 0, output)), null);
            } catch (Exception e) {
                nceh.handleEvent(null, e);
            }
        }
    }

    private static SDPToolResult result(boolean ok, String message) {
        SDPToolResult result = new SDPToolResult();
        result.result = ok;
        result.resultMsg = message;
        return result;
    }

    private void run(NodeCommEventHandler nceh, Function<SDPToolResult, Object> answer, String... args) {
        queue.execute(new Task(nceh, answer, args));
    }

    private void run(NodeCommEventHandler nceh, String... args) {
        run(nceh, result -> result, args);
    }

    /** The BIOS, ME and SDR versions, or the tool's failure. */
    public void executeGetSystInfo(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        run(nceh, result -> {
            if (!result.result) {
                return result;
            }
            Map<String, String> versions = new LinkedHashMap<>();
            for (String line : result.resultMsg.split("\n")) {
                versions.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
            return versions;
        }, bmcIp, user, password, "sysinfo");
    }

    public void executeIsSupportUpdates(String bmcIp, String user, String password, NodeSysInfo info, NodeCommEventHandler nceh) {
        run(nceh, result -> result.result && result.resultMsg.equals("true"), bmcIp, user, password, "supported");
    }

    public void executeSetBiosOption(String bmcIp, String user, String password, String option, String value, boolean redfish, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "setbios", option, value, "" + redfish);
    }

    /** Updates from the System Update Package (*.sup) images in the folder. */
    public void executeSupUpdate(String bmcIp, String user, String password, String imageFolder, boolean autoReset, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "supupdate", imageFolder, "" + autoReset);
    }

    /** Updates from the single component (*.bin) images in the folder. */
    public void executeUpdate(String bmcIp, String user, String password, String imageFolder, boolean autoReset, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "update", imageFolder, "" + autoReset);
    }

    public void executeGetIni(String bmcIp, String user, String password, String iniFilePath, boolean redfish, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "getini", iniFilePath, "" + redfish);
    }

    /** The newest of the catalog's versions for the model (firmware.<model>, comma separated). */
    public void executeGetLatestFirmwareVersion(String model, NodeCommEventHandler nceh) {
        String versions = settings.getProperty("firmware." + model);
        if (versions == null) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("No firmware in the catalog for " + model));
            return;
        }
        Comparator<String> byNumbers = (a, b) -> Arrays.compare(numbers(a), numbers(b));
        nceh.handleEvent(Arrays.stream(versions.split(",")).map(String::trim).max(byNumbers).get(), null);
    }

    private static long[] numbers(String version) {
        return Arrays.stream(version.split("\\D+")).filter(s -> !s.isEmpty()).mapToLong(Long::parseLong).toArray();
    }

    public void executeDeployBiosConfig(String bmcIp, String user, String password, String iniFilePath, boolean redfish, boolean autoReset, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "deployini", iniFilePath, "" + redfish, "" + autoReset);
    }

    public void executeMountISO(String bmcIp, String user, String password, String isoPath, boolean autoReset, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "mount", isoPath, "" + autoReset);
    }

    public void executeUnmountISO(String bmcIp, String user, String password, String isoPath, boolean autoReset, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "unmount", isoPath, "" + autoReset);
    }

    public void executePowerReset(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "reset");
    }

    public void loadBiosDefaultSettings(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        run(nceh, bmcIp, user, password, "biosdefaults");
    }

    /** Drops the entity's tasks that have not started; each answers cancelled. */
    public void cancelProvisioningTaskInQueue(int entityId) {
        for (Runnable queued : queue.getQueue().toArray(new Runnable[0])) {
            Task task = (Task) queued;
            if (task.entityId == entityId && queue.remove(task)) {
                task.nceh.handleEvent(task.answer.apply(result(false, "Task cancelled in queue")), null);
            }
        }
    }
}
