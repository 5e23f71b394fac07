/*
 * Drives one screen of the flood-plan flow, with two expandable lists: a fixed list of
 * flood-protection equipment, and seven preparedness-kit groups whose children summarise the items
 * the user has ticked. The add button opens a checkbox dialog for whichever preparedness group is
 * expanded. Done writes each box to that group's SharedPreferences file and then rebuilds that
 * group's child row from the same file. The next button takes JSON from the application object,
 * POSTs it on a worker thread, and reports the outcome in an alert dialog on the UI thread. After
 * a successful upload, confirming that alert moves on to the warning screen.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The preparedness group order (medicines, food and water, energy, pets, documents and keys,
 * clothes, general) is repeated in the add-button switch, SetPreparednessList and
 * UpdateExpandabletList, so all three must change together.
 */
public class EquipmentActivity extends Activity {

	/**
	 * The application object, cast in onCreate; it supplies the JSON body that the next button
	 * uploads.
	 */
	private MappersConfig objMappers;
	/**
	 * Gates onBackPressed; only the on-screen back image sets it, and nothing resets it, so it
	 * stays true after the first use.
	 */
	private boolean isBackPressed = false;
	private ImageView btn_back, btn_next, btn_previous;
	private TextView tv;
	private Button sp_addpreparednesskit;
	private ExpandableListView ExpandListProtection, ExpandListPreparedness;
	/**
	 * Both adapters wrap the item lists below directly, so changing a group's children in place
	 * and then calling notifyDataSetChanged is enough to redraw.
	 */
	private ExpandableListAdapter ExpProtectionAdapter, ExpPreparednessAdapter;
	/**
	 * ExpListPreparednessItems is the list held by ExpPreparednessAdapter; UpdateExpandabletList
	 * replaces the children of one entry by index rather than building a new list.
	 */
	private ArrayList<GroupListItem> ExpListProtectionItems, ExpListPreparednessItems;
	/**
	 * Index of the expanded preparedness group, or -1 when none is open; the add button uses it to
	 * choose a dialog, and the expand and collapse listeners keep it current.
	 */
	private int preparednessListLastSelected = -1;

	/**
	 * Each preparedness group saves its checkboxes to a preferences file named by one of these
	 * constants; the matching Save and Populate methods must use the same file and keys, or saved
	 * ticks will not show up again.
	 */
	private static final String PREFS_FILE_NAME_MEDICATION = "MedicationAndSanitationInfo";
	private static final String PREFS_FILE_NAME_FOOD_WATER = "EnergyKit";
	private static final String PREFS_FILE_NAME_ENERGY_KIT = "EnergyKit";
	private static final String PREFS_FILE_NAME_PET_SUPPLIES = "PetSupplies";
	private static final String PREFS_FILE_NAME_DOCUMENTS_KEYS = "DocumentsAndKeys";
	private static final String PREFS_FILE_NAME_CLOTHES = "Clothes";
	private static final String PREFS_FILE_NAME_GENERAL = "General";

	/**
	 * Keys inside each file; the Populate list methods read them in the same order as their label
	 * arrays, so key order and label order must stay aligned.
	 */
	private static final String KEY_BASIC_MEDICAL_ITEMS = "BasicMedicalStaffItems";
	private static final String KEY_MEDICATION = "Medication";
	private static final String KEY_FIRST_AID_KIT = "FirstAidKit";
	private static final String KEY_PERSONAL_HYGIENE = "PersonalHygiene";
	private static final String KEY_BABY_SUPPLIES = "BabySupplies";
	private static final String KEY_INSECT_REPELLENT = "InsectRepellent";

	private static final String KEY_WATER = "Water";
	private static final String KEY_FOOD = "Food";

	private static final String KEY_BATTERY = "Battery";
	private static final String KEY_FLASH_LIGHT = "FlashLight";
	private static final String KEY_GENERATOR = "Generator";
	private static final String KEY_GAS = "Gass";

	private static final String KEY_COLLAR = "Collar";
	private static final String KEY_FOOD_BOWL = "FoodBowl";

	private static final String KEY_COPIES_DOCS = "Docs";
	private static final String KEY_COPIES_MOBILE = "MobileChargers";
	private static final String KEY_COPIES_KEYS = "CarHouseKeys";

	private static final String KEY_SHOES = "Shoes";
	private static final String KEY_RAIN_GEAR = "RainGear";
	private static final String KEY_BLANKETS = "Blankets";

	private static final String KEY_EXTRA_CASH = "ExtraCash";
	private static final String KEY_CAMERA_PHOTOS = "Camera";

	/**
	 * A single progress dialog, shown by the next button and closed either from the catch there or
	 * from the worker thread's UI callbacks.
	 */
	private ProgressDialog pd;
	/**
	 * Written on the upload worker thread and only read there.
	 */
	private String responseFromServer;
	/**
	 * Set on the UI thread when the server reports success; showAlertDialog reads it to decide
	 * whether OK leaves the screen, then clears it.
	 */
	private boolean success = false;

	@Override
	public void onBackPressed() {

		// The system back key does nothing until the back image has set the flag; from then on
		// back behaves normally.
		if (isBackPressed) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);
		// Depends on the manifest declaring MappersConfig as the application class; otherwise this
		// cast throws at startup.
		objMappers = (MappersConfig) getApplicationContext();

