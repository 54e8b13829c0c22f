/*
 * Lists XmhmProject entries in item_xmhm_project_info rows, each showing a one-based index, the
 * project's engineeringName and its engineeringCode. getCount and getItem read the list passed in,
 * and getItemId returns the position, so ids do not follow entries when the list changes. getView
 * inflates a row only when no recycled view is offered. It stores a ViewHolder with the three
 * TextViews as the view's tag, so a reused row just has its text rewritten.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmProject;

import java.util.List;

public class XmhmProjectAdapter extends BaseAdapter {

    public enum CheckBoxVisible {
        VISIBLE,
        GONE
    }

    private final Context context;

    private final List<XmhmProject> xmhmProjectList;

    public XmhmProjectAdapter(Context context, List<XmhmProject> xmhmProjects) {
        this.context = context;
        this.xmhmProjectList = xmhmProjects;
    }

    @Override
    public int getCount() {
        return xmhmProjectList.size();
    }

    @Override
    public Object getItem(int position) {
        return xmhmProjectList.get(position);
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
            // With a null root the row's XML layout params are not applied, and the list supplies
            // default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xmhm_project_info, null);

            viewHolder.textViewItemXmhmNo = (TextView) convertView.findViewById(R.id.textViewItemXmhmNo);
            viewHolder.textViewItemXmhmEngineeringName = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringName);
            viewHolder.textViewItemXmhmEngineeringCode = (TextView) convertView.findViewById(R.id.textViewItemXmhmEngineeringCode);


            //存入缓存
            convertView.setTag(viewHolder);
        } else {
            // A recycled view was created by the branch above, so its tag is the ViewHolder set
            // there.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Shows position plus one, so the first project is numbered "1".
        viewHolder.textViewItemXmhmNo.setText(String.format("%d",position + 1));
        viewHolder.textViewItemXmhmEngineeringName.setText(xmhmProjectList.get(position).engineeringName);
        viewHolder.textViewItemXmhmEngineeringCode.setText(xmhmProjectList.get(position).engineeringCode);

        return convertView;
    }

    class ViewHolder {
        TextView textViewItemXmhmNo;
        TextView textViewItemXmhmEngineeringName;
        TextView textViewItemXmhmEngineeringCode;
    }
}
