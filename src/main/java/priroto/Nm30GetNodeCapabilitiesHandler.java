/*
 * Discovers which management capabilities a node offers by walking a chain of asynchronous
 * queries, each answered through handleEvent, and collects the results in one NodeCapabilities
 * object. start() adds the capabilities every node gets, checks the NM version for CPU telemetry,
 * then sends the first request. From then on, each handleEvent call reads the reply for the
 * current phase, records any capability, sets the next phase and sends the next request. Thermal
 * support is tried through NM and IPMI sensors, followed by memory, core, CPU, HPIO, MIC and CUPS
 * queries, optional firmware provisioning and an optional per-CPU scan of Optane DIMMs. The phase
 * and scratch fields are shared between calls, so one instance serves one discovery run at a time,
 * and the finished set is handed to the external event handler as the last step.
 */
package priroto;

import com.intel.dcm.configuration.InternalProperty;
import com.intel.dcm.core.Core;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.LinkedList;
import java.util.List;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.*;
import static priroto.Nm30GetNodeCapabilitiesHandler.PHASE.*;

/*
 *  All lattest NM2.0/3.0 capabilities, including thermal, are auto-discovered in this handler.
 * */
public class Nm30GetNodeCapabilitiesHandler extends Nm15HandlerBase {

    /**
     * Command interface through which the queries and IPMI calls of the chain are issued, with
     * their replies coming back to this handler.
     */
    private Nm30Commands nm30Commands;

    /**
     * Accumulates every capability found. It is never reset, so each phase only adds to it, and
     * this same object is delivered to the external handler at the end.
     */
    NodeCapabilities nodeCaps;

    /**
     * Steps of the discovery chain. handleEvent switches on the current value to interpret a
     * reply, so declaration order is not run order: CHECK_PROVISIONING_SUPPORT is declared first
     * but runs after CUPS.
     */
    enum PHASE {
        CHECK_PROVISIONING_SUPPORT,
        SET_SYSTEM_X_POLICY,
        CHECK_OUTLET_AIRFLOW_SENSOR,
        CHECK_OUTLET_TEMP_SENSOR,
        CHECK_INLET_TEMP_CAP,
        SET_THERMAL_SAMPLE_PERIOD,

        /**
         * Inlet thermal probes: the NM value is tried after a valid NM capability reply, and the
         * sensor value when IPMI is configured or the NM path fails.
         */
        CHECK_INLET_NM_VAL,
        CHECK_INLET_SENSOR_VAL,

        CHECK_MEM_POWER_CAP,
        CHECK_CPU_CORE_CONF_CAP,
        CHECK_CPU_POWER_CAP,
        CHECK_HPIO_POWER_CAP,
        CHECK_MIC_POWER_CAP,
        CHECK_CUPS_CAP,
        CHECK_OPTANE_DIMMS
    }

    int validMin = 0;
    int validMax = 100;

    //for capabilities
    IpmiPayloadResponse ipmiPayloadRes;
    /**
     * Scratch state reused by the phases: the last reply, its additional-data bytes, a read
     * position, a status byte and the CPU under Optane scan.
     */
    byte[] data;
    int offset, status, cpuId;
    /**
     * Optane DIMM indices still to probe for the current cpuId. poll takes the head, and the list
     * is refilled from the configured index list each time it empties and cpuId advances.
     */
    LinkedList<Integer> checkList = new LinkedList<Integer>();
    /**
     * DIMM index of the probe in flight, read back when its reply arrives to build the OptaneDIMM
     * record.
     */
    int curDimm;

    /**
     * Current step. It is set before each request is sent, because the reply comes back through
     * handleEvent and is interpreted only through this value.
     */
    private PHASE phase;
    /**
     * Node being discovered; it supplies the thermal calls, inband settings, BMC credentials,
     * model and the Optane DIMM list.
     */
    PluginNm30Impl node;

    /**
     * Creates an empty capability set; nothing is sent to the node until start() is called.
     */
    public Nm30GetNodeCapabilitiesHandler(PluginNm30Impl node, NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nodeCaps = new NodeCapabilities();
        this.nm30Commands = commands;
        this.node = node;
    }

