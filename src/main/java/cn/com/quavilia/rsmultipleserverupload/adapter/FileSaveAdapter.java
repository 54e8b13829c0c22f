/*
 * Lists file-save entries, each row showing its 1-based number, the file name, an optional message
 * and a status icon. The constructor loads one drawable per status code into an array once, and
 * getView picks the icon by using the item's fileStatus as the array index. Rows are recycled
 * through a ViewHolder stored in the view tag, so every field is set again on each getView call.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.FileSaveItem;

import java.util.ArrayList;
import java.util.List;

public class FileSaveAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor replaces this initial empty list and is kept by
     * reference, so changes the owner makes to it show up after notifyDataSetChanged.
     */
    private List<FileSaveItem> fileSaveItems = new ArrayList<>();
    private Context context;
    /**
     * One slot for each fileStatus value from 0 to 4. A status outside that range makes getView
     * throw ArrayIndexOutOfBoundsException.
     */
    private Drawable[] drawables = new Drawable[5];
    public FileSaveAdapter(Context context, List<FileSaveItem> fileSaveItems){
        this.fileSaveItems = fileSaveItems;
        this.context = context;
        /**
         * Indexed by fileStatus:
         *     0 = save failed
         *     1 = save succeeded
         *     2 = uploading
         *     3 = upload failed
         *     4 = upload succeeded
         */
        drawables[0] = context.getResources().getDrawable(R.drawable.item_file_save_status_save_fail);
        drawables[1] = context.getResources().getDrawable(R.drawable.item_file_save_status_save_success);
        drawables[2] = context.getResources().getDrawable(R.drawable.item_file_save_status_upload_ing);
        drawables[3] = context.getResources().getDrawable(R.drawable.item_file_save_status_upload_fail);
        drawables[4] = context.getResources().getDrawable(R.drawable.item_file_save_status_upload_success);
    }
    @Override
    public int getCount() {
        return fileSaveItems.size();
    }

    @Override
    public Object getItem(int position) {
        return fileSaveItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_file_save, null);

            viewHolder = new ViewHolder();

            viewHolder.textViewItemSaveNo = convertView.findViewById(R.id.textViewItemSaveNo);
            viewHolder.textViewItemSaveFileName = convertView.findViewById(R.id.textViewItemSaveFileName);
            viewHolder.textViewItemSaveMessage = convertView.findViewById(R.id.textViewItemSaveMessage);
            viewHolder.imageViewItemSaveStatus = convertView.findViewById(R.id.imageViewItemSaveStatus);

            convertView.setTag(viewHolder);

        } else {
            // For a recycled row, reuse the holder that was attached when the row was first
            // inflated instead of looking up the views again.
            viewHolder = (FileSaveAdapter.ViewHolder) convertView.getTag();
        }
        viewHolder.textViewItemSaveNo.setText(String.format("%d", position + 1));
        viewHolder.textViewItemSaveFileName.setText(fileSaveItems.get(position).fileName);
        // A null or empty message hides the line with GONE so it takes no space. The other branch
        // must set VISIBLE again, because a recycled row may have been hidden for an earlier item.
        if(fileSaveItems.get(position).message == null || fileSaveItems.get(position).message.length() <= 0){
            viewHolder.textViewItemSaveMessage.setVisibility(View.GONE);
        }else {
            viewHolder.textViewItemSaveMessage.setVisibility(View.VISIBLE);
            viewHolder.textViewItemSaveMessage.setText(fileSaveItems.get(position).message);
        }
        // For example, fileStatus 3 selects the upload-fail icon.
        viewHolder.imageViewItemSaveStatus.setImageDrawable(drawables[fileSaveItems.get(position).fileStatus]);
        return convertView;
    }
    class ViewHolder {
        TextView textViewItemSaveNo;
        TextView textViewItemSaveFileName;
        TextView textViewItemSaveMessage;
        ImageView imageViewItemSaveStatus;
    }
}
