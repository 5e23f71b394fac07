/*
 * Collects a household's family members and chosen phone contacts for a flood plan, keeps both
 * lists in private shared preferences, and uploads the plan as JSON. Each list is an ArrayList of
 * strings numbered "n. ..." that backs its own ContactsAdapter. onCreate loads both lists from
 * preferences, and each add, edit, delete or renumber changes a list and then notifies its
 * adapter. Phone-book contacts are read on a worker thread into three parallel lists and shown in
 * a checkable dialog whose picks are appended to the external list. The next button saves both
 * lists, builds JSON through the application object and posts it on another thread; a successful
 * reply leads to NumbersActivity once the user closes the alert.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.ContactsAdapter;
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

public class BasicInfoActivity extends Activity {
	private String name;
	private String job;
	/**
	 * One progress dialog, shared by contact loading and the upload; each use sets its own title
	 * and message before showing it.
	 */
	private ProgressDialog pd;
	private Button btn_addContact;
	private ContactsAdapter familyMembersAdapter;
	private ContactListAdapter contactListAdapter;
	private ContactsAdapter externalContactsAdapter;
	private ListView listViewFamilyMembers;
	private ListView listViewExternalContacts;
	private EditText edit_name;
	private EditText edit_job;
	private ImageView img_add_family;
	private ImageView img_btn_next;
	private ImageView btn_back;
	/**
	 * Picker rows as "name \nnumber", filled by getContacts; index i here matches index i in
	 * contactNames and contactNumbers.
	 */
	ArrayList<String> contactList = new ArrayList<String>();
	ArrayList<String> contactNames = new ArrayList<String>();
	ArrayList<String> contactNumbers = new ArrayList<String>();
	/**
	 * Preference file names; each list is stored in its own file so clearing one file leaves the
	 * other list intact.
	 */
	private static final String PREFS_FAMILY_MEMBERS = "FamilyMembersInfo";
	private static final String PREFS_EXTERNAL_CONTACTS = "ExternalContactsInfo";
	private static final String PREFS_FILE_NAME_USEFUL_NUMBERS_INFO = "UsefulNumbersInfo";
	/**
	 * Key prefixes; a key is the prefix plus a 1-based position, so the first family member is
	 * stored under FamilyMember-1.
	 */
	private static final String FAMILY_MEMBERS_KEY = "FamilyMember-";
	private static final String EXTERNAL_CONTACTS_KEY = "ExternalContact-";
	private MappersConfig objMappers;
	private String responseFromServer;
	private TextView no_contacts;
	private TextView no_family;

	/**
	 * Family entries in the form "n. name - job"; this list object is the one bound to
	 * familyMembersAdapter, so it is changed in place and never replaced.
	 */
	private ArrayList<String> familyMemebers = new ArrayList<String>();
	private ArrayList<String> externalContacts = new ArrayList<String>();
	private ArrayList<String> usefulNumbersList;
	private ArrayList<String> usefulContactsList;
	/**
	 * Stays false until the back image is tapped, so the device back key does nothing before then.
	 */
	private boolean isBackPressed = false;

	@Override
	public void onBackPressed() {
		if (isBackPressed) {
			super.onBackPressed();
		}
	}
	/**
	 * Set only when the server reports a successful upload; showAlertDialog reads it to decide
	 * whether OK moves to the next screen.
	 */
	private boolean success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basicinfo);

		// The cast needs the application object to be a MappersConfig, or a ClassCastException is
		// thrown here.
		objMappers = (MappersConfig) getApplicationContext();

		edit_job = (EditText) this.findViewById(R.id.edit_job);
		edit_name = (EditText) this.findViewById(R.id.edit_fullName);
		btn_addContact = (Button) this.findViewById(R.id.btn_addContact);
		img_add_family = (ImageView) this.findViewById(R.id.img_addfamily);
		img_btn_next = (ImageView) this.findViewById(R.id.btn_next);
		listViewFamilyMembers = (ListView) this.findViewById(R.id.list_family);
		listViewExternalContacts = (ListView) this
				.findViewById(R.id.list_contacts);
		btn_back = (ImageView) this.findViewById(R.id.img_back);
		no_contacts = (TextView) this.findViewById(R.id.txt_no_contact);
		no_family = (TextView) this.findViewById(R.id.txt_no_family);
		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources()
				.getString(R.string.txt_cfloodkit));
		pd = new ProgressDialog(this);

		// Adapters are attached before the preference reads below, so the notifyDataSetChanged
		// calls in those reads refresh lists that are already bound.
		familyMembersAdapter = new ContactsAdapter(this, familyMemebers);
		listViewFamilyMembers.setAdapter(familyMembersAdapter);
		externalContactsAdapter = new ContactsAdapter(this, externalContacts);
		listViewExternalContacts.setAdapter(externalContactsAdapter);

		ReadFamilyMembersFromPreferences();
		ReadExternalContactsFromPreferences();

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both lists are saved before the flag is set, so passing through the overridden
				// onBackPressed leaves the stored lists current.
				SaveFamilyMembersToPreferences();
				SaveExternalContactsToPreferences();
				isBackPressed = true;
				onBackPressed();

			}
		});
		
		btn_addContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// getContacts only appends, so the three parallel lists are emptied here to keep a
				// second tap from duplicating every row.
				contactList.clear();
				contactNames.clear();
				contactNumbers.clear();
				pd.setTitle(getResources().getString(R.string.retrieving_contacts));
				pd.setMessage(getResources().getString(R.string.retrieving_contacts_msg));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The non-cancelable dialog blocks the screen until the worker thread posts back
				// and cancels it.
				pd.setCancelable(false);
				pd.show();
				
				// The contacts query runs off the UI thread; getContacts itself switches back to
				// the UI thread to open the picker.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						getContacts();

					}

				});

				t.start();

			}
		});

		img_add_family.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (validateInput()) {
					// The new entry takes the next number, e.g. with two entries stored it becomes
					// "3. name - job".
					int s = familyMemebers.size() + 1;
					String item = s + ". " + name + " - " + job;
					familyMemebers.add(item);
					familyMembersAdapter.notifyDataSetChanged();
					edit_name.setText("");
					edit_job.setText("");
					// Right after an add the list holds at least one entry, so this hides the
					// empty-list label.
					if (familyMemebers.size() == 0) {
						no_family.setVisibility(View.VISIBLE);
					} else {
						no_family.setVisibility(View.GONE);
					}

				}

			}
		});

		img_btn_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Saving first puts the current lists into preferences before the JSON is built
				// below.
				SaveFamilyMembersToPreferences();
				SaveExternalContactsToPreferences();
				
				pd.setTitle(getResources().getString(
						R.string.upload_flood_plan));
				pd.setMessage(getResources().getString(
						R.string.please_wait_while_data));

				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setCancelable(false);
				pd.show();

				// This catch covers building the JSON and starting the thread; network and reply
				// errors are handled inside the upload thread.
				try {

					UploadDamagesToServer(objMappers.generateJSON().toString());

				} catch (Exception e) {
					pd.dismiss();
					showAlertDialog(getResources().getString(R.string.flood_plan_upload_failed), getResources().getString(R.string.please_try_later));
				}

			}
		});

		listViewFamilyMembers
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int pos, long arg3) {

						// Opens the edit dialog for the pressed row; pos is the list index, and
						// the entry text is parsed there.
						AlertDialogFamilyMembers(
								getResources().getString(R.string.edit_member),
								getResources().getString(R.string.edit_value),
								familyMemebers.get(pos).toString(), pos);

						// Returning false leaves the long press unconsumed, so an ordinary item
						// click may also be delivered.
						return false;

					}

				});

		listViewExternalContacts
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int pos, long arg3) {

						AlertDialogExternalContacts(
								getResources().getString(R.string.edit_contact),
								getResources().getString(R.string.edit_value),
								externalContacts.get(pos).toString(), pos);

						return false;

					}

				});

	}
	
	/**
	 * Rewrites the leading number of every entry in the chosen list to its position plus one, then
	 * refreshes that list's adapter; both delete paths call it right after removing an item.
	 */
	private void updateArrayLists(boolean isFamilyMember){
		
		if(isFamilyMember){
			
			for(int i=0; i<familyMemebers.size(); i++){
				
				// Entries have the form "n. text". The split stops at the first period, so the text
				// keeps any period of its own. After a deletion the remaining rows are renumbered
				// from 1, e.g. "1. a - b", "3. c - d" becomes "1. a - b", "2. c - d".
				String[] arr = familyMemebers.get(i).split("\\.", 2);
				arr[0] = String.valueOf(i+1)+".";
				familyMemebers.set(i, arr[0]+arr[1]);
				
			}
			
			familyMembersAdapter.notifyDataSetChanged();
			
		} else {
			
			for(int i=0; i<externalContacts.size(); i++){
				
				String[] arr = externalContacts.get(i).split("\\.", 2);
				arr[0] = String.valueOf(i+1)+".";
				externalContacts.set(i, arr[0]+arr[1]);
				
			}
			
			externalContactsAdapter.notifyDataSetChanged();
			
		}
		
	}

	/**
	 * Shows a full-width dialog with the entry's name and job in separate fields; OK writes them
	 * back under the entry's existing number, and Delete removes the entry and renumbers the rest.
	 */
	private void AlertDialogFamilyMembers(String alertTitle,
			String alertMessage, String val, final int pos) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.layout_edit);
		dialog.setTitle(alertTitle);

		final EditText et_name = (EditText) dialog.findViewById(R.id.edit_name);
		final EditText et_profession = (EditText) dialog
				.findViewById(R.id.edit_profession);
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button btn_del = (Button) dialog.findViewById(R.id.btn_delete);

		// Parses "n. name - job": value[0] is the number, and the name and job come from splitting
		// the rest at the first " - ", so a name or job may hold '.' or '-'.
		final String[] value = val.split("\\.", 2);
		// value[1] must contain " - ", as entries made by the add button do; otherwise value1 has
		// one element and reading value1[1] throws.
		String[] value1 = value[1].split(" - ", 2);
		String nm = value1[0].trim();
		et_name.setText(nm);
		nm = value1[1].trim();
		et_profession.setText(nm);

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Both fields must be non-empty; otherwise a toast is shown and the dialog stays
				// open for correction.
				if (!et_name.getText().toString().equalsIgnoreCase("")
						&& !et_profession.getText().toString()
								.equalsIgnoreCase("")) {

					// The number is kept and the text rebuilt, e.g. value[0] "2" with fields x and
					// y gives "2. x - y".
					familyMemebers.set(
							pos,
							value[0].trim() + ". "
									+ et_name.getText().toString() + " - "
									+ et_profession.getText().toString());
					familyMembersAdapter.notifyDataSetChanged();
					dialog.dismiss();

				} else {

					Toast.makeText(
							BasicInfoActivity.this,
							getResources().getString(
									R.string.fill_name_job),
							Toast.LENGTH_SHORT).show();

				}
				
				if(familyMemebers.size() == 0){
					no_family.setVisibility(View.VISIBLE);
				} else {
					no_family.setVisibility(View.GONE);
				}

			}
		});

		btn_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Removing shifts later entries down one index, and their numbers are then
				// rewritten by updateArrayLists.
				familyMemebers.remove(pos);
				familyMembersAdapter.notifyDataSetChanged();
				Log.v("MAPPERS", "SIZE: "+familyMemebers.size());
				updateArrayLists(true);
				dialog.dismiss();
				
				// Refreshes the empty-list label, since deleting the last entry leaves the list
				// empty.
				if(familyMemebers.size() == 0){
					no_family.setVisibility(View.VISIBLE);
				} else {
					no_family.setVisibility(View.GONE);
				}
				
			}

		});

		// The window attributes are copied and widened to the screen width, with height fitted to
		// the content, and applied once the dialog is shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.show();
		dialog.getWindow().setAttributes(lp);

	}

	/**
	 * Shows the contact entry in a text field but offers only Cancel and Delete; text typed into
	 * the field is not written back, and Delete removes the entry at pos and renumbers the rest.
	 */
	private void AlertDialogExternalContacts(String alertTitle,
			String alertMessage, String val, final int pos) {

		AlertDialog.Builder deletionDialog = new AlertDialog.Builder(this);

		deletionDialog.setTitle(alertTitle);
		deletionDialog
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		deletionDialog.setMessage(alertMessage);
		deletionDialog.setCancelable(false);

		final EditText et = new EditText(this);
		et.setText(val);
		deletionDialog.setView(et);
		deletionDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
		// Only this positive button changes the list; the negative button has no listener and
		// simply closes the dialog.
		deletionDialog.setPositiveButton(getResources()
				.getString(R.string.delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						et.setText("");
						externalContacts.remove(pos);
						externalContactsAdapter.notifyDataSetChanged();
						updateArrayLists(false);
						
						if (externalContacts.size() == 0) {
							no_contacts.setVisibility(View.VISIBLE);
						} else {
							no_contacts.setVisibility(View.GONE);
						}

					}
				});

		AlertDialog confirmDeletion = deletionDialog.create();
		confirmDeletion.show();

	}

	/**
	 * Rewrites the family preference file from scratch so it holds exactly one key per current
	 * entry.
	 */
	private void SaveFamilyMembersToPreferences() {

		SharedPreferences sp = getSharedPreferences(PREFS_FAMILY_MEMBERS,
				MODE_PRIVATE);
		Editor editor = sp.edit();

		// Clearing first drops keys from a longer earlier list, e.g. five stored entries reduced
		// to three would otherwise leave keys 4 and 5, and the read loop counts every key.
		editor.clear();
		editor.commit();

		int index = 1;

		for (int i = 0; i < familyMemebers.size(); i++) {

			// Keys run FamilyMember-1 to FamilyMember-N, as ReadFamilyMembersFromPreferences and
			// MappersConfig read them.
			index = i + 1;
			String key = FAMILY_MEMBERS_KEY + index;
			editor.putString(key, familyMemebers.get(i));
			editor.commit();

		}

	}

	/**
	 * Same rewrite as the family save, applied to the external contacts file.
	 */
	private void SaveExternalContactsToPreferences() {

		SharedPreferences sp = getSharedPreferences(PREFS_EXTERNAL_CONTACTS,
				MODE_PRIVATE);
		Editor editor = sp.edit();

		editor.clear();
		editor.commit();

		int index = 1;

		for (int i = 0; i < externalContacts.size(); i++) {

			// Same keys as the family list (1 to N), as ReadExternalContactsFromPreferences and
			// MappersConfig read them.
			index = i + 1;
			String key = EXTERNAL_CONTACTS_KEY + index;
			editor.putString(key, externalContacts.get(i));
			editor.commit();

		}

	}

	/**
	 * Appends each stored entry to familyMemebers in key order and sets the empty-list label; it
	 * does not clear the list first, and onCreate calls it once while the list is still empty.
	 */
	private void ReadFamilyMembersFromPreferences() {

		SharedPreferences sp = getSharedPreferences(PREFS_FAMILY_MEMBERS,
				MODE_PRIVATE);
		Map<String, ?> items = sp.getAll();

		int index = 1;

		// The loop runs once per stored entry and rebuilds each key (1 to N) as the save does. The
		// file must hold only keys written by SaveFamilyMembersToPreferences, or items.get(key)
		// can return null.
		for (int i = 0; i < items.size(); i++) {

			index = i + 1;
			String key = FAMILY_MEMBERS_KEY + index;
			familyMemebers.add(items.get(key).toString());

		}

		// The label is set from the number of stored keys, which equals the number of entries
		// appended above.
		if (items.size() == 0) {
			no_family.setVisibility(View.VISIBLE);
		} else {
			no_family.setVisibility(View.GONE);
		}

		familyMembersAdapter.notifyDataSetChanged();

	}

	/**
	 * Appends stored contacts to externalContacts in key order and sets the no-contacts label, on
	 * the same terms as the family read.
	 */
	private void ReadExternalContactsFromPreferences() {

		SharedPreferences sp = getSharedPreferences(PREFS_EXTERNAL_CONTACTS,
				MODE_PRIVATE);
		Map<String, ?> items = sp.getAll();

		int index = 1;

		// Mirrors the keys (1 to N) used in SaveExternalContactsToPreferences and needs the same
		// one-to-one match with the stored keys.
		for (int i = 0; i < items.size(); i++) {

			index = i + 1;
			String key = EXTERNAL_CONTACTS_KEY + index;
			externalContacts.add(items.get(key).toString());

		}

		if (items.size() == 0) {
			no_contacts.setVisibility(View.VISIBLE);
		} else {
			no_contacts.setVisibility(View.GONE);
		}

		externalContactsAdapter.notifyDataSetChanged();

	}

	/**
	 * Copies both text fields into the name and job fields that the add handler reads, and returns
	 * false with an alert when either is empty.
	 */
	private boolean validateInput() {

		try {
			name = edit_name.getText().toString();
			job = edit_job.getText().toString();

			// The name is checked first, so when both fields are empty only the missing-name alert
			// appears.
			if (name.equalsIgnoreCase("")) {

				showAlertDialog(getResources().getString(R.string.family_name_missing), getResources().getString(R.string.enter_family_name));
				return false;

			} else if (job.equalsIgnoreCase("")) {

				showAlertDialog(getResources().getString(R.string.family_job_missing), getResources().getString(R.string.enter_family_job));
				return false;

			}

		} catch (Exception e) {

		}

		return true;

	}

	/**
	 * Runs on a worker thread: walks every contact sorted by display name ascending, and for each
	 * one with a phone number queries its phone rows; each number adds one row to all three
	 * parallel lists, so a contact with two numbers appears twice.
	 */
	public void getContacts() {

		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, "display_name ASC");

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {

				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// HAS_PHONE_NUMBER is read as text and parsed; only values above zero lead to the
				// per-contact phone query.
				if (Integer
						.parseInt(cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

					// The contact id is passed as a selection argument to the "?" placeholder,
					// limiting this cursor to that contact's phone rows.
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);

					while (pCur.moveToNext()) {

						int phoneType = pCur
								.getInt(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						String phoneNumber = pCur
								.getString(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						Log.v("ARK", name + " " + phoneNumber);

						contactNames.add(name);
						contactNumbers.add(phoneNumber);
						contactList.add(name + " \n" + phoneNumber);

					}

					// Each inner cursor is closed once its rows are read, before the outer cursor
					// moves to the next contact.
					pCur.close();
				}
			}
		}
		cur.close();

		// The progress dialog and the picker are views, so this work is posted back to the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				pd.cancel();
				openContactListView();

			}

		});

	}

	/**
	 * Builds a picker dialog over contactList using ContactListAdapter; OK turns the checked rows
	 * into numbered "n. name - number" entries appended to externalContacts, and Cancel drops the
	 * picks.
	 */
	private void openContactListView() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.list_contacts);
		dialog.setTitle(getResources().getString(R.string.txt_addContact));
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		ListView list_contacts = (ListView) dialog.findViewById(R.id.list);

		contactListAdapter = new ContactListAdapter(this,
				R.layout.listitem_checked, R.id.contact_name,
				R.id.chk_contact_name, contactList);
		list_contacts.setAdapter(contactListAdapter);

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (contactListAdapter != null) {

					// The adapter's externalContacts holds the picks keyed by Integer; each key is
					// used as an index into contactNames and contactNumbers, so it must be a row
					// position in contactList.
					if (contactListAdapter.externalContacts.size() > 0) {

						// The keys are copied into a list so the loop below can walk them by
						// index; entries are appended in the map's key iteration order.
						ArrayList<Integer> keys = new ArrayList<Integer>();

						for (Integer key : contactListAdapter.externalContacts
								.keySet()) {
							keys.add(key);
						}

						for (int i = 0; i < contactListAdapter.externalContacts
								.size(); i++) {

							int key = keys.get(i);
							String itemName = contactNames.get(key);
							String itemNumber = contactNumbers.get(key);
							String itemValue = itemName + " - " + itemNumber;

							// Numbering continues from the current list, e.g. two stored contacts
							// plus one pick gives "3. name - number".
							int s = externalContacts.size() + 1;
							itemValue = s + ". " + itemValue;

							externalContacts.add(itemValue);
							externalContactsAdapter.notifyDataSetChanged();

							Log.v("ARK", itemValue);

						}

					} else {

						// With no picks a toast asks for a selection, and the dialog still closes
						// below.
						Toast.makeText(BasicInfoActivity.this,
								getResources().getString(R.string.select_contact),
								Toast.LENGTH_SHORT).show();

					}

					dialog.dismiss();

				}

				if (externalContacts.size() == 0) {
					no_contacts.setVisibility(View.VISIBLE);
				} else {
					no_contacts.setVisibility(View.GONE);
				}

			}

		});

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clears the picks held by the adapter before closing, so nothing is added.
				if (contactListAdapter != null)
					contactListAdapter.externalContacts.clear();

				dialog.dismiss();

			}

		});

		dialog.show();

	}
	
	/**
	 * Shows a non-cancelable alert with one OK button; used for input errors and upload results,
	 * and OK opens NumbersActivity and finishes this screen only while success is true.
	 */
	private void showAlertDialog(String title, String msg) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				if (success) {

					// Resetting the flag before leaving makes a later alert on this screen only
					// close itself.
					success = false;
					startActivity(new Intent(BasicInfoActivity.this, NumbersActivity.class));
					finish();
				}

			}
		});

		AlertDialog alertBox = builder1.create();
		alertBox.show();

	}

	/**
	 * Posts the JSON to the flood-plan endpoint on a new thread and reports the result through
	 * showAlertDialog on the UI thread; the progress dialog was already shown by the caller.
	 */
	private void UploadDamagesToServer(String JSON) {

		Log.v("MAPPERS", "JSON: " + JSON);

		final String JSONRequest = JSON;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// The body is encoded as UTF-8 and sent with JSON Accept and Content-type
					// headers.
					StringEntity se = new StringEntity(JSONRequest, "UTF-8");
					HttpParams httpParameters = new BasicHttpParams();
					// A 10000 ms socket timeout, so a server that stops sending data for 10
					// seconds raises an exception and lands in the catch below.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost httppost = new HttpPost(
							"https://floodplan-upload.example/mappersc/floodplansave.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response
							.getEntity());
					// The whole body is read into a string before the connection manager is shut
					// down.
					httpclient.getConnectionManager().shutdown();

					Log.v("MAPPERS", "RESPONSE: " + responseBody);

					JSONObject responseObj = new JSONObject(responseBody);

					// The reply must be a JSON object whose "mappers" object holds a "dataupload"
					// string; any other shape throws and is treated as a connection failure.
					responseFromServer = responseObj.getJSONObject("mappers")
							.getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					// Compared case-insensitively, so "Successful" or "SUCCESSFUL" also counts as
					// success.
					if (responseFromServer.equalsIgnoreCase("successful")) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pd.dismiss();
								// success is set before the alert opens, so its OK button moves on
								// to NumbersActivity.
								success = true;
								showAlertDialog(getResources().getString(R.string.flood_plan_upload),
										getResources().getString(R.string.flood_plan_uploaded_successful));

							}
						});

					} else {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pd.dismiss();
								showAlertDialog(getResources().getString(
										R.string.flood_plan_upload_failed),
										getResources().getString(
												R.string.please_try_later));

							}
						});

					}

				} catch (Exception e) {
					pd.cancel();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							showAlertDialog(
									getResources().getString(R.string.no_internet),
									getResources().getString(R.string.no_internet_msg));

						}
					});

				}

			}
		});

		t.start();

	}

	/**
	 * Copies the numbers string array into usefulNumbersList, then for each entry reads one string
	 * from the useful-numbers preferences file, defaulting to an empty string, into
	 * usefulContactsList at the same position.
	 */
	@SuppressWarnings("unused")
	private void LoadNumbrsFromPrefs() {

		String[] arr = getResources().getStringArray(R.array.numbers);
		usefulNumbersList = new ArrayList<String>();

		for (int i = 0; i < arr.length; i++) {

			usefulNumbersList.add(arr[i]);

		}

		usefulContactsList = new ArrayList<String>();

		SharedPreferences sp = getSharedPreferences(
				PREFS_FILE_NAME_USEFUL_NUMBERS_INFO, MODE_PRIVATE);
		String key = "UsefulNumbers";

		for (int i = 0; i < usefulNumbersList.size(); i++) {

			key = key + (i + 1);
			usefulContactsList.add(sp.getString(key, ""));
		}

	}

}
