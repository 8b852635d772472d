/*
 * List adapter that flattens GroupedValue rows into one list, inserting a header row before each
 * run of rows that share a group id. setList builds that flattened list and signals the change.
 * getView then picks a header or a value layout for each position by checking whether the entry is
 * a header, and reuses recycled views through the tag set on first inflation.
 */
package com.jalriro.dashboard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalriro.dashboard.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedValuesAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	/**
	 * There are two view types, so the list recycles header and value rows separately and getView
	 * never gets a recycled view of the wrong layout.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	private List<GroupedValue> mValues = new ArrayList<>();

	private LayoutInflater mInflater;

	public GroupedValuesAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	private GroupedValue getGroupedValue(int position) {
		return (GroupedValue) getItem(position);
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	private View getItemView(int position, View convertView, ViewGroup parent) {
		View view;
		final GroupedVavlueHolder holder;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.grouped_value_list_item, parent, false);

			holder = new GroupedVavlueHolder();
			holder.Name = (TextView) view.findViewById(R.id.gvli_name);
			holder.Value = (TextView) view.findViewById(R.id.gvli_value);
			// The holder is stored in the tag so that a recycled view skips the findViewById
			// lookups.
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (GroupedVavlueHolder) view.getTag();
		}

		holder.Name.setText(getGroupedValue(position).getName());
		holder.Value.setText(getGroupedValue(position).getValue());

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return isSeparator(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	private View getSeparatorView(int position, View convertView, ViewGroup parent) {
		View view;
		final TextView holder;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.grouped_value_list_separator, parent, false);

			holder = (TextView) view.findViewById(R.id.glsi_title);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (TextView) view.getTag();
		}

		holder.setText(getGroupedValue(position).getName());

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return isSeparator(position) ? getSeparatorView(position, convertView, parent) : getItemView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	private boolean isSeparator(int position) {
		return getItem(position) instanceof Separator;
	}

	/**
	 * A new header starts only when the group id changes from the previous row, so the input
	 * should be sorted by group. For example, ids 1,1,2,1 give header 1, two rows, header 2, one
	 * row, header 1, one row: seven entries.
	 */
	public void setList(List<GroupedValue> list) {
		mValues.clear();

		Separator separator = null;
		for (GroupedValue value : list) {
			if (separator == null || separator.getGroupId() != value.getGroupId()) {
				separator = new Separator(value);
				mValues.add(separator);
			}
			mValues.add(value);
		}

		notifyDataSetChanged();
	}

	private static class GroupedVavlueHolder {
		public TextView Name;
		public TextView Value;
	}

	private static class Separator extends GroupedValue {
		public Separator(GroupedValue groupedValue) {
			super(0, groupedValue.getGroupId(), null, null, null);
			// Header rows carry the group name as their name, which is what getSeparatorView
			// displays.
			mName = groupedValue.getGroupName();
		}
	}
}
