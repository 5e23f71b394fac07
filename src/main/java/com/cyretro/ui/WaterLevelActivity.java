/*
 * Collects a water height and a photo, then reports them to a server in two HTTP POSTs. The send
 * button posts the height with the login email from a background thread; when the server answers
 * successful with a file name, the chosen photo is moved into Pictures/Mappers under that name (or
 * re-encoded there if moving fails), then resized, possibly rotated, Base64-encoded and posted as
 * a second request. Photo choice goes through startDialog into either the camera, whose output
 * file captureImage fixes in advance, or the gallery. onActivityResult then records fileUri,
 * fromCamera, isPortrait and the original path, which the upload steps read later. A successful
 * image upload clears the form and the size choice.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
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

public class WaterLevelActivity extends Activity
{
	private EditText edit_waterheight;
	private Button btn_add_photo;
	private ImageView btn_waterlevel_help,btn_send;
	private  ImageView btn_back;
	private ImageView btn_settings;

	private Intent pictureActionIntent = null;
	private String waterLevel;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult treats CAMERA_REQUEST
	 * specially and reads every other code as a gallery pick.
	 */
	private static final int CAMERA_REQUEST = 0;
	private static final int GALLERY_PICTURE = 1;

	private ImageView imageView;
	private Uri selectedUri = null;
	/**
	 * Directory (with trailing separator) and name of a gallery-picked image, split in
	 * onActivityResult; RenameAndSaveImageInMappers joins them back to find the file to move. They
	 * survive a cancelled camera attempt and are cleared only after a successful image upload.
	 */
	private String originalFileName=null;
	private String originalPath=null;
	/**
	 * Written on the upload thread and read by runnables posted to the UI thread.
	 */
	private String responseFromServer = "";
	/**
	 * Holds a decoded photo only when moving the file failed; saveImageInMappers encodes it, and
	 * RenameAndSaveImageInMappers reads null as a successful move.
	 */
	private Bitmap bmp = null;
	private String reason;
	private MappersConfig objMappers;
	/**
	 * Non-cancelable spinner shown on send; it is dismissed by the outcome of the upload chain or
	 * by an error.
	 */
	private ProgressDialog pd;
	/**
	 * Set only by the on-screen back image, so onBackPressed ignores the system back key.
	 */
	private boolean isBackPressed = false;
	private static final String IMAGE_DIRECTORY_NAME = "Mappers";
	/**
	 * The selected photo: the camera's output file or the gallery content URI. validateInput
	 * treats null as no photo.
	 */
	private Uri fileUri = null;
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Chooses the source file in RenameAndSaveImageInMappers: the camera file at fileUri, or
	 * originalPath plus originalFileName.
	 */
	private boolean fromCamera = false;
	/**
	 * Set by the settings popup; sending is refused until a size is picked, and both fields are
	 * reset after each successful image upload.
	 */
	private boolean sizeSelected = false;
	private String imageSize = "";
	private boolean isUploaded = false;
	/**
	 * True when the photo's EXIF orientation is 90 degrees; UploadImageToServer then rotates the
	 * pixels by 90 before encoding.
	 */
	private boolean isPortrait = false;

	@Override
	public void onBackPressed(){
		// A system back press arrives with the flag false and is dropped; the back image sets it
		// first so the call finishes the activity.
		if(isBackPressed){
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
        
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_water_level);

		// The application object is cast to MappersConfig; its participationState gates the send
		// button.
		objMappers = (MappersConfig)getApplicationContext();

		pd = new ProgressDialog(WaterLevelActivity.this);
		pd.setTitle(getResources().getString(R.string.water_level_progress));
		pd.setMessage(getResources().getString(R.string.water_level_progress_msg));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		// Makes sure Pictures/Mappers exists before any photo is stored there.
		CreateFolder();

		edit_waterheight = (EditText)findViewById(R.id.edit_waterheight);
		imageView = (ImageView) findViewById(R.id.img_placeholder);
		btn_add_photo = (Button)findViewById(R.id.btn_add_photo);
		btn_waterlevel_help = (ImageView)findViewById(R.id.btn_waterlevel_help);
		btn_send = (ImageView)findViewById(R.id.btn_send);
		btn_back = (ImageView)findViewById(R.id.img_back);
		btn_settings = (ImageView)findViewById(R.id.btn_settings);


		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isBackPressed = true;
				onBackPressed();
			}
		});

		((TextView)findViewById(R.id.txt_tab_bar)).setText(getResources().getString(R.string.txt_water_level));

		btn_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showDeviceMenu(v);
			}
		});

		btn_add_photo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startDialog();
			}
		});

		btn_waterlevel_help.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(WaterLevelActivity.this,AboutActivity.class)
						.putExtra("ABOUT",getResources().getString(R.string.about_water_level)));
			}
		});

		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: participation, then height and photo, then image size; each
				// failure shows its own message and nothing is sent.
				if(objMappers.participationState){
					if(validateInput()){
						if(sizeSelected){
							// The spinner stays up while the background chain runs;
							// UploadDamagesToServer and UploadImageToServer cancel it.
							pd.show();
							try {
								// Falls back to the literal text null when no email has been
								// stored.
								String email = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("EmailAddress", "null");
								JSONObject holder = new JSONObject();
								JSONObject jsonWaterLevel = new JSONObject();
								jsonWaterLevel.put("loginemail",email);
								jsonWaterLevel.put("waterheight", waterLevel);
								jsonWaterLevel.put("uploadimage", "yes");
								// Payload shape is
								// {"mappers":{"loginemail":...,"waterheight":...,"uploadimage":"yes"}}.
								holder.put("mappers", jsonWaterLevel);
								UploadDamagesToServer(holder.toString());
							} catch (Exception e) {
							}
						}else{
							Toast.makeText(WaterLevelActivity.this,getResources().getString(R.string.toast_select_image_size),Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(WaterLevelActivity.this,getResources().getString(R.string.toast_complete_participation_water),Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Pops up the image-size menu from the settings button; the chosen size is read later by
	 * UploadImageToServer to pick a scale factor.
	 */
	public void showDeviceMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.inflate(R.menu.menu_image_size);
		invalidateOptionsMenu();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Any other item leaves both the size and the flag untouched.
				int id = item.getItemId();
				if (id == R.id.action_small) {
					imageSize = "small";
					sizeSelected = true;
				}else if (id == R.id.action_medium) {
					imageSize = "medium";
					sizeSelected = true;
				}else if (id == R.id.action_large) {
					imageSize = "large";
					sizeSelected = true;
				}
				return false;
			}
		});
		popup.show();
	}


	/**
	 * Saves the camera target and photo details, because the system can recreate this activity
	 * while the camera is open, and the result must still find its file.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("file_uri", fileUri);
		outState.putBoolean("from_camera", fromCamera);
		outState.putBoolean("is_portrait", isPortrait);
		outState.putString("original_path", originalPath);
		outState.putString("original_file_name", originalFileName);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// get the file url
		fileUri = savedInstanceState.getParcelable("file_uri");
		fromCamera = savedInstanceState.getBoolean("from_camera");
		isPortrait = savedInstanceState.getBoolean("is_portrait");
		originalPath = savedInstanceState.getString("original_path");
		originalFileName = savedInstanceState.getString("original_file_name");

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		bmp = null;
	}

	/**
	 * Request code CAMERA_REQUEST is the camera result; any other code is handled as a gallery
	 * pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				// successfully captured the image
				previewCapturedImage();
			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				fromCamera = false;
				// A cancelled or failed capture clears fileUri only when no gallery photo was
				// picked before; otherwise fileUri stays non-null so validation passes, and with
				// fromCamera false the upload uses the earlier gallery file.
				if (originalPath == null) {
					fileUri = null;
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_cancelled_image), Toast.LENGTH_SHORT)
						.show();
			} else {
				// failed to capture image
				fromCamera = false;
				if (originalPath == null) {
					fileUri = null;
				}
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.failed_capture_image), Toast.LENGTH_SHORT)
						.show();
			}
		}else{
			// When an Image is picked
			if (data != null) {
				// Get the Image from data

				fileUri = data.getData();

				// Resolves the content URI to a file path through the MediaStore DATA column; the
				// path is needed for reading EXIF and for moving the file later.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Get the cursor
				Cursor cursor = getContentResolver().query(fileUri,
						filePathColumn, null, null, null);
				// Move to first row
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String imgPath = cursor.getString(columnIndex);
				cursor.close();

				// With a null path all photo state stays as it was, except that fileUri already
				// holds the new URI.
				if (imgPath != null) {
					fromCamera = false;
					try {
						Bitmap picked = MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileUri);

						int height = picked.getHeight();
						int width = picked.getWidth();
						int newWidth = 512;
						// Scales the preview to 512 pixels wide, keeping the aspect ratio:
						// 2048x1536 becomes 512x384.
						int newHeight = (int) (height * ((double) newWidth / width));

						Bitmap scaled = Bitmap.createScaledBitmap(picked, newWidth, newHeight, true);
						imageView.setImageBitmap(scaled);
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageView.setPadding(0, 0, 0, 0);
					imageView.setRotation(0);
					isPortrait = false;
					Log.v("MAPPERS", "Exif: " + getExifRotation(imgPath));
					// Only a 90-degree EXIF tag counts as portrait; 180 and 270 leave the view
					// unrotated and isPortrait false.
					if (getExifRotation(imgPath) == 90) {
						Log.v("MAPPERS", "PORTRAIT MODE");
						imageView.setRotation(90);
						isPortrait = true;
					}
					Log.v("Mappers", "imgPath: " + imgPath);

					// Splits the path into the file name and its directory with a trailing
					// separator: /sdcard/DCIM/a.jpg gives a.jpg and /sdcard/DCIM/, the empty first
					// segment restoring the leading slash.
					String[] fileNameSegments = imgPath.split (Pattern.quote ("/"));

					String fileName = fileNameSegments[fileNameSegments.length-1];
					String filePath = "";
					for (int i = 0; i < fileNameSegments.length-1; i++)
					{
						filePath += fileNameSegments[i] + File.separator;
					}

					originalFileName = fileName;
					originalPath = filePath;
				}

			}
		}
	}

	/**
	 * Display image from a path to ImageView
	 */
	private void previewCapturedImage() {
		// Reads the camera output back from fileUri at one eighth of each dimension, so 4000x3000
		// becomes 500x375, for the preview only; the upload decodes the file again.
		try {
			// bitmap factory
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image as it throws OutOfMemory Exception for larger
			// images
			options.inSampleSize = 8;

			BitmapFactory.decodeFile(fileUri.getPath());

			Bitmap bm = BitmapFactory.decodeFile(fileUri.getPath(), options);

			Log.v("MAPPERS","Sam FILEURI: "+fileUri.getPath());

			imageView.setImageBitmap(bm);

			imageView.setPadding(0, 0, 0, 0);

			imageView.setRotation(0);
			isPortrait = false;
			Log.v("MAPPERS", "Rotation: " + getExifRotation(fileUri.getPath()));
			// Same portrait rule as the gallery branch: only 90 degrees rotates the view and sets
			// isPortrait.
			if (getExifRotation(fileUri.getPath()) == 90) {
				Log.v("MAPPERS", "PORTRAIT MODE");
				imageView.setRotation(90);
				isPortrait = true;
			}

		} catch (Exception e) {
			// Any failure only logs; the view keeps whatever image it had.
			Log.v("MAPPERS","Exception: "+e.toString());
		}
	}

	/**
	 * Maps the EXIF orientation tag to degrees: the normal, 90, 180 and 270 tag values give 0, 90,
	 * 180 and 270. A missing tag, any other value such as a flip, or an unreadable file gives 0.
	 */
	public static int getExifRotation (String imgPath) {
		try {
			ExifInterface exif = new ExifInterface (imgPath);
			String rotationAmount = exif.getAttribute (ExifInterface.TAG_ORIENTATION);
			Log.v("MAPPERS", "Rotation Amount: " + rotationAmount);
			if (!TextUtils.isEmpty (rotationAmount)) {
				int rotationParam = Integer.parseInt (rotationAmount);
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
			} else 	{
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Launches the camera app to capture an image
	 */
	private void captureImage() {
		// Fixes the output file before launching the camera, so the full-size photo lands at a
		// known path that onActivityResult can read through fileUri.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		// If the folder cannot be created, no camera is launched.
		if(fileUri == null){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed_capture_image), Toast.LENGTH_SHORT).show();
			return;
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

		// start the image capture Intent
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	// creating a file Uri for the captured image
	public Uri getOutputMediaFileUri(int type) {
		// Wraps the file as a file URI, or returns null when no file could be prepared.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	// returning image file
	private static File getOutputMediaFile(int type) {
		// Builds Pictures/Mappers/<current milliseconds>.jpg, creating the folder if needed, so
		// each capture gets a new name; returns null if the folder cannot be created.
		File mediaStorageDir = new File(
		Environment.getExternalStoragePublicDirectory(Environment
			.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

    	// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		File mediaFile;

		mediaFile = new File(mediaStorageDir.getPath() + File.separator
		+ String.valueOf(System.currentTimeMillis())
				+ ".jpg");

		return mediaFile;
	}

	private void CreateFolder(){
	 	try{
	 		// File collapses the doubled slash before Mappers, so this is the same folder
	 		// getOutputMediaFile uses; any failure here is ignored.
	 		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+"/Mappers");
	 		if(!f.exists()){
	 			f.mkdir();
	    	}
	 	}catch(Exception e){
	   	}
	 }

	/**
	 * Offers gallery on the positive button and camera on the negative button; results arrive in
	 * onActivityResult under GALLERY_PICTURE or CAMERA_REQUEST.
	 */
	private void startDialog()
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
    
		myAlertDialog.setTitle(getResources().getString(R.string.upload_picture));
		myAlertDialog.setMessage(getResources().getString(R.string.upload_picture_msg));
    
		myAlertDialog.setPositiveButton(getResources().getString(R.string.gallery),
		    new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface arg0, int arg1)
		        {
		            pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		            startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
		        }
		    });
    
		myAlertDialog.setNegativeButton("Camera",
		    new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface arg0, int arg1)
		        {
		            // Set before launching so RenameAndSaveImageInMappers later takes the camera
		            // file; onActivityResult resets it if the capture is cancelled or fails.
		            fromCamera = true;

		            captureImage();
		        }
		    });
    
		myAlertDialog.show();
	}

	/**
	 * Stores the typed height in waterLevel for the send handler and checks height first, then
	 * photo, showing one alert for the first missing item. Only emptiness is checked; the text is
	 * sent as typed.
	 */
	private boolean validateInput()
	{
		try{
			//Get the values in the text boxes and store them
			waterLevel = edit_waterheight.getText().toString();

			//Check if the water level or the photo is missing and prompt the user if it is
			if (waterLevel.equalsIgnoreCase ("")){

				//Launch dialog to prompt that there is something wrong with the input
				showAlertDialog (getResources().getString(R.string.water_missing), getResources().getString(R.string.water_missing_msg));
				return false;
			}else if(fileUri == null){
				showAlertDialog (getResources().getString(R.string.photo_missing), getResources().getString(R.string.photo_missing_msg_water));
				return false;
			}
			return true;
		}catch(Exception e){
		}

		return true;
	}
	
	/**
	 * Posts the height record on a new thread, since network calls are not allowed on the UI
	 * thread. On success, the rest of the chain (move or copy, then image upload) runs on this
	 * same thread, and UI changes go through runOnUiThread.
	 */
	private void UploadDamagesToServer(final String JSON)
	{
		Log.v("MAPPERS","JSON: "+JSON);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
		    	try
		    	{
		    		StringEntity se = new StringEntity(JSON); 

					
					//Sets a timeout for any response from the server
					HttpParams httpParameters = new BasicHttpParams();
					// Read timeout of 10000 ms, i.e. 10 seconds without data; no connection
					// timeout is set here.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
	
					// URL of some external PHP file in server
		            HttpPost httppost = new HttpPost("https://mappers-server.example/mappersc/waterlevel.php");
		            
		            
		            httppost.setHeader("Accept", "application/json");
		            httppost.setHeader("Content-type", "application/json");

		            
		            httppost.setEntity(se);
		            
		            HttpResponse response = httpclient.execute(httppost);
		            
		            String responseBody = EntityUtils.toString(response.getEntity());
					Log.v("MAPPERS","RESPONSE: "+responseBody);
		            
		          //Create a json object from the string received from the server
					JSONObject json = new JSONObject(responseBody);
						
						//Retrieve response id from the file
						responseFromServer = json.getJSONObject("mappers").getString("dataupload");
						Log.v("MAPPERS","RESPONSE: "+responseFromServer);
						
						// The reply is read as {"mappers":{"dataupload":...}}; successful must
						// come with filename, and failed with reason.
						if(responseFromServer.equalsIgnoreCase("successful")){
                                String filename = json.getJSONObject("mappers").getString("filename");
                                Log.v("Mappers", "Filename from server: "+filename);
                                // Both sources go through the same rename; the branches differ
                                // only in which leftover field they clear.
                                if(fromCamera){
                                    RenameAndSaveImageInMappers(filename);
                                    bmp = null;
                                }else{

                                    RenameAndSaveImageInMappers(filename);
									selectedUri = null;
                                }

						}else if(responseFromServer.equalsIgnoreCase("failed")){
							// reason is a field so the UI-thread runnable can read it.
							reason = json.getJSONObject("mappers").getString("reason");
						Runnable t = new Runnable() {
							@Override
							public void run() {
								pd.cancel();
								showAlertDialog(getResources().getString(R.string.water_failed),getResources().getString(R.string.water_failed_msg)+" "+reason);
							}
						};
							runOnUiThread(t);

						}
						
		    	}catch(Exception e){
		    		// Network errors, non-JSON replies, missing keys and a rejected file name all
		    		// land here and show the no-internet alert.
		    		pd.cancel();
			    	Runnable t = new Runnable() {
						@Override
						public void run() {
							showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));		
						}
					};
					runOnUiThread(t);
		    	}
			}
			
		});
		t.start();
	}
	
	/**
	 * Runs on the caller's background thread. Decodes the stored file subsampled and scales it by
	 * imageSize (small 0.25, medium 0.5, anything else unscaled). It rotates 90 degrees clockwise
	 * when isPortrait, then posts it as quality-100 JPEG in Base64 with the file name and type
	 * waterlevel.
	 */
	private void UploadImageToServer(File file)
	{
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();

			// downsizing image as it throws OutOfMemory Exception for larger
			// images
			options.inSampleSize = 3;

			Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(),options);

            if(isPortrait){
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                if(imageSize.equalsIgnoreCase("small")){
                    float percent = (float) 0.25;
                    // A 1000x750 decode becomes 250x187, since the fraction is dropped, then
                    // 187x250 after rotation.
                    bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*percent), (int)(bm.getHeight()*percent), true);
                    Log.v("MAPPERS", "Small Size: "+bm.getWidth()+" "+bm.getHeight());
                    bm = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(),bm.getHeight(), matrix, true);
                }else if(imageSize.equalsIgnoreCase("medium")){
                    float percent = (float) 0.5;
                    bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*percent), (int)(bm.getHeight()*percent), true);
                    Log.v("MAPPERS", "Medium Size: "+bm.getWidth()+" "+bm.getHeight());
                    bm = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(),bm.getHeight(), matrix, true);
                }else{
                    // Large, or no recognised size: rotated at its decoded size.
                    bm = Bitmap.createBitmap(bm, 0, 0,bm.getWidth(),bm.getHeight(), matrix, true);
                }
            }else{
                // A landscape photo at large size keeps the decoded bitmap as it is.
                if(imageSize.equalsIgnoreCase("small")){
                    float percent = (float) 0.25;
                    bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*percent), (int)(bm.getHeight()*percent), true);
                    Log.v("MAPPERS", "Small Size: "+bm.getWidth()+" "+bm.getHeight());
                }else if(imageSize.equalsIgnoreCase("medium")){
                    float percent = (float) 0.5;
                    bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*percent), (int)(bm.getHeight()*percent), true);
                    Log.v("MAPPERS", "Medium Size: "+bm.getWidth()+" "+bm.getHeight());
                }
            }



			Log.v("Mappers", "UploadFIlePath: "+file.getAbsolutePath());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			// Base64.DEFAULT inserts line breaks, which travel escaped inside the JSON string.
			String encodedString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			JSONObject holder = new JSONObject();
			JSONObject jsonImage = new JSONObject();
			Log.v("MAPPERS", "FILENAME: "+file.getName());
			jsonImage.put("imageupload", encodedString);
			// The server-assigned name plus .jpg, since the file was stored under that name.
			jsonImage.put("filename", file.getName());
			jsonImage.put("type", "waterlevel");

			holder.put("mappers", jsonImage);

			StringEntity se = new StringEntity( holder.toString());

			//Sets a timeout for any response from the server
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// URL of some external PHP file in server
			HttpPost httppost = new HttpPost("https://mappers-server.example/mappersc/imageupload.php");

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");


			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);

			String responseBody = EntityUtils.toString(response.getEntity());
			Log.v("MAPPERS","RESPONSE: "+responseBody);

			//Create a json object from the string received from the server
			JSONObject json = new JSONObject(responseBody);

			//Retrieve response id from the file
			responseFromServer = json.getJSONObject("mappers").getString("imageupload");
			Log.v("MAPPERS","RESPONSE: "+responseFromServer);

			// On success the form is reset on the UI thread, including the size choice, so the
			// next report needs a new height, photo and size.
			if(responseFromServer.equalsIgnoreCase("successful")){

				Runnable t = new Runnable() {
					@Override
					public void run() {
						pd.cancel();
						edit_waterheight.setText("");
						imageView.setImageDrawable(getResources().getDrawable(R.drawable.photoplaceholdericon));
						imageView.setPadding(20, 20, 20, 20);
						bmp = null;
						originalFileName = null;
						originalPath = null;
						sizeSelected = false;
						imageSize = "";

					}
				};
				runOnUiThread(t);

			}else if(responseFromServer.equalsIgnoreCase("failed")){
				reason = json.getJSONObject("mappers").getString("reason");
				Runnable t = new Runnable() {
					@Override
					public void run() {
						pd.cancel();
						showAlertDialog(getResources().getString(R.string.water_failed),getResources().getString(R.string.water_failed_msg)+" "+reason);
					}
				};
				runOnUiThread(t);

			}
		}catch (Exception e){
			// As in UploadDamagesToServer, any failure shows the no-internet alert.
			pd.cancel();
			Runnable t = new Runnable() {
				@Override
				public void run() {
					showAlertDialog(getResources().getString(R.string.no_internet), getResources().getString(R.string.no_internet_msg));
				}
			};
			runOnUiThread(t);
		}

	}

	/**
	 * Used when moving the file failed: writes bmp as quality-100 JPEG to
	 * Pictures/Mappers/<filename>.jpg, asks the media scanner to index it, then uploads it. A name
	 * that resolves outside the folder throws IllegalArgumentException, which the caller's catch
	 * turns into the no-internet alert.
	 */
	private void saveImageInMappers(String filename){

		OutputStream fOut = null;
		String imagePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+"/Mappers";
		String jpgName = filename+".jpg";
		File file = new File(imagePath,jpgName);
		// A name of ../x resolves to Pictures/x.jpg and is rejected here.
		if(!isInFolder(new File(imagePath), file)){
			throw new IllegalArgumentException("Invalid file name: " + filename);
		}
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// Broadcast so gallery apps list the new file.
		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

		UploadImageToServer(file);
		
	}

	/**
	 * Moves the chosen photo to Pictures/Mappers/<filename>.jpg, with filename supplied by the
	 * server. renameTo returns false, for example across storage volumes; then the source is
	 * decoded into bmp and saveImageInMappers writes a copy instead.
	 */
	private void RenameAndSaveImageInMappers(String filename){

		String jpgName = filename+".jpg";

		File oldFile;

		if(fromCamera){
			oldFile = new File(fileUri.getPath());
		}else{
			oldFile = new File(originalPath,originalFileName);
		}

		Log.v("MAPPERS","File NAME: "+oldFile.getAbsolutePath());

		String imagePath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator+"Mappers";

		File newFile = new File(imagePath,jpgName);
		// Rejects server names that resolve outside the Mappers folder before anything is moved.
		if(!isInFolder(new File(imagePath), newFile)){
			throw new IllegalArgumentException("Invalid file name: " + filename);
		}


		boolean success =  oldFile.renameTo(newFile);
		Log.v("MAPPERS","File renamed: "+ success);

		// bmp doubles as the branch flag: null means the move worked, so the moved file is
		// uploaded directly.
		bmp = success ? null : BitmapFactory.decodeFile(oldFile.getAbsolutePath());
		success = success && oldFile.delete();

		Log.v("MAPPERS","File Deleted:"+success);

		// Clearing the photo here makes validateInput demand a new photo for the next report,
		// whichever upload path follows.
		fileUri = null;
		selectedUri = null;
		fromCamera = false;

		if(bmp == null){
			UploadImageToServer(newFile);
		}else{
			saveImageInMappers(filename);
		}


	}
	
	//Checks that a file lies directly or indirectly inside the given folder
	private static boolean isInFolder(File folder, File file){
		// Compares canonical paths, so .. segments and symbolic links are resolved first. The
		// separator is appended to the base so a sibling such as /x/Mappers2/a.jpg does not match
		// /x/Mappers. Returns false if either path cannot be resolved.
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	//To show Dialog Box with a certain title and message
	private void showAlertDialog(String title, String msg){
		// Non-cancelable alert whose single OK button only dismisses it; it must be shown on the
		// UI thread, which is why the upload code posts it through runOnUiThread.
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setNegativeButton(
		        getResources().getString(R.string.ok),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		AlertDialog alertBox = builder1.create ();
		alertBox.show ();
	}

}
