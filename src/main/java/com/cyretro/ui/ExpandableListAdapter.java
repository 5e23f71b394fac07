/*
 * Serves a list of GroupListItem groups to an expandable list view: counts and lookups index
 * straight into the groups list and each group's item list, so every call reads the current
 * contents of those lists. The two view methods reuse a recycled row when one is passed in and
 * otherwise inflate a new one, then overwrite its text (and, for a group, its icon) from the item
 * looked up at that position. Ids are the positions themselves.
 */
package com.cyretro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;

import java.util.ArrayList;

/**
 * Expandable list of groups (R.layout.listitem: icon and name), each child drawn as one text row
 * (R.layout.listchilditem) from the child's name. EquipmentActivity replaces a group's items and
 * calls notifyDataSetChanged, so the rows are always read from the groups list.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Each group must have its items list set before the list is drawn, since getChildrenCount and
	 * getChild call methods on it.
	 */
	private ArrayList<GroupListItem> groups;

	public ExpandableListAdapter(Context context, ArrayList<GroupListItem> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, so child 0 of group 1 and child 0 of group 3 both
		// have id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		GroupListItem group = (GroupListItem)getGroup(groupPosition);

		// A recycled row already holds the right views; its old text and icon are replaced below
		// either way.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.group_name);
		tv.setText(group.getName());

		ImageView image = (ImageView)convertView.findViewById(R.id.img_icon);
		// getImage holds a drawable resource id, passed straight to setImageResource.
		image.setImageResource(group.getImage());

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ListChildItems child = (ListChildItems)this.getChild(groupPosition, childPosition);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listchilditem, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.txt_desc);
		// toString is called on the child's name, so a child with a null name throws here.
		tv.setText(child.getName().toString());

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
