/*
 * RecyclerView view holder that looks up its LinearLayout and TextView once, at construction, so
 * binding code can reuse them instead of calling findViewById on every bind.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;

/**
 * Description：快检类型列表项视图
 */

public class VsView extends RecyclerView.ViewHolder {
    public LinearLayout linearLayoutItemVsView;
    public TextView textViewItemVs;
    public VsView(View itemView) {
        super(itemView);
        linearLayoutItemVsView = itemView.findViewById(R.id.linearLayoutItemVsView);
        textViewItemVs = itemView.findViewById(R.id.textViewItemVs);
    }
}
