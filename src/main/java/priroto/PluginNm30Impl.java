/*
 * Manages a server node through IPMI Node Manager 3.0 commands on top of the 2.0 plugin, and adds
 * a Redfish context, a RESTful XPUM context, a webpage interaction context and an optional SSH
 * inband session as further data sources. Most public methods check the callback, then build and
 * start a handler or delegate to a context, so results arrive later through
 * NodeCommEventHandler.handleEvent rather than as return values. connect and getNodeCapabilities
 * are meant to run first: capability discovery sets provisioningUsingRedfish, hasRedfishMountISO
 * and supportedCapabilities, and may set redfishInstance to null, and the inventory, provisioning
 * and ISO methods branch on those fields. Dynamic CUPS usage is sampled every 30 seconds on a
 * static single-thread scheduler shared by all instances, averaged over a sliding window, and read
 * back by getNodePowerMeasurementEx. Firmware and BIOS provisioning go through the static
 * fwConfig, which is read once when the class loads.
 */
package priroto;

import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.exceptions.DcmDiscoverFailureException;
import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.configuration.InternalProperty;
import com.intel.dcm.core.Core;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NM30Mgmt;
import com.intel.dcm.intf.plugin.NodeDetect;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.ProvisioningMgmt;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeDetectInfo;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.asynchttplib.HttpAuthException;
import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;
import ni.provisioning.sdptool.FwProvisioningConfig;
import ni.redfishlib.GetNodeSysInfoListenersCallbackHandler;
import ni.redfishlib.RedfishContext;
import ni.redfishlib.RedfishSpiderConfig;
import ni.restfullib.RestfulContext;
import ni.util.MergeCapabilityEventHandler;
import ni.util.SeqMergeHealthDataHandler;
import ni.util.SeqMergeInventoryCategoryHandler;
import ni.util.SeqMergeInventoryDataHandler;
import ni.webpageinteractionlib.WebpageInteractionContext;

import nm20plugin.Nm20GetHealthDataHandler;
import nm20plugin.Nm20GetPowerMeasurementHandler;
import nm20plugin.Nm20GetPowerSamplingPeriodHandler;
import nm20plugin.PluginNm20Impl;

/**
 * Handles the ENTIRE_PLATFORM, CPU, MEMORY and HPIO domains itself in the per-domain power
 * methods, mapping HPIO to domain byte 4, adds the DYNAMIC_CUPS_DATA pseudo-domain where
 * supported, and passes every other domain to the superclass.
 */
public class PluginNm30Impl extends PluginNm20Impl implements NM30Mgmt, ProvisioningMgmt, NodeDetect {
    /**
     * Compared with the BMC's IPMI manufacturer ID in getNodeCapabilities and
     * getInventoryInformationMeasurement to choose an OEM inventory path.
     */
    public final static int INSPUR_MANUFACTURE_ID = 37945;
    public final static int SMC_MANUFACTURE_ID = 10876;
	/**
	 * The OEM and sub-model strings are lowercase and are searched as substrings of the lowercased
	 * device model. Both must appear before the OEM inventory capability is added.
	 */
	public final static String InspurOEM = "inspur";
	public final static String InspurOEMSubModelString = "m5";
	public final static int SUGON_MANUFACTURE_ID = 27500;
	public final static String SugonOEM = "sugon";
	public final static String SugonOEMSubModelString = "c30";
    public final static int INTEL_MANUFACTURE_ID = 343;
	protected NodeSysInfo nodeSysInfo = null;
	/**
	 * getLatestFirmwareVersion throws unless this holds a non-blank model.
	 */
	public String modelDirectFromDevice = null;
	/**
	 * The domain byte sent for StatisticsDomainId.HPIO. It is a mutable static, so a change
	 * affects every instance.
	 */
	public static byte domainId_4 = 4;
    // indicate whether hard capping has been set
    public boolean hard_capping = false;
    /**
     * Shared by every plugin instance. Each provisioning entry point checks it through noFwConfig,
     * or by a direct null test, before use.
     */
    public static FwProvisioningConfig fwConfig = null;
    /**
     * Only ever set to true, by the web inventory check or a successful Redfish connect, and it
     * stays true for the instance. It selects the Redfish option name in setBiosOption and is
     * passed to getIni and deployBiosConfig.
     */
    private boolean provisioningUsingRedfish = false;
    /**
     * Guarded by synchronizing on the list itself. disconnect empties it, and getHealthData adds
     * the DIMM health step only while it is non-empty.
     */
    List<OptaneDIMM> optaneDIMMs = new ArrayList<OptaneDIMM>();
    /**
     * Assigned only when the OEM model check in getNodeCapabilities matches, and cleared by
     * disconnect. It gates the IPMI OEM inventory branches of getInventoryInformationMeasurement.
     */
    protected NodeCapabilities supportedCapabilities = null;

    /**
     * One static scheduler serves the CUPS sampling tasks of all instances. closeExecutor nulls
     * it.
     */
    static ScheduledThreadPoolExecutor cupsService = null;
    static
    {
    	// A single thread runs every instance's periodic PtasTask in turn.
    	cupsService = new ScheduledThreadPoolExecutor(1);
    	// Cancelled periodic tasks leave the work queue at once, so repeated scheduleCUPSTask and
    	// closeTimerTask cycles do not pile up dead entries.
    	cupsService.setRemoveOnCancelPolicy(true);
    }

    /**
     * A failed config read is swallowed and leaves fwConfig null; the provisioning jobs then report
     * unsupported.
     */
    static
    {
        try {
            fwConfig = Nm30Config.readFirmwareProvisioningConfig();
        }catch(Exception e) {
        }
    }
    
    /**
     * Sliding window of the most recent samples. It stays null until scheduleCUPSTask creates it,
     * and updateCUPsData needs it to exist.
     */
    Queue<DynamicCUPSData> cupsDataQueue = null;
	/**
	 * Maximum window length in samples. scheduleCUPSTask recomputes it from the sampling period.
	 */
	int capacity = 6;
	/**
	 * Per-field running sums and counts of only the valid (not -1) samples now in the window.
	 * Together they give the averages without rescanning the queue.
	 */
	DynamicCUPSData sumOfValidCUPS;
	DynamicCUPSData numberOfValidCUPS;
	/**
	 * Holds the current averages, with -1 meaning no valid sample. It is also the lock for all
	 * window state, so it must never be reassigned.
	 */
	DynamicCUPSData CUPSData;
	
	/**
	 * Sampling interval in seconds, and also the wall-clock boundary that the first run is aligned
	 * to.
	 */
	int CUPS_MONITORING_FREQUENCY = 30;
	/**
	 * Seconds taken off the aligned start delay so that a sample is requested before the boundary
	 * is reached.
	 */
	static int ESTIMATE_NETWORK_DELAY = 2;

    public TimerTask cupsTask = null;
    /**
     * When non-null, getNodePowerMeasurementEx reports a failure for DYNAMIC_CUPS_DATA instead of
     * the cached averages.
     */
    public Throwable cupsExcp = null;

