/* Stand-in for the provisioning library's config reader: FirmwareProvisioningConfig.xml in Properties XML form. */
package ni.provisioning.sdptool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FwProvisioningConfigBuilder {
    private final String path;

    public FwProvisioningConfigBuilder(String path) {
        this.path = path;
    }

    /** Throws when the file is missing, malformed or names no tool. */
    public FwProvisioningConfig build() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.loadFromXML(in);
        }
        if (settings.getProperty("tool") == null) {
            throw new IllegalArgumentException(path + " names no provisioning tool");
        }
        return new FwProvisioningConfig(settings);
    }
}
