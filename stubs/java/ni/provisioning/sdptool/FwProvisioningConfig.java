/* Stand-in for the provisioning library's tool runner. */
package ni.provisioning.sdptool;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

public class FwProvisioningConfig {
    private final Properties settings;

    FwProvisioningConfig(Properties settings) {
        this.settings = settings;
    }

    private void unsupported(NodeCommEventHandler nceh) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Provisioning tool " + settings.getProperty("tool") + " not available"));
    }

    public void executeGetSystInfo(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeIsSupportUpdates(String bmcIp, String user, String password, NodeSysInfo info, NodeCommEventHandler nceh) {
        nceh.handleEvent(false, null);
    }

    public void executeSetBiosOption(String bmcIp, String user, String password, String option, String value, boolean redfish, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeSupUpdate(String bmcIp, String user, String password, String imageFolder, boolean autoReset, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeUpdate(String bmcIp, String user, String password, String imageFolder, boolean autoReset, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeGetIni(String bmcIp, String user, String password, String iniFilePath, boolean redfish, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeGetLatestFirmwareVersion(String model, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeDeployBiosConfig(String bmcIp, String user, String password, String iniFilePath, boolean redfish, boolean autoReset, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeMountISO(String bmcIp, String user, String password, String isoPath, boolean autoReset, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executeUnmountISO(String bmcIp, String user, String password, String isoPath, boolean autoReset, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void executePowerReset(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void loadBiosDefaultSettings(String bmcIp, String user, String password, NodeCommEventHandler nceh) {
        unsupported(nceh);
    }

    public void cancelProvisioningTaskInQueue(int entityId) {
    }
}
