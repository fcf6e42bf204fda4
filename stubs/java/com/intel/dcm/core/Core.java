/*
 * Stand-in for the host console's core: its settings reader reads the file that the system property
 * com.intel.dcm.configfile names, in java.util.Properties XML form (home/conf/user.config.xml).
 */
package com.intel.dcm.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Core {
    private static final Core instance = new Core();

    public static Core getInstance() {
        return instance;
    }

    public ConfigurationReader getConfigurationReader() {
        return new ConfigurationReader();
    }

    public static class ConfigurationReader {
        /** Reads the file on each call, so a changed setting is seen at once; null when absent. */
        public String getProperty(String section, String key, boolean encrypted) {
            Properties settings = new Properties();
            String path = System.getProperty("com.intel.dcm.configfile");
            if (path != null) {
                try (InputStream in = new FileInputStream(path)) {
                    settings.loadFromXML(in);
                } catch (Exception e) {
                    PluginLogger.error("Cannot read host settings " + path + ": " + e.getMessage());
                }
            }
            return settings.getProperty(section.isEmpty() ? key : section + "." + key);
        }
    }
}
