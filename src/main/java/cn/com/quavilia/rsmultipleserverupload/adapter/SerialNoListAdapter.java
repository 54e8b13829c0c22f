/*
 * Shows on-site sampling bills in a dialog list as "serial number (structure type)" rows. At
 * construction it takes the list held in the static GetOnsiteSamplingBills.showList, so the data
 * must already be loaded there; if that field is null at that point, getCount throws. Rows are
 * inflated with the Activity's inflater and recycled through a holder stored in the view tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api.GetOnsiteSamplingBills;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.doamin.OnsiteSamplingInfo;

import java.util.List;

public class SerialNoListAdapter  extends BaseAdapter {

    private Activity mContext;
    private List<OnsiteSamplingInfo> onsiteSamplingInfos = null;
    private LayoutInflater  mInflator;

    /**
     * Reassigned by each getView call, so it holds the holder of the row being bound.
     */
    private ViewHolder viewHolder;

    public SerialNoListAdapter(Activity c) {
        super();
        mContext = c;
        // Only the reference is copied, so later edits to that same list appear after a refresh,
        // but assigning a new list to showList does not.
        onsiteSamplingInfos = GetOnsiteSamplingBills.showList;
        mInflator = mContext.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return onsiteSamplingInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return onsiteSamplingInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        if (view == null) {
            view = mInflator.inflate(R.layout.item_dialog_serial_no, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewItemDialogSerialNo =  view.findViewById(R.id.textViewItemDialogSerialNo);
            viewHolder.linearLayoutItem = view.findViewById(R.id.linearLayoutItem);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // For serial "S01" and type "Pile" the row reads "S01 (Pile)"; a null field prints as
        // "null".
        viewHolder.textViewItemDialogSerialNo.setText(String.format("%s (%s)",onsiteSamplingInfos.get(i).SamplingSerialNumber,onsiteSamplingInfos.get(i).StructureType));
        return view;
    }

    class ViewHolder {
        TextView textViewItemDialogSerialNo;
        LinearLayout linearLayoutItem;
    }

    public interface IClickListener {
        void onClick(int position);
    }
}