    /**
     * Begins discovery and returns 0 at once; the result arrives later through the external event
     * handler, not as a return value.
     */
    public int start() {

        //all NM nodes support below capabilities
        nodeCaps.addCapability(POWER);
        nodeCaps.addCapability(CONTROL_POWER_LIMIT);
        nodeCaps.addCapability(MONITORING_SYSTEM_ON_STATUS);
        nodeCaps.addCapability(MONITORING_SEL_STATUS);
        nodeCaps.addCapability(FAN_EVENT);
        nodeCaps.addCapability(POWER_SUPPLY_EVENT);
        nodeCaps.addCapability(POWER_UNIT_EVENT);
        nodeCaps.addCapability(PROCESSOR_THERMAL_TRIP);
        nodeCaps.addCapability(TEST_EVENT);
        nodeCaps.addCapability(POWER_ON);
        nodeCaps.addCapability(SOFT_POWER_OFF);
        nodeCaps.addCapability(HARD_POWER_OFF);
        nodeCaps.addCapability(POWER_IN_CORRECTION_TIME);

        boolean cpuTelemetryCapability = false;

        // Only the first character of the trimmed version is parsed: "4.0" gives 4 and enables CPU
        // telemetry, while "3.0" gives 3 and leaves it off. A non-digit first character throws,
        // the exception is swallowed, and the capability stays off.
        if (nm30Commands.getNmVersion() != null && nm30Commands.getNmVersion().isEmpty() == false) {
            try {
                String nmVersion = nm30Commands.getNmVersion();
                String mainVerNumber = nmVersion.trim().substring(0, 1);
                int ver = Integer.parseInt(mainVerNumber);
                if (ver >= 4) {
                    cpuTelemetryCapability = true;
                }
            } catch (Exception e) {

            }
        }

        if (cpuTelemetryCapability) {
            nodeCaps.addCapability(MONITORING_CPU_TELEMETRY_CAPABILITY);
        }

        // The phase is set before the call so that the reply is read as the policy step; a failure
        // there is only traced and does not stop the chain.
        phase = SET_SYSTEM_X_POLICY;
        nm30Commands.getIpmiInstance().setSystemXPolicy(true, this);

        return 0;
    }

    /**
     * Single callback for every request of the chain: unknown is the reply (an IpmiPayloadResponse
     * or a Boolean, depending on phase) and e is a failure. Each case records what the reply
     * shows, then sets the next phase and issues the next request, or delivers nodeCaps when the
     * chain ends. Every path returns 0.
     */
    @Override
    public int handleEvent(Object unknown, Throwable e) {
        switch (phase) {
            case SET_SYSTEM_X_POLICY:
                if (e != null) {
                    /* Enabling the NM policy failed, maybe it's not a system-x platform.
                     * Ignore the error and still continue.
                     */
                    PluginLogger.trace("enable NM policy failed, maybe it's not system-x platform.");
                }

                // Sensor detection runs synchronously here. An exception only loses the
                // sensor-related capabilities, and discovery continues with the airflow query.
                try {
                    // The config key is derived from PluginMgmt's class name by replacing its
                    // trailing "intf.plugin.PluginMgmt" with "plugin.Nm20Plugin", so the shared
                    // package prefix stays unchanged.
                    SensorConfig[] configList = this.nm30Commands.getIpmiInstance().getSensorConfigList(PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.Nm20Plugin"), nm30Commands.getModel(), nm30Commands.getIpmiInstance().getManufacturerId(), nm30Commands.getIpmiInstance().getProductId());
                    if (this.nm30Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList)) {
                        nodeCaps.addCapability(MONITORING_SENSOR);
                    }
                    if (this.nm30Commands.getIpmiInstance().initTempHealthMonitor()) {
                        nodeCaps.addCapability(MONITORING_TEMP_HEALTH_SENSOR);
                    }
                    if (this.nm30Commands.getIpmiInstance().initFanFailureMonitor()) {
                        nodeCaps.addCapability(FAN_SPEED_MONITORING);
                    }
                    if (this.nm30Commands.getIpmiInstance().initComponentHealthMonitor(nm30Commands.getModel())) {
                        nodeCaps.addCapability(MONITORING_HEALTH_CAPABILITY);
                    }
                } catch (Exception ee) {
                    PluginLogger.trace("Detect sensor failed with exception: " + ee.getMessage());
                }

                phase = PHASE.CHECK_OUTLET_AIRFLOW_SENSOR;
                // The outlet airflow and outlet temperature phases send the same statistics query,
                // differing only in the third argument (0x04 here, 0x05 next).
                nm30Commands.getNodeManagerStatistics(true, (byte) 0x00, (byte) 0x04, false, (byte) 0x00, this);
                break;

            case CHECK_OUTLET_AIRFLOW_SENSOR:
                if (e != null) {
                    debugPrint("NM CHECK_OUTLET_AIRFLOW_SENSOR failed!");
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                    data = ipmiPayloadRes.getAddData();

                    // A valid reply holds exactly ianaIdBytesLen + 17 additional bytes. The status
                    // byte is the last one, at ianaIdBytesLen + 16, and bit 0x40 in it grants the
                    // capability. A failed or malformed reply only logs, and the chain still moves
                    // on.
                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        offset = ianaIdBytesLen + 16;
                        status = ByteArrayUtil.int1FromByteArray(data, offset);

                        // For example, status 0x41 passes this test, while 0x3F does not.
                        if ((status & 0x40) == 0x40) {
                            nodeCaps.addCapability(AIRFLOW);
                        }
                    }

                }

                phase = PHASE.CHECK_OUTLET_TEMP_SENSOR;
                nm30Commands.getNodeManagerStatistics(true, (byte) 0x00, (byte) 0x05, false, (byte) 0x00, this);
                break;

            case CHECK_OUTLET_TEMP_SENSOR:
                if (e != null) {
                    debugPrint("NM CHECK_OUTLET_TEMP_SENSOR failed!");
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                    data = ipmiPayloadRes.getAddData();

                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        offset = ianaIdBytesLen + 16;
                        status = ByteArrayUtil.int1FromByteArray(data, offset);

                        if ((status & 0x40) == 0x40) {
                            nodeCaps.addCapability(OUTLET_THERMAL);
                        }
                    }
                }

