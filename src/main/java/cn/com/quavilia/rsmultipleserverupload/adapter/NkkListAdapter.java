/*
 * Binds a list of records into RecyclerView rows that show an integer and a three-decimal number.
 * Row long presses are forwarded to an AdapterView-style listener supplied by the caller. The list
 * is held by reference, and its size drives getItemCount.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.NkkView;
import cn.com.quavilia.rsmultipleserverupload.domain.SbNkkR;

import java.util.List;

public class NkkListAdapter extends RecyclerView.Adapter<NkkView> {

    private List<SbNkkR> nkkrList=null;

    private AdapterView.OnItemLongClickListener onItemLongClickListener=null;
    public NkkListAdapter(List<SbNkkR> nkkrList_,AdapterView.OnItemLongClickListener listener) {
        nkkrList = nkkrList_;
        onItemLongClickListener=listener;
    }
    @Override
    public NkkView onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_nkk, parent, false);

        return new NkkView(view);
    }

    @Override
    public void onBindViewHolder(NkkView holder,  final int position) {
        // The "%d" and "%.3f" patterns need nkk to be an integer type and nmd a floating type, or
        // format throws; in a locale using a decimal point, 2.5 shows as "2.500".
        holder.textViewItemNkk.setText(String.format("%d", nkkrList.get(position).nkk));
        holder.textViewItemNKKR.setText(String.format("%.3f", nkkrList.get(position).nmd));

        if (onItemLongClickListener!=null){
            holder.linearLayoutItemNkkrView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The parent is passed as null, and the bind-time position is used as both
                    // position and id; returning true consumes the press so no click follows.
                    onItemLongClickListener.onItemLongClick(null,holder.itemView,position,position);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return nkkrList.size();
    }
}
