/*
 * Plugs the NM3.0 node plug-in into the OSGi framework. start() registers a PriroToMgmt object as
 * the PluginMgmt service, reads the Nm15Config and Nm30Config settings, and creates the shared
 * policy timer and CUPS executor when they are absent. stop() releases both and withdraws the
 * service. PriroToMgmt tells the framework which node properties the plug-in accepts and which
 * capabilities it offers. It also hands out a new PluginNm30Impl per node, set up from that node's
 * properties and, through the second overload, the framework context. The timer and executor are
 * static fields of other classes, so every node instance the plug-in creates shares them.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import ni.ipmilib.BasePlugin;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Class that acts as an activator of the Dcm NodeManager plug-in.
 */
public class Activator implements BundleActivator
{
    /**
     * Handle returned when the PluginMgmt service is registered; stop() uses it to withdraw that
     * service.
     */
    private ServiceRegistration priroToReg = null;

    /**
     * This method is called on the plug-in start
     */
    @Override
    public void start(final BundleContext context) throws Exception
    {

        /*
         * Activator method to call when the Plugin is loaded
         */
        // Announce presence of the plug-in
        PluginLogger.info("Node Manager 2.0 plug-in launched...");
        // Null service properties register the object with no extra attributes; the returned
        // registration is kept for stop().
        priroToReg = context.registerService(PluginMgmt.class.getName(), new PriroToMgmt(), null);
        
        // Both configuration reads run on every start. Nm30Config.readConfig() logs a missing or
        // malformed file instead of throwing, so in that case start() still goes on to create the
        // timer and executor.
        Nm15Config.readConfig();
        // Nm30Config.readConfig() starts from empty lists and map, so calling it again reads the
        // settings afresh.
        Nm30Config.readConfig();

        // The timer is a static field of Nm15SetNodePowerControlPolicyHandler, so it is created
        // only when no earlier start left one in place. A cancelled Timer cannot take new tasks,
        // which is why stop() cancels it and sets it to null, letting the next start make a fresh
        // one.
        if (Nm15SetNodePowerControlPolicyHandler.timer == null) {
			Nm15SetNodePowerControlPolicyHandler.timer = new Timer();
		}
        // stop() shuts the CUPS executor down and clears it, so it is made again when absent.
        if (PluginNm30Impl.cupsService == null) {
            // A single core thread runs every scheduled CUPS task, so those tasks never run at the
            // same time as each other.
            PluginNm30Impl.cupsService = new ScheduledThreadPoolExecutor(1);
            // Cancelled tasks leave the work queue at once instead of waiting there until their
            // delay expires, so cancelled periodic work does not build up in the queue.
            PluginNm30Impl.cupsService.setRemoveOnCancelPolicy(true);
        }
    }

    /**
     * This method is called on the plug-in stop
     */
    @Override
    public void stop(final BundleContext context) throws Exception
    {
        /*
         * Activator method to call when the Plugin is asked to stop
         */

        if (Nm15SetNodePowerControlPolicyHandler.timer != null) { 
        	// cancel() drops all scheduled tasks and lets the timer thread end after any task that
        	// is running; clearing the field makes start() build a new timer.
        	Nm15SetNodePowerControlPolicyHandler.timer.cancel();
        	Nm15SetNodePowerControlPolicyHandler.timer = null;
        }
        
        PluginNm30Impl.closeExecutor();
        
        // Requires a successful start(), because priroToReg is set only there.
        priroToReg.unregister();
        PluginLogger.info("Node Manager 3.0 plug-in stopped...");
    }

    /**
     * Nested class defining the plug-in's node properties and capabilities.
     */
    private static class PriroToMgmt implements PluginMgmt
    {
    	
