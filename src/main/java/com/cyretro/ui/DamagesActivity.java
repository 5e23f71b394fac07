/*
 * Runs a damage report screen: the user picks a view type, a damage type and the people involved
 * from three spinners, attaches a photo from the gallery or the camera, and chooses an image size
 * from the settings popup. Tapping send checks the participation flag, validateInput and
 * sizeSelected, shows pd, and posts the report JSON on a background thread. When the server
 * replies with a file name, the photo is moved or re-encoded into the public pictures subfolder
 * under that name. UploadImageToServer then posts it as a Base64 JPEG, scaled to the chosen size
 * and rotated if portrait, and resets the form on success. The photo state (fileUri, fromCamera,
 * isPortrait, originalPath, originalFileName) links the pick, preview and upload steps and is kept
 * across activity recreation through the saved instance state.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretro.R;
import com.cyretro.util.MappersConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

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

public class DamagesActivity extends Activity {

	private Button btn_add_photo;
	private MappersConfig objMappers;
	/**
	 * pd is the non-cancelable upload spinner built in onCreate; it is shown on send and cancelled
	 * when an upload ends in success, failure or an exception.
	 */
	private ProgressDialog pd, progDialog;
	private ImageView imageView, btn_back;
	private ImageView btn_settings;
	private TextView txt_send;
	private Spinner sp_type_view, sp_damage_type, sp_people;
	/**
	 * Each of these is null while its spinner shows the placeholder item; the spinner listeners
	 * set them and validateInput refuses to send while any is null.
	 */
	private String viewType = null, damageType = null, people = null;
	private String responseFromServer = "";
	private String reason;
	private String camPath, camFileName;
	private Bitmap bmp = null;
	private Uri selectedUri = null;
	private Intent pictureActionIntent;
	/**
	 * Set only by a gallery pick: the picked file's name and its parent directory with a trailing
	 * separator. RenameAndSaveImageInMappers uses them as the source file when fromCamera is
	 * false.
	 */
	private String originalFileName = null;
	private String originalPath = null;
	/**
	 * True from the moment the camera is chosen until the capture is cancelled or fails, or the
	 * file has been moved. It decides whether the source file comes from fileUri or from the
	 * gallery path fields.
	 */
	private boolean fromCamera = false;
	private File imageFile;
	/**
	 * The current photo: a file Uri for the camera target or a content Uri from the gallery.
	 * validateInput requires it, and it is cleared after the file is moved and after a successful
	 * image upload.
	 */
	private Uri fileUri = null;
	/**
	 * The hardware back key is ignored until the toolbar back arrow sets this flag.
	 */
	private boolean isBackPressed = false;
	/**
	 * Set together by the size popup; imageSize is "small", "medium" or "large", and sending is
	 * blocked until sizeSelected is true.
	 */
	private boolean sizeSelected = false;
	private String imageSize = "";
	private ImageView btn_damages_help;
	/**
	 * True when the shown photo's EXIF orientation is 90 degrees; the preview is then rotated and
	 * UploadImageToServer rotates the bitmap by 90 before encoding.
	 */
	private boolean isPortrait = false;

	// directory name to store captured images and videos
	private static final String IMAGE_DIRECTORY_NAME = "Mappers";

	/**
	 * onActivityResult treats any request code other than CAMERA_REQUEST as a gallery result.
	 */
	private static final int CAMERA_REQUEST = 0;
	private static final int GALLERY_PICTURE = 1777;

	@Override
	public void onBackPressed() {
		// Only passes the back event on when the toolbar arrow asked for it, so the system back
		// button does nothing here.
		if (isBackPressed) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_damages);
		objMappers = ((MappersConfig) getApplicationContext());
		// The dialog is built once and reused for every send; the background threads only cancel
		// it.
		pd = new ProgressDialog(DamagesActivity.this);
		pd.setTitle(getResources().getString(R.string.damage_upload));
		pd.setMessage(getResources().getString(R.string.damage_upload_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		// Makes sure the pictures subfolder exists before the camera or the rename step writes
		// into it.
		CreateFolder();
		btn_add_photo = (Button) findViewById(R.id.btn_add_photo);
		txt_send = (TextView) findViewById(R.id.txt_send);
		imageView = (ImageView) findViewById(R.id.img_placeholder);

		sp_type_view = (Spinner) findViewById(R.id.sp_view);
		sp_damage_type = (Spinner) findViewById(R.id.sp_damage_type);
		sp_people = (Spinner) findViewById(R.id.sp_people);
		btn_damages_help = (ImageView) findViewById(R.id.btn_damage_help);
		TextView title = (TextView) findViewById(R.id.txt_tab_bar);
		title.setText(getResources().getString(R.string.txt_damages));
		btn_back = (ImageView) findViewById(R.id.img_back);

		btn_settings = (ImageView) findViewById(R.id.btn_settings);
		btn_settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeviceMenu(v);

			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The flag must be set before calling onBackPressed, or the override above would
				// swallow the call.
				isBackPressed = true;
				onBackPressed();
			}
		});

		btn_damages_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(DamagesActivity.this, AboutActivity.class).putExtra("ABOUT", getResources().getString(R.string.about_damages)));

			}
		});

		btn_add_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDialog();
			}
		});

		txt_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The checks run in order (participation, then the required fields, then image
				// size), and each failure shows its own toast or dialog without sending.
				if (objMappers.participationState) {
					if (validateInput()) {
						if (sizeSelected) {
							pd.show();
							try {
								// If no email was ever stored, the literal string "null" is sent
								// as the login email.
								SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
								String email = sp.getString("EmailAddress", "null");
								JSONObject holder = new JSONObject();
								JSONObject jsonDamages = new JSONObject();
								jsonDamages.put("loginemail", email);
								jsonDamages.put("typeofview", viewType);
								jsonDamages.put("typeofdamage", damageType);
								jsonDamages.put("peopleinvolved", people);
								jsonDamages.put("uploadimage", "yes");

								holder.put("mappers", jsonDamages);
								// Returns at once because the work runs on a new thread; pd stays
								// up until that thread reports an outcome.
								UploadDamagesToServer(holder.toString());

							} catch (Exception e) {
							}

						} else {
							Toast.makeText(DamagesActivity.this, getResources().getString(R.string.toast_select_image_size), Toast.LENGTH_SHORT).show();
						}
					}
				} else {

					Toast.makeText(DamagesActivity.this, getResources().getString(R.string.toast_complete_participation), Toast.LENGTH_SHORT).show();
				}

			}
		});

		sp_type_view.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The first item's text equals the R.string.view_type prompt; comparing text
				// case-insensitively maps the prompt back to null, so it cannot pass validation.
				if (!parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.view_type))) {
					viewType = parent.getSelectedItem().toString();
				} else {
					viewType = null;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sp_damage_type.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (!parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.damage_type))) {

					// Choosing the "other" entry opens a free-text dialog; damageType keeps its
					// previous value until that dialog's OK sets it.
					if (parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.other))) {
						AlertDialogOther(getResources().getString(R.string.damage_type), getResources().getString(R.string.damage_type_msg));
					} else {
						damageType = parent.getSelectedItem().toString();
					}
				} else {
					damageType = null;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sp_people.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (!parent.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.people_involved))) {
					people = parent.getSelectedItem().toString();
				} else {
					people = null;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	public void showDeviceMenu(View v) {
		PopupMenu popup = new PopupMenu(DamagesActivity.this, v);
		popup.inflate(R.menu.menu_image_size);
		invalidateOptionsMenu();
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				// Each menu choice marks a size as chosen; any other item id leaves both fields
				// unchanged.
				if (id == R.id.action_small) {

					imageSize = "small";
					sizeSelected = true;

				} else if (id == R.id.action_medium) {

					sizeSelected = true;
					imageSize = "medium";

				} else if (id == R.id.action_large) {

					sizeSelected = true;
					imageSize = "large";

				}

				return false;
			}
		});

		popup.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the capture target and the gallery path in the bundle so the result handler still
		// has them if the activity is recreated while the camera or gallery is in front.
		outState.putParcelable("file_uri", fileUri);
		outState.putBoolean("from_camera", fromCamera);
		outState.putBoolean("is_portrait", isPortrait);
		outState.putString("original_path", originalPath);
		outState.putString("original_file_name", originalFileName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// get the file url
		super.onRestoreInstanceState(savedInstanceState);
		fileUri = savedInstanceState.getParcelable("file_uri");
		fromCamera = savedInstanceState.getBoolean("from_camera");
		isPortrait = savedInstanceState.getBoolean("is_portrait");
		originalPath = savedInstanceState.getString("original_path");
		originalFileName = savedInstanceState.getString("original_file_name");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bmp = null;
	}

	/**
	 * Receiving activity result method will be called after closing the camera
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if the result is capturing Image
		if (requestCode == CAMERA_REQUEST) {
			// With EXTRA_OUTPUT set, the camera writes straight to fileUri, so only the result
			// code matters here and the data intent is not read.
			if (resultCode == RESULT_OK) {
				// successfully captured the image
				// display it in image view
				previewCapturedImage();

			} else if (resultCode == RESULT_CANCELED) {

				// user cancelled Image capture
				fromCamera = false;
				// If an earlier gallery pick exists (originalPath set), fileUri is kept so that
				// photo stays attached; otherwise the aborted capture target is dropped.
				if (originalPath == null) {
					fileUri = null;
				}
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_cancelled_image), Toast.LENGTH_SHORT).show();
			} else {
				// failed to capture image
				fromCamera = false;
				if (originalPath == null) {
					fileUri = null;
				}
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_capture_image), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Gallery branch; a null intent (the pick was backed out) leaves every photo field as
			// it was.
			if (data != null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				fileUri = data.getData();

				// Let's read picked image path using content resolver
				String[] filePath = { MediaStore.Images.Media.DATA };
				// Asks the media provider for the DATA column, the picked image's file system
				// path, which the EXIF read and the later rename both need.
				Cursor cursor = getContentResolver().query(fileUri, filePath, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePath[0]);
				String imgPath = cursor.getString(columnIndex);
				cursor.close();
				Log.v("Mappers", "imgPath: " + imgPath);

				// Now we need to set the GUI ImageView data with data read from
				// the picked file.
				if (imgPath != null) {
					fromCamera = false;

					try {
						Bitmap d = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);

						// Scales the preview to 512 pixels wide and keeps the aspect ratio; for
						// example, 4000x3000 gives nh = 3000 * 512 / 4000 = 384.
						int nh = (int) (d.getHeight() * (512.0 / d.getWidth()));
						Bitmap scaled = Bitmap.createScaledBitmap(d, 512, nh, true);
						imageView.setImageBitmap(scaled);

					} catch (IOException e) {
						e.printStackTrace();
					}

					imageView.setPadding(0, 0, 0, 0);

					// Resets the rotation and the portrait flag first, so a portrait state left by
					// an earlier photo does not carry over to this one.
					imageView.setRotation(0);
					isPortrait = false;
					Log.v("MAPPERS", "Rotation: " + getExifRotation(imgPath));
					if (getExifRotation(imgPath) == 90) {
						Log.v("MAPPERS", "PORTRAIT MODE");
						imageView.setRotation(90);
						isPortrait = true;
					}
					// split the picked path into file name and parent directory
					String[] parsePath = imgPath.split(Pattern.quote("/"));
					String fileName = parsePath[parsePath.length - 1];
					String filePathString = "";
					for (int i = 0; i < parsePath.length - 1; i++) {
						filePathString = filePathString + parsePath[i] + File.separator;
					}

					originalFileName = fileName;
					originalPath = filePathString;
				}
			}
		}
	}

	/**
	 * Shows the captured file as a preview, decoded at one eighth of each dimension (inSampleSize
	 * 8 turns 4000x3000 into about 500x375), and sets isPortrait from its EXIF tag. Any error is
	 * only logged, leaving the view unchanged.
	 */
	private void previewCapturedImage() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image as it throws OutOfMemory Exception for larger
			// images. 
			options.inSampleSize = 8;
			BitmapFactory.decodeFile(fileUri.getPath());
			final Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);
			Log.v("MAPPERS", "Robin FILEURI: " + fileUri.getPath());

			imageView.setImageBitmap(bitmap);
			imageView.setPadding(0, 0, 0, 0);

			imageView.setRotation(0);
			isPortrait = false;
			Log.v("MAPPERS", "Rotation: " + getExifRotation(fileUri.getPath()));
			if (getExifRotation(fileUri.getPath()) == 90) {
				Log.v("MAPPERS", "PORTRAIT MODE");
				imageView.setRotation(90);
				isPortrait = true;
			}
		} catch (Exception e) {
			Log.v("MAPPERS", "Exception: " + e.toString());
		}
	}

	/**
	 * Maps the EXIF orientation tag to degrees. A missing tag, an unparseable value, any other
	 * orientation (such as the mirrored ones) or any exception all give 0. Callers here only act
	 * on 90.
	 */
	public static int getExifRotation(String imgPath) {
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if (!TextUtils.isEmpty(rotationAmount)) {
				int rotationParam = Integer.parseInt(rotationAmount);
				switch (rotationParam) {
				case ExifInterface.ORIENTATION_NORMAL:
					return 0;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
				}
			} else {
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Sets camPath and creates the pictures subfolder with a single-level mkdir; a failure to
	 * create it is silently ignored.
	 */
	private void CreateFolder() {

		try {
			camPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "/Mappers/";
			File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "/Mappers");
			if (!f.exists()) {
				f.mkdir();
				camPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "/Mappers/";
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Lets the user choose the photo source: the positive button opens the gallery picker and the
	 * negative button opens the camera.
	 */
	private void startDialog() {

		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(DamagesActivity.this);
		myAlertDialog.setTitle(getResources().getString(R.string.upload_picture));
		myAlertDialog.setMessage(getResources().getString(R.string.upload_picture_msg));

		myAlertDialog.setPositiveButton(getResources().getString(R.string.gallery), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				pictureActionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pictureActionIntent, GALLERY_PICTURE);

			}

		});

		myAlertDialog.setNegativeButton(getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// Set before launching the camera so the later rename takes its source from
				// fileUri rather than from the gallery path fields.
				fromCamera = true;
				captureImage();

			}
		});

		myAlertDialog.show();
	}

	/*
	 * Capturing Camera Image will lauch camera app requrest image capture
	 */
	private void captureImage() {
		// The camera app is told to write the full image to a new file in the pictures subfolder;
		// if that file cannot be prepared, the capture is not started.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_capture_image), Toast.LENGTH_SHORT).show();
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		// start the image capture Intent
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * Creating file uri to store image/video
	 */
	public Uri getOutputMediaFileUri(int type) {
		// Returns null when the storage folder could not be created, which captureImage turns into
		// a failure toast.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	public static final int MEDIA_TYPE_IMAGE = 1;

	/*
	 * returning image / video
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Mappers", "Oops! Failed create " + "Mappers" + " directory");
				return null;
			}
		}
		
		File mediaFile = null;
		
		// Create a media file name
		String timeStamp = String.valueOf(System.currentTimeMillis());
		
			
		mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
		return mediaFile;
	}

	/**
	 * Checks the fields in a fixed order (view, damage type, people, photo). Only the first
	 * missing one gets an alert before it returns false, and any exception during the checks falls
	 * through to true.
	 */
	private boolean validateInput() {

		try {

			if (viewType == null) {
				showAlertDialog(getResources().getString(R.string.view_missing), getResources().getString(R.string.view_missing_msg));
				return false;
			}
			if (damageType == null) {
				showAlertDialog(getResources().getString(R.string.damage_type_missing), getResources().getString(R.string.damage_type_missing_msg));
				return false;
			}

			if (people == null) {
				showAlertDialog(getResources().getString(R.string.people_missing), getResources().getString(R.string.people_missing_msg));
				return false;
			}
			if (fileUri == null) {
				showAlertDialog(getResources().getString(R.string.photo_missing), getResources().getString(R.string.photo_missing_msg));
				return false;
			}

		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Posts the report JSON on a new thread with a 10 second socket read timeout. The reply is
	 * read as {"mappers":{"dataupload":..., "filename" or "reason"}}. On "successful", the rename
	 * and the image upload run on this same background thread, so pd stays up through both
	 * requests.
	 */
	private void UploadDamagesToServer(final String JSON) {
		Log.v("MAPPERS", "JSON: " + JSON);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {

					StringEntity se = new StringEntity(JSON);

					// Set up the post parameters
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://upload-host.example/mappersc/crowddamages.php");

					// Set up the headers
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");

					// Set up the string entity received from the caller
					httppost.setEntity(se);

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					String responseBody = EntityUtils.toString(response.getEntity());

					Log.v("MAPPERS", "RESPONSE: " + responseBody);
					JSONObject responseObj = new JSONObject(responseBody);
					responseFromServer = responseObj.getJSONObject("mappers").getString("dataupload");
					Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

					// A status that is neither "successful" nor "failed" matches no branch, so
					// nothing is shown and pd is not cancelled.
					if (responseFromServer.equalsIgnoreCase("successful")) {

						String filename = responseObj.getJSONObject("mappers").getString("filename");

						// Both branches move the file; the camera branch also clears bmp and the
						// camera flag afterwards.
						if (fromCamera) {
							RenameAndSaveImageInMappers(filename);
							bmp = null;
							fromCamera = false;
						} else if (!fromCamera) {
							RenameAndSaveImageInMappers(filename);
						}

					} else if (responseFromServer.equalsIgnoreCase("failed")) {

						// Stored in a field so the UI-thread runnable below can read it.
						reason = responseObj.getJSONObject("mappers").getString("reason");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.cancel();
								showAlertDialog("Damage Upload Failed", "Damage upload failed due to " + reason);

							}
						});

					}

				} catch (final Exception e) {
					pd.cancel();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAlertDialog("No Internet Connectivity", "Sorry there is no internet connectivity. Please try again later. " + e.toString());

						}
					});
				}

			}
		});
		t.start();
	}

	/**
	 * Runs on the background thread of UploadDamagesToServer. It decodes the whole file, scales by
	 * 0.25 for "small" or 0.5 for "medium" (any other value keeps full size), and rotates by 90 if
	 * portrait. It then encodes the result as a quality-100 JPEG in Base64 and posts it with the
	 * file name and type "damages". For example, a 4000x3000 portrait photo at "small" becomes
	 * 1000x750 and then 750x1000 after rotation.
	 */
	private void UploadImageToServer(File file) {

		try {

			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

			// Scaling comes before rotation, so the rotation works on the smaller bitmap.
			if (isPortrait) {

				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				if (imageSize.equalsIgnoreCase("small")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), true);
					Log.v("MAPPERS", "Small Size: " + bitmap.getWidth() + " " + bitmap.getHeight());

					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				} else if (imageSize.equalsIgnoreCase("medium")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);
					Log.v("MAPPERS", "Medium Size: " + bitmap.getWidth() + " " + bitmap.getHeight());

					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				} else {
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} else {
				if (imageSize.equalsIgnoreCase("small")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), true);
					Log.v("MAPPERS", "Small Size: " + bitmap.getWidth() + " " + bitmap.getHeight());
				} else if (imageSize.equalsIgnoreCase("medium")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);
					Log.v("MAPPERS", "Medium Size: " + bitmap.getWidth() + " " + bitmap.getHeight());
				}

			}

			Log.v("Mappers", "UploadFIlePath: " + file.getAbsolutePath());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			String encodedString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			JSONObject holder = new JSONObject();
			JSONObject jsonImage = new JSONObject();
			jsonImage.put("imageupload", encodedString);
			jsonImage.put("filename", file.getName());
			jsonImage.put("type", "damages");
			holder.put("mappers", jsonImage);

			StringEntity se = new StringEntity(holder.toString());

			// Set up the post parameters
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutSocket = 10000;

			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost("https://upload-host.example/mappersc/imageupload.php");

			// Set up the headers
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");

			// Set up the string entity received from the caller
			httppost.setEntity(se);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			String responseBody = EntityUtils.toString(response.getEntity());

			Log.v("MAPPERS", "RESPONSE: " + responseBody);
			JSONObject responseObj = new JSONObject(responseBody);
			// This reply reports its status under "imageupload", not under the "dataupload" key
			// used by the report request.
			responseFromServer = responseObj.getJSONObject("mappers").getString("imageupload");
			Log.v("MAPPERS", "RESPONSE: " + responseFromServer);

			if (responseFromServer.equalsIgnoreCase("successful")) {

				// Clearing fileUri means the next send needs a new photo.
				fileUri = null;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// UI-thread reset after success: the placeholder image comes back with
						// padding, the photo fields are cleared, the spinners return to their
						// first item, and the size must be chosen again.
						pd.cancel();
						showAlertDialog(getResources().getString(R.string.damage_upload_successful), getResources().getString(R.string.damage_upload_successful_msg));
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.photoplaceholdericon));
						imageView.setScaleType(ScaleType.FIT_CENTER);
						imageView.setPadding(20, 20, 20, 20);
						bmp = null;
						originalFileName = null;
						originalPath = null;

						sp_type_view.setSelection(0);
						sp_damage_type.setSelection(0);
						sp_people.setSelection(0);
						sizeSelected = false;
						imageSize = "";

					}
				});

			} else if (responseFromServer.equalsIgnoreCase("failed")) {

				reason = responseObj.getJSONObject("mappers").getString("reason");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.cancel();
						showAlertDialog(getResources().getString(R.string.damage_upload_failed), getResources().getString(R.string.damage_upload_failed_msg) + " " + reason);

					}
				});
			}

		} catch (final Exception e) {
			Log.v("MAPPERS", "Exception: " + e.toString());
			pd.cancel();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));

				}
			});
		}

	}

	/**
	 * Fallback used when the move fails: it writes the decoded bitmap as a quality-100 JPEG into
	 * the pictures subfolder under the server's name, tells the media scanner, then uploads that
	 * new file. A name that would land outside the folder throws IllegalArgumentException before
	 * anything is written.
	 */
	private void saveImageInMappers(Bitmap bitmap, String fileName) {

		OutputStream fOut = null;
		String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "/Mappers";

		String s = fileName + ".jpg";
		File file = new File(imagePath, s);
		if (!isInsideFolder(new File(imagePath), file)) {
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		}

		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Broadcasting the scan request makes the new file show up in the device's media
		// collection.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

		UploadImageToServer(file);
	}

	/**
	 * Takes the source file from the camera target or the gallery path and moves it to "<server
	 * name>.jpg" in the pictures subfolder. The photo fields are cleared before uploading. If the
	 * move fails, the file is re-encoded through saveImageInMappers instead.
	 */
	private void RenameAndSaveImageInMappers(String fileName) {

		String s = fileName + ".jpg";
		File f = null;
		if (fromCamera) {
			f = new File(fileUri.getPath());

		} else {
			f = new File(originalPath, originalFileName);
		}

		Log.v("MAPPERS", "File NAME: " + f.getAbsolutePath());
		String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Mappers";
		File f2 = new File(imagePath, s);
		// The server-supplied name is checked so it cannot point outside the folder, for example
		// with a name such as "../x".
		if (!isInsideFolder(new File(imagePath), f2)) {
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		}
		// renameTo returns false rather than throwing, for example when source and target are on
		// different file systems; that result picks the fallback below.
		boolean renamed = f.renameTo(f2);
		Log.v("MAPPERS", "File renamed: " + renamed);
		boolean deleted = renamed && f.delete();
		Log.v("MAPPERS", "File Deleted:" + deleted);
		fileUri = null;
		selectedUri = null;
		fromCamera = false;

		if (renamed) {
			UploadImageToServer(f2);
		} else {
			saveImageInMappers(BitmapFactory.decodeFile(f.getAbsolutePath()), fileName);
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so that "/p/dir2/x" does not count as inside "/p/dir". The folder itself is not inside
	 * itself, and any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * Displays alert dialog
	 */
	private void showAlertDialog(String title, String msg) {

		// Builds dialogs, so it must run on the UI thread; the background upload code reaches it
		// through runOnUiThread.
		AlertDialog.Builder builder1 = new AlertDialog.Builder(DamagesActivity.this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alertBox = builder1.create();
		alertBox.show();
	}

	/**
	 * Free-text prompt for a custom damage type. OK with empty text only shows a toast and keeps
	 * the dialog open. Cancel sets the spinner back to its first item and sets damageType to an
	 * empty string.
	 */
	private void AlertDialogOther(String title, String alertMessage) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_other);
		dialog.setTitle(title);

		TextView tv = (TextView) dialog.findViewById(R.id.txt_msg);
		tv.setText(alertMessage);

		final EditText et = (EditText) dialog.findViewById(R.id.edit_other);

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!et.getText().toString().equalsIgnoreCase("")) {
					damageType = et.getText().toString();
					dialog.cancel();

				} else {
					Toast.makeText(DamagesActivity.this, getResources().getString(R.string.enter_damage_type_value), Toast.LENGTH_SHORT).show();
				}

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sp_damage_type.setSelection(0, false);
				damageType = "";
				dialog.cancel();

			}
		});

		// stretch the dialog to full width
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the dialog window's current attributes so that only the width and height change;
		// the result is applied after show().
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);

	}
}
