/*
 * Collects details about the people at one address (resident count, an age range, and how many
 * have limited mobility or are elderly) and posts them as JSON to a remote service. The address
 * box suggests names from a local search database, which a background thread fills from a bundled
 * JSON resource at startup. The two age spinners are linked, so choosing a minimum rebuilds the
 * maximum list. On send, validateInput copies the screen values into fields that the click handler
 * then packs into the request. The request runs on its own thread, and every outcome is reported
 * through a dialog on the UI thread.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;
import com.cyretro.util.MyCustomAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the SearchView's listener, so typing in the address box filters the suggestion
 * list below it.
 */
public class ElementsActivity extends Activity implements
		OnQueryTextListener, OnCloseListener {
	private ImageView btn_send;
	private EditText edit_residents, edit_limited_mobility, edit_elderly;
	private ImageView btn_back, btn_elements_help;
	private MappersConfig objMappers;
	/**
	 * Written by the upload thread, then read on that same thread to choose which dialog to show.
	 */
	private String responseFromServer = "";
	private ProgressDialog pd;
	private Spinner sp_min_age, sp_max_age;
	/**
	 * Set by the spinner listeners, and null while a spinner still shows its placeholder entry;
	 * validateInput refuses to send while either one is null.
	 */
	private String minAge = null, maxAge = null;
	/**
	 * Becomes true only when the on-screen back image is tapped, and stays true afterwards.
	 */
	private boolean isBackPressed = false;
	private boolean minAgeSelected = false;
	/**
	 * maxList is cleared and refilled each time a minimum age is chosen, rather than being
	 * replaced by a new list.
	 */
	private ArrayList<String> minList = new ArrayList<String>(),
			maxList = new ArrayList<String>();
	private SearchView searchView;
	private ListView myList;
	private ArrayList<String> nameList;
	/**
	 * Opened in onCreate and closed in onDestroy; the suggestion queries and the background loader
	 * both go through this one instance.
	 */
	private SearchHelper mDbHelper;
	/**
	 * The list shown whenever there is no active query; onClose, empty text and item clicks all
	 * switch back to it.
	 */
	private MyCustomAdapter defaultAdapter;

	/**
	 * Filled by validateInput from the screen, then read by the send handler to build the request,
	 * so validation must run first.
	 */
	private String address, noOfResidents, limitedMobility, elderly;

	@Override
	public void onBackPressed() {
		// The system back key does nothing until the back image has set the flag, because that
		// image is the only way to leave the screen.
		if (isBackPressed)
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exposed_elemets);

		// The application object holds shared state, including the participationState flag checked
		// before sending.
		objMappers = (MappersConfig) getApplicationContext();

		edit_residents = (EditText) findViewById(R.id.edit_residents);
		edit_limited_mobility = (EditText) findViewById(R.id.edit_limited_mobility);
		edit_elderly = (EditText) findViewById(R.id.edit_elderly);

		sp_min_age = (Spinner) findViewById(R.id.sp_min_age);
		sp_max_age = (Spinner) findViewById(R.id.sp_max_age);
		// Must run after the spinners are looked up, because it sets an adapter on sp_min_age.
		generateMinimumList();

		btn_send = (ImageView) findViewById(R.id.btn_send);
		btn_elements_help = (ImageView) findViewById(R.id.btn_elements_help);
		btn_back = (ImageView) findViewById(R.id.img_back);

		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources()
				.getString(R.string.txt_exposed_elements));

		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isBackPressed = true;
				onBackPressed();
			}
		});

		edit_residents.requestFocus();

		nameList = new ArrayList<String>();
		myList = (ListView) findViewById(R.id.list);
		defaultAdapter = new MyCustomAdapter(this, nameList);
		myList.setAdapter(defaultAdapter);

		searchView = (SearchView) findViewById(R.id.search);
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint(getResources().getString(R.string.txt_address));

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);

		// The table is opened and emptied before the loader thread starts, so each launch inserts
		// a fresh set of names instead of adding duplicates.
		mDbHelper = new SearchHelper(this);
		mDbHelper.open();
		mDbHelper.deleteAllNames();

		for (String name : nameList) {
			mDbHelper.createList(name);
		}

		// The raw resource is read and parsed away from the UI thread; suggestions appear as rows
		// are inserted.
		new Thread(new Runnable() {
			public void run() {
				addArrayItem();
			}
		}).start();

		pd = new ProgressDialog(ElementsActivity.this);
		pd.setTitle(getResources().getString(R.string.saving_elements));
		pd.setMessage(getResources().getString(R.string.saving_elements_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Non-cancelable, so the user cannot dismiss it; it is closed only by the upload thread's
		// UI callbacks.
		pd.setCancelable(false);

		((TextView) findViewById(R.id.txt_tab_bar)).setText(getResources()
				.getString(R.string.txt_exposed_elements));

		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("MAPPERS",
						"TExt from search view: "
								+ searchView.getQuery().toString());
				// Sending is allowed only after participation is complete; otherwise a toast
				// explains why.
				if (objMappers.participationState) {
					if (validateInput()) {
						pd.show();
						try {
							// If no email is stored, the literal text "null" is sent as
							// loginemail.
							String userEmail = getSharedPreferences(
									"UserInfo", Activity.MODE_PRIVATE)
									.getString("EmailAddress", "null");
							JSONObject holder = new JSONObject();
							JSONObject jsonElements = new JSONObject();
							jsonElements.put("loginemail", userEmail);
							jsonElements.put("address", address);
							jsonElements.put("residents", noOfResidents);
							jsonElements.put("agerangemin", minAge);
							jsonElements.put("agerangemax", maxAge);
							jsonElements.put("limitedmobility", limitedMobility);
							jsonElements.put("elderlypeople", elderly);

							// The request body has the shape {"mappers":{"loginemail":…,
							// "address":…, …}}, with all values sent as strings.
							holder.put("mappers", jsonElements);

							// Returns at once, and the progress dialog stays up until the worker
							// posts a result.
							SendExposedElementsToServer(holder.toString());
						} catch (Exception e) {

						}
					}
				} else {
					Toast.makeText(
							ElementsActivity.this,
							getResources().getString(
									R.string.complete_participation_elements),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_elements_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ElementsActivity.this,
						AboutActivity.class).putExtra("ABOUT", getResources()
						.getString(R.string.about_exposed_elements)));
			}
		});

		sp_min_age.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("ARK", parent.getSelectedItem().toString());
				// The placeholder entry is matched by its text, not its position, and selecting it
				// clears minAge.
				if (!parent.getSelectedItem().toString()
						.equalsIgnoreCase(getResources().getString(R.string.min_age_type))) {
					minAge = parent.getSelectedItem().toString();
					// Passes the chosen index (1 to 3) so the maximum list never offers an age
					// band below the minimum.
					generateMaximumList(position);
					sp_max_age.setEnabled(true);
					minAgeSelected = true;
				} else {
					minAge = null;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The maximum spinner stays disabled until a real minimum is chosen, since it has no
		// adapter before then.
		sp_max_age.setEnabled(false);
		sp_max_age.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v("ARK", parent.getSelectedItem().toString());
				// As with the minimum, the placeholder text maps to null so validation can detect
				// that no choice was made.
				if (!parent.getSelectedItem().toString()
						.equalsIgnoreCase(getResources().getString(R.string.max_age_type)))
					maxAge = parent.getSelectedItem().toString();
				else
					maxAge = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Index 0 is the placeholder, so the age bands sit at indices 1 to 3, which
	 * generateMaximumList depends on.
	 */
	private void generateMinimumList() {
		minList.add(getResources().getString(R.string.min_age_type));
		minList.add("<15");
		minList.add("15-60");
		minList.add(">60");

		ArrayAdapter<String> minAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, minList);
		sp_min_age.setAdapter(minAdapter);
	}

	/**
	 * Keeps the placeholder plus the chosen band and every band above it. For example, position 2
	 * ("15-60") gives the placeholder, "15-60" and ">60". Any other position leaves the list
	 * empty.
	 */
	private void generateMaximumList(int position) {
		maxList.clear();
		if (position == 1) {
			maxList.add(getResources().getString(R.string.max_age_type));
			maxList.add("<15");
			maxList.add("15-60");
			maxList.add(">60");
		} else if (position == 2) {
			maxList.add(getResources().getString(R.string.max_age_type));
			maxList.add("15-60");
			maxList.add(">60");
		} else if (position == 3) {
			maxList.add(getResources().getString(R.string.max_age_type));
			maxList.add(">60");
		}
		ArrayAdapter<String> maxAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, maxList);
		sp_max_age.setAdapter(maxAdapter);
	}

	/**
	 * Checks the fields in screen order and shows an alert only for the first one that is missing.
	 * For example, if both address and residents are empty, only the address alert appears. Any
	 * exception also counts as invalid.
	 */
	private boolean validateInput() {
		try {
			address = searchView.getQuery().toString();
			limitedMobility = edit_limited_mobility.getText().toString();
			elderly = edit_elderly.getText().toString();
			noOfResidents = edit_residents.getText().toString();
			
			// Only a completely empty string is rejected here; the numeric fields are not parsed.
			if (address.equalsIgnoreCase("")) {
				showAlertDialog(getResources().getString(R.string.address_missing), getResources().getString(R.string.address_missing_msg));
				return false;
			}

			if (noOfResidents.equalsIgnoreCase("")) {
				showAlertDialog(getResources().getString(R.string.resident_missing), getResources().getString(R.string.resident_missing_msg));
				return false;
			}

			if (minAge == null) {
				showAlertDialog(getResources().getString(R.string.min_age_notselected), getResources().getString(R.string.min_age_notselected_msg));
				return false;
			}

			if (maxAge == null) {
				showAlertDialog(getResources().getString(R.string.max_age_notselected), getResources().getString(R.string.max_age_notselected_msg));
				return false;
			}

			if (limitedMobility.equalsIgnoreCase("")) {
				showAlertDialog(getResources().getString(R.string.limited_mobility_missing), getResources().getString(R.string.limited_mobility_missing_msg));
				return false;
			}
			if (elderly.equalsIgnoreCase("")) {
				showAlertDialog(getResources().getString(R.string.elderly_missing), getResources().getString(R.string.elderly_missing_msg));
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Posts the JSON on a new thread and reports back through runOnUiThread, because dialogs must
	 * be shown on the UI thread.
	 */
	public void SendExposedElementsToServer(final String JSON) {
		Log.v("MAPPERS", "JSON: " + JSON);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);
					HttpParams httpParameters = new BasicHttpParams();

					// Socket read timeout in milliseconds.
					int timeoutSocket = 10000;
					// Only the socket read timeout is set, at 10000 ms, so a stalled response ends
					// up in the catch block below.
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost httppost = new HttpPost(
							"https://mappers.example/mappersc/crowdexposedelements.php");
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response
							.getEntity());
					Log.v("MAPPERS", "RESPONSE: " + responseBody);
					// Expects a reply such as {"mappers":{"dataupload":"successful"}}. A body that
					// is not JSON, or lacks either key, throws and is reported as a connection
					// problem.
					JSONObject responseObj = new JSONObject(responseBody);
					responseFromServer = responseObj.getJSONObject("mappers")
							.getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					// Matched case-insensitively, so "Successful" also counts as success.
					if (responseFromServer.equalsIgnoreCase("successful")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pd.dismiss();
								showAlertDialog(getResources().getString(R.string.elements_upload_successful), getResources().getString(R.string.elements_upload_successful_msg));
							}
						});
					} else if (responseFromServer.equalsIgnoreCase("failed")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pd.dismiss();
								showAlertDialog(getResources().getString(R.string.elements_upload_failed), getResources().getString(R.string.elements_upload_failed_msg));
							}
						});
					}

				} catch (Exception e) {
					// Any failure, including network errors, timeouts and parse errors, shows the
					// same no-internet dialog.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pd.dismiss();
							showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));
						}
					});
				}
			}
		});

		t.start();
	}

	/**
	 * Builds a one-button alert; because it cannot be canceled, the user must press OK to close
	 * it.
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(
				ElementsActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);

		builder1.setCancelable(false);
		builder1.setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}
	
	private void addArrayItem() {
		InputStream inputStream = getResources().openRawResource(R.raw.json);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int ctr;
		try {
			// Copies the resource one byte at a time into memory; -1 marks the end of the stream.
			ctr = inputStream.read();
			while (ctr != -1) {
				byteArrayOutputStream.write(ctr);
				ctr = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jObject = new JSONObject(
					byteArrayOutputStream.toString());
			// Expects the resource to be an object with an "address" array whose elements each
			// have a "name"; each name becomes one searchable row.
			JSONArray jArray = jObject.getJSONArray("address");
			Log.v("ARK", "Length: " + jArray.length());
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject object = jArray.getJSONObject(i);
				mDbHelper.createList(object.getString("name"));
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against onDestroy running when onCreate ended before the helper was created.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	@Override
	public boolean onClose() {
		// Returning false lets the SearchView carry on with its own close handling after the full
		// list is restored.
		myList.setAdapter(defaultAdapter);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The asterisk is added to the search term, so submitting "Ma" searches for "Ma*".
		displayResults(query + "*");
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Clearing the text restores the default list instead of running an empty search.
		if (!newText.isEmpty())
			displayResults(newText + "*");
		else
			myList.setAdapter(defaultAdapter);
		return false;
	}

	private void displayResults(String query) {
		// A null query is replaced with a fixed placeholder string, so the helper never receives
		// null.
		Cursor cursor = mDbHelper.searchByInputText((query == null) ? "@@@@"
				: query);

		if (cursor != null) {
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.search_result_text_view };
			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this,
					R.layout.result_search_item, cursor, from, to);

			myList.setAdapter(cursorAdapter);
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the row from the cursor adapter before it is swapped out on the next
					// line.
					Cursor cursor = (Cursor) myList
							.getItemAtPosition(position);

					String selectedName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					myList.setAdapter(defaultAdapter);

					// If the name is not in nameList, position keeps the index of the row that was
					// clicked.
					for (int pos = 0; pos < nameList.size(); pos++) {
						if (nameList.get(pos).equals(selectedName)) {
							position = pos;
							break;
						}
					}

					final int finalPosition = position;
					// Posting setSelection lets it run after the adapter swap has been processed,
					// instead of on the old list.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						public void run() {
							myList.setSelection(finalPosition);
						}
					});
					// Passing true also submits the query, which runs displayResults again and
					// fills the list with cursor results.
					searchView.setQuery(selectedName, true);
					searchView.clearFocus();
					// Set again after setQuery so the default list replaces the results that the
					// submit just loaded.
					myList.setAdapter(defaultAdapter);

				}
			});
		}
	}
}
