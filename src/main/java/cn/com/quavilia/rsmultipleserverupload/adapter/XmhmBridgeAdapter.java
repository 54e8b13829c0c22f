/*
 * Lists XmhmBridge entries, each row numbered from 1 and showing the bridge's bridgetName and
 * bridgetId in the item_xmhm_project_info layout. It reuses the numbering and layout pattern of
 * the other Xmhm adapters. A row is inflated only when no recycled view is offered, and its three
 * TextViews are cached in a ViewHolder stored as the view's tag. Later binds just rewrite their
 * text. The list is held by reference, and item ids equal positions.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmBridge;

import java.util.List;

public class XmhmBridgeAdapter extends BaseAdapter {

    public enum CheckBoxVisible {
        VISIBLE,
        GONE
    }

    private final Context context;

    private final List<XmhmBridge> xmhmBridgeList;

    public XmhmBridgeAdapter(Context context, List<XmhmBridge> xmhmBridges) {
        this.context = context;
        this.xmhmBridgeList = xmhmBridges;
    }

    @Override
    public int getCount() {
        return xmhmBridgeList.size();
    }

    @Override
    public Object getItem(int position) {
        return xmhmBridgeList.get(position);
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
            // Inflated without a root, so the row's XML layout params are dropped and the list
            // supplies defaults.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xmhm_project_info, null);

            viewHolder.textViewItemXmhmNo = (TextView) convertView.findViewById(R.id.textViewItemXmhmNo);
            viewHolder.textViewItemXmhmEngineeringName = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringName);
            viewHolder.textViewItemXmhmEngineeringCode = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringCode);


            //存入缓存
            convertView.setTag(viewHolder);
        } else {
            // A recycled view was built by the branch above, so its tag holds the matching
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The number column is one-based: position 0 shows "1", position 4 shows "5".
        viewHolder.textViewItemXmhmNo.setText(String.format("%d",position + 1));
        viewHolder.textViewItemXmhmEngineeringName.setText(xmhmBridgeList.get(position).bridgetName);
        // The bridge id goes into the column named for an engineering code, because the layout is
        // shared with the project list.
        viewHolder.textViewItemXmhmEngineeringCode.setText(xmhmBridgeList.get(position).bridgetId);

        return convertView;
    }

    class ViewHolder {
        TextView textViewItemXmhmNo;
        TextView textViewItemXmhmEngineeringName;
        TextView textViewItemXmhmEngineeringCode;
    }
}
