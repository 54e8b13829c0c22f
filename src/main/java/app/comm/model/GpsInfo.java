package app.comm.model;

public class GpsInfo {

    /**
     * New readings default to STATUS_VALID with zero longitude and latitude.
     */
    public static final byte STATUS_NOT_SUPPORTED = 0;
    public static final byte STATUS_VALID = 1;
    public static final byte STATUS_NO_PERMISSION = -1;
    public static final byte STATUS_DISABLED = -2;

    public byte status = STATUS_VALID;
    public double longitude = 0.0d;
    public double latitude = 0.0d;
}
