/*
 * Shows nearby stores in a list. The activity finds a location, posts its latitude and longitude
 * to a store-finder service, and parses the JSON array reply into ShareListItem objects and row
 * maps shown through a SimpleAdapter. onCreate builds the list and calls getLocation. getLocation
 * uses a last known or emulator location and registers a listener that fetches again after a move
 * of LOCATION_CHANGE_THRESHOLD metres. GetShareItemsFromService clears the shared list and runs a
 * background task. The task hands the stores to the application object and puts the rows into the
 * adapter's list on the main thread. Failures show an alert whose OK closes the activity.
 */
package com.talmevik.ocgoodwill;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShareListActivity extends Activity {
	SimpleAdapter adapter;
	GoodwillApplication app;
	/**
	 * Static and replaced by app.getList() in onCreate. The adapter wraps this same object, so
	 * later fetches must fill it in place with clear() and addAll(). Assigning a new list would leave
	 * the adapter showing the old rows.
	 */
	static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	static ActionBar actionBar;
	private ProgressDialog progressDialog;
	private ListView lv;
	private LocationManager locationManager;
	private String provider;
	private Location lastLocation;
	private LocationListener locationListener;
	/**
	 * Distance in metres, used as the minimum distance for location updates and as the move a new
	 * fix must reach before a fetch: a fix 600 m from lastLocation is ignored, while one 1200 m
	 * away starts a new request.
	 */
	private final static int LOCATION_CHANGE_THRESHOLD = 1000;
	/**
	 * Fallback position, used only when no fix exists and Build.MODEL looks like an emulator; an
	 * anonymous subclass's initializer sets its coordinates.
	 */
	private final static Location OC_GOODWILL_HQ_LOCATION = 
			new Location("") {{
				setLatitude(33.7477);
				setLongitude(-117.9058);
			}};
	
	/**
	 * Service address read from the storefinder.url system property, with the built-in default
	 * used when the property is unset.
	 */
	private String STORE_FINDER_BASE_URL = System.getProperty("storefinder.url", "http://m-staging.thrift-finder.example/storefinder"); 
			
	@Override   
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("GOODWILL-ShareListActivity", "onCreate - start");
		setContentView(R.layout.activity_share_list);
		
		// The cast only works if GoodwillApplication is the application class; it holds the store
		// data handed to ShareItemActivity.
		app = (GoodwillApplication)getApplicationContext();
		// Must run before the adapter is attached, because it sets lv.
		init();
	
		actionBar = getActionBar(); 
		actionBar.setHomeButtonEnabled(true); 
		actionBar.setDisplayHomeAsUpEnabled(true); 
		actionBar.setIcon(R.drawable.top_icon); 
		actionBar.setTitle("Locations");
		actionBar.show();
		
		list = app.getList(); 
		adapter = new SimpleAdapter(this, list, R.layout.sharelist_item,
             new String[] {"name","address"}, new int[] {R.id.tvListItemDisplayName, R.id.tvListItemAddress});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
				// The row position is used as an index into the application's store list, which
				// works because the task builds both lists in the same order.
				app.setSelectedShareItem(app.getShareListArray().get(position));
				Intent i = new Intent(ShareListActivity.this, ShareItemActivity.class);
				i.putExtra("ROW", position);
				startActivity(i);
			} 
		});

		getLocation();
		Log.e("GOODWILL-ShareListActivity", "onCreate - end");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the action bar shows only the home/up button.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("GOODWILL-ShareListActivity", "onOptionsItemSelected");
		// Every selected item, including the home/up button enabled in onCreate, closes the
		// activity.
		finish();
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		progressDialog.dismiss();
	    // Rereads the location and fetches again; the null check in getLocation keeps this from
	    // registering a second listener.
	    getLocation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationListener != null) {
			// Removing the listener stops the location manager from calling into this activity
			// after it is destroyed.
			locationManager.removeUpdates(locationListener);
		}
	}
	
	private void init() {
		lv = (ListView) findViewById(R.id.list);  // get handle to the ListView
		lv.setDividerHeight(1); // set the size of the dividing line b/w each row
		lv.setSmoothScrollbarEnabled(true);
	}
	
	public void getLocation() {
		Log.e("GOODWILL-ShareListActivity", "getLocation - start");
		Location location = null;
		try {
			Criteria criteria = new Criteria();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
			// Passing false allows a disabled provider to be chosen, so the result still serves
			// getLastKnownLocation and is checked with isProviderEnabled before updates are
			// requested.
			provider = locationManager.getBestProvider(criteria, false); 
	
		    if (provider != null) {
		    	location = locationManager.getLastKnownLocation(provider);
		    	
		    	if (locationManager.isProviderEnabled(provider) && 
		    			locationListener == null) {
		    		locationListener = new LocationListener() {
						
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}
						
						@Override
						public void onProviderEnabled(String provider) {
						}
						
						@Override
						public void onProviderDisabled(String provider) {
						}
						
						@Override
						public void onLocationChanged(Location location) {
							/**
							 * Only set the current location if the provider has given an update that is in a different 
							 * relative location than we currently have stored
							 */
							if (lastLocation == null || location.distanceTo(lastLocation) >= LOCATION_CHANGE_THRESHOLD) {
								lastLocation = location;
								GetShareItemsFromService();
							}
						}
					};
					
					// Updates come at most every 1 ms, but only after a move of
					// LOCATION_CHANGE_THRESHOLD metres. They are delivered on the main looper, so
					// onLocationChanged can show dialogs and touch the adapter directly.
					locationManager.requestLocationUpdates(provider, 1, LOCATION_CHANGE_THRESHOLD, 
							locationListener, Looper.getMainLooper());
		    	}
		    }
		    
		    /**
		     * Emulator support
		     */
		    if (location == null) {
		    	// Check if we're running on emulator
		    	String model = Build.MODEL;
		    	// Matches common emulator model names, so the list still loads without a real fix.
		    	if (model.equals("sdk") || model.equals("google_sdk") || model.contains("x86")) {
		    		location = OC_GOODWILL_HQ_LOCATION;
		    		lastLocation = location;
		    	}
		    }

			// A found location starts a fetch at once; after that, the listener fetches only after
			// large moves.
			if (location != null) {
				lastLocation = location;
				GetShareItemsFromService();
			} else {
				onError(getResources().getString(R.string.no_location_error), true);
			}
			
		} catch (Exception e) { 
			// Any exception here, such as one from the location service, ends in the same closing
			// alert.
			onError(e.getMessage(), true); 
		}
		Log.e("GOODWILL-ShareListActivity", "getLocation - end");
	}
	
	/**
	 * Shows msg with an OK button; every caller in this class passes closeApp true, so OK finishes
	 * the activity.
	 */
	private void onError(String msg, final boolean closeApp) {
		new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (closeApp) {
						finish();
					}
				}
			})
			.show();
	}
	
	 
	private void GetShareItemsFromService() {
		Log.e("GOODWILL-ShareListActivity", "GetShareItemsFromService - start");
		 // Skips the dialog while finishing; progressDialog then keeps whatever it held before,
		 // and the task still dismisses that.
		 if(!isFinishing()) { 
			 // Indeterminate and cancelable; the empty cancel listener means Back only hides the
			 // dialog while the task keeps running.
			 progressDialog = ProgressDialog.show(ShareListActivity.this, "", 
           		  getString(R.string.nearby_places), true, true, new DialogInterface.OnCancelListener() {
           		  @Override
           		  public void onCancel(DialogInterface dialog){
           		  }
           	  	});
         }
		 // Clearing both lists first empties the screen during loading, so old stores never show
		 // next to a new location's results.
		 app.clearShareListArray();
		 list.clear();
		 adapter.notifyDataSetChanged();
		 
		 
		 // Declared inside the method so it can use the activity's lastLocation, list, adapter and
		 // progressDialog; lastLocation is read on the worker thread when the request is built.
		 final class ShareListAsyncTask extends AsyncTask<String, Void, String> { 
			// Rows read off the main thread; onPostExecute puts them in the adapter's list.
			private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		 	
			@Override
			protected String doInBackground(String... items) {
				try {
					HttpClient httpclient= new DefaultHttpClient();
					HttpParams httpParameters = httpclient.getParams();
					
	       			// HTTP Response
	       			HttpResponse response; 
	       		     
	       		    /* Set the timeout in milliseconds until a connection is established. */
	       		    int timeoutConnection = 3000;
	       		    // Allows 3000 ms to connect, 30000 ms of socket silence, and the same 30000 ms
	       		    // to get a connection from the connection manager.
	       		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	       		    /* Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. */
	       		    int timeoutSocket = 30000;
	       		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	       		    
	       		    ConnManagerParams.setTimeout(httpParameters, timeoutSocket);
	       		    
	       		    HttpPost httppost = new HttpPost(STORE_FINDER_BASE_URL);
	       		    Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - lastLocation.getLatitude() - "+lastLocation.getLatitude());
	       		    Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - lastLocation.getLongitude() - "+lastLocation.getLongitude());
	       		    
	       		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(lastLocation.getLatitude())));
					nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(lastLocation.getLongitude())));
					// Sends a form-encoded body such as lat=12.5&lng=-3.25.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);
	       		    
					
					//Checking response 
					StatusLine statusLine = response.getStatusLine(); 
					// Only a 200 reply is parsed. Any other status closes the body stream and
					// throws, and the IOException handler turns that into cancel(true).
					if(statusLine.getStatusCode() == HttpStatus.SC_OK){
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - out - "+out.toString());
						
						
						// The body must be a JSON array of objects; a non-array body or a
						// non-object element throws JSONException, which the generic handler
						// catches.
						JSONArray jArray = new JSONArray(out.toString());
						Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - jArray - "+jArray.toString());
						Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - jArray length - "+jArray.length());
						
						 // Add share items to our list array
						 ArrayList<ShareListItem> shareListArray = new ArrayList<ShareListItem>();
	        		    	 
						 JSONObject obj;
		        		 // shareListArray and rows grow in step, so index i refers to the same
		        		 // store in both.
		        		 for (int i = 0; i < jArray.length(); i++) {
		        			     obj = jArray.getJSONObject(i);
		        			     Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - obj ["+i+"] - "+obj.toString());
		        			     // Fields are read lazily from the JSONObject. A missing
		        			     // DisplayName or address key gives null, which SimpleAdapter
		        			     // shows as empty text.
		        			     ShareListItem shareItem = new ShareListItem(obj);
		        			     shareListArray.add(shareItem);
		        			     HashMap<String, String> row = new HashMap<String, String>();
		        			     row.put("name", shareItem.getDisplayName()); 
		        			     row.put("address", shareItem.getAddress());		        			     
		        			     rows.add(row);
		        			     Log.e("GOODWILL-ShareListActivity", "Added to the list - "+rows.size());
		        		 }
		        		 
		        		 // Runs on the worker thread; the row list passed to setList is the
		        		 // adapter's own list, which onPostExecute fills later.
		        		 app.setShareListArray(shareListArray);
		        		 app.setList(list);
					} else {
						Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - error - "+statusLine.getReasonPhrase());
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - ClientProtocolException - "+e.getMessage());
					// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
					// no row of a failed answer is shown and the error alert replaces the
					// empty-result alert.
					cancel(true);
            	} catch (IOException e) {
	            	Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - IOException - "+e.getMessage());
					cancel(true);
            	} catch (Exception e) {
	            	Log.e("GOODWILL-ShareListActivity", "ShareListAsyncTask - Exception - "+e.getMessage());
					cancel(true);
            	}
				// The return value is never read; results travel through rows and the application
				// object.
				return "";
		    }
			
		    protected void onPostExecute(String result) {
		    	// onPostExecute already runs on the main thread, so runOnUiThread runs this at
		    	// once and the size check below sees the new rows.
		    	runOnUiThread(new Runnable() {
				    public void run() {
				    	list.clear();
				    	list.addAll(rows);
				    	adapter.notifyDataSetChanged();
				    	Log.e("GOODWILL-ShareListActivity", "onPostExecute - adapter.notifyDataSetChanged()");
				    	}
			    });
		    	progressDialog.dismiss();
		    	// An empty answer, such as an array with no elements, shows an alert whose OK
		    	// closes the activity.
		    	if (list.size() <= 0) {
		    		new AlertDialog.Builder(ShareListActivity.this).setTitle(R.string.no_locations_title).setMessage(R.string.no_locations_text)
		    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int which) { 
			    				// Close activity
			    				Log.e("GOODWILL-ShareListActivity", "AlertDialog okay clicked");
		    					finish();
			    			}
		    			})
		    			.show();
		    	
		    	}
		    		
		    } 
		    
		    @Override
		    protected void onCancelled() {
		    	// Reached after cancel(true) in doInBackground; the alert is skipped if the
		    	// activity is already finishing.
		    	progressDialog.dismiss();
		    	if (!isFinishing()) {
		    		onError(getString(R.string.store_finder_error), true);
		    	}
		    }
		 }
		 
		 // Execute async task
		 ShareListAsyncTask task = new ShareListAsyncTask();
 		 task.execute();
 		Log.e("GOODWILL-ShareListActivity", "GetShareItemsFromService - end");
	}
	
	 
}
