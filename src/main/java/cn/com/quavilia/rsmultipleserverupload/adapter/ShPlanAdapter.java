/*
 * Lists TaskDgsw plans, showing each one's plan number, serial number, testing unit and a plan
 * text built by TaskDgsw.toString for the current TestMethod. setTestMethod changes that method
 * and redraws all rows, so the same data can be listed for different test methods without
 * rebuilding the adapter.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskDgsw;
import cn.com.quavilia.rsmultipleserverupload.domain.TestMethod;

import java.util.List;

public class ShPlanAdapter extends BaseAdapter {
    private final String TAG = ShPlanAdapter.class.getSimpleName();

    private Context context;
    /**
     * Shared with the caller, not copied; additions or removals made elsewhere show only after
     * notifyDataSetChanged.
     */
    private List<TaskDgsw> shPlanList;
    private TestMethod testMethod = TestMethod.DYB;  //测试方式默认为大应变

    public ShPlanAdapter(Context context, List<TaskDgsw> shPlanList) {
        this.context = context;
        this.shPlanList = shPlanList;
    }

    @Override
    public int getCount() {
        return shPlanList.size();
    }

    @Override
    public Object getItem(int position) {
        return shPlanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // New rows are inflated and their views cached in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sh_plan_info, null);

            viewHolder.textViewItemShPlanPlanName = (TextView) convertView.findViewById(R.id.textViewItemShPlanPlanName);
            viewHolder.textViewItemShPlanProgramme = (TextView) convertView.findViewById(R.id.textViewItemShPlanProgramme);
            viewHolder.textViewItemShPlanTestCompany = (TextView) convertView.findViewById(R.id.textViewItemShPlanTestCompany);
            viewHolder.textViewItemShPlanPlanList = (TextView) convertView.findViewById(R.id.textViewItemShPlanPlanList);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Read once per bind so the four setText calls all use the same record.
        TaskDgsw taskDgsw = shPlanList.get(position);
        viewHolder.textViewItemShPlanPlanName.setText(taskDgsw.planNum);
        viewHolder.textViewItemShPlanProgramme.setText(taskDgsw.serialNo);
        viewHolder.textViewItemShPlanTestCompany.setText(taskDgsw.jcUnit);
        // This text depends on testMethod, so it is the only column that changes when the method
        // is switched.
        viewHolder.textViewItemShPlanPlanList.setText(taskDgsw.toString(testMethod));


        return convertView;
    }

    /**
     * Calls notifyDataSetChanged so rows already on screen are bound again with the new method.
     */
    public void setTestMethod(TestMethod testMethod) {
        this.testMethod = testMethod;
        notifyDataSetChanged();
    }

    /**
     * Holds the four text views of one row so they are looked up only when the row is first
     * inflated.
     */
    class ViewHolder {
        TextView textViewItemShPlanPlanName;
        TextView textViewItemShPlanProgramme;
        TextView textViewItemShPlanTestCompany;
        TextView textViewItemShPlanPlanList;
    }

}
