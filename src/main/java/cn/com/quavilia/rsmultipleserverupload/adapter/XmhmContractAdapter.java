/*
 * Lists XmhmContract entries in the item_xmhm_project_info layout, each row showing a one-based
 * index, the contract's contractName and its contractId. getCount, getItem and getItemId read the
 * list passed in, and ids are plain positions. getView inflates a row only when no recycled view
 * is offered, caches its three TextViews in a ViewHolder kept as the view's tag, and on reuse
 * takes the holder back from the tag to rebind text.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmContract;

import java.util.List;

public class XmhmContractAdapter extends BaseAdapter {

    public enum CheckBoxVisible {
        VISIBLE,
        GONE
    }

    private final Context context;

    private final List<XmhmContract> xmhmContractList;

    public XmhmContractAdapter(Context context, List<XmhmContract> xmhmContracts) {
        this.context = context;
        this.xmhmContractList = xmhmContracts;
    }

    @Override
    public int getCount() {
        return xmhmContractList.size();
    }

    @Override
    public Object getItem(int position) {
        return xmhmContractList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 复用convertView
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // No root is given, so the row's XML layout params are ignored and the list applies
            // default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xmhm_project_info, null);

            viewHolder.textViewItemXmhmNo = (TextView) convertView.findViewById(R.id.textViewItemXmhmNo);
            viewHolder.textViewItemXmhmEngineeringName = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringName);
            viewHolder.textViewItemXmhmEngineeringCode = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringCode);


            //存入缓存
            convertView.setTag(viewHolder);
        } else {
            // A recycled view carries the ViewHolder set when this method first inflated it.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is shown as "1", so the visible numbering starts at one.
        viewHolder.textViewItemXmhmNo.setText(String.format("%d",position + 1));
        viewHolder.textViewItemXmhmEngineeringName.setText(xmhmContractList.get(position).contractName);
        // The contract id fills the view named for an engineering code, since all the Xmhm lists
        // share this layout.
        viewHolder.textViewItemXmhmEngineeringCode.setText(xmhmContractList.get(position).contractId);

        return convertView;
    }

    class ViewHolder {
        TextView textViewItemXmhmNo;
        TextView textViewItemXmhmEngineeringName;
        TextView textViewItemXmhmEngineeringCode;
    }
}