                //continue thermal capability discovery
                //check if IPMI(poll thru. BMC) or NM(poll thru. ME) provides thermal capability

                if (Nm30Config.useIpmiSensor) {
                    // With IPMI sensors configured, the NM thermal check is skipped. The break
                    // inside try leaves the switch only once the measurement request was sent, so
                    // a throw falls through to the NM check below.
                    this.nm30Commands.setIsNmSupportsThermalStats(false);

                    phase = CHECK_INLET_SENSOR_VAL;

                    try {
                        node.getNodeThermalMeasurement(this);
                        break;
                    } catch (Exception ee) {
                        PluginLogger.trace("Detect innet temp failed with exception: " + ee.getMessage());
                    }
                }

                //check if NM or IPMI provides thermal capabilities : 1. Begin with NM check
                phase = CHECK_INLET_TEMP_CAP;
                // Asks NM for its inlet thermal trigger capabilities; the reply decides whether
                // thermal data is attempted through NM or through IPMI sensors.
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                break;

            case CHECK_INLET_TEMP_CAP:
                if (e != null) {
                    debugPrint("NM CHECK_INLET_TEMP_CAP failed!");

                    //check IPMI
                    this.nm30Commands.setIsNmSupportsThermalStats(false);

                    // Falls back to the IPMI measurement when the NM capability query fails; its
                    // reply lands in CHECK_INLET_SENSOR_VAL.
                    phase = CHECK_INLET_SENSOR_VAL;

                    try {
                        node.getNodeThermalMeasurement(this);
                        break;
                    } catch (Exception ee) {
                        PluginLogger.trace("Detect innet temp failed with exception: " + ee.getMessage());
                    }
                    // If starting the IPMI measurement throws here, discovery goes on with memory power.
                    phase = CHECK_MEM_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x02, this);
                    break;
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                    data = ipmiPayloadRes.getAddData();

                    // A reply of exactly ianaIdBytesLen + 18 bytes marks NM thermal support. Any
                    // other length goes straight to the memory check without trying IPMI.
                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");

