/* Stand-in for the Redfish library's resource configuration: the categories of Redfish resources. */
package ni.redfishlib;

public class RedfishSpiderConfig {
    public enum ConfigCategory {
        SELLOG, SIMPLEUPDATE
    }
}
