/*
 * Callbacks for actions on a row of the device list; each receives that row's adapter position.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

public interface OnDeviceClickListener {
    void onConnect(int position);

    void onEdit(int position);

    void onItemCollect(int position);

    void onItemExpand(int position);

    void onRemove(int position);

}
