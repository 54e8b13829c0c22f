package cn.com.quavilia.rsmultipleserverupload.domain;

/**
 * One Base64 chunk of a stored file, a row of originFile.
 */
public class OriginFile {
    private long id;
    private int index;
    private String data;

    public void setId(long id) { this.id = id; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
