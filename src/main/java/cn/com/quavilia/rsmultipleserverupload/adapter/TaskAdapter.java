/*
 * Lists Task records, showing each task's number, sample number, project name, sample quantity and
 * creation date from its getters. Rows are recycled: a row is inflated only when no old view is
 * offered, and its text views are cached in a ViewHolder stored in the row's tag. The list is kept
 * by reference, so changes to it need notifyDataSetChanged before they show.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;

import java.util.List;

public class TaskAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Shared with the caller; getCount and getItem read it directly on each call.
	 */
	private List<Task> tasks = null;

	public TaskAdapter(Context context, List<Task> tasks) {
		this.context = context;
		this.tasks = tasks;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Lookups run once per new row; later binds only reset the text of the cached views.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_task_list, null);
			viewHolder.tvItemTaskId = (TextView) convertView.findViewById(R.id.tvItemTaskId);
			viewHolder.tvItemYpbh = (TextView) convertView.findViewById(R.id.tvItemYpbh);
			viewHolder.tvItemTaskProjectName = (TextView) convertView.findViewById(R.id.tvItemTaskProjectName);
			viewHolder.tvItemPileQuantity = (TextView) convertView.findViewById(R.id.tvItemPileQuantity);
			viewHolder.tvItemCreateTime = (TextView) convertView.findViewById(R.id.tvItemCreateTime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each bind so a recycled row never keeps text from its previous
		// task.
		viewHolder.tvItemTaskId.setText(tasks.get(position).getJy_rwbh());
		viewHolder.tvItemYpbh.setText(tasks.get(position).getJy_ypbh());
		viewHolder.tvItemTaskProjectName.setText(tasks.get(position).getJc_gcxmmc());
		viewHolder.tvItemPileQuantity.setText(tasks.get(position).getJy_ypsl());
		viewHolder.tvItemCreateTime.setText(tasks.get(position).getJy_rwcjrq());

		return convertView;
	}

	class ViewHolder {

		TextView tvItemTaskId;
		TextView tvItemYpbh;
		TextView tvItemTaskProjectName;
		TextView tvItemPileQuantity;
		TextView tvItemCreateTime;

	}
}
