package com.cyretro.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One text row per entry of the given list (family members or external contacts). The list is
 * kept by reference, so the caller changes it and calls notifyDataSetChanged.
 */
public class ContactsAdapter extends ArrayAdapter<String> {

	public ContactsAdapter(Context context, ArrayList<String> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}
}
