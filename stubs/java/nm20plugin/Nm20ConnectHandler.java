/* Stand-in for the NM 2.0 plug-in's connect handler: the state its NM 3.0 child drives. */
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiInterface;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public abstract class Nm20ConnectHandler extends Nm15HandlerBase {
    protected int phaseIndex = 0;
    protected IpmiInterface ipmiInterface;
    protected Exception failedException;

    public Nm20ConnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        ipmiInterface = commands.getIpmiInstance();
    }
}
