/*
 * Plain data holders filled from configuration. telemetryItems starts as an empty array rather
 * than null, so a profile with no items reads as length 0.
 */
package priroto;

/**
 * A telemetry hub profile from PriroToConfig.xml: the platform it matches (empty fields match any),
 * the delay after a hub reset and the items to read.
 */
public class TelemetryProfile {
    public String platform_model;
    public String manufacturerID;
    public String productID;
    /**
     * Milliseconds to wait after the telemetry hub is reset before its items are read.
     */
    public int delay = 0;
    /**
     * TelemetryhubDataHandler treats a zero-length array the same as having no profile, and fails
     * the request.
     */
    public TelemetryItem[] telemetryItems = new TelemetryItem[0];

    /**
     * One telemetry hub item: its ID on the node, the description it is reported under, and calc, a
     * formula in the raw value x (empty means the raw value).
     */
    public static class TelemetryItem {
        public int ID;
        public String description;
        public String calc;
    }
}
