/*
 * Shows project records in a ListView, each row holding projectName, sgbwName, rwdno and
 * createTime texts. The caller's list is kept by reference. getView builds the four-text holder
 * once per inflated row and afterwards only reassigns the texts. Each bind must therefore set all
 * four fields to avoid leftovers from a recycled row.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.HsyzProject;

import java.util.ArrayList;
import java.util.List;

public class ProjectHsyzAdapter extends BaseAdapter {
    private Context context;
    /**
     * The empty list set here is always replaced by the constructor argument, so a null argument
     * makes getCount throw.
     */
    private List<HsyzProject> hsyzProjects = new ArrayList<>();
    public ProjectHsyzAdapter(Context context,List<HsyzProject> hsyzProjects){
        super();
        this.hsyzProjects =  hsyzProjects;
        this.context = context;
    }
    @Override
    public int getCount() {
        return hsyzProjects.size();
    }

    @Override
    public Object getItem(int position) {
        return hsyzProjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView ==null){
            viewHolder = new ViewHolder();
            // Inflated without a parent, so the layout parameters of the XML root are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_hsyz_project,null);

            viewHolder.textViewItemProjectName = convertView.findViewById(R.id.textViewItemProjectName);
            viewHolder.textViewItemSgbw = convertView.findViewById(R.id.textViewItemSgbw);
            viewHolder.textViewItemRwbh = convertView.findViewById(R.id.textViewItemRwbh);
            viewHolder.textViewItemCjrq = convertView.findViewById(R.id.textViewItemCjrq);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Fields are shown exactly as stored; for example, createTime gets no date formatting
        // here.
        viewHolder.textViewItemProjectName.setText(hsyzProjects.get(position).projectName);
        viewHolder.textViewItemSgbw.setText(hsyzProjects.get(position).sgbwName);
        viewHolder.textViewItemRwbh.setText(hsyzProjects.get(position).rwdno);
        viewHolder.textViewItemCjrq.setText(hsyzProjects.get(position).createTime);

        return convertView;
    }

    class ViewHolder{
        TextView textViewItemProjectName;
        TextView textViewItemSgbw;
        TextView textViewItemRwbh;
        TextView textViewItemCjrq;
    }
}
