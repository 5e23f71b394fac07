/*
 * Backs an expandable list whose groups show a name and an icon, and whose children show either a
 * text row or, while the first group is the one last expanded, a flood checklist of twelve
 * checkboxes. Each checkbox is tied to one boolean key in a private SharedPreferences file.
 * Ticking a box writes and commits its key at once through one shared editor, and populateUI
 * copies the stored values back onto the boxes. onGroupExpanded records the expanded group in
 * groupIndex, which getChildView reads to pick a layout, and it refreshes the boxes once they
 * exist.
 */
package com.cyretro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyretro.R;

import java.util.ArrayList;
import java.util.Map;

public class AwarenessExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<GroupListItem> groups;

	/**
	 * Position of the group most recently expanded. getChildView reads this instead of its own
	 * groupPosition to choose between checklist and text layout, and since it starts at 0 the
	 * checklist is shown before any group has been expanded.
	 */
	private int groupIndex = 0;

	private static final String PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS = "BeforeFloodChecks";
	/**
	 * Key N belongs to checkbox N, in this order, and the same pairing is repeated in the
	 * listeners, in populateUI and in generatePreferences. Renaming a key leaves values saved
	 * under the old name unread.
	 */
	private static final String KEY_PREPAREDNESS_KIT = "PreparednessKit";
	private static final String KEY_PREPARE_DRINKING_BOTTLES = "DrinkingBottles";
	private static final String KEY_PREPARE_PLASTIC_BOTTLES_SINKS = "PlasticBottles";
	private static final String KEY_HIGHER_GROUNDS = "HigherGrounds";
	private static final String KEY_STAY_CONNECTED = "StayConnected";
	private static final String KEY_TURN_OFF_POWER = "TurnPowerOff";
	private static final String KEY_CAR_FULL_TANK = "FullTankCar";
	private static final String KEY_UNSTABLE_EQUIPMENT = "UnstableEquipment";
	private static final String KEY_BRING = "BringFirst";
	private static final String KEY_PREP_DETAIL = "PrepareDetail";
	private static final String KEY_CONTROL_INSURANCE = "ControlInsurance";
	private static final String KEY_CHECK_PUBLIC = "CheckPublic";


	//Declare views
	private CheckBox chk_beforefloodchk1, chk_beforefloodchk2, chk_beforefloodchk3,
	chk_beforefloodchk4, chk_beforefloodchk5, chk_beforefloodchk6,
	chk_beforefloodchk7, chk_beforefloodchk8, chk_beforefloodchk9,
	chk_beforefloodchk10, chk_beforefloodchk11, chk_beforefloodchk12;

	//Shared pref

	SharedPreferences sp1;
	/**
	 * Made once in the constructor from sp1. SaveToPrefs commits after every put, so no change
	 * waits for a later write.
	 */
	SharedPreferences.Editor editor1;


	public AwarenessExpandableListAdapter(Context context,  ArrayList<GroupListItem> groups) {
		this.context = context;
		this.groups = groups;


		// A single editor is created here and shared by every
		// checkbox listener.
		sp1 = context.getSharedPreferences(PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS, Context.MODE_PRIVATE);
		editor1 = sp1.edit();
	}


	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);

		// Stored before any child views are drawn for this group, so getChildView sees the new
		// position.
		groupIndex = groupPosition;

		Map<String, ?> items1 = sp1.getAll();


		if(items1.size() != 8)
		{

		}

		// The checkbox fields stay null until getChildView has inflated the checklist at least
		// once. This guard keeps populateUI from running before any box exists; after that, it
		// refreshes whichever checklist view was inflated last.
		if(chk_beforefloodchk1 != null)
		{
			populateUI();
		}
	}



	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
			// The group must hold a non-null item list. An empty list gives a count of 0, so that
			// group expands to nothing.
			ArrayList<ListChildItems> chList = groups.get(groupPosition).getItems();
			
			return chList.size();
			
			  
		
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		  
			ArrayList<ListChildItems> chList = groups.get(groupPosition).getItems();
			
			return chList.get(childPosition);
			
		
		
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are plain positions, so they repeat across groups: child 0 of every group has
		// id 0, even though hasStableIds reports true.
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

		// Reuses a recycled group row when one is passed in; otherwise it inflates listitem
		// without attaching it to the parent.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.listitem, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.group_name);

		tv.setText(group.getName());

		ImageView image=(ImageView)convertView.findViewById(R.id.img_icon);

		

		image.setImageResource(group.getImage());

	

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ListChildItems child = null;
		
		// Branches on groupIndex, not groupPosition. For example, after group 0 and then group 2
		// are expanded, any child of group 0 drawn again renders as a text row until group 0 is
		// expanded again.
		if(groupIndex==0)
		{
			child = (ListChildItems)this.getChild(groupPosition, childPosition);

			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh checklist is inflated on each call and convertView is not reused. The twelve
			// fields below are then overwritten with this view's boxes, so populateUI and
			// onGroupExpanded act only on the last checklist inflated.
			convertView = inflater.inflate(R.layout.list_beforeflood, null);

			chk_beforefloodchk1 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk1);
			chk_beforefloodchk2 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk2);
			chk_beforefloodchk3 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk3);
			chk_beforefloodchk4 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk4);
			chk_beforefloodchk5 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk5);
			chk_beforefloodchk6 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk6);
			chk_beforefloodchk7 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk7);
			chk_beforefloodchk8 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk8);
			chk_beforefloodchk9 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk9);
			chk_beforefloodchk10 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk10);
			chk_beforefloodchk11 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk11);
			chk_beforefloodchk12 = (CheckBox) convertView.findViewById(R.id.chk_beforefloodchk12);


			// Runs before the listeners are attached, so loading the stored values here does not
			// write them straight back to the file.
			populateUI();

			// The twelve listeners differ only in the key they pass. Each one commits the new
			// state as soon as the box changes, whether the user tapped it or setChecked changed
			// it later.
			chk_beforefloodchk1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked)
				{


					SaveToPrefs(editor1, KEY_PREPAREDNESS_KIT, isChecked);
				}
			});


			chk_beforefloodchk2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					SaveToPrefs(editor1, KEY_PREPARE_DRINKING_BOTTLES, isChecked);
				}
			});


			chk_beforefloodchk3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_PREPARE_PLASTIC_BOTTLES_SINKS, isChecked);
				}
			});


			chk_beforefloodchk4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_HIGHER_GROUNDS, isChecked);
				}
			});


			chk_beforefloodchk5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_STAY_CONNECTED, isChecked);
				}
			});


			chk_beforefloodchk6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_TURN_OFF_POWER, isChecked);
				}
			});
			chk_beforefloodchk7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_CAR_FULL_TANK, isChecked);
				}
			});


			chk_beforefloodchk8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_UNSTABLE_EQUIPMENT, isChecked);
				}
			});


			chk_beforefloodchk9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_BRING, isChecked);
				}
			});


			chk_beforefloodchk10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_PREP_DETAIL, isChecked);
				}
			});

			chk_beforefloodchk11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_CONTROL_INSURANCE, isChecked);
				}
			});

			chk_beforefloodchk12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {


					SaveToPrefs(editor1, KEY_CHECK_PUBLIC, isChecked);
				}
			});

		}
		else
		{
		// Text rows are also inflated anew on every call. The child must have a non-null name.
		child = (ListChildItems)this.getChild(groupPosition, childPosition);

		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.listchilditem, null);

		TextView tv = (TextView)convertView.findViewById(R.id.txt_desc);

		tv.setText(child.getName().toString());
		
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	//Populate UI with user preferences


	public void populateUI()
	{
		// Any exception thrown here is caught and ignored, leaving the boxes as they were. One
		// case is this public method being called before the checklist has been inflated while the
		// file holds values.
		try
		{
			// Reads the whole preferences file only to test whether it is empty.
			Map<String, ?> items1 = sp1.getAll();

			// If the file is empty, the boxes keep whatever checked state the layout gives them.
			// Otherwise every box is set, and a key missing from a non-empty file reads as
			// unchecked.
			if (items1.size()>0) {

				//Pre-populate data

				chk_beforefloodchk1.setChecked(sp1.getBoolean(KEY_PREPAREDNESS_KIT, false));
				// Each setChecked that changes a box on an already wired checklist fires that
				// box's listener. The listener commits the same value it just read, so the file
				// ends up unchanged.
				chk_beforefloodchk2.setChecked(sp1.getBoolean(KEY_PREPARE_DRINKING_BOTTLES, false));
				chk_beforefloodchk3.setChecked(sp1.getBoolean(KEY_PREPARE_PLASTIC_BOTTLES_SINKS, false));
				chk_beforefloodchk4.setChecked(sp1.getBoolean(KEY_HIGHER_GROUNDS, false));
				chk_beforefloodchk5.setChecked(sp1.getBoolean(KEY_STAY_CONNECTED, false));
				chk_beforefloodchk6.setChecked(sp1.getBoolean(KEY_TURN_OFF_POWER, false));
				chk_beforefloodchk7.setChecked(sp1.getBoolean(KEY_CAR_FULL_TANK, false));
				chk_beforefloodchk8.setChecked(sp1.getBoolean(KEY_UNSTABLE_EQUIPMENT, false));
				chk_beforefloodchk9.setChecked(sp1.getBoolean(KEY_BRING, false));
				chk_beforefloodchk10.setChecked(sp1.getBoolean(KEY_PREP_DETAIL, false));
				chk_beforefloodchk11.setChecked(sp1.getBoolean(KEY_CONTROL_INSURANCE, false));
				chk_beforefloodchk12.setChecked(sp1.getBoolean(KEY_CHECK_PUBLIC, false));
			}
		}catch (Exception ex)
		{

		}

	}

	private void SaveToPrefs(SharedPreferences.Editor editor, String Key, boolean value)
	{
		// The editor is the shared editor1, so this put joins any earlier uncommitted puts on it.
		// The commit right after writes them all synchronously on the calling thread.
		editor.putBoolean(Key, value);
		editor.commit();
	}

	/**
	 * Writes all twelve keys as false in a single commit. The file then holds twelve entries, and
	 * populateUI takes its non-empty path and unticks every box.
	 */
	private void generatePreferences(SharedPreferences.Editor editor)
	{
		editor.putBoolean(KEY_PREPAREDNESS_KIT, false);
		editor.putBoolean(KEY_PREPARE_DRINKING_BOTTLES, false);
		editor.putBoolean(KEY_PREPARE_PLASTIC_BOTTLES_SINKS, false);
		editor.putBoolean(KEY_HIGHER_GROUNDS, false);
		editor.putBoolean(KEY_STAY_CONNECTED, false);
		editor.putBoolean(KEY_TURN_OFF_POWER, false);
		editor.putBoolean(KEY_CAR_FULL_TANK, false);
		editor.putBoolean(KEY_UNSTABLE_EQUIPMENT, false);
		editor.putBoolean(KEY_BRING, false);
		editor.putBoolean(KEY_PREP_DETAIL, false);
		editor.putBoolean(KEY_CONTROL_INSURANCE, false);
		editor.putBoolean(KEY_CHECK_PUBLIC, false);

		editor.commit();

	}

}
