/*
 * Lists the strings passed in the "test" extra. When a tapped item contains "Location", it reads
 * the first two numeric tokens after the last "Location" as latitude and longitude. It then opens
 * a map view intent for that point, labelled "Emergency Message". Items without both numbers do
 * nothing.
 */
package com.cyretro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyretro.R;

import java.util.ArrayList;

public class ListViewActivity extends Activity {

	ListView listView ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_view);
		
		// The launching intent must carry a "test" string list; its size is logged straight away.
		ArrayList<String> test = getIntent().getStringArrayListExtra("test");
		Log.v("DevLog", "Size: "+test.size());
		listView = (ListView) findViewById(R.id.listView);
		 
		 String[] values = test.toArray(new String[test.size()]);

	    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	        android.R.layout.simple_list_item_1, values);
	    listView.setAdapter(adapter);
	 
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	      @Override
	      public void onItemClick(AdapterView<?> parent, final View view,
	          int position, long id) {
	        final String itemValue = (String) listView.getItemAtPosition(position);
	        // Example: "Flood Location 51.5 -0.12" splits into "Flood " and " 51.5 -0.12". The
	        // last piece splits on spaces into "", "51.5", "-0.12", giving latitude 51.5 and
	        // longitude -0.12.
	        String[] location = itemValue.split("Location");
	        if(location.length > 1){
	           // The first two numeric tokens after the last "Location" are latitude and longitude
	           String[] parts = location[location.length - 1].split(" ");
	           String latitude = "";
	           String longitude = "";
	           for (int i=0; i < parts.length; i++)
	           {
	        	   Log.v("DevLog","IsNumeric: "+isNumeric(parts[i]));
	               if(isNumeric(parts[i])){
	            	   if(latitude == "")
	            		   latitude=parts[i];
	            	   else if(longitude == "")
	            		   longitude=parts[i];
	               }
	           }
	        // A message without both coordinates has no place to show
	        if(longitude == "")
	        	return;
	        Double.valueOf(latitude);
	        Double.valueOf(longitude);

	        final String MESSAGE = "Emergency Message";
	        // Builds a geo: URI centred on the point, with the encoded coordinates and label as
	        // the query and zoom level 16.
	        String data = "geo:"+latitude+","+longitude+ "?q=" + Uri.encode(latitude+","+longitude+"("+MESSAGE + ")")+"&z=16";

	        Uri uri = Uri.parse(data);
	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

	        startActivity(intent);
	        
	        
	        Log.v("DevLog", "Latitude: "+latitude+" "+"Longitude: "+longitude);
	       }

	      }

	 
	    });
	
	}
	
	/**
	 * True for anything Double.parseDouble accepts, including "1e3", "NaN" and "Infinity"; the
	 * empty string gives false.
	 */
	public boolean isNumeric(String str)  
	{  
	  try  
	  {  
	    Double.parseDouble(str);  
	  }  
	  catch(NumberFormatException nfe)  
	  {  
	    return false;  
	  }  
	  return true;  
	}
}
