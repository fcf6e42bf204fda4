/* Stand-in for the NM 2.0 plug-in's system information handler: the info it fills and the baseboard FRU. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;

import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public abstract class Nm20GetSysInfoHandler extends Nm15HandlerBase {
    protected NodeSysInfo nodeSysInfo;

    public Nm20GetSysInfoHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    /** The FRU device id of the baseboard's FRU locator record in the SDR, null when there is none. */
    protected Byte getBaseBoardFruDeviceId() {
        for (SensorConfig record : nm15Commands.getIpmiInstance().getSdr()) {
            if (record.type.equals("fru")) {
                return (byte) record.reading;
            }
        }
        return null;
    }
}
