/*
 * A RecyclerView view holder that looks up the textViewItemMachineNo text view and the item's
 * linear layout once, so binding code reuses them without repeated findViewById calls.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;

public class ScpyDateView extends RecyclerView.ViewHolder {
    public TextView textViewItemMachineNo;
    public LinearLayout linearLayoutItemMachineLayout;

    public ScpyDateView(View itemView) {
        super(itemView);
        textViewItemMachineNo = (TextView) itemView.findViewById(R.id.textViewItemMachineNo);
        linearLayoutItemMachineLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutItemMachineLayout);
    }
}
