/*
 * Loads the NM3.0 plug-in settings from PriroToConfig.xml into static fields that the rest of the
 * plug-in reads through getters. It builds one TelemetryProfile per TelemetryConfig element, takes
 * the CPU count and the DIMM index list and slot map from DIMMConfigs, and sets the useIpmiSensor
 * flag from ThermalConfig. The file's location follows the com.intel.dcm.configfile system
 * property. readConfig() parses the document and hands each section to a private reader, which
 * finds children through getChildNodeByTagName. readFirmwareProvisioningConfig() works separately:
 * on each call it builds a FwProvisioningConfig from FirmwareProvisioningConfig.xml next to the
 * DCM config file, and it stores nothing.
 */
package priroto;

import com.intel.dcm.core.PluginLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ni.provisioning.sdptool.FwProvisioningConfig;
import ni.provisioning.sdptool.FwProvisioningConfigBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static holder for NM3.0 plug-in settings. readConfig() empties the lists and map before it
 * fills them, and the getters hand out the live collections.
 */
public class Nm30Config {
	/**
	 * Name of the system property that holds the DCM config file path; both readers derive their
	 * own file paths from it.
	 */
	private static final String DcmConfigFile = "com.intel.dcm.configfile";
	private static final String PriroToConfigRelativeFilePath = "bin//plugins//";
	private static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
	private static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
	private static final String PriroToConfigFilename = "PriroToConfig.xml";
	private static final String FirmwareProvisioningConfigFilename = "FirmwareProvisioningConfig.xml";

	/**
	 * Filled by readConfig() in document order. A TelemetryConfig without a Platform child, or one
	 * whose Telemetrys element has no Telemetry entries, adds nothing.
	 */
	private static List<TelemetryProfile> telemetries = new ArrayList<TelemetryProfile>();
	
    /**
     * Set from the ThermalConfig attribute. It keeps its previous value when the file has no
     * ThermalConfig element, because readConfig() does not reset it.
     */
    public static boolean useIpmiSensor = false;
    
	/**
	 * Keyed by each DIMMConfig index attribute, with the desc attribute as the value.
	 */
	private static HashMap<Integer, String> dimmSlotMapping = new HashMap<Integer, String>();
	private static List<Integer> dimmIndexList = new ArrayList<Integer>();
	/**
	 * Default used when the file has no CPUConfig. readConfig() does not reset it, so a value read
	 * earlier persists through later reads that lack the element.
	 */
	private static int cpuNumber = 2;
	
	private Nm30Config() {
	}

	public static List<TelemetryProfile> getTelemetryProfile() {
		return telemetries;
	}

	public static List<Integer> getOptaneDIMMIndexList() {
		return dimmIndexList;
	}
	
	public static HashMap<Integer, String> getOptaneSlotMapping() {
		return dimmSlotMapping;
	}
	
	public static int getCPUNumber() {
		return cpuNumber;
	}
	
	public static void readConfig() throws Exception {
		// A failure to create this builder is not caught and reaches the caller; the factory and
		// builder are created again inside the try.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		// locate DCM plugin configuration file
		String DcmConfigPath = System.getProperty(DcmConfigFile);
		String PluginConfigPath;

		// Derives the plug-in file from the DCM config path by swapping conf/user.config.xml for
		// bin//plugins//. For example, /opt/dcm/conf/user.config.xml becomes
		// /opt/dcm/bin//plugins//PriroToConfig.xml. The backslash form is tried first, for
		// Windows paths. If neither form matches, the file name is appended to the unchanged path.
		// Without the property, the file is looked up relative to the working directory.
		if (DcmConfigPath != null) {
			if (DcmConfigPath.contains(DcmConfigRelativeFilePathInWin)){
				PluginConfigPath = DcmConfigPath.replace(DcmConfigRelativeFilePathInWin, PriroToConfigRelativeFilePath);
			}else{
				PluginConfigPath = DcmConfigPath.replace(DcmConfigRelativeFilePathInLinux, PriroToConfigRelativeFilePath);
			}
			PluginConfigPath = PluginConfigPath.concat(PriroToConfigFilename);
		} else {
			PluginConfigPath = PriroToConfigFilename;
		}

		factory = DocumentBuilderFactory.newInstance();

		try {
			// restrict external entity and DTD access while parsing
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			builder = factory.newDocumentBuilder();
			// Parsing happens before the clear() calls below, so a missing or malformed file is
			// logged by the catch and leaves the settings from the previous read in place.
			Document doc = builder.parse(new File(PluginConfigPath));
			doc.normalize();
			// Each read starts from empty lists and map, so a second read does not repeat them.
			telemetries.clear();
			dimmIndexList.clear();
			dimmSlotMapping.clear();
			
			NodeList nodeList = doc.getElementsByTagName("TelemetryConfig");
			// Every TelemetryConfig in the document, at any depth, is passed to
			// readTelemetryProfile. A NumberFormatException from a Delay or ID value ends this
			// loop through the outer catch and also skips the DIMM and thermal sections.
			for (int idx = 0; idx < nodeList.getLength(); idx++) {

				readTelemetryProfile(nodeList, idx);
			}		
			
			// Only the first DIMMConfigs element and the first ThermalConfig element are read by
			// the helpers.
			nodeList = doc.getElementsByTagName("DIMMConfigs");
			readDIMMConfig(nodeList);
            
            nodeList = doc.getElementsByTagName("ThermalConfig");
            readThermalConfig(nodeList);
			
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			PluginLogger.error("Fail to read NM30 configuration file: " + PluginConfigPath);
			PluginLogger.error(e.getClass().getName() + " : " + e.getMessage());
		}
	}
    
