/*
 * Lists XmhmPile entries in the shared item_xmhm_project_info layout, turning each pile's number,
 * length, diameter and persistenceLayer into two labelled text lines under a one-based index. Rows
 * are inflated only when no recycled view is supplied, and the three TextViews are cached in a
 * ViewHolder kept as the view's tag. getCount and getItem read the list passed in directly, and
 * item ids equal positions.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmPile;

import java.util.List;

public class XmhmPileAdapter extends BaseAdapter {

    public enum CheckBoxVisible {
        VISIBLE,
        GONE
    }

    private final Context context;

    private final List<XmhmPile> xmhmPiles;

    public XmhmPileAdapter(Context context, List<XmhmPile> xmhmPiles) {
        this.context = context;
        this.xmhmPiles = xmhmPiles;
    }

    @Override
    public int getCount() {
        return xmhmPiles.size();
    }

    @Override
    public Object getItem(int position) {
        return xmhmPiles.get(position);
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
            // Inflating with a null root drops the XML layout params; the list gives the row
            // default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xmhm_project_info, null);

            viewHolder.textViewItemXmhmNo = (TextView) convertView.findViewById(R.id.textViewItemXmhmNo);
            viewHolder.textViewItemXmhmEngineeringName = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringName);
            viewHolder.textViewItemXmhmEngineeringCode = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringCode);


            //存入缓存
            convertView.setTag(viewHolder);
        } else {
            // A recycled row was built by the branch above, so its tag holds this adapter's
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textViewItemXmhmNo.setText(String.format("%d", position + 1));
        // The first line joins a label, pileNo, and pileLength formatted to two decimals with an
        // "m" unit, so a length of 12.5 shows as "12.50m".
        viewHolder.textViewItemXmhmEngineeringName.setText("桩号：" + xmhmPiles.get(position).pileNo + String.format("    桩长：%.2fm", xmhmPiles.get(position).pileLength));
        // The (int) cast truncates the diameter toward zero, so 799.9 is shown as "799mm". The
        // persistenceLayer text is then appended after its label.
        viewHolder.textViewItemXmhmEngineeringCode.setText("桩径：" + (int) (xmhmPiles.get(position).pileDiameter) + "mm   持久层情况：" + xmhmPiles.get(position).persistenceLayer);

        return convertView;
    }

    class ViewHolder {
        TextView textViewItemXmhmNo;
        TextView textViewItemXmhmEngineeringName;
        TextView textViewItemXmhmEngineeringCode;
    }
}
