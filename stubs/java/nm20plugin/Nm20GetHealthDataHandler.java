/*
 * Stand-in for the NM 2.0 plug-in's health reading: a record per component health sensor of the SDR
 * (reading 0 is normal, else a fault code) and the SYSTEM record inferred from them.
 */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;

import java.util.ArrayList;
import java.util.List;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetHealthDataHandler extends Nm15HandlerBase {
    public Nm20GetHealthDataHandler(NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
    }

    public int start() {
        nm15Commands.getIpmiInstance().getSDRData(this);
        return 0;
    }

    private static EntityHealthData record(String component, boolean normal, String desc) {
        EntityHealthData data = new EntityHealthData();
        data.setComponentname(component);
        data.setStatus((normal ? HEALTHSTATUS.NORMAL : HEALTHSTATUS.ERROR).name());
        data.setDesc(desc);
        return data;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            return externalEventHandler.handleEvent(null, e);
        }
        List<EntityHealthData> records = new ArrayList<>();
        boolean allNormal = true;
        for (SensorConfig sensor : (SensorConfig[]) result) {
            if (sensor.type.equals("health")) {
                allNormal &= sensor.reading == 0;
                records.add(record(sensor.name, sensor.reading == 0, sensor.reading == 0 ? "DESC: OK" : "DESC: fault " + sensor.reading));
            }
        }
        records.add(0, record(Component.SYSTEM.name(), allNormal, allNormal ? "DESC: OK, SOURCE: INFERRED" : "DESC: Not OK, SOURCE: INFERRED"));
        return externalEventHandler.handleEvent(records.toArray(new EntityHealthData[0]), null);
    }
}