    /**
     * Boolean.parseBoolean gives true only for the text true in any letter case, so a missing
     * attribute or a value such as yes sets the flag to false.
     */
    private static void readThermalConfig(NodeList links) {
        if (links.getLength() == 0) {
            return;
        }
        try {
            Element element = (Element) links.item(0);
            useIpmiSensor = Boolean.parseBoolean(element.getAttribute("useIpmiSensor"));
        } catch (Exception e) {
            useIpmiSensor = false;
        }
    }
   
   /**
    * Swaps the file name user.config.xml in the DCM path for FirmwareProvisioningConfig.xml, so
    * /opt/dcm/conf/user.config.xml becomes /opt/dcm/conf/FirmwareProvisioningConfig.xml. Without
    * the property, the bare file name is used relative to the working directory. Errors from the
    * builder reach the caller.
    */
   public static FwProvisioningConfig readFirmwareProvisioningConfig() throws Exception {
        String DcmConfigPath = System.getProperty(DcmConfigFile);
        String fwProvisioningConfigPath;

        if (DcmConfigPath != null) {
            fwProvisioningConfigPath = DcmConfigPath.replace("user.config.xml",
                    FirmwareProvisioningConfigFilename);
        } else {
            fwProvisioningConfigPath = FirmwareProvisioningConfigFilename;
        }
        FwProvisioningConfigBuilder builder = new FwProvisioningConfigBuilder(fwProvisioningConfigPath);

        return builder.build();

    }

	
	/**
	 * Platform is required, and only its first match is used. Model, ManufacturerID and ProductID
	 * are optional and log a warning when absent; Delay is optional and logs nothing.
	 */
	private static void readTelemetryProfile(NodeList nodeList, int idx) {
		TelemetryProfile Profile = new TelemetryProfile();
		Node configNode = nodeList.item(idx);

		if (configNode.getNodeType() == Node.ELEMENT_NODE) {
			List<Node> node = getChildNodeByTagName("Platform", configNode);
			if (node.size() == 0) {
				PluginLogger.error("PriroToConfig.xml: unknow platform");
				return;
			}
			List<Node> itemNode = getChildNodeByTagName("Model", node.get(0));
			if (itemNode.size() != 0) {
				Profile.platform_model = itemNode.get(0).getTextContent();
			} else {
				PluginLogger.warn("PriroToConfig.xml: unknow platform model");
			}
			itemNode = getChildNodeByTagName("ManufacturerID", node.get(0));
			if (itemNode.size() != 0) {
				Profile.manufacturerID = itemNode.get(0).getTextContent();
			} else {
				PluginLogger.warn("PriroToConfig.xml: unknow ManufacturerID");
			}
			itemNode = getChildNodeByTagName("ProductID", node.get(0));
			if (itemNode.size() != 0) {
				Profile.productID = itemNode.get(0).getTextContent();
			} else {
				PluginLogger.warn("PriroToConfig.xml: unknow ProductID");
			}
			itemNode = getChildNodeByTagName("Delay", node.get(0));
			if (itemNode.size() != 0) {
				// Integer.parseInt rejects surrounding whitespace, so the Delay text must be a
				// bare number such as 500. Anything else throws out of this method, and
				// readConfig() logs it.
				Profile.delay = Integer.parseInt(itemNode.get(0).getTextContent());
			}

			// A profile with no Telemetrys child is still added, with telemetryItems left at the
			// TelemetryProfile default.
			node = getChildNodeByTagName("Telemetrys", configNode);
			if (node.size() != 0) {
				List<Node> telemetryNodes = getChildNodeByTagName("Telemetry", node.get(0));
				if (telemetryNodes.size() == 0) {
					PluginLogger.info("PriroToConfig.xml: no telemetry entry configed.");
					return;
				}
				// The array has one slot per Telemetry child, and each slot gets an item even when
				// its ID is missing, so entries keep their positions.
				Profile.telemetryItems = new TelemetryProfile.TelemetryItem[telemetryNodes.size()];

				for (int i = 0; i < telemetryNodes.size(); i++) {
					TelemetryProfile.TelemetryItem telemetryItem = new TelemetryProfile.TelemetryItem();
					Profile.telemetryItems[i] = telemetryItem;
					List<Node> itemNode1 = getChildNodeByTagName("ID", telemetryNodes.get(i));
					// Description is read only after an ID is found, and calc only after a
					// Description, so an entry that lacks an ID keeps its default fields.
					if (itemNode1.size() > 0) {
						telemetryItem.ID = Integer.parseInt(itemNode1.get(0).getTextContent());
						itemNode1 = getChildNodeByTagName("Description", telemetryNodes.get(i));
						if (itemNode1.size() > 0) {
							telemetryItem.description = itemNode1.get(0).getTextContent();
							itemNode1 = getChildNodeByTagName("calc", telemetryNodes.get(i));
							if (itemNode1.size() > 0) {
								telemetryItem.calc = itemNode1.get(0).getTextContent();
							}
						} else {
							PluginLogger.error("PriroToConfig.xml: no telemetry Description defined.");
						}
					}else{
						PluginLogger.error("PriroToConfig.xml: no telemetry ID defined.");
					}
				}
			}
		}
		telemetries.add(Profile);
	}
	
