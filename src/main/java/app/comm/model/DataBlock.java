/*
 * Plain holder for a typed, named block of raw bytes.
 */
package app.comm.model;

public class DataBlock {

    public byte type;
    public String name;
    public byte[] payload;
}
