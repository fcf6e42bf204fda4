/* Stand-in for the NM 1.5 plug-in's policy handler: only its shared policy timer. */
package nm15plugin;

import java.util.Timer;

public class Nm15SetNodePowerControlPolicyHandler {
    public static Timer timer = null;
}
