/*
 * Collects a hazard report from eight spinners and uploads it as JSON to a remote server. Three
 * spinners (typology, sources, accident) open a free-text dialog when their "other" entry is
 * picked, and the typed text is kept in fields that replace the spinner label at save time. Save
 * checks that a typology was chosen, builds {"mappers":{...}} with the email stored in "UserInfo"
 * preferences, shows a progress dialog and posts on a background thread. The reply's
 * mappers.dataupload value decides which alert is shown on the UI thread. The hardware back key
 * does nothing unless the on-screen back image has set isBackPressed first.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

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

public class HazardActivity extends Activity {
	/**
	 * One spinner per hazard attribute, in the order sp_hazard1 to sp_hazard8; only the first
	 * three get selection listeners.
	 */
	private Spinner sp_typo, sp_sources, sp_accident, sp_material_state,
			sp_material_typo, sp_spill_state, sp_oil_level,
			sp_explosion_type;

	private MappersConfig objMappers;
	/**
	 * Non-cancelable spinner-style dialog built once in onCreate and reused for every upload; the
	 * worker thread cancels it once the request finishes or fails.
	 */
	private ProgressDialog pd;
	/**
	 * Written on the worker thread with the reply's mappers.dataupload value, then compared to
	 * choose the result alert.
	 */
	private String responseFromServer = "";
	/**
	 * Gate for onBackPressed; set to true only by the back image's click handler.
	 */
	private boolean isBackPressed = false;
	private ImageView btn_help, btn_back, btn_save;

	/**
	 * typo, sources and accident hold text typed in the "other" dialog; an empty string means
	 * nothing was typed, so save falls back to the spinner label.
	 */
	private String sources = "", accident = "", material = "", typo = "",
			spill = "", oil = "", explosion = "";

	/**
	 * Swallows the system back key until isBackPressed is true, so leaving the screen goes through
	 * the back image.
	 */
	public void onBackPressed() {
		if (isBackPressed) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hazard);

		objMappers = (MappersConfig) getApplicationContext();

		btn_save = (ImageView) findViewById(R.id.btn_save);
		btn_help = (ImageView) findViewById(R.id.btn_hazard_help);

		sp_typo = (Spinner) findViewById(R.id.sp_hazard1);
		sp_sources = (Spinner) findViewById(R.id.sp_hazard2);
		sp_accident = (Spinner) findViewById(R.id.sp_hazard3);

		sp_material_state = (Spinner) findViewById(R.id.sp_hazard4);
		sp_material_typo = (Spinner) findViewById(R.id.sp_hazard5);
		sp_spill_state = (Spinner) findViewById(R.id.sp_hazard6);
		sp_oil_level = (Spinner) findViewById(R.id.sp_hazard7);
		sp_explosion_type = (Spinner) findViewById(R.id.sp_hazard8);

		TextView title = (TextView) findViewById(R.id.txt_tab_bar);
		title.setText(getResources().getString(R.string.txt_hazards));

		btn_back = (ImageView) findViewById(R.id.img_back);
		// Sets the gate before calling onBackPressed so that the call reaches super and the
		// activity goes back.
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				isBackPressed = true;
				onBackPressed();
			}
		});

		// Built here, not per upload, because the save handler and the worker thread both reach it
		// through this field.
		pd = new ProgressDialog(HazardActivity.this);
		pd.setTitle(getResources().getString(R.string.hazard_upload_progress));
		pd.setMessage(getResources().getString(
				R.string.hazard_upload_progress_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);

		btn_help.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HazardActivity.this,
						AboutActivity.class).putExtra("ABOUT", getResources()
						.getString(R.string.about_hazards)));
			}
		});

		// When the chosen label equals the "other" string (case-insensitive), opens the free-text
		// dialog; its title, typology_hazard, later tells the dialog to write into typo.
		sp_typo.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if (sp_typo.getSelectedItem().toString()
						.equalsIgnoreCase(getResources().getString(R.string.other))) {
					AlertDialogOther(getResources().getString(
							R.string.typology_hazard), getResources()
							.getString(R.string.describe_typology));
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same pattern as the typology spinner; the sources title routes typed text into sources.
		sp_sources.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if (sp_sources.getSelectedItem().toString()
						.equalsIgnoreCase(getResources()
								.getString(R.string.other))) {
					AlertDialogOther(getResources().getString(
							R.string.sources), getResources().getString(
							R.string.describe_sources));
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same pattern again; the accident title routes typed text into accident.
		sp_accident.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (sp_accident.getSelectedItem().toString()
						.equalsIgnoreCase(getResources()
								.getString(R.string.other))) {
					AlertDialogOther(getResources().getString(
							R.string.accident), getResources().getString(
							R.string.describe_accident));
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// validateInput shows its own alert when it returns false, so nothing more happens
				// here in that case.
				boolean val = validateInput();
				try {
					if (val) {
						pd.show();
						// Falls back to the literal string "null" when no email was saved.
						String emailAddress = getSharedPreferences(
								"UserInfo", MODE_PRIVATE).getString(
								"EmailAddress", "null");
						JSONObject holder = new JSONObject();
						JSONObject jsonHazards = new JSONObject();

						jsonHazards.put("loginemail",
								emailAddress);
						// Typed text wins only when "other" is still selected and text exists;
						// e.g. "Other" with "Gas leak" typed sends Typology "Gas leak", while
						// "Other" with nothing typed sends "Other".
						if (sp_typo.getSelectedItem().toString()
								.equalsIgnoreCase(getResources().getString(R.string.other))
								&& !typo.equalsIgnoreCase("")) {
							jsonHazards.put("Typology", typo);
						} else {
							jsonHazards
									.put("Typology", sp_typo
											.getSelectedItem().toString());
						}

						if (sp_sources.getSelectedItem().toString()
								.equalsIgnoreCase(getResources().getString(R.string.other))
								&& !sources.equalsIgnoreCase("")) {
							jsonHazards.put("HazardSources",
									sources);
						} else {
							jsonHazards.put("HazardSources",
									sp_sources.getSelectedItem().toString());
						}

						if (sp_accident.getSelectedItem().toString()
								.equalsIgnoreCase(getResources().getString(R.string.other))
								&& !accident.equalsIgnoreCase("")) {
							jsonHazards.put("AccidentType",
									accident);
						} else {
							jsonHazards.put("AccidentType",
									sp_accident.getSelectedItem().toString());
						}

						// The remaining five attributes have no free-text option and are sent as
						// their spinner labels.
						jsonHazards
								.put("MaterialState", sp_material_state.getSelectedItem()
										.toString());
						jsonHazards
								.put("MaterialTypology", sp_material_typo.getSelectedItem()
										.toString());
						jsonHazards
								.put("SpillState", sp_spill_state.getSelectedItem()
										.toString());
						jsonHazards
								.put("OilLevel", sp_oil_level.getSelectedItem()
										.toString());
						jsonHazards
								.put("ExplosionType", sp_explosion_type
										.getSelectedItem().toString());

						// Nested under "mappers", the same key the server's reply is read from.
						holder.put("mappers", jsonHazards);

						RegisterUserInServer(holder.toString());
					}
				} catch (Exception exp) {
					// Any failure while building the JSON is only logged; no request is sent.
					Log.v("HazardLog", "Exception: " + exp.toString());
				}
			}
		});
	}

	/**
	 * Posts the JSON on a new thread and returns at once; results reach the user only through
	 * alerts posted back with runOnUiThread.
	 */
	public void RegisterUserInServer(final String JSON) {
		Log.v("MAPPERS", "JSON: " + JSON);

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					StringEntity se = new StringEntity(JSON);
					HttpParams httpParameters = new BasicHttpParams();
					// Socket read timeout of 10000 ms; a longer stall throws and takes the catch
					// path below.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost(
							"https://mappers-server.example/mappersv/hazards.php");

					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					httppost.setEntity(se);

					HttpResponse response = httpclient.execute(httppost);

					// Get the response from the server
					String responseBody = EntityUtils
							.toString(response.getEntity());
					Log.v("MAPPERS", "RESPONSE: " + responseBody);
					// Store the response Text in a JSON Object
					JSONObject responseObj = new JSONObject(responseBody);
					// getJSONObject and getString throw when "mappers" or "dataupload" is absent,
					// which also lands in the catch block.
					responseFromServer = responseObj.getJSONObject(
							"mappers").getString(
							"dataupload");
					Log.v("MAPPERS", "RESPONSE: "
							+ responseFromServer);

					// Cancelled before branching, so it closes for any parsed reply, including
					// values other than "successful" or "failed", which show no alert.
					pd.cancel();
					if (responseFromServer
							.equalsIgnoreCase("successful")) {
						// {"mappers":{"dataupload":"successful"}}
						runOnUiThread(new Runnable() {
							public void run() {
								showAlertDialog(
										getResources().getString(
												R.string.hazard_upload_successful),
										getResources()
												.getString(
														R.string.hazard_upload_successful_msg));
								// Typed texts are cleared after a successful upload; the spinners
								// keep their current selections.
								typo = "";
								sources = "";
								accident = "";
							}

						});

					} else if (responseFromServer.equalsIgnoreCase("failed")) {
						// {"mappers":{"dataupload":"failed","reason":"already registered"}}
						runOnUiThread(new Runnable() {
							public void run() {
								showAlertDialog(
										getResources().getString(
												R.string.hazard_upload_failed),
										getResources()
												.getString(
														R.string.hazard_upload_failed_msg));
							}
						});
					}
				} catch (Exception e) {
					// Network errors, timeouts, a non-JSON body and missing keys all end here and
					// show the same no-internet alert.
					pd.cancel();
					runOnUiThread(new Runnable() {
						public void run() {
							showAlertDialog(getResources().getString(
									R.string.no_internet),
									getResources().getString(
											R.string.no_internet_msg));
						}
					});

				}
			}
		});

		t.start();
	}

	/**
	 * A typology whose label equals the typology_hazard string counts as not chosen. Any exception
	 * is swallowed and the input is treated as valid.
	 */
	private boolean validateInput() {
		try {
			if(sp_typo.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.typology_hazard))){
				showAlertDialog(getResources().getString(R.string.typology_missing), getResources().getString(R.string.typology_missing_msg2));
				return false;
			}
			
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Modal, non-cancelable alert whose single OK button dismisses it; callers must be on the UI
	 * thread.
	 */
	private void showAlertDialog(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(
				HazardActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertBox = builder1.create();
		alertBox.show();

	}

	/**
	 * The title string picks which field the OK button fills and which spinner Cancel resets, so
	 * it must match the string resources the callers pass.
	 */
	private void AlertDialogOther(final String title, String alertMessage) {
		final Dialog dialog = new Dialog(HazardActivity.this);
		dialog.setContentView(R.layout.dialog_other);
		dialog.setTitle(title);
		TextView tv = (TextView) dialog.findViewById(R.id.txt_msg);
		tv.setText(alertMessage);

		final EditText et = (EditText) dialog.findViewById(R.id.edit_other);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (title.equalsIgnoreCase(getResources().getString(
						R.string.typology_hazard))) {
					// Empty input is refused with a toast, and the dialog stays open until text is
					// entered or Cancel is pressed.
					if (!et.getText().toString().equalsIgnoreCase("")) {
						typo = et.getText().toString();
						dialog.cancel();
					} else
						Toast.makeText(HazardActivity.this, getResources()
								.getString(R.string.enter_typology_value),
								Toast.LENGTH_SHORT).show();
				} else if (title.equalsIgnoreCase(getResources().getString(
						R.string.sources))) {
					if (!et.getText().toString().equalsIgnoreCase("")) {
						sources = et.getText().toString();
						dialog.cancel();
					} else
						Toast.makeText(HazardActivity.this, getResources()
								.getString(R.string.enter_sources_type),
								Toast.LENGTH_SHORT).show();
				} else if (title.equalsIgnoreCase(getResources().getString(
						R.string.accident))) {
					if (!et.getText().toString().equalsIgnoreCase("")) {
						accident = et.getText().toString();
						dialog.cancel();
					} else
						Toast.makeText(HazardActivity.this, getResources()
								.getString(R.string.enter_accident_type),
								Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (title.equalsIgnoreCase(getResources().getString(
						R.string.typology_hazard))) {
					// Cancel moves the spinner back to position 0 without animation and clears the
					// typed text, so save sends that item's label.
					sp_typo.setSelection(0, false);
					typo = "";
				} else if (title.equalsIgnoreCase(getResources().getString(
						R.string.sources))) {
					sp_sources.setSelection(0, false);
					sources = "";
				} else if (title.equalsIgnoreCase(getResources().getString(
						R.string.accident))) {
					sp_accident.setSelection(0, false);
					accident = "";
				}

				dialog.cancel();
			}
		});

		// Copies the dialog window's attributes and stretches the width to match the parent; they
		// are applied just after show().
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);

	}

}
