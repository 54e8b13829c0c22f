/*
 * RecyclerView row holder that looks up its layout and two text views once, when it is created.
 * Binding a row then reuses these references instead of searching the view tree again.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;

public class NkkView extends RecyclerView.ViewHolder {
    public LinearLayout linearLayoutItemNkkrView;
    public TextView textViewItemNkk;
    public TextView textViewItemNKKR;

    public NkkView(View itemView) {
        super(itemView);
        linearLayoutItemNkkrView = itemView.findViewById(R.id.linearLayoutItemNkkrView);
        textViewItemNkk = itemView.findViewById(R.id.textViewItemNkk);
        textViewItemNKKR = itemView.findViewById(R.id.textViewItemNKKR);
    }
}