    	 /**
    	  * Descriptors for each node property the framework may set or show, one PropertyEx per
    	  * property with its Option flags. All values are strings, for example the BMC_PORT
    	  * default of 623. SELECTION options list the allowed values separated by a vertical bar,
    	  * as in AUTO|0|1|2|3 for the cipher suite. The array is static and shared by all callers.
    	  */
    	 private static PropertyEx[] pluginProperties = new PropertyEx[] {
             new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), new Option[] { new Option(
             OptionType.MANDATORY, "True"), new Option(OptionType.UNIQUE, "True") }),
             new PropertyEx(EntityProperty.BMC_PORT.toString(), new Option[] { new Option(
             OptionType.DEFAULT, "623") }), new PropertyEx(EntityProperty.BMC_USER.toString(),
             new Option[] {}),
             new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), new Option[] {
                     new Option(OptionType.HIDDEN, "True"),
                     new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
             new PropertyEx(EntityProperty.BMC_KEY.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "WRITE_ONLY") }),
             new PropertyEx("NM20_NODE_MODEL", new Option[] { new Option(OptionType.SELECTION,
                     "NCL"), new Option(OptionType.INTERNAL, "True") }),
             new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.PLATFORM_ID.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "WRITE_ONCE"), new Option(OptionType.UNIQUE, "True") }),
             new PropertyEx(EntityProperty.DEVICE_TYPE.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Server") }),
             new PropertyEx(EntityProperty.DEVICE_MODEL.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY"),
                     new Option(OptionType.DEFAULT, "Node Manager 3.0") }),
             new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(), new Option[] { new Option(
                     OptionType.DEFAULT, "3") }), new PropertyEx(
                     EntityProperty.IPMI_CIPHER_SUITE.toString(), new Option[] {
                             new Option(OptionType.DEFAULT, "AUTO"),
                             new Option(OptionType.SELECTION, "AUTO|0|1|2|3") }),
             new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.BIOS_FIRMWARE_VERSION.toString(), new Option[] { new Option(
                      OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.ME_FIRMWARE_VERSION.toString(), new Option[] { new Option(
                      OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.SDR_FIRMWARE_VERSION.toString(), new Option[] { new Option(
                      OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.INBAND_ADDRESS.toString(), new Option[] { new Option(
                     OptionType.UNIQUE, "True") }),
             new PropertyEx(EntityProperty.INBAND_USERNAME.toString(), new Option[] {}),
             new PropertyEx(EntityProperty.INBAND_PASSWORD.toString(), new Option[] {
                     new Option(OptionType.HIDDEN, "True"),
                     new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
             new PropertyEx(EntityProperty.INBAND_SSH_PORT.toString(),
                     new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
             new PropertyEx(EntityProperty.INBAND_OS_TYPE.toString(), new Option[] {}),
             new PropertyEx(EntityProperty.INBAND_REST_USERNAME.toString(), new Option[] {}),
             new PropertyEx(EntityProperty.INBAND_REST_PASSWORD.toString(), new Option[] {
            		 new Option(OptionType.HIDDEN, "True"),
            		 new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),		             
             new PropertyEx(EntityProperty.INBAND_REST_PORT.toString(),
                     new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
             new PropertyEx(EntityProperty.HARD_CAPPING.toString(), new Option[] {new Option(OptionType.SELECTION, "True|False"),
            		 new Option(OptionType.DEFAULT, "False") }),
             new PropertyEx(EntityProperty.EFFICIENT_LOWER_LIMIT.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),
             new PropertyEx(EntityProperty.PRODUCT_NAME.toString(), new Option[] { new Option(
                     OptionType.ACCESS_MODE, "READ_ONLY") }),

         };
        
        /**
         * Built once by the static block below and shared by every PriroToMgmt instance.
         */
        private static NodeCapabilities nodeCaps = new NodeCapabilities();

        static {
            /* setup node capabilities */

            /* sensor */
                nodeCaps.addCapability(NodeCapabilityType.POWER);
                nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                nodeCaps.addCapability(NodeCapabilityType.MIC_POWER);

                nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
                nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);

                /* CONTROL */
                nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
                nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
                nodeCaps.addCapability(NodeCapabilityType.MIC_PWR_LIMIT);

                /* MONITORING */
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
                nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
                nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
                nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);

                nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
                nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
                nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
               
                
                // The capability set is fixed once, when the class loads, and every node shares
                // it, so any capability added in this block is offered for all nodes.
                nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
                nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
                nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
                nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
                
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
                nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);

        }

        /**
         * Returns the shared static array itself, so a caller that changes an element changes it
         * for every later caller.
         */
        public PropertyEx[] getPluginProperties() {
            return pluginProperties;
        }
        
        /**
         * Returns the same NodeCapabilities object on every call, filled once by the static block.
         */
        public NodeCapabilities getPluginCapabilities() {
        	return nodeCaps;
        }
        
        
        
        /**
         * Method called to get an instance of NM3.0 implementation of the
         * NodeMgmt Interface
         * 
         * @param nodeProperties
         *            Properties required to initialize the node interface
         * @return a NM3.0 instance of NodeMgmt Interface, or null if no
         *         properties are given
         * @throws PluginIllegalArgumentException
         * @throws PluginInitializationException
         */
        @Override
        public NodeMgmt getNodeMgmtInstance(final Properties nodeProperties)
                throws PluginIllegalArgumentException, PluginInitializationException {
            // Null properties yield no node rather than an exception; the overload that takes a
            // context relies on this null to skip setContext.
            if (nodeProperties == null) {
                return null;
            }
            // Each call builds a new PluginNm30Impl and applies the given properties before
            // returning it.
            NodeMgmt nm30NodeMgmt = new PluginNm30Impl();
            nm30NodeMgmt.setNodeProperties(nodeProperties);
            return nm30NodeMgmt;
        }
        
        /**
         * Gives the same result as the one-argument form, but the node also receives the framework
         * context map. The cast to BasePlugin relies on PluginNm30Impl being a BasePlugin, because
         * the method above returns only a PluginNm30Impl or null.
         */
        public NodeMgmt getNodeMgmtInstance(final Properties nodeProperties, ConcurrentMap<PluginContextKey, Object> context)
                throws PluginIllegalArgumentException, PluginInitializationException {
            NodeMgmt node;
            
            node = getNodeMgmtInstance(nodeProperties);
            // Null means no properties were given, so there is no node to attach the context to
            // and null is returned.
            if (node != null)
                ((BasePlugin)node).setContext(context);
            
            return node;
        }
        
        /**
         * We don't support ServerMgt
         * 
         * @param serverProperties
         *            Properties required to initialize the node management
         *            interface
         * @return always null
         * @throws PluginIllegalArgumentException
         * @throws PluginInitializationException
         */
        @Override
        public ServerMgmt getServerMgmtInstance(final Properties serverProperties)
                throws PluginIllegalArgumentException, PluginInitializationException {
            return null;
        }
    }
}
