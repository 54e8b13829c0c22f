package app.comm.model;

public class ProbeReading {

    /**
     * New readings default to KIND_PRIMARY with zero depth and force.
     */
    public static final byte KIND_NONE = 0;
    public static final byte KIND_PRIMARY = 1;
    public static final byte KIND_INVALID = -1;
    public static final byte KIND_ERROR = -2;

    public byte kind = KIND_PRIMARY;
    public double depth = 0.0d;
    public double force = 0.0d;
}
