/*
 * Stand-in for the NM 2.0 plug-in that this one extends: the node's settings, its session close,
 * inlet thermal, CPU and memory power draw range, and the domains NM 2.0 lacks.
 */
package nm20plugin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

import ni.inband.InbandCommandInstance;
import ni.ipmilib.BasePlugin;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

public abstract class PluginNm20Impl extends BasePlugin implements NodeMgmt {
    public static byte domainId_0 = 0;
    public static byte domainId_1 = 1;
    public static byte domainId_2 = 2;

    public String bmcIp = "";
    public String userName = "";
    public String password = "";
    public String bmcKey = "";
    public String ipmiCipherSuite = "AUTO";
    public int RMCP_PORT = 623;
    public int timeout = 3;
    public String inbandAddress = "";
    public String inbandUser = "";
    public String inbandPassword = "";
    public String inbandOsType = "";
    public int inbandSshPort = 22;
    public InbandCommandInstance inbandCommand;
    public Nm15Commands nmCommands = new Nm20Commands();

    private String settings() {
        return String.join("|", bmcIp, userName, password, bmcKey, ipmiCipherSuite, "" + RMCP_PORT, "" + timeout,
                inbandAddress, inbandUser, inbandPassword, inbandOsType, "" + inbandSshPort);
    }

    private static String get(Properties properties, EntityProperty key, String absent) {
        return properties.getProperty(key.toString(), absent).trim();
    }

    /** Takes the BMC and inband settings; true when any of them changed. */
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
        String before = settings();
        bmcIp = get(nodeProperties, EntityProperty.BMC_ADDRESS, "");
        userName = get(nodeProperties, EntityProperty.BMC_USER, "");
        password = get(nodeProperties, EntityProperty.BMC_PASSWORD, "");
        bmcKey = get(nodeProperties, EntityProperty.BMC_KEY, "");
        ipmiCipherSuite = get(nodeProperties, EntityProperty.IPMI_CIPHER_SUITE, "AUTO");
        inbandAddress = get(nodeProperties, EntityProperty.INBAND_ADDRESS, "");
        inbandUser = get(nodeProperties, EntityProperty.INBAND_USERNAME, "");
        inbandPassword = get(nodeProperties, EntityProperty.INBAND_PASSWORD, "");
        inbandOsType = get(nodeProperties, EntityProperty.INBAND_OS_TYPE, "");
        try {
            RMCP_PORT = Integer.parseInt(get(nodeProperties, EntityProperty.BMC_PORT, "623"));
            timeout = Integer.parseInt(get(nodeProperties, EntityProperty.REQUESTED_TIMEOUT, "3"));
            inbandSshPort = Integer.parseInt(get(nodeProperties, EntityProperty.INBAND_SSH_PORT, "22"));
        } catch (NumberFormatException e) {
            throw new PluginIllegalArgumentException("Invalid number in node properties: " + e.getMessage());
        }
        return !before.equals(settings());
    }

    /** Closes the IPMI session; the node counts as disconnected whatever the BMC answers. */
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        nmCommands.setConnectionState(false);
        nmCommands.getIpmiInstance().disconnect((result, e) -> nceh.handleEvent(true, null));
    }

    /** Inlet temperature: NM statistics mode 0x02 when NM keeps thermal statistics, else the inlet sensor. */
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        Nm20Commands commands = (Nm20Commands) nmCommands;
        if (commands.isNmSupportsThermalStats()) {
            commands.getNodeManagerStatistics(true, (byte) 0, (byte) 0x02, false, domainId_0, (result, e) -> {
                try {
                    if (e != null) {
                        throw e;
                    }
                    int[] stats = Nm20Commands.statistics(result);
                    return nceh.handleEvent(thermal(stats[0], stats[1], stats[2], stats[3]), null);
                } catch (Throwable error) {
                    return nceh.handleEvent(null, error);
                }
            });
            return;
        }
        commands.getIpmiInstance().getSDRData((result, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            for (SensorConfig sensor : (SensorConfig[]) result) {
                if (sensor.type.equals("temp") && sensor.name.toLowerCase().contains("inlet")) {
                    return nceh.handleEvent(thermal(sensor.reading, sensor.reading, sensor.reading, sensor.reading), null);
                }
            }
            return nceh.handleEvent(null, new PluginOperationFailedException("No inlet temperature sensor"));
        });
    }

    private static ThermalMeasurementData thermal(int current, int min, int max, int average) {
        ThermalMeasurementData data = new ThermalMeasurementData();
        data.currentTemperature = current;
        data.minTemperature = min;
        data.maxTemperature = max;
        data.avgTemperature = average;
        return data;
    }

    /** The reporting period of the inlet thermal statistics, through the platform's thermal policy. */
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        Nm20Commands commands = (Nm20Commands) nmCommands;
        commands.setNodeManagerPolicy(domainId_0, commands.getPowerStatisticsPolicyId((byte) 0x0F), Nm15IpmiPayloadRequest.inletThermalTrigger,
                false, 0, 0, 0, samplingPeriod, (result, e) -> nceh.handleEvent(e == null, e));
    }

    /** CPU and memory: the power limit range of that domain's NM capabilities. */
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        byte domain;
        if (domainId == StatisticsDomainId.CPU) {
            domain = domainId_1;
        } else if (domainId == StatisticsDomainId.MEMORY) {
            domain = domainId_2;
        } else {
            unsupported(nceh, domainId);
            return;
        }
        ((Nm20Commands) nmCommands).getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domain, (result, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            byte[] data = ((IpmiPayloadResponse) result).getAddData();
            if (data.length != 3 + 18) {
                return nceh.handleEvent(null, new PluginOperationFailedException("Unexpected NM capabilities: " + result));
            }
            PowerDrawRange range = new PowerDrawRange();
            range.maxPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3 + 1);
            range.minPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3 + 3);
            range.efficientPowerDraw = -1;
            return nceh.handleEvent(range, null);
        });
    }

    private static void unsupported(NodeCommEventHandler nceh, StatisticsDomainId domainId) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Domain " + domainId + " is not supported by NM 2.0"));
    }

    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unsupported(nceh, domainId);
    }

    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unsupported(nceh, domainId);
    }

    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unsupported(nceh, domainId);
    }

    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unsupported(nceh, domainId);
    }

    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        unsupported(nceh, domainId);
    }
}
