/*
 * Feeds a ListView with one row per access-point equipment, each row showing that item's machine
 * id in its tvSSID field. Callers push data through updateListView, which replaces the adapter's
 * own list and triggers a redraw. getView reuses row views through a holder stored as the row's
 * tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.ApEquipment;

import java.util.ArrayList;
import java.util.List;

public class APEquipmentAdapter extends BaseAdapter {

    private Context context;

    /**
     * Owned by the adapter and filled only by copying in updateListView, so later changes to a
     * list the caller passed in do not show until updateListView is called again.
     */
    private List<ApEquipment> apEquipments = new ArrayList<>();

    public APEquipmentAdapter(Context context) {
        this.context = context;
    }

    public void updateListView(List<ApEquipment> list) {
        apEquipments.clear();
        apEquipments.addAll(list);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apEquipments.size();
    }

    @Override
    public Object getItem(int position) {
        return apEquipments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so the row is inflated and its
        // holder stored as the tag; otherwise the cached holder skips the findViewById lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ap_equipmengt_item, null);
            holder = new ViewHolder();
            holder.tvSSID = (TextView) convertView.findViewById(R.id.tvSSID);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvSSID.setText(apEquipments.get(position).getMachineId());

        return convertView;
    }

    class ViewHolder {
        TextView tvSSID;
    }

}
