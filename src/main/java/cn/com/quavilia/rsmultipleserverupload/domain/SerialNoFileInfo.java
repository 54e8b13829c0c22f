package cn.com.quavilia.rsmultipleserverupload.domain;

/**
 * A serial number with the count of its files, a row of the project list.
 */
public class SerialNoFileInfo {
    private String serialNo;
    private int fileQuantity;
    private boolean selected;

    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
    public int getFileQuantity() { return fileQuantity; }
    public void setFileQuantity(int fileQuantity) { this.fileQuantity = fileQuantity; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
