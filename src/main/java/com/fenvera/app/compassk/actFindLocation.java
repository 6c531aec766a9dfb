/*
 * Lets the user pick a place by name. The Find tab runs a geocoder lookup on the typed text and
 * lists the addresses it returns. The Marker tab lists saved locations from a database. Both lists
 * use actAdapter, which shows an in-memory address list when one is set and otherwise falls back
 * to a database cursor. Picking an entry returns its name, coordinates and country code to the
 * caller with RESULT_OK; a picked search result is also stored first. The menu can clear either
 * database after confirmation, or finish early through endMyLocation.
 */
package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvera.astrox.UseAstro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class actFindLocation extends ActionBarActivity {

	/**
	 * actAdapter.getItem builds a fresh instance for each lookup, and the click handlers copy its
	 * name, coordinates and country into the result intent.
	 */
	public class	dataLocation {
		public String name;
		public double latitude, longitude;
		public String contry;
		public String	timezone;
	}
	
	// keys for the result intent
    static public String        msName = "name";
    static public String        msLatitude = "latitude";
    static public String        msLongitude = "longitude";
	static public String		msContryCode = "contry";
	static public String		msTimezone = "timezone";
	static public String		msTime = "time";
    static public String 		msMarkerYN = "markeryn";
	
	
	// for list
	final static int msMaxResult = 50; // max list count
	
	private actAdapter mAdapterFind;
	private actAdapter mAdapterMarker; // saved markers
	private ListView mListFind;
	private ListView mListMarker;
	private EditText mEdit;
	
	/**
	 * When true, findLocation queries the web service through getLocationInfo and getAddrByWeb
	 * instead of the platform Geocoder.
	 */
	private boolean mOptGeocoderFromWeb = false; // use the web geocoder instead of Geocoder
	
	//	set icon image in tab.
	public void setTabIcon(TabHost tabHost, int index, int resource_id) {
		try {
			// Looks up the standard icon view inside the tab's indicator, makes it visible and
			// sets the given image. Any failure, such as a missing icon view, is rethrown to the
			// caller.
			final ImageView imageView = (ImageView)tabHost.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.icon);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(resource_id);
		}
		catch(Throwable e) {
			throw e;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled is the default result, so pressing Back returns nothing to the caller.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.lay_find_location);
		
        TabHost tabHost = (TabHost)findViewById(R.id.id_tabhost);
        tabHost.setup();
        
        TabHost.TabSpec spec1 = tabHost.newTabSpec("tab1").setContent(R.id.id_tab1).setIndicator(getString(R.string.str_find), getResources().getDrawable(R.drawable.ic_search));
        tabHost.addTab(spec1);
        
        TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2").setContent(R.id.id_tab2).setIndicator(getString(R.string.str_tab_marker), getResources().getDrawable(R.drawable.ic_marker));
        tabHost.addTab(spec2);
        
        // After the tabs are added, the icons are set again directly on the indicator views.
        setTabIcon(tabHost, 0, R.drawable.ic_search);
        setTabIcon(tabHost, 1, R.drawable.ic_marker);

		Button btnFind = (Button) findViewById(R.id.btn_find);
		btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findLocation();
			}
		});
		
		mEdit = (EditText) findViewById(R.id.edit_location);
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean res = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					findLocation();
					res = true;
				}
				return res;
			}
		});

		// The boolean selects which dbUse store backs the list: true for the saved markers here,
		// false for the find list below.
		mAdapterMarker = new actAdapter(true);
		mListMarker = (ListView)findViewById(R.id.id_list_marker);
		mListMarker.setAdapter(mAdapterMarker);
		mListMarker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dataLocation data = (dataLocation)mAdapterMarker.getItem(position);
				if ( data != null ) {
					Intent intent = new Intent();
					intent.putExtra(msName, data.name);
					intent.putExtra(msLatitude, data.latitude);
					intent.putExtra(msLongitude, data.longitude);
					intent.putExtra(msContryCode, data.contry);
					intent.putExtra(msMarkerYN, true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}			
		});
		
		mAdapterFind = new actAdapter(false);
		mListFind = (ListView)findViewById(R.id.id_list_find);
		mListFind.setAdapter(mAdapterFind);
		mListFind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dataLocation data = (dataLocation)mAdapterFind.getItem(position);
				if ( data != null ) {
					// Stores the chosen search hit in the find adapter's database (opened with
					// false) before returning, with a null fifth argument.
					mAdapterFind.mDB.addLocation(data.name, data.latitude, data.longitude, data.contry, null);
					Intent intent = new Intent();
					intent.putExtra(msName, data.name);
					intent.putExtra(msLatitude, data.latitude);
					intent.putExtra(msLongitude, data.longitude);
					intent.putExtra(msContryCode, data.contry);
					// False tells the caller that this place came from a search rather than from
					// the saved list.
					intent.putExtra(msMarkerYN, false);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}			
		});
	}
	
	/**
	 * Serves one list from two sources. A non-null mListAddress takes precedence; otherwise rows
	 * come from mCursor over the database. setAddress resets an empty or null result to null, so a
	 * search with no hits shows the stored rows again.
	 */
	private class actAdapter extends BaseAdapter {
		List<Address> mListAddress;
		private dbUse mDB;
		private Cursor mCursor;
		
		public actAdapter(boolean marker) {
			// Database errors are swallowed, which can leave mDB or mCursor null. getCount and
			// getItem treat a null cursor as an empty list.
			try {
				mDB = new dbUse(getBaseContext(), marker);
				mCursor = mDB.getCursor(null);
			}
			catch(Exception ex) {
			}
		}
		
		/**
		 * Clears the table, closes the old cursor and opens a new one, then tells the list to
		 * redraw from the now-empty rows.
		 */
		public void	removeAll() {
			mDB.deleteLocationAll();
			mCursor.close();
			mCursor = mDB.getCursor(null);
			notifyDataSetChanged();
		}

		private void setAddress(List<Address> add) {
			if ( add == null || add.size() == 0 ) {
				mListAddress = null;
			}
			else {
				mListAddress = add;
			}
			notifyDataSetChanged();
		}

		private void setDatabase(boolean marker) {
			try {
				mDB = new dbUse(getBaseContext(), marker);
				mCursor = mDB.getCursor(null);
			}
			catch(Exception ex) {
			}
		}

		@Override
		public int getCount() {
			int res = 0;
			// After a search with 3 hits the count is 3, whatever the database holds. With no
			// address list set, the count is the cursor's row count.
			if ( mListAddress != null )
				res = mListAddress.size();
			else if ( mCursor != null )				
				res = mCursor.getCount();
			return res;
		}

		@Override
		public Object getItem(int position) {
			// A new holder is created on every call, so getView and each click handler get their
			// own copy.
			dataLocation data = new dataLocation();
			if ( mListAddress != null ) {
				Address add = mListAddress.get(position);
				data.name = actFindLocation.getAddressName(add);
				data.latitude = add.getLatitude();
				data.longitude = add.getLongitude();
				data.contry = add.getCountryCode();
			}
			else if ( mCursor != null && mCursor.moveToPosition(position) ) {
				data.name = mCursor.getString(mCursor.getColumnIndex("name"));
				data.latitude = mCursor.getFloat(mCursor.getColumnIndex("latitude"));
				// Column names as they stand in the dbUse table, including this spelling.
				data.longitude = mCursor.getFloat(mCursor.getColumnIndex("longtitude"));
				data.contry = mCursor.getString(mCursor.getColumnIndex("contry"));
			}
			else {
				data = null;
			}
			return data;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses the recycled row view when the list passes one in, and inflates a new one
			// only when it does not.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				v = inflater.inflate(R.layout.lay_location_item, null);
			}
			
			TextView name = (TextView) v.findViewById(R.id.id_name);
			TextView location = (TextView) v.findViewById(R.id.id_location);
			
			dataLocation data = (dataLocation)getItem(position);
			if ( data != null ) {
				name.setText(data.name);
			    // UseAstro.coordToString formats the coordinates for the second line of the row.
			    location.setText(UseAstro.coordToString(data.latitude, data.longitude));
			}
			else {
				name.setText("");
				location.setText("");
			}
			return v;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_find_location, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Finishes with RESULT_OK carrying only latitude and longitude, both 0.0, and none of the
	 * name, country or marker extras.
	 */
	private	void endMyLocation() {
		Intent intent = new Intent();
		intent.putExtra(msLatitude, 0.0);
		intent.putExtra(msLongitude, 0.0);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_remove_saved:
			{
				String title = getString(R.string.str_tab_marker);
				// The removal runs only if the user confirms in the dialog.
				actCompass.areYouSureDialog(actFindLocation.this, title, R.string.str_sure_delete, new Runnable() {
					@Override
					public void run() {
						mAdapterMarker.removeAll();
					}
				});
			}
			break;
		
			case R.id.menu_remove_history:
			{
				String title = getString(R.string.str_tab_history);
				actCompass.areYouSureDialog(actFindLocation.this, title, R.string.str_sure_delete, new Runnable() {
					@Override
					public void run() {
						mAdapterFind.removeAll();
					}
				});
			}
			break;
		
			case R.id.menu_mylocation:
				endMyLocation();
				break;
		}
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
	}	
	@Override
	protected void onDestroy() {
		for (actAdapter adapter : new actAdapter[] { mAdapterFind, mAdapterMarker }) {
			if (adapter.mCursor != null) adapter.mCursor.close();
			if (adapter.mDB != null) adapter.mDB.close();
		}
		super.onDestroy();
	}
	
	/*
	 * Queries the Google geocoding web service for the given address.
	 */
    public static JSONObject getLocationInfo(String address) {
        // Fetches the geocoding JSON for a free-text address with an HTTP POST on the calling
        // thread. A network or I/O error is thrown on (findLocation shows its message); a parse
        // failure leaves the empty JSONObject created below.
        HttpPost httppost;
        StringBuilder stringBuilder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        try {
        	// URLEncoder turns spaces into "+". Replacing them with %20 gives percent encoding, so
        	// "New York" becomes "New%20York".
        	String addr = URLEncoder.encode(address, "UTF-8").replace("+", "%20");
            httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address="+ addr + "&sensor=false");
            HttpResponse response;
            
            response = client.execute(httppost);
            HttpEntity entity = response.getEntity();
            Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
            int b;
            // The body is read as UTF-8 text, one char at a time.
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // closes the connection and the response stream with it
            client.getConnectionManager().shutdown();
        }
 
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
 
        return jsonObject;
    }
 
    private static List<Address> getAddrByWeb(JSONObject jobj) {
    	List<Address> res = new ArrayList<Address>();
    	
        try {
 
            Double lon = new Double(0);
            Double lat = new Double(0);
            
            JSONArray array = (JSONArray) jobj.get("results");
 
           	for ( int i = 0 ; i < array.length() ; i++ ) {
	            try {
	            	lon = array.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
	                lat = array.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
	                String name = array.getJSONObject(i).getString("formatted_address");
	                name = name != null ? name : "";
	                
	    			Address add = new Address(Locale.getDefault());
	    			add.setLatitude(lat);
	    			add.setLongitude(lon);
	    			// getAddressName later joins the address lines, so the list row shows this
	    			// formatted address.
	    			add.setAddressLine(0, name);
	    			res.add(add);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	           
           	}
 
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
   	
    }
 
	/**
	 * Runs the lookup on the UI thread. A non-empty result replaces the list and clears the input.
	 * An empty result returns the list to the stored rows and keeps the typed text. Any exception
	 * with a message is shown as a toast.
	 */
	private void findLocation() {
		try {
			List<Address> listAdd;
			
			if ( mOptGeocoderFromWeb ) {
				listAdd = getAddrByWeb(getLocationInfo(mEdit.getText().toString()));
			}
			else {
		        Geocoder gcoder = new Geocoder(this);
	       		listAdd = gcoder.getFromLocationName(mEdit.getText().toString(), msMaxResult);
	       	}
       		// setAddress turns a null or empty result into a fallback to the cursor rows.
       		mAdapterFind.setAddress(listAdd);
       		
       		// clear when find
       	    if ( listAdd != null && listAdd.size() > 0 ) {
       	    	mEdit.getText().clear();
       	    }
       	} catch (Exception ex) {
			String msg = ex.getMessage();
			if ( msg != null ) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
       	}
	}
	
	public static String	getAddressName(Address add) {
		String ret = "";
		
		int	addline = add.getMaxAddressLineIndex();

		for ( int i = 0 ; i <= addline ; i++ ) {
			if ( i != 0 )
				ret += " ";
			ret += add.getAddressLine(i);
		}
		return ret;
	}
}
