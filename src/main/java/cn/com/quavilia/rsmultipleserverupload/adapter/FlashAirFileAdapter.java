package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.domain.FlashAirFile;

import java.util.List;

/**
 * The files taken from a FlashAir card, one row each with its name. The list is the caller's: it
 * calls notifyDataSetChanged after adding to it.
 */
public class FlashAirFileAdapter extends ArrayAdapter<FlashAirFile> {

    public FlashAirFileAdapter(Context context, List<FlashAirFile> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getFileName());
        return view;
    }
}
