/*
 * Shows machine ids in a RecyclerView, with the selected row drawn on a translucent white
 * background. A tap reports the position to the listener, makes that row the selection and redraws
 * all rows. setSelectedPosition and addSelectedPosition move the selection from code, but only
 * setSelectedPosition notifies the listener.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineScpy;
import cn.com.quavilia.rsmultipleserverupload.domain.ScpyDateView;

import java.util.List;

public class MachineScpyListAdapter extends RecyclerView.Adapter<ScpyDateView>{
    private List<MachineScpy> machineNoList = null;
    private OnRecycleViewItemClickListener onItemClickListener = null;
    /**
     * Index of the highlighted row, starting at the first row.
     */
    private int selectedPosition = 0;
    public interface OnRecycleViewItemClickListener {
        public void onItemClick(int position);
    }
    public MachineScpyListAdapter(List<MachineScpy> machineNoList, OnRecycleViewItemClickListener onItemClickListener){
        this.machineNoList = machineNoList;
        this.onItemClickListener = onItemClickListener;
    }
    @Override
    public ScpyDateView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scpy_machine,
                parent, false);

        return new ScpyDateView(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ScpyDateView holder, @SuppressLint("RecyclerView") final int position) {
        holder.textViewItemMachineNo.setVisibility(View.VISIBLE);
        holder.textViewItemMachineNo.setText(machineNoList.get(position).machineId);
        // The click handler is attached only when a listener exists. Without one, taps do nothing
        // and the selection never changes by touch.
        if (onItemClickListener != null){
            // The position captured here is the one from bind time. Each selection calls
            // notifyDataSetChanged, which binds all rows again and refreshes the captured
            // positions.
            holder.linearLayoutItemMachineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position);
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
        // Both branches set the background because a holder is reused for other positions.
        if(selectedPosition == position){
            holder.itemView.setBackgroundColor(Color.parseColor("#4FFFFFFF"));
        }else{
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return machineNoList.size();
    }

    /**
     * An index at or past the end falls back to 0, while a negative index is kept as it is. The
     * listener always receives the final index; for example, with 3 rows, passing 5 reports 0.
     */
    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition = selectedPosition;
        if(selectedPosition >= machineNoList.size()){
            this.selectedPosition = 0;
        }
        if(onItemClickListener != null){
            onItemClickListener.onItemClick(this.selectedPosition);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Moves the selection forward one row and clamps it to the last row. With 3 rows, a selection
     * of 2 stays at 2, and a negative selection becomes 0. With an empty list the result is -1, so
     * no row is highlighted. The listener is not called here.
     */
    public void addSelectedPosition(){
        if(selectedPosition < 0){
            selectedPosition = 0;
        }else{
            selectedPosition++;
        }
        if(selectedPosition >= machineNoList.size()){
            selectedPosition = machineNoList.size() - 1;
        }
        super.notifyDataSetChanged();
    }
}
