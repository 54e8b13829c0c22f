/*
 * Shows a list of machine ID strings in a ListView, one text row per entry. The caller's list is
 * kept by reference, so changes made elsewhere, and clear here, show up once the view is
 * refreshed. getView recycles rows through a holder stored in the view tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;

import java.util.ArrayList;

public class MultipleMachineListAdapter extends BaseAdapter {
    private Activity mContext;
    private ArrayList<String> items;
    private LayoutInflater  mInflator;
    private int connectingPosition = -1;
    private ViewHolder viewHolder;

    public MultipleMachineListAdapter(Activity mContext, ArrayList<String> items) {
        super();
        this.mContext = mContext;
        this.items = items;
        mInflator = this.mContext.getLayoutInflater();
    }

    /**
     * Empties the caller's own list in place; the ListView redraws only after
     * notifyDataSetChanged, which this method does not call.
     */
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
        // The row position doubles as the id, so ids shift when entries move.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        if (view == null) {
            // Inflated with no parent, so the XML root's layout parameters are not applied, which
            // is why the lint check is suppressed.
            view = mInflator.inflate(R.layout.item_multiple_machine, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewMultipleMachineId = view.findViewById(R.id.textViewMultipleMachineId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.textViewMultipleMachineId.setText(items.get(i));
        return view;
    }

    class ViewHolder {
        TextView textViewMultipleMachineId;
    }
}
