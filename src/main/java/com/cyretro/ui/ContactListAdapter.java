/*
 * Shows each contact name in a row with a checkbox and keeps the checked state per list position,
 * so recycled rows show the right tick. The constructor sets up one unchecked flag per name. Each
 * getView call rebinds a row's text and checkbox and attaches a click listener that updates both
 * the flag list and the public map of chosen contacts.
 */
package com.cyretro.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListAdapter extends ArrayAdapter<String>{

	//this variable will hold all the checked contacts
	//key is the position (integer) and value is the name of the contact (string)
	public HashMap<Integer,String> externalContacts  = new HashMap<Integer,String>();
	
	/**
	 * This is the same list given to the superclass, so the rows and the adapter's items share one
	 * source.
	 */
	public ArrayList<String> Contacts;
	/**
	 * Holds one flag per contact, indexed by list position, and all start false.
	 */
	private ArrayList<Boolean> checkedlist = new ArrayList<Boolean>() ;
	private int selectedItem = -1; 
	private int editItemIndex = -1;
	int layoutResourceId; 
	int textViewResourceId;
	int checkboxResourceId;
	Context context;

	public ContactListAdapter(Context context, int layoutResourceId, int textViewResourceId, int checkboxResourceId, ArrayList<String> list) {
		super(context, layoutResourceId, textViewResourceId, list);
		this.Contacts = list;
		this.layoutResourceId = layoutResourceId;
		this.textViewResourceId = textViewResourceId;
		this.checkboxResourceId = checkboxResourceId;
		this.context = context;
		
		for (int i=0; i<list.size(); i++){
			checkedlist.add(false);
		} 		
	}
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LayoutInflater inflater;
		
	    // A recycled row is reused as is, and a new one is inflated only when none is given.
	    if (convertView == null){
	    	inflater = LayoutInflater.from(context);
	    	row = inflater.inflate(layoutResourceId, null);
        }
	    
	    Log.d("LIST", "getview ");
	    
        TextView tv = (TextView)row.findViewById(textViewResourceId);
        
        tv.setText(Contacts.get(position));
        
        final CheckBox chk = (CheckBox)row.findViewById(checkboxResourceId);
        // The tag carries the row's current position, so the listener updates the right entry even
        // after the row is recycled.
        chk.setTag(position);
        Log.d("LIST", "set tag: "+position);
        // Restores the stored state, because a recycled checkbox may still show another contact's
        // tick.
        chk.setChecked(checkedlist.get(position));
        chk.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	boolean isChecked = chk.isChecked();
            	 Log.d("LIST", "getTag: "+(Integer) chk.getTag());
            	// For example, ticking row 2 sets flag 2 to true and puts key 2 with that
            	// contact's name into externalContacts, and unticking removes key 2.
            	checkedlist.set((Integer) chk.getTag(), isChecked);
            	if (isChecked){
            		//if the contact was just checked, add it to the externalContacts table
            		externalContacts.put((Integer)chk.getTag(), Contacts.get((Integer)chk.getTag()));
            	} else {
            		//if the contact was just unchecked, remove from externalContacs
            		externalContacts.remove((Integer)chk.getTag());
            	}
            	
            }
        });
		return row;
	}
	
	

}
