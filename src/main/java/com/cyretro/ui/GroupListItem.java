/*
 * Holder for one expandable-list group: a name, a drawable resource id that ExpandableListAdapter
 * shows, and its child rows, each null or zero until set.
 */
package com.cyretro.ui;

import java.util.ArrayList;

public class GroupListItem {
	private String Name;
	private int Image;
	private ArrayList<ListChildItems> Items;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getImage() {
		return Image;
	}

	public void setImage(int image) {
		Image = image;
	}

	public ArrayList<ListChildItems> getItems() {
		return Items;
	}

	public void setItems(ArrayList<ListChildItems> items) {
		Items = items;
	}
}
