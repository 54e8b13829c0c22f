/*
 * Feeds a list widget with version entries, each row showing an ItemVersionInfo's versionNo above
 * its versionContent. getCount and getItem read the shared list directly, and getItemId returns
 * the position, so ids shift when entries are inserted or removed. getView inflates
 * item_version_info only when no recycled row is offered. It caches the row's two TextViews in a
 * ViewHolder stored as the view's tag, and later calls reuse that holder to rebind text only.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.ItemVersionInfo;

import java.util.List;

public class VersionInfoAdapter extends BaseAdapter {
    private Context context = null;
    private List<ItemVersionInfo> itemVersionInfoList = null;

    public VersionInfoAdapter(Context context, List<ItemVersionInfo> itemVersionInfoList) {
        this.context = context;
        this.itemVersionInfoList = itemVersionInfoList;
    }

    @Override
    public int getCount() {
        return itemVersionInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemVersionInfoList.get(position);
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
            // With a null root the row's XML layout params are not applied; the list supplies
            // default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_version_info, null);

            viewHolder.textViewItemVersionNo = (TextView) convertView.findViewById(R.id.textViewItemVersionNo);
            viewHolder.textViewItemVersionContent = (TextView) convertView.findViewById(R.id.textViewItemVersionContent);

            //存入缓存
            convertView.setTag(viewHolder);
        } else {
            // Recycled views come back from this same method, so their tag holds the ViewHolder
            // set when they were first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textViewItemVersionNo.setText(itemVersionInfoList.get(position).versionNo);
        viewHolder.textViewItemVersionContent.setText(itemVersionInfoList.get(position).versionContent);

        return convertView;
    }

    /**
     * Keeps the row's TextView lookups so findViewById runs once per inflated row rather than on
     * every bind.
     */
    class ViewHolder {
        TextView textViewItemVersionNo;
        TextView textViewItemVersionContent;
    }

}
