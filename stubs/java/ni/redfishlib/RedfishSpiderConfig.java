/* Stand-in for the Redfish library's resource configuration: the Redfish resources of each category. */
package ni.redfishlib;

public class RedfishSpiderConfig {
    public enum ConfigCategory {
        SELLOG("/redfish/v1/Systems/1/LogServices/SEL/Entries"),
        SIMPLEUPDATE("/redfish/v1/UpdateService", "/redfish/v1/UpdateService/FirmwareInventory");

        final String[] resources;

        ConfigCategory(String... resources) {
            this.resources = resources;
        }
    }
}