                        // go to memory capability
                    } else {
                        // Set true before the NM measurement; CHECK_INLET_NM_VAL switches it back
                        // to false if that measurement fails and IPMI is retried.
                        this.nm30Commands.setIsNmSupportsThermalStats(true);

                        // check the thermal function through NM
                        phase = PHASE.SET_THERMAL_SAMPLE_PERIOD;

                        try {
                            // The sampling period 60 is sent before the first NM measurement. If
                            // this call throws, thermal detection is abandoned and memory is
                            // checked next.
                            node.setThermalSamplingPeriod(this, 60);
                            break;
                        } catch (Exception ee) {
                            PluginLogger.trace("Detect innet temp failed with exception: " + ee.getMessage());
                        }
                    }

                    // Reached when the reply length was unexpected or setting the sampling period
                    // threw; THERMAL then stays undetected.
                    phase = CHECK_MEM_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x02, this);
                    break;
                }

            case SET_THERMAL_SAMPLE_PERIOD:
                // The outcome of setting the sampling period is not checked; the measurement that
                // follows alone decides THERMAL.
                phase = CHECK_INLET_NM_VAL;
                try {
                    node.getNodeThermalMeasurement(this);
                    break;
                } catch (Exception ee) {
                    PluginLogger.trace("Detect innet temp failed with exception: " + ee.getMessage());
                }

                phase = CHECK_MEM_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x02, this);
                break;

            case CHECK_INLET_NM_VAL:
                // Success of the NM measurement alone grants THERMAL; the reply content is not
                // inspected.
                if (e == null) {
                    nodeCaps.addCapability(THERMAL);
                    debugPrint("NM supports thermal!");
                } else {
                    // On NM failure the flag is cleared, and the same measurement call is repeated
                    // for CHECK_INLET_SENSOR_VAL, which is the last thermal attempt.
                    this.nm30Commands.setIsNmSupportsThermalStats(false);

                    //check from IPMI
                    phase = CHECK_INLET_SENSOR_VAL;

                    try {
                        node.getNodeThermalMeasurement(this);
                        break;
                    } catch (Exception ee) {
                        PluginLogger.trace("Detect innet temp failed with exception: " + ee.getMessage());
                    }
                }

                // Reached after THERMAL was granted, or when the IPMI retry could not be started.
                phase = CHECK_MEM_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x02, this);
                break;

            case CHECK_INLET_SENSOR_VAL:
                // Last thermal attempt: success grants THERMAL, failure leaves it off, and either
                // way the memory check follows.
                if (e == null) {
                    nodeCaps.addCapability(THERMAL);
                }

                phase = CHECK_MEM_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x02, this);
                break;

            case CHECK_MEM_POWER_CAP:
                if (e != null) {
                    debugPrint("NM CHECK_MEM_POWER_CAP failed!");
                } else {
                    // Memory, core configuration, CPU and HPIO replies are judged by length only:
                    // exactly ianaIdBytesLen + 18 bytes means support.
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        debugPrint("NM supports memory power!");
                        // A valid reply grants the reading and the limit capability together.
                        nodeCaps.addCapability(MEM_POWER);
                        nodeCaps.addCapability(MEM_PWR_LIMIT);
                    }
                }

                phase = PHASE.CHECK_CPU_CORE_CONF_CAP;
                // Core configuration uses the single-argument capabilities query, unlike the
                // memory and CPU checks, which pass noPolicyTrigger with a domain byte (0x02 for
                // memory, 0x01 for CPU).
                nm30Commands.getNodeManagerCapabilities((byte) 4, this);

                break;

            case CHECK_CPU_CORE_CONF_CAP:
                if (e != null) {
                    debugPrint("NM CHECK_CPU_CORE_CONF_CAP failed!");
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        nodeCaps.addCapability(CORE_CONFIGURATION);
                    }
                }

                phase = PHASE.CHECK_CPU_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0x01, this);

                break;

            case CHECK_CPU_POWER_CAP:
                if (e != null) {
                    debugPrint("NM CHECK_CPU_CORE_CONF_CAP failed!");
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        debugPrint("NM supports CPU power!");
                        nodeCaps.addCapability(CPU_POWER);
                        nodeCaps.addCapability(CPU_PWR_LIMIT);

                    }
                }

                phase = CHECK_HPIO_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 4, this);

                break;

            case CHECK_HPIO_POWER_CAP:
                if (e != null) {
                    PluginLogger.warn(" Query MIC power capability failed with " + e.toString());
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    } else {
                        debugPrint("NM supports HPIO power!");
                    }
                }

                phase = CHECK_MIC_POWER_CAP;

                // The MIC check reads power statistics for the policy id the commands object
                // returns for domain 4, rather than sending a capability query.
                nm30Commands.getNodeManagerStatistics(true,
                        nm30Commands.getPowerStatisticsPolicyId((byte) 4),
                        (byte) 1, false, (byte) 4, this);

                break;

            case CHECK_MIC_POWER_CAP:
                if (e != null) {
                    PluginLogger.warn(" check mic power capability failed with " + e.toString());
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    // Expects ianaIdBytesLen + 17 bytes. After the IANA bytes come a 2-byte
                    // current value, then 2-byte minimum and maximum limits, each least
                    // significant byte first.
                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");

                        // go to CUPS capability
                    } else {
                        // These local data and offset variables shadow the fields of the same name
                        // for this case only, leaving the shared scratch fields untouched.
                        byte[] data = ipmiPayloadRes.getAddData();
                        debugPrint("NM supports HPIO power!");

                        int offset = ianaIdBytesLen;

                        offset += 2; // Skip "current value"
                        // For example, bytes 0x2C 0x01 give 0x012C = 300.
                        int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                        offset += 2;

                        int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                        // Only report MIC power when a power limit range is defined
                        if (minPowerLimit != 0 || maxPowerLimit != 0) {
                            // Either bound being non-zero is enough: min 0 with max 300 reports
                            // MIC power, while both zero does not.
                            nodeCaps.addCapability(MIC_POWER);
                            nodeCaps.addCapability(MIC_PWR_LIMIT);
                        }

                        // go to CUPS capability
                    }
                }

                phase = CHECK_CUPS_CAP;
                nm30Commands.getNodeManagerCupsCapabilities(this);
                break;

            // The inband capabilities from the node's inband command are merged first, whenever
            // all four inband settings are non-empty, regardless of the CUPS reply.
            case CHECK_CUPS_CAP:

                //one node is inband enabled ?
                if (node.inbandAddress.length() > 0 &&
                        node.inbandUser.length() > 0 &&
                        node.inbandPassword.length() > 0 &&
                        node.inbandOsType.length() > 0) {
                    //perhaps inband enabled node
                    nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
                }

                // Read once here, because both provisioning branches below require a configured
                // fwConfig and this manufacturer ID equal to the manufacturer constant of
                // PluginNm30Impl.
                int manufacturerId = this.nm30Commands.getIpmiInstance().getManufacturerId();
                if (e != null) {
                    PluginLogger.warn(" Query cups capability failed with " + e.toString());
                } else {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    // A CUPS reply of any length other than ianaIdBytesLen + 4 ends this case
                    // early: it starts the provisioning check or delivers nodeCaps directly,
                    // skipping the telemetry-profile check below.
                    if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 4)) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        // check firmware provision capability
                        if (PluginNm30Impl.fwConfig != null && manufacturerId == PluginNm30Impl.INTEL_MANUFACTURE_ID) {
                            phase = PHASE.CHECK_PROVISIONING_SUPPORT;
                            PluginNm30Impl.fwConfig.executeIsSupportUpdates(node.bmcIp, node.userName, node.password, node.nodeSysInfo, this);
                            return 0;
                        }

                        this.externalEventHandler.handleEvent(nodeCaps, null);
                        return 0;
                    } else {
                        debugPrint("NM supports CUPS !");
                        nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
                    }
                }

                // Telemetry support is decided locally from the configured profiles, with no
                // request to the node.
                if (checkTelemetryCapability()) {
                    nodeCaps.addCapability(NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY);
                }


                // When provisioning applies, the Optane scan is left to
                // CHECK_PROVISIONING_SUPPORT, so on either path it is started from one place only.
                if (PluginNm30Impl.fwConfig != null && manufacturerId == PluginNm30Impl.INTEL_MANUFACTURE_ID) {
                    phase = PHASE.CHECK_PROVISIONING_SUPPORT;
                    PluginNm30Impl.fwConfig.executeIsSupportUpdates(node.bmcIp, node.userName, node.password, node.nodeSysInfo, this);
                    break;
                }

                // The property defaults to false, so the Optane scan runs only when it is
                // explicitly enabled and the NM version string is exactly "4.0", "5.0" or "6.0".
                boolean enableOptaneDIMM = Boolean.parseBoolean(Core.getInstance().getConfigurationReader().getProperty(
                        "",
                        InternalProperty.ENABLE_OPTANE_DIMM_HEALTH_MONITORING.toString(), false));

                //if nmVersion is 4.0/5.0/6.0, check optane dimm then, otherwise, not
                if (enableOptaneDIMM
                        && (nm15Commands.getNmVersion().equals("4.0")
                        || nm15Commands.getNmVersion().equals("5.0")
                        || nm15Commands.getNmVersion().equals("6.0"))) {

                    // The scan starts at CPU 0 with the first configured DIMM index. An empty
                    // index list, or a first probe rejected with PluginIllegalArgumentException,
                    // ends discovery at once.
                    checkList.addAll(Nm30Config.getOptaneDIMMIndexList());

                    if (checkList.size() > 0) {
                        phase = CHECK_OPTANE_DIMMS;
                        cpuId = 0;
                        curDimm = checkList.poll();
                        try {
                            nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
                        } catch (PluginIllegalArgumentException e1) {
                            this.externalEventHandler.handleEvent(nodeCaps, null);
                        }
                    } else {
                        this.externalEventHandler.handleEvent(nodeCaps, null);
                    }

                } else {
                    this.externalEventHandler.handleEvent(nodeCaps, null);
                }

                break;

            case CHECK_PROVISIONING_SUPPORT:
                if (e == null) {
                    // Only a Boolean true reply grants FIRMWARE_PROVISIONING; a failure or any
                    // other reply leaves it off, and the chain goes on.
                    if (unknown instanceof Boolean && true == (Boolean) unknown) {
                        nodeCaps.addCapability(NodeCapabilityType.FIRMWARE_PROVISIONING);
                    }
                }

                enableOptaneDIMM = Boolean.parseBoolean(Core.getInstance().getConfigurationReader().getProperty(
                        "",
                        InternalProperty.ENABLE_OPTANE_DIMM_HEALTH_MONITORING.toString(), false));

                // As in CHECK_CUPS_CAP, Optane DIMMs are scanned for version "4.0", "5.0" or "6.0".
                if (enableOptaneDIMM
                        && (nm15Commands.getNmVersion().equals("4.0") || nm15Commands.getNmVersion().equals("5.0")
                        || nm15Commands.getNmVersion().equals("6.0"))) {
                    checkList.addAll(Nm30Config.getOptaneDIMMIndexList());

                    if (checkList.size() > 0) {
                        phase = CHECK_OPTANE_DIMMS;
                        cpuId = 0;
                        curDimm = checkList.poll();
                        try {
                            nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
                        } catch (PluginIllegalArgumentException e1) {
                            this.externalEventHandler.handleEvent(nodeCaps, null);
                        }
                    } else {
                        this.externalEventHandler.handleEvent(nodeCaps, null);
                    }
                } else {
                    this.externalEventHandler.handleEvent(nodeCaps, e);
                }
                break;

            // Walks every configured DIMM index on every CPU, one request at a time. With 2 CPUs
            // and indices [0, 1], the probes are (0,0), (0,1), (1,0), (1,1), after which cpuId
            // reaches 2 and nodeCaps is delivered.
            case CHECK_OPTANE_DIMMS:
                if (e != null) {

                    if (e instanceof PluginOperationFailedException) {
                        PluginOperationFailedException pException = (PluginOperationFailedException) e;
                        switch (pException.getOperationFailureCompletionCode()) {
                            // These two completion codes stop the whole scan. Any other operation
                            // failure just skips the current DIMM and moves to the next, as a
                            // negative reply does.
                            case -95:
                            case -42:
                                checkList.clear();
                                this.externalEventHandler.handleEvent(nodeCaps, null);
                                break;

                            default:
                                // When the current CPU's indices are used up, the next CPU is
                                // selected and the list refilled; the CPU count check then decides
                                // whether to probe again or finish.
                                if (0 == checkList.size()) {
                                    cpuId++;
                                    checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
                                }

                                // Probing continues only while cpuId is below the configured CPU
                                // count.
                                if (cpuId < Nm30Config.getCPUNumber()) {
                                    curDimm = checkList.poll();
                                    try {
                                        nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
                                    } catch (PluginIllegalArgumentException e1) {
                                        this.externalEventHandler.handleEvent(nodeCaps, null);
                                    }
                                } else {
                                    checkList.clear();
                                    this.externalEventHandler.handleEvent(nodeCaps, null);
                                }
                                break;
                        }
                    } else {
                        // A failure of any other exception type ends the scan and delivers what
                        // was found so far.
                        checkList.clear();
                        this.externalEventHandler.handleEvent(nodeCaps, null);
                    }
                } else {
                    if (unknown instanceof Boolean && true == (Boolean) unknown) {
                        // Adds under the list's own monitor, so other code synchronizing on
                        // node.optaneDIMMs sees the addition whole.
                        synchronized (node.optaneDIMMs) {
                            node.optaneDIMMs.add(new OptaneDIMM(cpuId, curDimm));
                        }
                    }

                    if (0 == checkList.size()) {
                        cpuId++;
                        checkList.addAll(Nm30Config.getOptaneDIMMIndexList());
                    }

                    if (cpuId < Nm30Config.getCPUNumber()) {
                        curDimm = checkList.poll();
                        try {
                            nm30Commands.identifyOptaneDIMM(this, cpuId, curDimm);
                        } catch (PluginIllegalArgumentException e1) {
                            this.externalEventHandler.handleEvent(nodeCaps, null);
                        }
                    } else {
                        checkList.clear();
                        this.externalEventHandler.handleEvent(nodeCaps, null);
                    }
                }

                break;
        }

        return 0;
    }

    /**
     * Decides whether a configured telemetry profile fits this node. A null version or exactly
     * "3.0" never qualifies; other versions are matched against the profile list.
     */
    private boolean checkTelemetryCapability() {
        boolean bResult = false;

        String ver = nm15Commands.getNmVersion();
        if (ver == null) {
            return false;
        }

        if (ver.equals("3.0")) {
            return false;
        }

        // Each non-empty profile field must match: the model is compared ignoring case, and
        // manufacturer and product IDs are compared as decimal strings. Null or empty fields match
        // anything, so a profile with only manufacturerID "100" matches any node whose
        // manufacturer ID is 100.
        List<TelemetryProfile> telemetries = Nm30Config.getTelemetryProfile();
        for (int i = 0; i < telemetries.size(); i++) {
            boolean bMatch = true;
            TelemetryProfile telemetryItem = telemetries.get(i);
            String model = node.getModel();
            if (telemetryItem.platform_model != null && telemetryItem.platform_model.length() > 0) {
                if (telemetryItem.platform_model.equalsIgnoreCase(model) == false) {
                    PluginLogger.info("TelemetryHub, platform model dismatch.[" + telemetryItem.platform_model + "] != [" + model + "]");
                    bMatch = false;
                }
            }

            if (telemetryItem.manufacturerID != null && telemetryItem.manufacturerID.length() > 0) {
                if (telemetryItem.manufacturerID.equals("" + nm30Commands.getIpmiInstance().getManufacturerId()) == false) {
                    PluginLogger.info("TelemetryHub, manufacturer ID dismatch.[" + telemetryItem.manufacturerID + "] != [" + nm30Commands.getIpmiInstance().getManufacturerId() + "]");
                    bMatch = false;
                }
            }

            if (telemetryItem.productID != null && telemetryItem.productID.length() > 0) {
                if (telemetryItem.productID.equals("" + nm30Commands.getIpmiInstance().getProductId()) == false) {
                    PluginLogger.info("TelemetryHub, product ID dismatch.[" + telemetryItem.productID + "] != [" + nm30Commands.getIpmiInstance().getProductId() + "]");
                    bMatch = false;
                }
            }

            // The first matching profile wins: it is stored on the node and the search stops,
            // leaving later profiles unexamined.
            if (bMatch) {
                node.setTelemetryProfile(telemetryItem);
                bResult = bMatch;
                break;
            }
        }

        // False when no profile matched or the profile list is empty.
        return bResult;
    }

}
