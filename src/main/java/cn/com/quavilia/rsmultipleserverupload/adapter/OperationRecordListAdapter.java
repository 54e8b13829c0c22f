/*
 * Renders operation log entries in a ListView as single text lines colored by entry type: green
 * for success, red for fail, yellow for sum and white for anything else. The list is the caller's
 * own object, and clear empties it in place. Rows are recycled through a holder stored in the view
 * tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.RecordInfo;

import java.util.List;

public class OperationRecordListAdapter extends BaseAdapter {

    private Context mContext;
    private  List<RecordInfo> items;
    private LayoutInflater mInflator;

    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound.
     */
    private ViewHolder viewHolder;

    public OperationRecordListAdapter(Context mContext, List<RecordInfo> items) {
        super();
        this.mContext = mContext;
        this.items = items;
        mInflator = LayoutInflater.from(this.mContext);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        if (view == null) {
            // A null parent means the XML root's layout parameters are dropped.
            view = mInflator.inflate(R.layout.item_operation_records, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewItemOperationRecord =  view.findViewById(R.id.textViewItemOperationRecord);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The color is set on every bind because a recycled row would otherwise keep the color of
        // the entry it showed before; any type other than the three constants falls through to
        // white.
        switch (items.get(i).type) {
            case RecordInfo.TYPE_SUCCESS:
                viewHolder.textViewItemOperationRecord.setTextColor(Color.GREEN);
                break;
            case RecordInfo.TYPE_FAIL:
                viewHolder.textViewItemOperationRecord.setTextColor(Color.RED);
                break;
            case RecordInfo.TYPE_SUM:
                viewHolder.textViewItemOperationRecord.setTextColor(Color.YELLOW);
                break;
            default:
                viewHolder.textViewItemOperationRecord.setTextColor(Color.WHITE);
                break;
        }
        viewHolder.textViewItemOperationRecord.setText(items.get(i).record);
        return view;
    }

    class ViewHolder {
        TextView textViewItemOperationRecord;
    }
}