	/**
	 * Handle of this instance's periodic CUPS task. closeTimerTask uses it to cancel the task.
	 */
	private ScheduledFuture futureTask = null;

    // Auxiliary field to monitor whether there is a task monitoring ptas
	public AtomicBoolean monitoringPtas = new AtomicBoolean(false);    

    //redfish context
    protected RedfishContext  redfishInstance = new RedfishContext();
    //default inband XPUM monitor context
    protected RestfulContext  xpumInstance = null;
    //default web interaction Instance    
    protected WebpageInteractionContext webInstance = new WebpageInteractionContext();

    //whether enable Redfish monitoring or not
    protected boolean enableInventoryRedfishMonitoring;
    /**
     * Written from the Redfish capability callbacks and read by redfishMountISO and
     * redfishUnmountISO, which throw while it is false.
     */
    private volatile boolean hasRedfishMountISO = false;
    
    // public field for inle/outlet temperature and outlet airflow
    public ThermalMeasurementData inletTemperature;
    public ThermalMeasurementData outletTemperature;
    public AirflowMeasurementData outletAirflow;
    public Exception inletTemperatureExcp;
    public Exception outletTemperatureExcp;
    public Exception outletAirflowExcp;

    /**
     * Passed to every TelemetryhubDataHandler that getTelemetryData creates. It stays null until
     * setTelemetryProfile is called.
     */
    private TelemetryProfile telemetryProfile;

    /**
     * In this class, enableInventoryRedfishMonitoring is assigned only here, so the configuration
     * value in force at construction governs the instance.
     */
    public PluginNm30Impl() {
        super();
        // This must stay an Nm30Commands, because many methods cast nmCommands to Nm30Commands or
        // Nm20Commands.
        nmCommands = new Nm30Commands();
        CUPSData = new DynamicCUPSData();
        // -1 marks a missing value, so a read before any sample reports no data for all three
        // fields.
        CUPSData.CPUUsed = -1;
        CUPSData.MemoryUsed = -1;
        CUPSData.DiskUsed = -1;
        enableInventoryRedfishMonitoring = Boolean.parseBoolean(Core.getInstance().getConfigurationReader().
                                                                        getProperty("", InternalProperty.ENABLE_REDFISH_MONITORING.toString(), false));

    }


	/**
	 * Passed unchanged to each new TelemetryhubDataHandler. It starts at RESET_TELEMETRYHUB until
	 * setTelemetryStage changes it.
	 */
	TelemetryhubDataHandler.TelemetryStage telemetryStage = TelemetryhubDataHandler.TelemetryStage.RESET_TELEMETRYHUB;
	private String model = "";
	public void setModel(String model){
		this.model = model;
	}
	
	public String getModel(){
		return model;
	}
    
    public void setTelemetryStage(TelemetryhubDataHandler.TelemetryStage stage) {
    	this.telemetryStage = stage;
    }
    
    public void setTelemetryProfile(TelemetryProfile telemetryProfile) {
        this.telemetryProfile = telemetryProfile;
    }

    /**
     * The steps run in a fixed order: the connector check, IPMI transport init, authentication
     * parameters, the optional SSH session, and then the asynchronous NM connect handler that
     * reports the outcome. A null handler throws PluginUnsupportedOperationException.
     */
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        // When this connector does not fit the device, the refusal goes to the handler with reason
        // WRONG_PRECONFIG_CONNECTOR instead of being thrown, and nothing is connected.
        boolean ignoreConn = ignoreConnector();
        if (ignoreConn){
        	nceh.handleEvent(false, new PluginOperationFailedException("The device ["+getModelfromContext()+"] can't be managed with this connector!", PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR));
        	return;
        }