	/**
	 * Returns the direct element children whose name equals sTag, ignoring case, in document
	 * order. Text, comment and deeper nodes are skipped, and an empty list means there was no
	 * match.
	 */
	private static List<Node> getChildNodeByTagName(String sTag, Node parentNode) {
		List<Node> retNode = new ArrayList<Node>();
		
		for (Node node = parentNode.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(sTag))
					retNode.add(node);
		  } 
		}

		return retNode;
	}
	
    private static void readDIMMConfig(NodeList nodeList) {
        if (nodeList.getLength() == 0) {
            return;
        }

        // Any parse error stops reading with an error logged, and entries added before the error
        // remain. A repeated index is added to the list twice, while the map keeps the last desc. A
        // missing index attribute reads as empty and stops the loop.
        try {
            List<Node> cpuConfig = getChildNodeByTagName("CPUConfig", nodeList.item(0));
            if (cpuConfig.size() != 0) {           	
            	// Uses the first CPUConfig text as the CPU count. Text that is not a bare integer
            	// jumps to the catch and leaves cpuNumber unchanged.
            	cpuNumber =  Integer.parseInt(cpuConfig.get(0).getTextContent());
            }
        	
            List<Node> dimmConfigs = getChildNodeByTagName("DIMMConfig", nodeList.item(0));
            if (dimmConfigs.size() == 0) {
                return;
            }

            for (int i = 0; i < dimmConfigs.size(); i++) {
                Element element = (Element) dimmConfigs.get(i);
                // For index="3", this appends 3 to the list and maps 3 to that element's desc
                // attribute.
                dimmIndexList.add(Integer.parseInt(element.getAttribute("index")));
                dimmSlotMapping.put(Integer.parseInt(element.getAttribute("index")), 
                		element.getAttribute("desc"));
            }
        } catch (Exception e) {
            PluginLogger.error("PriroToConfig.xml: bad DIMMConfigs, " + e);
        }
    }
	
}
