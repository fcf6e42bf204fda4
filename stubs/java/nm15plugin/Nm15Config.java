/* Stand-in for the NM 1.5 plug-in's settings. */
package nm15plugin;

public class Nm15Config {
    /** This plug-in takes no NM 1.5 settings, so there is nothing to read. */
    public static void readConfig() {
    }
}
