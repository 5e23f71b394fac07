package com.cyretro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyretro.R;

import java.util.ArrayList;

/**
 * Expandable list of the three warning levels, drawn as ExpandableListAdapter draws them. The
 * flood-alert group (position 0 in WarningActivity.SetWarningList) shows its child as a checklist
 * of six boxes, each stored as a boolean under its own key in the "WarningCodes" preferences file
 * as soon as it is ticked.
 * MappersConfig.populateWarningCodes reads these keys for the upload.
 */
public class WarningExpandableListAdapter extends ExpandableListAdapter {

	private Context context;

	private static final int FLOOD_ALERT_GROUP = 0;

	private static final String PREFS_FILE_NAME_WARNING_CODES = "WarningCodes";
	private static final String KEY_FLOOD_PLAN = "FloodPlan";
	private static final String KEY_PRIMARY_NEED = "PrimaryNeed";
	private static final String KEY_FLOOD_EQUIPMENT = "FloodEquipment";
	private static final String KEY_PREP_KIT = "PrepKit";
	private static final String KEY_FLOOD_PROTECTION = "FloodProtection";
	private static final String KEY_SUPPLIES = "Supplies";

	SharedPreferences sp1;
	SharedPreferences.Editor editor1;

	public WarningExpandableListAdapter(Context context, ArrayList<GroupListItem> groups) {
		super(context, groups);
		this.context = context;

		sp1 = context.getSharedPreferences(PREFS_FILE_NAME_WARNING_CODES, Context.MODE_PRIVATE);
		editor1 = sp1.edit();

		// populateWarningCodes needs all six keys, so they are stored as false the first time.
		if (sp1.getAll().size() == 0) {
			generatePreferences(editor1);
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated on every call, because the flood-alert group and the others use different rows.
		if (groupPosition != FLOOD_ALERT_GROUP)
		{
			return super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
		}

		ListChildItems child = (ListChildItems)this.getChild(groupPosition, childPosition);
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.list_floodalert, null);

		// State is restored before the listeners are attached, so setChecked here does not
		// write the same values back.
		bindCheckBox(convertView, R.id.chk_floodplan, KEY_FLOOD_PLAN);
		bindCheckBox(convertView, R.id.chk_primaryneed, KEY_PRIMARY_NEED);
		bindCheckBox(convertView, R.id.chk_floodequipment, KEY_FLOOD_EQUIPMENT);
		bindCheckBox(convertView, R.id.chk_prepkit, KEY_PREP_KIT);
		bindCheckBox(convertView, R.id.chk_floodprotection, KEY_FLOOD_PROTECTION);
		bindCheckBox(convertView, R.id.chk_supplies, KEY_SUPPLIES);

		TextView tv = (TextView)convertView.findViewById(R.id.txt_desc);
		tv.setText(child.getName().toString());

		return convertView;
	}

	// Restores one box from the preferences, then saves it under its key on every tick.
	private void bindCheckBox(View row, int id, final String key)
	{
		CheckBox chk = (CheckBox) row.findViewById(id);
		chk.setChecked(sp1.getBoolean(key, false));
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				SaveToPrefs(editor1, key, isChecked);
			}
		});
	}

	private void SaveToPrefs(SharedPreferences.Editor editor, String Key, boolean value)
	{
		editor.putBoolean(Key, value);
		editor.commit();
	}

	private void generatePreferences(SharedPreferences.Editor editor)
	{
		editor.putBoolean(KEY_FLOOD_PLAN, false);
		editor.putBoolean(KEY_PRIMARY_NEED, false);
		editor.putBoolean(KEY_FLOOD_EQUIPMENT, false);
		editor.putBoolean(KEY_PREP_KIT, false);
		editor.putBoolean(KEY_FLOOD_PROTECTION, false);
		editor.putBoolean(KEY_SUPPLIES, false);

		editor.commit();
	}
}