        PluginLogger.info("priroTo connect to: " + super.bmcIp);
        nmCommands.getIpmiInstance().setNodeManager(true);
        // Init and timeout are applied only when the commands do not already report a connection.
        if (!nmCommands.getConnectionState()) {
            try {
                nmCommands.getIpmiInstance().init(super.bmcIp,RMCP_PORT);
                nmCommands.getIpmiInstance().setTimeout(super.timeout);
            }catch (PluginInitializationException initEx){
                throw initEx;
            }
        }
        try {
            // "AUTO", in any case, uses the overload without a suite. Only "0", "1", "2", "3" and
            // "17" are parsed to an int. Any other value throws before the SSH or NM connect
            // starts.
            if (ipmiCipherSuite.equalsIgnoreCase("AUTO"))
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey);
            else if(ipmiCipherSuite.equalsIgnoreCase("0") ||ipmiCipherSuite.equalsIgnoreCase("1")||ipmiCipherSuite.equalsIgnoreCase("2") || ipmiCipherSuite.equalsIgnoreCase("3") || ipmiCipherSuite.equalsIgnoreCase("17") )
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey, Integer.parseInt(ipmiCipherSuite));
            else
                throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :"+ ipmiCipherSuite);
        } catch (PluginIllegalArgumentException e) {
            throw e;
        }

        // connect inband with SSH
        if (inbandAddress.length() > 0 && inbandUser.length() > 0 && inbandPassword.length() > 0 && inbandOsType.length() > 0) {
        	// The OS type is matched case-insensitively against each enum value(). An unmatched
        	// string still connects with UNKNOW.
        	InbandOSType osType = InbandOSType.UNKNOW;
        	if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
        		osType = InbandOSType.WINDOWS;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) {
        		osType = InbandOSType.LINUX;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
        		osType = InbandOSType.XEN;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
        		osType = InbandOSType.ESX;
        	}
        	inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword);
            inbandCommand.setPort(inbandSshPort);
            inbandCommand.connect(nceh, false);
        }    

        // The NM connection steps run asynchronously, and their result reaches nceh.
        Nm30ConnectHandler nm30ConnectHandler = new Nm30ConnectHandler(nceh, nmCommands);
        nm30ConnectHandler.start();
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        PluginLogger.info("priroTo disconnect from: " + super.bmcIp);
        
        // disconnect xpum and redfish instances
        if (xpumInstance != null) {
            xpumInstance.disconnect();
        }
            
        if (redfishInstance != null) {
            redfishInstance.disconnect();
        }
            
        // Only this instance's periodic task is cancelled. The shared executor keeps running for
        // other instances.
        closeTimerTask();
        
        synchronized (optaneDIMMs) {
            optaneDIMMs.clear();
        }
        
        // After this, the OEM inventory branches stay closed until getNodeCapabilities matches the
        // model again.
        supportedCapabilities = null;
        super.disconnect(nceh);
    }

    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        Nm30GetNodeOutletThermalMeasurementHandler nm30GetNodeOutletThermalMeasurementHandler = new Nm30GetNodeOutletThermalMeasurementHandler(nceh, (Nm30Commands) nmCommands);
        nm30GetNodeOutletThermalMeasurementHandler.start();
    }

    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        Nm30GetAirflowMeasurementHandler nm30GetAirflowMeasurementHandler = new Nm30GetAirflowMeasurementHandler(nceh, (Nm30Commands) nmCommands);
        nm30GetAirflowMeasurementHandler.start();
    }

    /**
     * Combines capabilities from up to three sources. Each source reports into its own handle from
     * addEvent on the shared merge handler: XPUM, then Redfish when monitoring is enabled, and
     * then the NM capability query through tempHandler.
     */
    public void getNodeCapabilities(NodeCommEventHandler nceh)  throws PluginIllegalArgumentException {
        if (nceh == null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
            

        //create chainning queue, multi share one external Listener
        MergeCapabilityEventHandler mergeCapabilityEventHandler = new MergeCapabilityEventHandler(nceh);
        
        //connect external restinterface(XPUM instance)
        connectXPUM(mergeCapabilityEventHandler.addEvent());

        // When Redfish monitoring is disabled, redfishInstance is set to null, and nothing in this
        // class recreates it. From then on the Redfish-backed methods answer unsupported for this
        // instance.
        if (enableInventoryRedfishMonitoring)
            connectRedfish(mergeCapabilityEventHandler.addEvent());
        else {
            redfishInstance = null;
            hasRedfishMountISO = false;
        }

        // Passes errors straight through. Otherwise it adds the web inventory capability when
        // available, adds XPUM_MONITORING_CAPABILITY, and then applies the OEM model check before
        // reporting.
        class tempHandler implements NodeCommEventHandler{
            NodeCommEventHandler callback;
            public tempHandler(NodeCommEventHandler callback){
                this.callback = callback;
            }
                
            public int handleEvent(Object unknown, Throwable e){
                if(e != null){
                    callback.handleEvent(unknown, e);
                    return 0;
                }
                    
                
                // Web inventory support also switches BIOS provisioning to the Redfish option
                // names through provisioningUsingRedfish.
                if(PluginNm30Impl.this.webInstance != null && PluginNm30Impl.this.webInstance.isInventorySupported()){
                    ((NodeCapabilities) unknown).addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
                    provisioningUsingRedfish = true;
                }
                ((NodeCapabilities) unknown).addCapability(NodeCapabilityType.XPUM_MONITORING_CAPABILITY);
                
            	try {
            		// The model is lowercased, and the OEM constants are already lowercase, so the
            		// substring tests ignore case. A model containing both the OEM string and its
            		// sub-model string anywhere matches.
            		String deviceModel = PluginNm30Impl.this.nmCommands.getModel().toLowerCase();
            		// supportedCapabilities is set only on an OEM match, so a non-OEM device
            		// leaves it null and the IPMI OEM inventory path stays closed.
            		if(PluginNm30Impl.this.nmCommands.getIpmiInstance().getManufacturerId() == INSPUR_MANUFACTURE_ID){ 			
            			if (deviceModel.indexOf(InspurOEM) != -1 && deviceModel.indexOf(InspurOEMSubModelString) != -1) {
            				((NodeCapabilities) unknown).addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
            				supportedCapabilities = (NodeCapabilities) unknown;
            			}
            		}
            		// At most one of the two manufacturer tests can match.
            		if(PluginNm30Impl.this.nmCommands.getIpmiInstance().getManufacturerId() == SUGON_MANUFACTURE_ID){
            			if (deviceModel.indexOf(SugonOEM) != -1 && deviceModel.indexOf(SugonOEMSubModelString) != -1) {
            				((NodeCapabilities) unknown).addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
            				supportedCapabilities = (NodeCapabilities) unknown;
            			}
            		}
            	} catch (Exception e1) {                           
            		// ignore
                } finally {
                    // The merge handler gets the NM result with a null error even when the OEM
                    // check throws. The only effect of such a failure is that the OEM capability
                    // is missing.
                    callback.handleEvent(unknown, null);           
                }
            	
                return 0;
            }
        }

        tempHandler handler = new tempHandler(mergeCapabilityEventHandler);
        Nm30GetNodeCapabilitiesHandler nm30GetNodeCapabilitiesHandler = new Nm30GetNodeCapabilitiesHandler(this, handler,(Nm30Commands) nmCommands);
        nm30GetNodeCapabilitiesHandler.start();
    }

    //XPUM connection detection
    public void connectXPUM(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        if (xpumInstance != null) {
			//create a temp handler, to handle capability
            class xpumConnectHandler implements NodeCommEventHandler{
                final NodeCommEventHandler callback;
                final NodeCapabilities nodeCaps;
                public xpumConnectHandler(NodeCommEventHandler callback){
                    nodeCaps = new NodeCapabilities();
                    this.callback = callback;
                }                
                
                /**
                 * Errors are not forwarded. Any result other than Boolean true, including a failed
                 * connect, is reported as an empty capability set with a null error.
                 */
                public int handleEvent(Object unknown, Throwable e){
                    if(unknown != null && unknown instanceof Boolean && ((Boolean) unknown))
					{
                    	nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
                        nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
                    }
                    callback.handleEvent(nodeCaps, null);
                    return 0;
                }
            }
            xpumConnectHandler handler = new xpumConnectHandler(nceh);
            xpumInstance.connect(handler, 1);
        }else {
            nceh.handleEvent(null, null);
        }
    }

    /**
     * Two-phase discovery. The first true result from xpum.connect sets the config blocks and
     * starts testXPUMConnection with this same handler. The second true result reports a
     * NodeDetectInfo carrying the inband address.
     */
    static class detectNodeHandler implements NodeCommEventHandler {
        final NodeCommEventHandler external;
        final RestfulContext xpum;
        final String address;
        private int phase;

        public detectNodeHandler(NodeCommEventHandler callback, String xpumAddress, RestfulContext xpumInstance) {
            external = callback;
            xpum = xpumInstance;
            address = xpumAddress;
            phase = 0;
            
        }

        public int handleEvent(Object unknown, Throwable e) {
            // phase counts every callback, errors included. The connection test result is
            // therefore recognised by arriving second.
            phase++;
            if (e != null) {
                // An HTTP authentication failure is reported with the AUTHTICATION reason, so
                // discovery can tell bad credentials from other faults.
                if (e instanceof HttpAuthException){
                    external.handleEvent(null, new DcmDiscoverFailureException(DcmDiscoverFailureException.DcmDiscoverFailureExceptionReason.AUTHTICATION, e.getMessage()));
                }
                else{
                    external.handleEvent(null, new DcmDiscoverFailureException(e.getMessage()));
                }
                return 0;
            }                            
                
            if (unknown == null) {
                external.handleEvent(null, new DcmDiscoverFailureException("returned value is null"));
            }
            else if (unknown instanceof Boolean) {
                if ((Boolean) unknown) {
                    if (phase == 1) {
                        try {
                            //setting config to connect inband XPUM /redis, aka Restful Service
                            xpum.setConfigBlocks("RMM4 Lite", "Node Manager 4.0 Intel Corporation - Model", "2.50");
                            xpum.testXPUMConnection(this);
                        } catch(Exception e1) {
                            external.handleEvent(null, new DcmDiscoverFailureException(DcmDiscoverFailureException.DcmDiscoverFailureExceptionReason.CONNECT, e1.getMessage()));
                        }
                    }
                    else {
                        NodeDetectInfo detectInfo = new NodeDetectInfo();
                        detectInfo.address = address;
                        external.handleEvent(detectInfo, null);
                    }
                }
                else                           
                    external.handleEvent(null, new DcmDiscoverFailureException("unknown return type : " + unknown.getClass().getName()));
            }
            else                           
                external.handleEvent(null, new DcmDiscoverFailureException("unknown return type : " + unknown.getClass().getName()));
            
            return 0;
        }

        /**
         * An exception thrown synchronously by connect is turned into a discovery failure on the
         * external handler.
         */
        public void start() {
            try {
                xpum.connect(this, 1);
            } catch (Exception e) {
                external.handleEvent(null, new DcmDiscoverFailureException(e.getMessage()));
            }
        }
    }

    /**
     * Needs the XPUM context, which setNodeProperties creates only for a Linux inband address with
     * a valid REST port. Otherwise the handler gets an illegal-argument error.
     */
    public void nodeDetect(NodeCommEventHandler nceh)  throws PluginIllegalArgumentException {
        if (nceh == null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
            
        if (xpumInstance != null) {
            detectNodeHandler dnh = new detectNodeHandler(nceh, inbandAddress, xpumInstance);
            dnh.start();
        }
        else
            nceh.handleEvent(null, new PluginIllegalArgumentException("illegal arguments"));
    }

    //redfish interface connection check
    public void connectRedfish(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
    {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        if (redfishInstance != null) {
			//create a temp handler, to handle capability
            class redfishConnectHandler implements NodeCommEventHandler
            {
                final NodeCommEventHandler callback;
                public redfishConnectHandler(NodeCommEventHandler callback)
                {
                    this.callback = callback;
                }                
                
                /**
                 * On Boolean true it adds the inventory capability and switches provisioning to
                 * Redfish. SEL and firmware-update capabilities are added when their config counts
                 * are positive, and then the mount-ISO check is started. Any other outcome
                 * disables Redfish for the instance and reports empty capabilities with a null
                 * error.
                 */
                public int handleEvent(Object unknown, Throwable e)
                {                	
                    NodeCapabilities nodeCaps = new NodeCapabilities();
                    boolean checkingMountIsoCapability = false;
                    try {
                        if(unknown != null && unknown instanceof Boolean && ((Boolean) unknown))
                        {
                            nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
                            provisioningUsingRedfish = true;
                            // redfishInstance is re-read at each use because it is a field that
                            // other calls may set to null.
                            if (redfishInstance != null && redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.SELLOG) > 0) {
                                nodeCaps.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
                    	} 
                            if (redfishInstance != null && redfishInstance.getConfigurationCount(RedfishSpiderConfig.ConfigCategory.SIMPLEUPDATE) > 0) {
                                nodeCaps.addCapability(NodeCapabilityType.REDFISH_FIRMWARE_PROVISIONING);
                    	} 
                            if (redfishInstance != null) {
                                // The asynchronous mount-ISO check reports on its own. It records
                                // its result in hasRedfishMountISO before handing the capabilities
                                // on.
                                redfishInstance.checkMountISOCapability((u, e1) -> {
                                    hasRedfishMountISO = nodeCaps.isCapabilitySupported(NodeCapabilityType.REDFISH_MOUNT_ISO);
                                    callback.handleEvent(nodeCaps, null);
                                    return 0;
                                }, nodeCaps);
                                // This is set only after checkMountISOCapability returns without
                                // throwing, so a throw still leads to the report in finally.
                                checkingMountIsoCapability = true;
                    		}
                        } else {
                            redfishInstance = null;
                            hasRedfishMountISO = false;
                        }
                	} catch (Exception e1) {                           
                        //ignore
                    } finally {
                    	// This stops a second report when the mount-ISO callback is responsible
                    	// for answering.
                    	if (!checkingMountIsoCapability) {
                    		callback.handleEvent(nodeCaps, null);           
                    	}
                    }
                    return 0;
                }
            }

            redfishConnectHandler handler = new redfishConnectHandler(nceh);
            redfishInstance.connect(handler, 1);
        }
        else{
            nceh.handleEvent(null, null);
        }
    }
    /**
     * The callback handler is given all three contexts, and any of them may be null at this point.
     */
    public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        Nm30GetSysInfoHandler nm30GetSysInfoHandler = new Nm30GetSysInfoHandler(this,
                new GetNodeSysInfoListenersCallbackHandler(redfishInstance, webInstance, xpumInstance, nceh),
                nmCommands);
        nm30GetSysInfoHandler.start();
    }
    /**
     * Answers (null, null) when there is no firmware provisioning config. An exception from the
     * config call goes to the handler as an error.
     */
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginIllegalArgumentException();

        if (fwConfig != null) {
            try {
                fwConfig.executeGetSystInfo(bmcIp, userName, password, nceh);                
            }catch(Exception e) {
                nceh.handleEvent(null, e);
            }
        }
        else
            nceh.handleEvent(null, null);
    }


    @Override
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        byte val;
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:
			SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
			samplingPeriods[0] = new SamplingPeriod();
			samplingPeriods[0].minVal = 0;
			samplingPeriods[0].maxVal = 3600;
			nceh.handleEvent(samplingPeriods, null);
			return;
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
			return;
		}
        Nm20GetPowerSamplingPeriodHandler nm20GetPowerSamplingPeriodHandler = new Nm20GetPowerSamplingPeriodHandler(val, nceh, (Nm20Commands) nmCommands);
        nm20GetPowerSamplingPeriodHandler.start();
    }

	/**
	 * Resets the averaging window under the CUPSData lock, cancels any earlier task, and starts a
	 * new one aligned to the next 30-second wall-clock boundary minus the network allowance.
	 */
	public void scheduleCUPSTask(int samplingPeriod)
	{		
		// Integer division, so 180 s and 200 s both give 6 samples. Anything under 30 s gives 1,
		// so the window always holds the newest sample.
		synchronized (CUPSData) {
		capacity = Math.max(1, samplingPeriod/CUPS_MONITORING_FREQUENCY);
		// The new queue and the zeroed sums and counts discard the previous window. CUPSData keeps
		// its last averages until the first new sample arrives.
		cupsDataQueue = new LinkedList<DynamicCUPSData>();	
		sumOfValidCUPS = new DynamicCUPSData();
		numberOfValidCUPS = new DynamicCUPSData();
		}
		
		
		// Cancelling first keeps this method from leaving two periodic tasks for one instance.
		closeTimerTask();
		cupsTask =	new PtasTask(this);
		long currentTime = System.currentTimeMillis();
		// The time is truncated to whole seconds, so the modulo below works on integer seconds.
		currentTime = (currentTime - (currentTime % 1000));
		// Example: at 17.4 s past a boundary the time truncates to 17, so the delay is 30 - 17 =
		// 13 and then 11 after the allowance, giving a first run at 28 s. At 29 s the delay
		// becomes -1, which the scheduler treats as run now.
		long delay = CUPS_MONITORING_FREQUENCY - (currentTime/1000) % CUPS_MONITORING_FREQUENCY;
		if(delay > 0)
		{
			delay -= ESTIMATE_NETWORK_DELAY;
		}else
		{
			delay = CUPS_MONITORING_FREQUENCY - ESTIMATE_NETWORK_DELAY;
		}
		// Fixed-rate scheduling keeps later runs on the 30-second grid even when a run starts
		// late.
		futureTask = getExecutorServiceInstance().scheduleAtFixedRate(cupsTask, delay, CUPS_MONITORING_FREQUENCY, TimeUnit.SECONDS);
	}
    
    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        byte val;
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:
			Nm30SetCUPSConfigurationHandler nm30SetCUPSConfigurationHandler = new Nm30SetCUPSConfigurationHandler(nceh, (Nm30Commands) nmCommands, this, samplingPeriod);
			nm30SetCUPSConfigurationHandler.start();
			return;
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
			return;
		}

        Nm30SetPowerSamplingPeriodHandler nm30SetPowerSamplingPeriodHandler = new Nm30SetPowerSamplingPeriodHandler(samplingPeriod, val, nceh, (Nm30Commands) nmCommands);
        nm30SetPowerSamplingPeriodHandler.start();
    }

    @Override
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        byte val;
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:
			if(cupsExcp != null)
			{
				nceh.handleEvent(null, new PluginOperationFailedException("NM 3.0 get cups data error. " + cupsExcp.getMessage()));
				return;
			}
            DynamicCUPSData result = new DynamicCUPSData();
            // The three fields are copied under the lock, so the caller gets values from the same
            // update.
            synchronized (CUPSData) {
                result.CPUUsed = CUPSData.CPUUsed;
                result.MemoryUsed = CUPSData.MemoryUsed;
                result.DiskUsed = CUPSData.DiskUsed;
            }
			nceh.handleEvent(result, null);
			return;
		case ENTIRE_PLATFORM:
			val = domainId_0; //entityID put first byte
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.getNodePowerMeasurementEx(nceh, domainId);
			return;
		}
		
		Nm20GetPowerMeasurementHandler nm20GetPowerMeasurementHandler = new Nm20GetPowerMeasurementHandler(val, nceh, (Nm20Commands) nmCommands);
		nm20GetPowerMeasurementHandler.start();
    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        byte val;
		switch(domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.setNodePowerControlPolicyEx(nceh, cp, domainId);
			return;
		}

        Nm30SetNodePowerControlPolicyHandler nm30SetNodeControlPolicyHandler = new Nm30SetNodePowerControlPolicyHandler(cp, val, nceh, this);
        nm30SetNodeControlPolicyHandler.start();
    }
    
   
    
    @Override
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        byte val;
		switch(domainId) {
		case ENTIRE_PLATFORM:
			val = domainId_0;
			break;
		case CPU:
			val = domainId_1;
			break;
		case MEMORY:
			val = domainId_2;
			break;
		case HPIO:
			val = domainId_4;
			break;
		default:
			super.removeNodePowerControlPolicyEx(nceh, domainId);
			return;
		}

        Nm30RemoveNodePowerControlPolicyHandler nm30RemoveNodeControlPolicyHandler = new Nm30RemoveNodePowerControlPolicyHandler(nceh, (Nm30Commands) nmCommands, val);
        nm30RemoveNodeControlPolicyHandler.start();
    }
    /**
     * Always queries the entire-platform domain, domainId_0.
     */
    public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
    	if (nceh == null){
        throw new PluginIllegalArgumentException("event handler is null");
		}
    	Nm30GetPowerMeasurementInCorrectionTimeHandler nm30GetPowerMeasurementInCorrectionTimeHandler = new Nm30GetPowerMeasurementInCorrectionTimeHandler(nceh,(Nm30Commands) nmCommands,domainId_0);
    	nm30GetPowerMeasurementInCorrectionTimeHandler.start();
    }


    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        Nm30ClearAllNodeManagerPoliciesHandler nm30ClearAllNodeManagerPoliciesHandler = new Nm30ClearAllNodeManagerPoliciesHandler(nceh, nmCommands);
        nm30ClearAllNodeManagerPoliciesHandler.start();
    }

    @Override
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
        if(nodeProperties.containsKey(EntityProperty.HARD_CAPPING.toString())){
            boolean toHARDCAPPING = Boolean.parseBoolean(nodeProperties.getProperty(EntityProperty.HARD_CAPPING.toString()));
            if(hard_capping != toHARDCAPPING)
                hard_capping = toHARDCAPPING;
        }

        boolean returnValue = false;

        // The XPUM section runs only when the REST port or the inband address key is present.
        // Otherwise an existing XPUM context is left untouched.
        if(nodeProperties.containsKey(EntityProperty.INBAND_REST_PORT.toString()) || nodeProperties.containsKey(EntityProperty.INBAND_ADDRESS.toString())) {
            String portStr = nodeProperties.getProperty(EntityProperty.INBAND_REST_PORT.toString());
            String inbandAddr = nodeProperties.getProperty(EntityProperty.INBAND_ADDRESS.toString());
            String osType = nodeProperties.getProperty(EntityProperty.INBAND_OS_TYPE.toString());

            int portInt = 0;
            // XPUM needs a port string, a non-empty address and an OS type exactly equal to the
            // Linux value, compared case-sensitively. Example: port "8080" passes, while "0",
            // "70000" or "abc" disable XPUM.
            if (portStr != null && inbandAddr != null && inbandAddr.length() > 0 && InbandOSType.LINUX.value().equals(osType)) {
                try {
                    portInt = Integer.parseInt(portStr);
                }catch(Exception e) {
                    portInt = 0;
                }
            }

            boolean xpumEnabled = portInt > 0 && portInt < 65536;
            if (xpumEnabled) {
                if(xpumInstance == null) {           
                    xpumInstance = new RestfulContext();
                    returnValue = true;
                }
                returnValue |= xpumInstance.setNodeProperiesXPUM(nodeProperties);

            }
            else if (xpumInstance != null) {
                xpumInstance.disconnect();
                xpumInstance = null;
                returnValue = true;
            }
        }

        if (redfishInstance != null)
            redfishInstance.setNodeProperties(nodeProperties);

        if (webInstance != null)
            webInstance.setNodeProperties(nodeProperties);

        returnValue |= super.setNodeProperties(nodeProperties);
        return returnValue;
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            Nm30GetNodePowerDrawRangeHandler nmGetNodePowerDrawRangeHandler = new Nm30GetNodePowerDrawRangeHandler(nceh, (Nm30Commands) nmCommands);
            nmGetNodePowerDrawRangeHandler.start();
        } else
        	super.getNodePowerDrawRange(nceh, domainId);
    }
    
    public void launchPTU(NodeCommEventHandler nceh)  throws PluginIllegalArgumentException{
    	if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        Nm30PTUHandler nm30PTUHandler = new Nm30PTUHandler(nceh, (Nm30Commands) nmCommands);
        nm30PTUHandler.start();
    }
    
    	
	/**
	 * Runs on the shared scheduler thread. Each run starts a new measurement handler, so a slow
	 * reply does not hold the thread until the next tick.
	 */
	public class PtasTask extends TimerTask
	{
		private PluginNm30Impl pluginImpl;
		
		public PtasTask(PluginNm30Impl pluginImpl) 
		{
			this.pluginImpl = pluginImpl;
		}
		
		@Override
		public void run() 
		{
			Nm30GetDynamicCupsMeasurementHandler nmCupsMeasurementHandler = 
					new Nm30GetDynamicCupsMeasurementHandler(pluginImpl, (Nm30Commands) nmCommands);
			nmCupsMeasurementHandler.start();
		}
	}

    /**
     * Fetches the SDR data over IPMI directly, without going through an NM handler.
     */
    public void getAllSensorData(NodeCommEventHandler nceh)  throws PluginIllegalArgumentException{
    	if (nceh == null){
        throw new PluginIllegalArgumentException("event handler is null");
		}
    	nmCommands.getIpmiInstance().getSDRData(nceh);
    }
	
	/**
	 * Requires scheduleCUPSTask to have created the queue. Each call evicts at most one sample,
	 * and capacity changes only together with a new queue, so the window never grows past
	 * capacity. Example, with capacity 3 and CPU samples 10, 20, -1, 40: the 40 makes four
	 * entries, the 10 is evicted, and the average is (20+40)/2 = 30.
	 */
	public void updateCUPsData(DynamicCUPSData cupsData)
	{		
		synchronized(CUPSData)
		{
			cupsDataQueue.offer(cupsData);			
			updateData(cupsData, true);
			
			if(cupsDataQueue.size() > capacity)
			{
				updateData(cupsDataQueue.poll(),false);
			}			
			
		}
		
		synchronized (CUPSData) {
			// A metric with no valid sample left in the window reads -1, the same marker used
			// before any sample.
			CUPSData.CPUUsed = numberOfValidCUPS.CPUUsed == 0 ? -1 : sumOfValidCUPS.CPUUsed/numberOfValidCUPS.CPUUsed;
			CUPSData.MemoryUsed = numberOfValidCUPS.MemoryUsed == 0 ? -1 : sumOfValidCUPS.MemoryUsed/numberOfValidCUPS.MemoryUsed;
			CUPSData.DiskUsed = numberOfValidCUPS.DiskUsed == 0 ? -1 : sumOfValidCUPS.DiskUsed/numberOfValidCUPS.DiskUsed;			
			
		}	
	}
	
	/**
	 * Each metric is counted independently, so a sample missing one metric still counts for the
	 * others. Removal uses the same -1 test as addition, so the sums and counts stay balanced. A
	 * null sample is ignored.
	 */
	private void updateData(DynamicCUPSData cupsData, boolean toAdd)
	{
		if(cupsData == null)
			return;
		
		int parameter = toAdd == true ? 1:-1;		
		
		if(cupsData.CPUUsed != -1)
		{
			sumOfValidCUPS.CPUUsed += parameter*cupsData.CPUUsed;
			numberOfValidCUPS.CPUUsed += parameter;			
		}	
		
		if(cupsData.MemoryUsed != -1)
		{
			sumOfValidCUPS.MemoryUsed += parameter*cupsData.MemoryUsed;
			numberOfValidCUPS.MemoryUsed += parameter;
			
		}				
		
		if(cupsData.DiskUsed != -1)
		{
			sumOfValidCUPS.DiskUsed += parameter*cupsData.DiskUsed;
			numberOfValidCUPS.DiskUsed += parameter;			
		}		
		
	}
	
	/**
	 * Returns null once closeExecutor has run, until Activator.start makes it again.
	 */
	public static ScheduledThreadPoolExecutor getExecutorServiceInstance()
	{
		return cupsService;
	}
	
	/**
	 * Stops the shared scheduler for all plugin instances; Activator.start creates it again.
	 */
	public static void closeExecutor()
	{
		if(cupsService != null)
		{
			cupsService.shutdownNow();
			cupsService = null;
		}
	}
	
	/**
	 * Does nothing when no task is scheduled. cancel(true) may interrupt a run that is in
	 * progress.
	 */
	public void closeTimerTask()
	{
		if(futureTask != null)
		{
			futureTask.cancel(true);
			futureTask = null;
			cupsTask = null;
		}
	}
    
    /**
     * Each call builds a new handler from the current profile and stage. The profile is null until
     * setTelemetryProfile is called.
     */
    public void getTelemetryData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException  {
    	if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
    	
    	TelemetryhubDataHandler dataHandler = new TelemetryhubDataHandler(this, nceh, telemetryProfile, (Nm30Commands)nmCommands,  telemetryStage);
    	dataHandler.start();
    }

    private boolean provisionUsingRedfish() {
        return this.provisioningUsingRedfish;
    }

    /**
     * Without a firmware provisioning config, nceh receives an unsupported error and this answers
     * true.
     */
    private static boolean noFwConfig(NodeCommEventHandler nceh) {
        if (fwConfig != null)
            return false;
        nceh.handleEvent(null, new PluginUnsupportedOperationException("Firmware provisioning config not read"));
        return true;
    }

    /**
     * The Redfish option name is used once provisioningUsingRedfish is set, and the plain option
     * otherwise. The boolean argument tells fwConfig which kind of name it is given.
     */
    public void setBiosOption(NodeCommEventHandler nceh, String option, String redfishOption, String value) {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        if(provisionUsingRedfish())
            fwConfig.executeSetBiosOption(bmcIp, userName, password, redfishOption, value, true, nceh);
        else
            fwConfig.executeSetBiosOption(bmcIp, userName, password, option, value, false, nceh);
    }

    /**
     * Works only through Redfish. Without a Redfish context the handler gets an unsupported error.
     */
    public void setBootTarget(NodeCommEventHandler nceh, String bootMode, String bootTarget, boolean autoResetSvr) {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (redfishInstance != null) {
            BootOptions opt = new BootOptions();
            opt.bootSourceOverrideEnabled = bootMode;
            opt.bootSourceOverrideTarget = bootTarget;
            redfishInstance.setSystemBootOptions(nceh, opt);
        } else {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Set Boot Target not supported"));
        }
    }

    /**
     * isSup selects the SUP update path, and false selects the regular update. Both run
     * asynchronously through fwConfig.
     */
    public void provisionFirmware(NodeCommEventHandler nceh, boolean isSup, String imageFolder, boolean autoResetSvr) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        if (isSup) {
            fwConfig.executeSupUpdate(bmcIp, userName, password, imageFolder, autoResetSvr, nceh);
        }
        else {
		fwConfig.executeUpdate(bmcIp, userName, password, imageFolder, autoResetSvr, nceh);
        }
    }
    public void getIni(NodeCommEventHandler nceh,String iniFilePath) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        fwConfig.executeGetIni(bmcIp, userName, password, iniFilePath, provisionUsingRedfish(), nceh);
    }
    /**
     * A missing config is reported through the handler, but a blank device model is thrown to the
     * caller.
     */
    public void getLatestFirmwareVersion(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
	if(modelDirectFromDevice!=null && !modelDirectFromDevice.isBlank())
        {
		fwConfig.executeGetLatestFirmwareVersion(modelDirectFromDevice, nceh);
        }
	else
        {
            throw new PluginUnsupportedOperationException("The device model is null");
        }
    }

    public void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath, boolean autoResetSvr) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        fwConfig.executeDeployBiosConfig(bmcIp, userName, password, iniFilePath, provisionUsingRedfish(), autoResetSvr, nceh);
    }

    public void mountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        fwConfig.executeMountISO(bmcIp, userName, password, isoPath, autoResetSvr, nceh);
    }

    public void unmountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException {
        if (nceh == null)
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");

        if (noFwConfig(nceh))
            return;
        fwConfig.executeUnmountISO(bmcIp, userName, password, isoPath, autoResetSvr, nceh);
    }

    /**
     * nceh must be a NodeExtendCommEventHandler, because the wrapper casts it to copy the id.
     * Phase 0 takes the boot-option result. With autoResetSvr it then requests a power reset
     * through this same wrapper, and phase 1 merges the reset result before reporting once.
     */
    public void overrideBootSource(NodeCommEventHandler nceh, String target, String enable, boolean autoResetSvr) {

        class BootSourceOverrideHandler implements NodeExtendCommEventHandler 
        {
            protected NodeCommEventHandler handler;
            protected EntityProvisioningResult result;
            protected volatile int phase = 0;
            protected int id;

            public BootSourceOverrideHandler(NodeCommEventHandler nceh) 
            {
                 handler = nceh;                  
                 result = new EntityProvisioningResult();
                 // The wrapper reuses the caller's id, so the events it forwards carry the
                 // caller's identity.
                 id = ((NodeExtendCommEventHandler) nceh).getId();
            }
            
            @Override
			public int getId() {
				return id;
			}

			public void setId(int Id) {
			   // do nothing
			}
            
            public int handleEvent(Object unknown, Throwable e) {
                // phase separates the boot-option reply from the reset reply that reuses this
                // handler.
                if (phase == 0) {
                    ++phase;
                    
                    if (e == null && unknown != null && unknown instanceof BootOptions) {
                        BootOptions opt  = (BootOptions) unknown;
                        result.setResult(true);
                        result.setResultMsg("Boot mode: " + opt.bootSourceOverrideEnabled + " target: " + opt.bootSourceOverrideTarget);
                        result.setResultCode(ProvisionResultCode.NONE);
                    } else {
                        result.setResult(false);
                        if (e != null) {
                            result.setResultMsg("Operation failed with exception: " + e.getMessage());
                            result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
                        } else if (unknown == null) {
                            result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
                        }
                    }

                    if (autoResetSvr) {
                        // With no firmware config, noFwConfig sends its error back into this
                        // wrapper. Phase 1 then reports a failed result with
                        // TASK_OPERATION_FAILURE and the message appended.
                        if (!noFwConfig(this))
                            fwConfig.executePowerReset(bmcIp, userName, password, this);
                    } else {
                        handler.handleEvent(result, null);
                    }
                } else {
                    if (unknown != null && unknown instanceof SDPToolResult) {
                        SDPToolResult sdpResult = (SDPToolResult) unknown;
                        // The combined result is true only when both the boot setting and the
                        // reset succeeded. The messages are joined with a separator.
                        result.setResult(result.isResult() && sdpResult.result);
                        result.setResultMsg(result.getResultMsg() + ";\n" + sdpResult.resultMsg);
                        result.setResultCode(ProvisionResultCode.NONE);
                    } else {
                        result.setResult(false);
                        if (e != null) {
                            result.setResultMsg(result.getResultMsg() + ";" + e.getMessage());
                            result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
                        } else {
                            result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
                        }
                    }

                    // The outcome always reaches the caller as an EntityProvisioningResult with a
                    // null error. Failure is carried inside the result.
                    handler.handleEvent(result, null);
                }
                return 0;
            }

        }

        NodeCommEventHandler wrapper = new BootSourceOverrideHandler(nceh);
        setBootTarget(wrapper, enable, target, autoResetSvr);
    }
    /**
     * The NM 2.0 health query runs first. Its result flows through the optional DIMM health step
     * and then into the merge handler, which is given the web, Redfish and XPUM contexts, any of
     * which may be null.
     */
    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        SeqMergeHealthDataHandler handler = new SeqMergeHealthDataHandler(nceh, new NodeMonitoring[]{webInstance, redfishInstance, xpumInstance});

        // The configuration flag is read on every call, so a change takes effect on the next
        // health request.
        boolean enableOptaneDIMM = Boolean.parseBoolean(Core.getInstance().getConfigurationReader().
                                                            getProperty("", InternalProperty.ENABLE_OPTANE_DIMM_HEALTH_MONITORING.toString(), false));
        
        NodeCommEventHandler temp = handler;
        synchronized (optaneDIMMs) {
            // The DIMM health step is added only when it is enabled in configuration, the NM
            // version is exactly "4.0", "5.0" or "6.0", and DIMMs were found.
            if (enableOptaneDIMM &&
                (nmCommands.getNmVersion().equals("4.0") || nmCommands.getNmVersion().equals("5.0")
                || nmCommands.getNmVersion().equals("6.0"))
                && optaneDIMMs.size() > 0) {
                temp = new Nm30GetHealthDataHandler(temp, (Nm30Commands) nmCommands, this);
            }
        }

        new Nm20GetHealthDataHandler(temp, (Nm20Commands) nmCommands).start();
    }
    /**
     * Sources are tried in priority order: Redfish combined with the OEM handler, Redfish alone
     * merged with XPUM, the OEM IPMI handler alone, and the webpage interface. When none applies,
     * the handler gets an unsupported error.
     */
    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
    	if (nceh == null){
        throw new PluginIllegalArgumentException("event handler is null");
        }

        //redfish firstly
        if (redfishInstance != null && supportedCapabilities != null
			    && supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY)
			    && nmCommands.getConnectionState()) {
		
            // The OEM handler reports into a merge handler that also holds the Redfish context, so
            // the caller gets combined inventory.
            SeqMergeInventoryDataHandler merge = new SeqMergeInventoryDataHandler(nceh, redfishInstance);  
			if(nmCommands.getIpmiInstance().getManufacturerId()==INSPUR_MANUFACTURE_ID)
			{
				new Nm30OemInspurInventoryHandler(merge,(Nm30Commands)nmCommands,this).start();
			}
			else if(nmCommands.getIpmiInstance().getManufacturerId()==SUGON_MANUFACTURE_ID)
			{ 
				new Nm30OemSugonInventoryHandler(merge,(Nm30Commands)nmCommands,this).start();
			}
			else
			{
				nceh.handleEvent(null, new PluginUnsupportedOperationException("the inventory capability of OEM platform is not supported"));
			}
        }
        //then redfish and xpum
        else if (redfishInstance != null)
        {
            //chaining redfish handler and xpum handler
            
            SeqMergeInventoryCategoryHandler invFinalHandler = new SeqMergeInventoryCategoryHandler(nceh, new NodeMonitoring[]{redfishInstance, xpumInstance});
            invFinalHandler.start();
        }
        //Get inventory data with Ipmi commands  
		else if (supportedCapabilities != null && supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY))
		{
		    // The OEM capability alone is not enough. The IPMI connection must also be up, or the
		    // handler gets an operation failure.
		    if(nmCommands.getConnectionState())
					{
			    if(nmCommands.getIpmiInstance().getManufacturerId()==INSPUR_MANUFACTURE_ID)
			    {
                    new Nm30OemInspurInventoryHandler(nceh,(Nm30Commands)nmCommands,this).start();
			    }
			    else if(nmCommands.getIpmiInstance().getManufacturerId()==SUGON_MANUFACTURE_ID)
			    {    
                    new Nm30OemSugonInventoryHandler(nceh,(Nm30Commands)nmCommands,this).start();
			    }
			    else
			    {
				nceh.handleEvent(null, new PluginUnsupportedOperationException("the inventory capability of OEM platform is not supported"));
			    }
		    }
					else 
					{ 
					    nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inventory capability"));
				}
		    }
		//Get Inventory data with webpage interface
        else if (webInstance != null && webInstance.isInventorySupported()) {
            webInstance.getInventoryInformationMeasurement(nceh);
        }
        else {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("inventory capability not supported"));
        }
    }


    //for getting PccData change in Nm40/Nm50
    public void getPccData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{

        // Only the first character of the trimmed NM version is parsed as the major version. For
        // example, "4.0" and "5.0" enable it, "3.0" does not, and a parse failure leaves it
        // disabled.
        boolean cpuTelemetryCapability = false;
        if(nmCommands.getNmVersion()!=null && nmCommands.getNmVersion().isEmpty()==false)
        {
			try
			{
				String nmVersion = nmCommands.getNmVersion();
				String mainVerNumber = nmVersion.trim().substring(0, 1);
                int ver = Integer.parseInt(mainVerNumber);
                if(ver >= 4)
                    cpuTelemetryCapability = true;
            }
            catch(Exception e){}
        }
        if(!cpuTelemetryCapability){
            nceh.handleEvent(null, new PluginUnsupportedOperationException());
        }
        else{
            ((Nm30Commands)nmCommands).getPccData(nceh);
        }
    }
    
    /**
     * Answers unsupported once Redfish was disabled or failed during capability discovery.
     */
    public void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        if(redfishInstance != null) {
            redfishInstance.getSelLogEntryList(nceh);
        }
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    public void getEntityTimeStamp(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        if (redfishInstance != null)
            redfishInstance.getEntityTimeStamp(nceh);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) throws PluginIllegalArgumentException{
        if (redfishInstance != null)
            redfishInstance.getTimeLimitedSelLogEntryList(nceh, dcmEndTimeStamp, timeRangeSec);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    /**
     * Converts the SDP tool result into an EntityProvisioningResult for the caller. nceh must be a
     * NodeExtendCommEventHandler, because the wrapper casts it to copy the id.
     */
    public void loadBiosDefaultSettings(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        class LoadBiosDefaultHandler implements NodeExtendCommEventHandler {
            protected NodeCommEventHandler handler;
            protected EntityProvisioningResult result;
            protected int id;
            
            public LoadBiosDefaultHandler(NodeCommEventHandler nceh){ 
                 handler = nceh;                
                 result = new EntityProvisioningResult();
                 id = ((NodeExtendCommEventHandler) nceh).getId();
            }
            
            @Override
			public int getId() {
				return id;
			}

			public void setId(int Id) {
			   // do nothing
			}
            
            public int handleEvent(Object unknown, Throwable e) {
                // An error, including the unsupported error from noFwConfig, becomes a false
                // result with TASK_OPERATION_FAILURE. A reply with neither a result nor an error
                // becomes RUN_TIME_ERROR.
                if (unknown != null && unknown instanceof SDPToolResult) {
                    SDPToolResult sdpResult = (SDPToolResult) unknown;
                    result.setResult(sdpResult.result);
                    result.setResultMsg(sdpResult.resultMsg);
                    result.setResultCode(ProvisionResultCode.NONE);
                    
                } else {
                    result.setResult(false);
                    if (e != null) {
                        result.setResultMsg(e.getMessage());
                        result.setResultCode(ProvisionResultCode.TASK_OPERATION_FAILURE);
                    } else
                        result.setResultCode(ProvisionResultCode.RUN_TIME_ERROR);
                }

                handler.handleEvent(result, null);
                return 0;
            }
        }

        NodeCommEventHandler wrapper = new LoadBiosDefaultHandler(nceh);
        // The check answers through the wrapper, so even a missing config reaches the caller as an
        // EntityProvisioningResult.
        if (noFwConfig(wrapper))
            return;
        fwConfig.loadBiosDefaultSettings(bmcIp, userName, password, wrapper);
    }

    public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (redfishInstance != null)
            redfishInstance.getFirmwareUpdateParameters(nceh);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    public void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (redfishInstance != null)
            redfishInstance.getFirmwareInventoryList(nceh);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException {
        if(redfishInstance != null)
            redfishInstance.postFirmwareSimpleUpdate(nceh, tracking);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }

    public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException {
        if(redfishInstance != null)
            redfishInstance.getFirmwareUpdateTask(nceh, tracking);
        else
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
    }
    
    
    /**
     * hasRedfishMountISO becomes true only after the Redfish capability check succeeds. Without
     * it, this throws instead of answering through the handler.
     */
    public void redfishMountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) throws PluginIllegalArgumentException {
        if (hasRedfishMountISO) {
            redfishInstance.mountISO(nceh, isoPath, reset);
            return;
        }

        throw new PluginIllegalArgumentException("unsupported operation");
    }

    public void redfishUnmountISO(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (hasRedfishMountISO) {
            redfishInstance.unmountISO(nceh);
            return;
        }

        throw new PluginIllegalArgumentException("unsupported operation");
    }

    /**
     * Unlike the other provisioning calls, a missing config is thrown here, because there is no
     * handler to answer.
     */
    public void cancelProvisioningTaskInQueue(int entityId) throws PluginIllegalArgumentException {
        if (fwConfig == null)
            throw new PluginIllegalArgumentException("unsupported operation");
        fwConfig.cancelProvisioningTaskInQueue(entityId);
    }
}
