/* Stand-in for the IPMI library's plug-in base: keeps the context map the host hands to a node. */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.PluginContextKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class BasePlugin {
    protected ConcurrentMap<PluginContextKey, Object> context = new ConcurrentHashMap<>();

    public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
        if (context != null) {
            this.context = context;
        }
    }

    /** True when the host preconfigured another connector (plug-in package) for this device. */
    public boolean ignoreConnector() {
        Object connector = context.get(PluginContextKey.PRECONFIG_CONNECTOR);
        return connector != null && !connector.toString().isEmpty()
                && !connector.toString().equals(getClass().getPackageName());
    }

    public String getModelfromContext() {
        Object model = context.get(PluginContextKey.DEVICE_MODEL);
        return model == null ? null : model.toString();
    }
}
