/*
 * Shows a list of strings, one text line per row, recycling row views through a ViewHolder kept in
 * each row's tag.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;

import java.util.List;

public class ServerSuggestionListAdapter extends BaseAdapter {
	//上下文对象   
	private Activity mContext;
	private LayoutInflater mInflator;
	/**
	 * Held by reference rather than copied, so the caller and the adapter share one list and
	 * changes from either side must be followed by notifyDataSetChanged.
	 */
	private List<String> items;
	private ViewHolder viewHolder;
	private int connectingPosition=-1;
	
	public ServerSuggestionListAdapter(Activity c, List<String> items){
		mContext = c;
		this.items=items;
		mInflator = c.getLayoutInflater();
	}
	
	/**
	 * Empties the shared list but does not redraw; the caller has to call notifyDataSetChanged for
	 * the rows to disappear.
	 */
	public void clear()
	{
		items.clear();
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Inflation and the child lookup happen only for new rows; recycled rows reuse the holder
		// stored in their tag.
		if(convertView==null){
			convertView = mInflator.inflate(R.layout.item_suggestion_region_name, null);
			viewHolder = new ViewHolder();
			viewHolder.textViewSuggestionServerItemRegionName = (TextView) convertView.findViewById(R.id.textViewSuggestionServerItemRegionName);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.textViewSuggestionServerItemRegionName.setText(items.get(position));
		
		return convertView;
	}
	
	class ViewHolder{
		TextView textViewSuggestionServerItemRegionName;
		TextView textViewItemStatus;
	}
}
