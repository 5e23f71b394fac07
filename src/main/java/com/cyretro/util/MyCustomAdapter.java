package com.cyretro.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One text row per string of the given list. The list is kept by reference, so the caller
 * changes it and calls notifyDataSetChanged.
 */
public class MyCustomAdapter extends ArrayAdapter<String> {

	public MyCustomAdapter(Context context, ArrayList<String> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}
}
