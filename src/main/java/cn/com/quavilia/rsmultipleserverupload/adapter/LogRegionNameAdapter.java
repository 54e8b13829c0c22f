/*
 * Lists region names and highlights the row at the current index with white text on a blue
 * background. Every other row gets black text on white. The index is set from outside and takes
 * effect whenever rows are bound again.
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

import java.util.List;

public class LogRegionNameAdapter extends BaseAdapter {
    private final String TAG = "LogRegionNameAdapter";
    private Context context;
    private List<String> regionNameList;

    /**
     * Starts at the first row. If the index is out of range, no row matches it and none is
     * highlighted.
     */
    private int mCurrentIndex = 0;

    /**
     * Only stores the index. Visible rows change once getView runs again, for example after
     * notifyDataSetChanged.
     */
    public void setCurrentIndex(int index){
        mCurrentIndex = index;
    }
    public LogRegionNameAdapter(Context context, List<String> regionNameList){
        this.context = context;
        this.regionNameList = regionNameList;

    }
    class ViewHolder{
        TextView rb_log_info_regionname;
    }
    @Override
    public int getCount() {
        return regionNameList.size();
    }

    @Override
    public Object getItem(int i) {
        return regionNameList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_log_info_regionname, null);
            viewHolder.rb_log_info_regionname = (TextView)convertView.findViewById(R.id.rb_log_info_regionname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the text and background colors because a recycled row may still carry
        // the highlight from its previous position.
        if(position == mCurrentIndex){
            viewHolder.rb_log_info_regionname.setTextColor(Color.WHITE);
            viewHolder.rb_log_info_regionname.setBackgroundColor(Color.parseColor("#0D4DA1"));
        }else {
            viewHolder.rb_log_info_regionname.setTextColor(Color.BLACK);
            viewHolder.rb_log_info_regionname.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        viewHolder.rb_log_info_regionname.setText(regionNameList.get(position));
        return convertView;
    }
}