		ExpandListProtection = (ExpandableListView) findViewById(R.id.exp_list_protection);
		ExpandListPreparedness = (ExpandableListView) findViewById(R.id.exp_list_preparednesskit);
		sp_addpreparednesskit = (Button) findViewById(R.id.sp_addpreparednesskit);
		btn_next = (ImageView) findViewById(R.id.btn_next);
		btn_previous = (ImageView) findViewById(R.id.btn_previous);
		btn_back = (ImageView) findViewById(R.id.img_back);

		// Created once and reconfigured on every next-button tap, so repeated uploads reuse the
		// same dialog.
		pd = new ProgressDialog(EquipmentActivity.this);

		// Back button Listener
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The flag has to be set before the call, or the onBackPressed override would
				// ignore it.
				isBackPressed = true;
				onBackPressed();
			}
		});

		tv = (TextView) findViewById(R.id.txt_tab_bar);
		tv.setText(getResources().getString(R.string.txt_cfloodkit));

		// Next Button Listener
		btn_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				pd.setTitle(getResources().getString(R.string.upload_flood_plan));
				pd.setMessage(getResources().getString(R.string.please_wait_while_data));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user cannot dismiss the spinner while the worker thread
				// is still running; only the upload callbacks close it.
				pd.setCancelable(false);
				pd.show();
				try {
					// generateJSON runs here on the UI thread; only its exceptions, and any thrown
					// before the worker thread starts, reach the catch below. Network failures are
					// handled inside the thread.
					UploadDamagesToServer(objMappers.generateJSON().toString());

				}
				catch (Exception e) {
					// Dismissing here matters because the spinner is not cancelable and would
					// otherwise stay on screen.
					pd.dismiss();
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}
			}
		});

		// Previous Button Listener
		btn_previous.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Goes back to NumbersActivity and finishes this one, so it does not stay on the
				// back stack.
				startActivity(new Intent(EquipmentActivity.this, NumbersActivity.class));
				finish();
			}
		});

		// ADD Button to add sublist for equipment list of preparedness kit
		sp_addpreparednesskit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The case numbers are preparedness group indices; for example, with the energy
				// group (index 2) expanded, the energy dialog opens. Any value other than -1
				// through 6 does nothing.
				switch (preparednessListLastSelected) {

					// No group is expanded, so there is no group to add to; the toast asks the
					// user to expand one first.
					case -1:
						Toast.makeText(EquipmentActivity.this, getResources().getString(R.string.expand_kit), Toast.LENGTH_SHORT).show();
						break;

					case 0:
						openPreparednessMedicineDialog(preparednessListLastSelected);
						break;

					case 1:
						openPreparednessFoodWaterDialog(preparednessListLastSelected);
						break;

					case 2:
						openPreparednessEnergyDialog(preparednessListLastSelected);
						break;

					case 3:
						openPreparednessPetDialog(preparednessListLastSelected);
						break;

					case 4:
						openPreparednessDocsDialog(preparednessListLastSelected);
						break;

					case 5:
						openPreparednessClothesDialog(preparednessListLastSelected);
						break;

					case 6:
						openPreparednessGeneralDialog(preparednessListLastSelected);
						break;
				}
			}
		});

		// Setting up Expandable list of Flood Protection Equipments
		ExpListProtectionItems = SetProtectionList();
		// The protection list is built once and never changes afterwards.
		ExpProtectionAdapter = new ExpandableListAdapter(EquipmentActivity.this, ExpListProtectionItems);
		ExpandListProtection.setAdapter(ExpProtectionAdapter);

		// Setting up Expandable list of Preparedness Equipments
		ExpListPreparednessItems = SetPreparednessList();
		// Builds each preparedness group with a child row that already reflects any ticks saved in
		// earlier sessions.
		ExpPreparednessAdapter = new ExpandableListAdapter(EquipmentActivity.this, ExpListPreparednessItems);
		ExpandListPreparedness.setAdapter(ExpPreparednessAdapter);

		// Group Expand Listener
		ExpandListPreparedness.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// Keeps at most one preparedness group open at a time, so the add button always
				// has a single target.
				if (preparednessListLastSelected != -1) {

					if (groupPosition != preparednessListLastSelected) {

						// collapseGroup fires the collapse listener below, which resets the field
						// to -1; that is why the assignment after this block must come last.
						ExpandListPreparedness.collapseGroup(preparednessListLastSelected);
					}
				}
				// For example, if group 1 is open and group 4 is expanded, group 1 collapses (the
				// field briefly becomes -1) and the field ends at 4.
				preparednessListLastSelected = groupPosition;
			}
		});

		// Group Collapse Listener
		ExpandListPreparedness.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

				// Any collapse clears the selection, so after closing the last open group the add
				// button shows the toast again.
				preparednessListLastSelected = -1;
			}
		});
	}

	/**************************** Dialogs for adding Preparedness kit *********************************/
	private void openPreparednessMedicineDialog(int val) {

		// val is the group index passed by the add-button switch; the Done listener reuses it to
		// rebuild the same group's child row.
		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessmedicinekit, null, false);

		final CheckBox chk_medicalstaff = (CheckBox) view_prep_kit.findViewById(R.id.chk_medicalstaff);
		final CheckBox chk_medication = (CheckBox) view_prep_kit.findViewById(R.id.chk_medication);
		final CheckBox chk_firstaid = (CheckBox) view_prep_kit.findViewById(R.id.chk_firstaid);
		final CheckBox chk_hygiene = (CheckBox) view_prep_kit.findViewById(R.id.chk_hygiene);
		final CheckBox chk_baby = (CheckBox) view_prep_kit.findViewById(R.id.chk_baby);
		final CheckBox chk_insect = (CheckBox) view_prep_kit.findViewById(R.id.chk_insect);

		// Outside touches do not close the dialog; only Done saves and refreshes the list.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		// Pre-ticks the boxes from the saved file, so the dialog opens with the previous answers.
		PopulateCheckBoxesForMedications(chk_medicalstaff, chk_medication, chk_firstaid, chk_hygiene, chk_baby, chk_insect);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The order of these calls matters: save first, because UpdateExpandabletList
				// reads the preferences file back to build the summary it shows, and the adapter
				// must then be told the data changed.
				SavePreparednessKitForMedication(chk_medicalstaff.isChecked(), chk_medication.isChecked(), chk_firstaid.isChecked(), chk_hygiene.isChecked(), chk_baby.isChecked(), chk_insect.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow as the medicine dialog for the two food-and-water boxes: pre-fill, save on Done,
	 * rebuild group val, refresh, dismiss.
	 */
	private void openPreparednessFoodWaterDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessfoodwaterkit, null, false);

		final CheckBox chk_foodwater1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_foodwater1);
		final CheckBox chk_foodwater2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_foodwater2);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForFoodWater(chk_foodwater1, chk_foodwater2);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForFoodAndWater(chk_foodwater1.isChecked(), chk_foodwater2.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow for the four energy-kit boxes, saved under the battery, flashlight, generator and
	 * KEY_GAS keys in that order.
	 */
	private void openPreparednessEnergyDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessenergykit, null, false);

		final CheckBox chk_energykit1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_energykit1);
		final CheckBox chk_energykit2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_energykit2);
		final CheckBox chk_energykit3 = (CheckBox) view_prep_kit.findViewById(R.id.chk_energykit3);
		final CheckBox chk_energykit4 = (CheckBox) view_prep_kit.findViewById(R.id.chk_energykit4);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForEnergyKit(chk_energykit1, chk_energykit2, chk_energykit3, chk_energykit4);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForEnergyKit(chk_energykit1.isChecked(), chk_energykit2.isChecked(), chk_energykit3.isChecked(), chk_energykit4.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow for the two pet-supply boxes.
	 */
	private void openPreparednessPetDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednesspetkit, null, false);

		final CheckBox chk_petkit1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_petkit1);
		final CheckBox chk_petkit2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_petkit2);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForPetSupplies(chk_petkit1, chk_petkit2);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForPetSupplies(chk_petkit1.isChecked(), chk_petkit2.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow for the three documents-and-keys boxes.
	 */
	private void openPreparednessDocsDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessdocskit, null, false);

		final CheckBox chk_docs1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_docs1);
		final CheckBox chk_docs2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_docs2);
		final CheckBox chk_docs3 = (CheckBox) view_prep_kit.findViewById(R.id.chk_docs3);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForDocs(chk_docs1, chk_docs2, chk_docs3);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForDocs(chk_docs1.isChecked(), chk_docs2.isChecked(), chk_docs3.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Same flow for the three clothes boxes, using the dress layout.
	 */
	private void openPreparednessClothesDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessdresskit, null, false);

		final CheckBox chk_dress1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_dress1);
		final CheckBox chk_dress2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_dress2);
		final CheckBox chk_dress3 = (CheckBox) view_prep_kit.findViewById(R.id.chk_dress3);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForClothes(chk_dress1, chk_dress2, chk_dress3);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForClothes(chk_dress1.isChecked(), chk_dress2.isChecked(), chk_dress3.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Same flow for the two general boxes.
	 */
	private void openPreparednessGeneralDialog(int val) {

		final Dialog dialog = new Dialog(EquipmentActivity.this);
		LayoutInflater lph = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view_prep_kit = lph.inflate(R.layout.list_preparednessgeneralkit, null, false);

		final CheckBox chk_general1 = (CheckBox) view_prep_kit.findViewById(R.id.chk_general1);
		final CheckBox chk_general2 = (CheckBox) view_prep_kit.findViewById(R.id.chk_general2);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view_prep_kit);
		dialog.setTitle(getResources().getString(R.string.txt_addpreparednesskit));

		PopulateCheckBoxesForGeneral(chk_general1, chk_general2);

		Button btn_done = (Button) dialog.findViewById(R.id.btn_done);

		// Done button click listener
		btn_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SavePreparednessKitForGeneral(chk_general1.isChecked(), chk_general2.isChecked());
				UpdateExpandabletList(val);
				ExpPreparednessAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**************************** Saving options **************************************/
	private void SavePreparednessKitForMedication(boolean chk_medicalstaff, boolean chk_medication, boolean chk_firstaid, boolean chk_hygiene, boolean chk_baby, boolean chk_insect) {
		// Each box is saved as a boolean under its key. Every commit writes to disk synchronously,
		// including all earlier puts on the same editor. Any exception is swallowed, so the caller
		// cannot tell whether the save succeeded.
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_MEDICATION, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_BASIC_MEDICAL_ITEMS, chk_medicalstaff);
			edit.commit();

			edit.putBoolean(KEY_MEDICATION, chk_medication);
			edit.commit();

			edit.putBoolean(KEY_FIRST_AID_KIT, chk_firstaid);
			edit.commit();

			edit.putBoolean(KEY_PERSONAL_HYGIENE, chk_hygiene);
			edit.commit();

			edit.putBoolean(KEY_BABY_SUPPLIES, chk_baby);
			edit.commit();

			edit.putBoolean(KEY_INSECT_REPELLENT, chk_insect);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes the water and food flags. The argument order matters: the first box maps to KEY_WATER
	 * and the second to KEY_FOOD.
	 */
	private void SavePreparednessKitForFoodAndWater(boolean chk_food1, boolean chk_food2) {
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_FOOD_WATER, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_WATER, chk_food1);
			edit.commit();

			edit.putBoolean(KEY_FOOD, chk_food2);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes the four energy flags in box order: battery, flashlight, generator, then KEY_GAS.
	 */
	private void SavePreparednessKitForEnergyKit(boolean chk_energy1, boolean chk_energy2, boolean chk_energy3, boolean chk_energy4) {
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_ENERGY_KIT, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_BATTERY, chk_energy1);
			edit.commit();

			edit.putBoolean(KEY_FLASH_LIGHT, chk_energy2);
			edit.commit();

			edit.putBoolean(KEY_GENERATOR, chk_energy3);
			edit.commit();

			edit.putBoolean(KEY_GAS, chk_energy4);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes the collar and food-bowl flags from the two pet boxes.
	 */
	private void SavePreparednessKitForPetSupplies(boolean chk_pet1, boolean chk_pet2) {
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_PET_SUPPLIES, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_COLLAR, chk_pet1);
			edit.commit();

			edit.putBoolean(KEY_FOOD_BOWL, chk_pet2);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes the documents, chargers and keys flags from the three boxes, in that order.
	 */
	private void SavePreparednessKitForDocs(boolean chk_docs1, boolean chk_docs2, boolean chk_docs3) {
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_DOCUMENTS_KEYS, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_COPIES_DOCS, chk_docs1);
			edit.commit();

			edit.putBoolean(KEY_COPIES_MOBILE, chk_docs2);
			edit.commit();

			edit.putBoolean(KEY_COPIES_KEYS, chk_docs3);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Writes the shoes, rain-gear and blankets flags from the three boxes, in that order.
	 */
	private void SavePreparednessKitForClothes(boolean chk_clothes1, boolean chk_clothes2, boolean chk_clothes3) {
		try {

			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_CLOTHES, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_SHOES, chk_clothes1);
			edit.commit();

			edit.putBoolean(KEY_RAIN_GEAR, chk_clothes2);
			edit.commit();

			edit.putBoolean(KEY_BLANKETS, chk_clothes3);
			edit.commit();
		}
		catch (Exception e) {
		}

	}

	/**
	 * Writes the extra-cash and camera flags from the two boxes.
	 */
	private void SavePreparednessKitForGeneral(boolean chk_general1, boolean chk_general2) {

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_GENERAL, Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean(KEY_EXTRA_CASH, chk_general1);
			edit.commit();

			edit.putBoolean(KEY_CAMERA_PHOTOS, chk_general2);
			edit.commit();
		}
		catch (Exception e) {
		}
	}

	/**************************** Getting data from Defaults i.e. SharedPreferences and Populating them on list for the first time *************************/
	private void PopulateCheckBoxesForMedications(CheckBox chk_medicalstaff, CheckBox chk_medication, CheckBox chk_firstaid, CheckBox chk_hygiene, CheckBox chk_baby, CheckBox chk_insect) {

		// An empty file leaves every box as the layout defines it. Otherwise each stored value is
		// turned into a string and parsed. A missing key makes get return null, toString then
		// throws, the catch swallows it, and the remaining boxes keep their layout state.
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_MEDICATION, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_medicalstaff.setChecked(Boolean.valueOf(items.get(KEY_BASIC_MEDICAL_ITEMS).toString()));
				chk_medication.setChecked(Boolean.valueOf(items.get(KEY_MEDICATION).toString()));
				chk_firstaid.setChecked(Boolean.valueOf(items.get(KEY_FIRST_AID_KIT).toString()));
				chk_hygiene.setChecked(Boolean.valueOf(items.get(KEY_PERSONAL_HYGIENE).toString()));
				chk_baby.setChecked(Boolean.valueOf(items.get(KEY_BABY_SUPPLIES).toString()));
				chk_insect.setChecked(Boolean.valueOf(items.get(KEY_INSECT_REPELLENT).toString()));
			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Loads the water and food flags into the two boxes; an empty file or a missing key behaves as
	 * described for the medication version.
	 */
	private void PopulateCheckBoxesForFoodWater(CheckBox chk_water, CheckBox chk_food) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_FOOD_WATER, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_water.setChecked(Boolean.valueOf(items.get(KEY_WATER).toString()));
				chk_food.setChecked(Boolean.valueOf(items.get(KEY_FOOD).toString()));
			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Loads the battery, flashlight, generator and KEY_GAS flags into the four boxes, in that
	 * order.
	 */
	private void PopulateCheckBoxesForEnergyKit(CheckBox chk_energykit1, CheckBox chk_energykit2, CheckBox chk_energykit3, CheckBox chk_energykit4) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_ENERGY_KIT, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_energykit1.setChecked(Boolean.valueOf(items.get(KEY_BATTERY).toString()));
				chk_energykit2.setChecked(Boolean.valueOf(items.get(KEY_FLASH_LIGHT).toString()));
				chk_energykit3.setChecked(Boolean.valueOf(items.get(KEY_GENERATOR).toString()));
				chk_energykit4.setChecked(Boolean.valueOf(items.get(KEY_GAS).toString()));
			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Loads the collar and food-bowl flags into the two boxes.
	 */
	private void PopulateCheckBoxesForPetSupplies(CheckBox chk_pet1, CheckBox chk_pet2) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_PET_SUPPLIES, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_pet1.setChecked(Boolean.valueOf(items.get(KEY_COLLAR).toString()));
				chk_pet2.setChecked(Boolean.valueOf(items.get(KEY_FOOD_BOWL).toString()));
			}

		}
		catch (Exception e) {
		}

	}

	/**
	 * Loads the documents, chargers and keys flags into the three boxes.
	 */
	private void PopulateCheckBoxesForDocs(CheckBox chk_docs1, CheckBox chk_docs2, CheckBox chk_docs3) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_DOCUMENTS_KEYS, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_docs1.setChecked(Boolean.valueOf(items.get(KEY_COPIES_DOCS).toString()));
				chk_docs2.setChecked(Boolean.valueOf(items.get(KEY_COPIES_MOBILE).toString()));
				chk_docs3.setChecked(Boolean.valueOf(items.get(KEY_COPIES_KEYS).toString()));

			}

		}
		catch (Exception e) {
		}

	}

	/**
	 * Loads the shoes, rain-gear and blankets flags into the three boxes.
	 */
	private void PopulateCheckBoxesForClothes(CheckBox chk_clothes1, CheckBox chk_clothes2, CheckBox chk_clothes3) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_CLOTHES, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_clothes1.setChecked(Boolean.valueOf(items.get(KEY_SHOES).toString()));
				chk_clothes2.setChecked(Boolean.valueOf(items.get(KEY_RAIN_GEAR).toString()));
				chk_clothes3.setChecked(Boolean.valueOf(items.get(KEY_BLANKETS).toString()));

			}

		}
		catch (Exception e) {
		}

	}

	/**
	 * Loads the extra-cash and camera flags into the two boxes.
	 */
	private void PopulateCheckBoxesForGeneral(CheckBox chk_gen1, CheckBox chk_gen2) {
		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_GENERAL, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				chk_gen1.setChecked(Boolean.valueOf(items.get(KEY_EXTRA_CASH).toString()));
				chk_gen2.setChecked(Boolean.valueOf(items.get(KEY_CAMERA_PHOTOS).toString()));
			}

		}
		catch (Exception e) {
		}

	}

	// Setting up Expandable list of Flood Protection Equipments
	public ArrayList<GroupListItem> SetProtectionList() {

		// Holds the description shown as the single child of each protection group; index i
		// belongs to group_names[i].
		String country_names[];
		String[] group_names = {
				getResources().getString(R.string.txt_floodboards), getResources().getString(R.string.txt_sandbags), getResources().getString(R.string.txt_cover), getResources().getString(R.string.txt_hydrosacks),
				getResources().getString(R.string.txt_hydrosnakes), getResources().getString(R.string.txt_floodgates), getResources().getString(R.string.txt_waterextraction), getResources().getString(R.string.txt_domestic),
				getResources().getString(R.string.txt_drainsealers), getResources().getString(R.string.txt_toilet)
		};
		country_names = new String[] {
				getResources().getString(R.string.txt_floodboarddesc), getResources().getString(R.string.txt_sandboarddesc), getResources().getString(R.string.txt_plasticcoverdesc), getResources().getString(R.string.txt_hydrosacksdesc),
				getResources().getString(R.string.txt_hydrosnakesdesc), getResources().getString(R.string.txt_floodgatesdesc), getResources().getString(R.string.txt_waterextractiondesc), getResources().getString(R.string.txt_domesticdesc),
				getResources().getString(R.string.txt_drainsealersdesc), getResources().getString(R.string.txt_toiletdesc)
		};

		// One icon per group, indexed like group_names, so both arrays must have the same length
		// (ten here).
		int[] Images = {
				R.drawable.floodboardsicon, R.drawable.sandbagsicon, R.drawable.airbrickicon, R.drawable.floodboardsicon, R.drawable.sandbagsicon, R.drawable.airbrickicon, R.drawable.floodboardsicon, R.drawable.sandbagsicon, R.drawable.airbrickicon, R.drawable.floodboardsicon
		};

		ArrayList<GroupListItem> list = new ArrayList<GroupListItem>();
		ArrayList<ListChildItems> ch_list;

		// size is one past the last description index that the current group may take, and j
		// carries on from where the previous group stopped. Each pass therefore adds exactly one
		// child: for i=0, j runs 0..0; for i=1, j runs 1..1; and so on.
		int size = 1;
		int j = 0;

		for (int i = 0; i < group_names.length; i++) {
			GroupListItem gru = new GroupListItem();
			gru.setName(group_names[i]);
			gru.setImage(Images[i]);
			ch_list = new ArrayList<ListChildItems>();
			for (; j < size; j++) {
				ListChildItems ch = new ListChildItems();
				ch.setName(country_names[j]);
				ch_list.add(ch);
			}
			gru.setItems(ch_list);
			list.add(gru);
			// Widening the window by one per group moves to the next description, so group i gets
			// description i.
			size++;
		}

		return list;
	}

	/**
	 * Rebuilds only the children of the preparedness group at position, from its saved
	 * preferences, and replaces them in the adapter's list; the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	private void UpdateExpandabletList(int position) {

		String[] group_names;
		// Must list the same strings in the same order as SetPreparednessList, because position
		// indexes it and getChildList matches on these strings.
		group_names = new String[] {
				getResources().getString(R.string.txt_medicines), getResources().getString(R.string.txt_foodwater), getResources().getString(R.string.txt_energykit), getResources().getString(R.string.txt_petsupplies),
				getResources().getString(R.string.txt_documentskeys), getResources().getString(R.string.txt_clothes), getResources().getString(R.string.txt_general)
		};

		int[] Images = {
				R.drawable.medicineicon, R.drawable.foodandwatericon, R.drawable.energykiticon, R.drawable.petsicon, R.drawable.documentsandkeysicon, R.drawable.clothesicon, R.drawable.generalicon
		};

		ArrayList<GroupListItem> list = new ArrayList<GroupListItem>();
		ArrayList<ListChildItems> ch_list;
		ArrayList<String> alist = new ArrayList<String>();

		int size = 1;
		int j = 0;

		ch_list = new ArrayList<ListChildItems>();
		alist.clear();
		// getChildList picks the group's reader by comparing this localised name, and returns the
		// labels of the ticked items.
		alist = getChildList(group_names[position]);

		if (alist != null) {

			// Nothing ticked, or nothing saved yet: the single child reads as the
			// not_selected_item text followed by the group name.
			if (alist.size() == 0) {

				ListChildItems ch = new ListChildItems();
				ch.setName(getResources().getString(R.string.not_selected_item) + " " + group_names[position]);
				ch_list.add(ch);
			}
			else {
				// With j=0 and size=1 the loop runs once, so the group always has one child that
				// holds all ticked items joined by getStringItem.
				for (; j < size; j++) {
					ListChildItems ch = new ListChildItems();
					String val = getStringItem(alist);
					ch.setName(val);
					ch_list.add(ch);
				}
			}
		}
		else {
			// getChildList found no matching name, so the group gets one empty-text child rather
			// than none.
			ListChildItems ch = new ListChildItems();
			ch.setName("");
			ch_list.add(ch);
		}

		// Changes the adapter's list in place, so the group keeps its position, name and icon.
		ExpListPreparednessItems.get(position).setItems(ch_list);

	}

	// Setting up Expandable list of Preparedness Equipments
	public ArrayList<GroupListItem> SetPreparednessList() {

		// Must keep the same order as the add-button switch and UpdateExpandabletList, since group
		// index i drives both.
		String[] group_names;

		group_names = new String[] {
				getResources().getString(R.string.txt_medicines), getResources().getString(R.string.txt_foodwater), getResources().getString(R.string.txt_energykit), getResources().getString(R.string.txt_petsupplies),
				getResources().getString(R.string.txt_documentskeys), getResources().getString(R.string.txt_clothes), getResources().getString(R.string.txt_general)
		};

		String[] ss =
				{ getResources().getString(R.string.txt_dummytext), getResources().getString(R.string.txt_dummytext), getResources().getString(R.string.txt_dummytext), getResources().getString(R.string.txt_dummytext),
					getResources().getString(R.string.txt_dummytext),
					getResources().getString(R.string.txt_dummytext), getResources().getString(R.string.txt_dummytext) };

		int[] Images = { R.drawable.medicineicon, R.drawable.foodandwatericon, R.drawable.energykiticon, R.drawable.petsicon, R.drawable.documentsandkeysicon, R.drawable.clothesicon, R.drawable.generalicon };

		ArrayList<GroupListItem> list = new ArrayList<GroupListItem>();
		ArrayList<ListChildItems> ch_list;
		ArrayList<String> alist = new ArrayList<String>();

		int size = 1;
		int j = 0;

		// Each group gets one child: either a prompt naming the group when nothing is ticked, or a
		// bulleted summary of the ticked items read from that group's preferences file.
		for (int i = 0; i < group_names.length; i++) {
			GroupListItem gru = new GroupListItem();
			gru.setName(group_names[i]);
			gru.setImage(Images[i]);
			ch_list = new ArrayList<ListChildItems>();
			alist.clear();
			// Reads the saved ticks, so the summary rows are correct as soon as the screen opens.
			alist = getChildList(group_names[i]);

			if (alist != null) {

				if (alist.size() == 0) {

					ListChildItems ch = new ListChildItems();
					ch.setName(getResources().getString(R.string.not_selected_item) + " " + group_names[i]);
					ch_list.add(ch);
				}
				else {
					// Runs for j from the previous size up to the current one, which is exactly
					// one pass; for example, the third group runs j=2 with size=3.
					for (; j < size; j++) {
						ListChildItems ch = new ListChildItems();
						String val = getStringItem(alist);
						ch.setName(val);
						ch_list.add(ch);
					}
				}
			}
			else {
				ListChildItems ch = new ListChildItems();
				ch.setName("");
				ch_list.add(ch);
			}
			gru.setItems(ch_list);
			list.add(gru);
			// j moves on for every group, also one that listed no items.
			j = size++;
		}

		return list;
	}

	/**
	 * Joins the non-empty labels into one string: the bullet_point text, a space, the label and a
	 * newline for each. For ["A","B"] the result is bullet+" A\n"+bullet+" B\n"; an all-empty list
	 * gives "".
	 */
	private String getStringItem(ArrayList<String> alist) {

		String val = "";
		for (int i = 0; i < alist.size(); i++) {
			// Empty labels are skipped, so no bare bullet line appears.
			if (!alist.get(i).equalsIgnoreCase("")) {
				val += getResources().getString(R.string.bullet_point) + " " + alist.get(i) + "\n";
			}
		}
		return val;
	}

	/**
	 * Maps a group name to its reader by case-insensitive comparison with the same string
	 * resources that build the group names, so both sides must use the same resources.
	 */
	private ArrayList<String> getChildList(String groupName) {

		if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_medicines))) {
			return PopulateCheckBoxesForMedications();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_foodwater))) {
			return PopulateCheckBoxesForFoodWater();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_energykit))) {
			return PopulateCheckBoxesForEnergyKit();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_petsupplies))) {
			return PopulateCheckBoxesForPetSupplies();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_documentskeys))) {
			return PopulateCheckBoxesForDocs();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_clothes))) {
			return PopulateCheckBoxesForClothes();
		}
		else if (groupName.equalsIgnoreCase(getResources().getString(R.string.txt_general))) {
			return PopulateCheckBoxesForGeneral();
		}

		// Callers treat null (unknown group) differently from an empty list (known group, nothing
		// ticked).
		return null;
	}

	/**
	 * Labels in alist1 follow the key reads below, one for one; the result keeps only the labels
	 * whose flag is true, in label order.
	 */
	private ArrayList<String> PopulateCheckBoxesForMedications() {

		String[] alist1 = {
				getResources().getString(R.string.txt_medicalstaff), getResources().getString(R.string.txt_medication), getResources().getString(R.string.txt_firstaid), getResources().getString(R.string.txt_hygiene),
				getResources().getString(R.string.txt_baby), getResources().getString(R.string.txt_repellent)
		};

		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_MEDICATION, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			// An empty file returns an empty list, which callers turn into the prompt row.
			if (items.size() > 0) {

				// The flag array is sized from the number of keys in the file; its indices 0 to 5
				// line up with the six labels in alist1.
				boolean[] arr = new boolean[items.size()];

				arr[0] = Boolean.valueOf(items.get(KEY_BASIC_MEDICAL_ITEMS).toString());
				arr[1] = Boolean.valueOf(items.get(KEY_MEDICATION).toString());
				arr[2] = Boolean.valueOf(items.get(KEY_FIRST_AID_KIT).toString());
				arr[3] = Boolean.valueOf(items.get(KEY_PERSONAL_HYGIENE).toString());
				arr[4] = Boolean.valueOf(items.get(KEY_BABY_SUPPLIES).toString());
				arr[5] = Boolean.valueOf(items.get(KEY_INSECT_REPELLENT).toString());

				// For example, if only Medication and FirstAidKit are true, the result is the
				// labels at indices 1 and 2, in that order. Indices with a false flag are never
				// used to read a label.
				for (int i = 0; i < arr.length; i++) {
					if (arr[i] == true) {
						alist.add(alist1[i]);
					}
				}
			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the water label when Water is true and the food label when Food is true, in that
	 * order; on an empty file or any exception it returns what it has gathered so far.
	 */
	private ArrayList<String> PopulateCheckBoxesForFoodWater() {

		String[] alist2 = {
				getResources().getString(R.string.txt_foodwater1), getResources().getString(R.string.txt_foodwater2)
		};

		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_FOOD_WATER, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr2 = new boolean[items.size()];

				arr2[0] = Boolean.valueOf(items.get(KEY_WATER).toString());
				arr2[1] = Boolean.valueOf(items.get(KEY_FOOD).toString());

				for (int i = 0; i < arr2.length; i++) {
					if (arr2[i] == true) {
						alist.add(alist2[i]);
					}
				}

			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the labels for the true flags among battery, flashlight, generator and KEY_GAS, in
	 * that order.
	 */
	private ArrayList<String> PopulateCheckBoxesForEnergyKit() {

		String[] alist3 = {
				getResources().getString(R.string.txt_enegrykit1), getResources().getString(R.string.txt_enegrykit2), getResources().getString(R.string.txt_enegrykit3), getResources().getString(R.string.txt_enegrykit4)
		};

		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_ENERGY_KIT, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr3 = new boolean[items.size()];

				arr3[0] = Boolean.valueOf(items.get(KEY_BATTERY).toString());
				arr3[1] = Boolean.valueOf(items.get(KEY_FLASH_LIGHT).toString());
				arr3[2] = Boolean.valueOf(items.get(KEY_GENERATOR).toString());
				arr3[3] = Boolean.valueOf(items.get(KEY_GAS).toString());

				for (int i = 0; i < arr3.length; i++) {
					if (arr3[i] == true) {
						alist.add(alist3[i]);
					}
				}

			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the labels for the true flags among collar and food bowl.
	 */
	private ArrayList<String> PopulateCheckBoxesForPetSupplies() {

		String[] alist4 = {
				getResources().getString(R.string.txt_pet1), getResources().getString(R.string.txt_pet2)
		};
		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_PET_SUPPLIES, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr4 = new boolean[items.size()];

				arr4[0] = Boolean.valueOf(items.get(KEY_COLLAR).toString());
				arr4[1] = Boolean.valueOf(items.get(KEY_FOOD_BOWL).toString());

				for (int i = 0; i < arr4.length; i++) {
					if (arr4[i] == true) {
						alist.add(alist4[i]);
					}
				}
			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the labels for the true flags among documents, chargers and keys.
	 */
	private ArrayList<String> PopulateCheckBoxesForDocs() {

		String[] alist5 = {
				getResources().getString(R.string.txt_docs1), getResources().getString(R.string.txt_docs2), getResources().getString(R.string.txt_docs3)
		};
		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_DOCUMENTS_KEYS, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr5 = new boolean[items.size()];

				arr5[0] = Boolean.valueOf(items.get(KEY_COPIES_DOCS).toString());
				arr5[1] = Boolean.valueOf(items.get(KEY_COPIES_MOBILE).toString());
				arr5[2] = Boolean.valueOf(items.get(KEY_COPIES_KEYS).toString());

				for (int i = 0; i < arr5.length; i++) {
					if (arr5[i] == true) {
						alist.add(alist5[i]);
					}
				}
			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the labels for the true flags among shoes, rain gear and blankets.
	 */
	private ArrayList<String> PopulateCheckBoxesForClothes() {

		String[] alist6 = {
				getResources().getString(R.string.txt_dress1), getResources().getString(R.string.txt_dress2), getResources().getString(R.string.txt_dress3)
		};
		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_CLOTHES, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr6 = new boolean[items.size()];

				arr6[0] = Boolean.valueOf(items.get(KEY_SHOES).toString());
				arr6[1] = Boolean.valueOf(items.get(KEY_RAIN_GEAR).toString());
				arr6[2] = Boolean.valueOf(items.get(KEY_BLANKETS).toString());

				for (int i = 0; i < arr6.length; i++) {
					if (arr6[i] == true) {
						alist.add(alist6[i]);
					}
				}

			}

		}
		catch (Exception e) {
		}
		return alist;
	}

	/**
	 * Returns the labels for the true flags among extra cash and camera; like the other readers,
	 * exceptions end it early with whatever was collected.
	 */
	private ArrayList<String> PopulateCheckBoxesForGeneral() {

		String[] alist7 = {
				getResources().getString(R.string.txt_general1), getResources().getString(R.string.txt_general2)
		};
		ArrayList<String> alist = new ArrayList<String>();

		try {
			SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME_GENERAL, Activity.MODE_PRIVATE);
			Map<String, ?> items = sp.getAll();

			if (items.size() > 0) {

				boolean[] arr7 = new boolean[items.size()];

				arr7[0] = Boolean.valueOf(items.get(KEY_EXTRA_CASH).toString());
				arr7[1] = Boolean.valueOf(items.get(KEY_CAMERA_PHOTOS).toString());

				for (int i = 0; i < arr7.length; i++) {
					if (arr7[i] == true) {
						alist.add(alist7[i]);
					}
				}
			}
		}
		catch (Exception e) {
		}
		return alist;
	}

	// uploading data to server
	private void UploadDamagesToServer(final String JSON) {

		Log.v("MAPPERS", "JSON: " + JSON);

		// The request runs on its own thread because Android does not allow network calls on the
		// main thread. Every UI change afterwards goes through runOnUiThread.
		Thread t = new Thread(new Runnable() {

			public void run() {

				try {

					// Sends the JSON as a UTF-8 entity, matching the JSON content-type header set
					// below.
					StringEntity se = new StringEntity(JSON, "UTF-8");

					// Set HTTP parameters
					HttpParams httpParameters = new BasicHttpParams();
					// The read timeout is 10000 ms, so a stalled response fails after 10 seconds;
					// the connection timeout keeps the library default.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					HttpPost httppost = new HttpPost("https://floodplan-server.example/mappersc/floodplansave.php");

					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);

					// The body is read fully before the connection manager shuts down; after
					// shutdown the entity could no longer be read.
					String responseBody = EntityUtils.toString(response.getEntity());
					httpclient.getConnectionManager().shutdown();
					Log.v("MAPPERS", "RESPONSE: " + responseBody);

					// The response must be an object with a "mappers" object holding a
					// "dataupload" string. Any other shape throws and ends up in the no-internet
					// branch.
					JSONObject responseObj = new JSONObject(responseBody);
					responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");

					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					// Only the value "successful", compared case-insensitively, counts as success;
					// any other value shows the failure alert.
					if (responseFromServer.equalsIgnoreCase("successful")) {

						runOnUiThread(new Runnable() {

							public void run() {

								pd.dismiss();
								// Set before the alert is shown, so its OK button sees the flag
								// and navigates.
								success = true;

								showAlertDialog(getResources().getString(R.string.flood_plan_upload), getResources().getString(R.string.flood_plan_uploaded_successful));
							}
						});
					}
					else {

						runOnUiThread(new Runnable() {

							public void run() {

								pd.dismiss();
								showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));

							}
						});
					}
				}
				catch (Exception e) {
					// Any failure in the request, response reading or parsing, not just a lost
					// connection, shows the no-internet message.
					runOnUiThread(new Runnable() {

						public void run() {

							pd.cancel();
							showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));
						}
					});
				}
			}
		});
		// Returns at once; the spinner shown by the caller stays up until one of the UI callbacks
		// above closes it.
		t.start();
	}

	/**
	 * A modal alert with one OK button, used for every upload outcome.
	 */
	private void showAlertDialog(String title, String msg) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		// Not cancelable, so the dialog only closes through OK, and the success check below always
		// runs.
		builder1.setCancelable(false);

		builder1.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				// Only the alert that follows a successful upload leaves the screen; the flag is
				// cleared first so no later alert repeats the navigation.
				if (success) {
					success = false;
					startActivity(new Intent(EquipmentActivity.this, WarningActivity.class));
					finish();
				}
			}
		});
		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
}
