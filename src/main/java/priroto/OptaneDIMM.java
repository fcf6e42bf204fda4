/*
 * A plain holder with public mutable fields and no checks; both values are stored as given.
 */
package priroto;

/**
 * An Optane DIMM found by the capabilities scan: the zero-based CPU and the DIMM index on it.
 */
public class OptaneDIMM {
    public int cpuID;
    public int dimmIndex;

    public OptaneDIMM(int cpuID, int dimmIndex) {
        this.cpuID = cpuID;
        this.dimmIndex = dimmIndex;
    }
}
