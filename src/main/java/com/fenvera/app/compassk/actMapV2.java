/*
 * Hosts a Google map whose overlay view (mMapOver) and timeline view stay in step with the camera,
 * the chosen date and the sun or moon mode. The map arrives asynchronously: onCreate wires the
 * views and opens the marker database, then onMapReady sets up gestures, draws every stored
 * marker, and either restores the saved camera or recomputes the current one. Each camera change
 * moves the overlay and starts a reverse geocode. The geocode callback fills the address line and
 * may switch the overlay's time zone. Search, time zone, street view and title editing run as
 * child activities whose results return through onActivityResult, keyed by request code, while map
 * type and overlay settings are saved on pause, reloaded on resume, and several actions are gated
 * on actCompass.msVersionPro.
 */
package com.fenvera.app.compassk;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvera.app.compassk.geodata.geoAutoTimezone;
import com.fenvera.app.compassk.geodata.geoCoderAsyncTask;
import com.fenvera.util.NetUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Serves as its own map, camera, marker, timeline and geocoder listener, so all of those events
 * land in the shared fields below.
 */
public class actMapV2 extends ActionBarActivity 
		implements 	OnMapReadyCallback, GoogleMap.OnCameraChangeListener,  
					GoogleMap.OnMarkerClickListener,
					viewTimeLine.timelineListener,
					geoCoderAsyncTask.GeoCoderAsyncRun
{
    /**
     * Null until onMapReady runs, so the button handlers test it before use.
     */
    private GoogleMap 				mGoogleMap;
    private TextView 				mInfoAddress;
    private Button					mBtnDate;
    /**
     * Receives camera position, date, moon mode and time zone, and keeps its own preferences and
     * saved camera position.
     */
    private viewMapOver				mMapOver;
    /**
     * Disabled at creation and enabled once onMarkerClick records a tapped marker.
     */
    private ImageButton				mBtnMarkerDelete;

    // for find address
    private geoCoderAsyncTask 		mGeoCoderTask;
    private SupportMapFragment 		mMapFragment;
    /**
     * The single marker for a searched place; addMarkerFind replaces it and removeMakerFind clears
     * it, so at most one exists.
     */
    private Marker            		mMarkerFind;

    // Selecte Marker
    private Marker            		mMarkerSelect;

    // 1. Mapview Type
    private int			 mOptMapType = 0;  // normal
	/**
	 * Preference key for mOptMapType, written in prefSave and read in onResume; 0 means normal and
	 * 1 hybrid.
	 */
	private static final String key_map_type = "key_map_type";

	// 2. Time Line
    private viewTimeLine    mTimeline;

    // Pro Version
    private static final int DIALOG_PROVERION = 2;
    
    /**
     * Holds the SharedPreferences used here; load must run, as onResume does, before mPref or
     * optAutoTimezone are read.
     */
    private optionPref        mOption = new optionPref();

    // Date 설정 
	static final private int DIALOG_DATE = 1;
	
	/**
	 * Receives the picked date from the DIALOG_DATE picker and routes it through setDate, so the
	 * overlay and the timeline change together.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		    new DatePickerDialog.OnDateSetListener() {
		        public void onDateSet(DatePicker view, int year, 
		                              int monthOfYear, int dayOfMonth) 
		        {
		        	// The Date constructor takes years since 1900 and a zero-based month, so the
		        	// picker's year is passed minus 1900 and its month unchanged, which is why
		        	// onCreateDialog adds 1900 back.
		        	Date newDate = new Date(
		        							year-1900,
		        							monthOfYear,
		        							dayOfMonth
		        							);
		        	setDate(newDate);
		    }
	};
	
	// 3. Sun Moon
	private boolean	mOptMoonMode = false;
    
	// 5. Request codes
    private static final int msRequestLocation   = 100;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * stay distinct.
     */
    private static final int msRequestTimezone   = 101;	
    private static final int msRequestStreetView = 102;
    private static final int msRequestEditTitle  = 103;

    // 6. Marker from Database
    private dbUse			   	mDbMarker;
    /**
     * Maps a map marker id to its database row id, so clickMakerDelete can tell stored markers
     * from the search marker and delete the right row.
     */
    private HashMap<String, Long> 	mHashMarkerDB = new HashMap<String, Long>();
	
    
    // ----------------------------------------------------------------------------
    // implements OnCameraChangeListener

    @Override
    public void onCameraChange(CameraPosition pos) 
    {
    	// Nothing happens without an overlay, including the geocode.
    	if (mMapOver != null)
    	{
        	// Starts a reverse geocode for the new centre on every camera change; the result
        	// arrives later in onGeoCoderAsyncFinished.
        	_checkPosition(pos.target);

    		// Target, bearing and tilt are all passed so the overlay can draw against the current
    		// view.
    		mMapOver.setPosition(pos.target, pos.bearing, pos.tilt);
    	}
    }    
    
	/**
	 * Called once the fragment's map is available; everything that needs the map, including the
	 * stored markers, waits for this.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) 
	{
        mGoogleMap = googleMap;
        googleMap.setOnCameraChangeListener( this );
        googleMap.setMyLocationEnabled(true);
	
        // Map Options
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);  // 확대 축소 UI 
        settings.setRotateGesturesEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setMapToolbarEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        // Panning and the my-location button follow the pro flag, so without it scroll gestures
        // are off.
        settings.setScrollGesturesEnabled(actCompass.msVersionPro);
        settings.setMyLocationButtonEnabled(actCompass.msVersionPro);
        
        // Setting Map Type
        mGoogleMap.setMapType(mOptMapType==0? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

        // Set Marker OnClick
        googleMap.setOnMarkerClickListener(this);
        
        
		if (mMapOver != null)
		{
            // Draws every saved location as an azure marker and fills mHashMarkerDB.
            _AddDbMarkerAll();
            
	        mMapOver.setGoogleMap(mGoogleMap);

	        // 위치 저장되어 있는 것에 따라서 Camera Position 복원 
	        CameraPosition locSave = mMapOver.getSavedLocaion();
	        // With no saved camera, onCameraChange is called by hand so the overlay and address
	        // still get an initial position; moveCamera in the other branch fires the camera
	        // listener itself.
	        if (locSave != null)  // 위치 저장되어 있는 것에 따라서 Camera Position 복원 
	        	mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(locSave));
	        else
	        	onCameraChange(googleMap.getCameraPosition());  // 재계산 한번 하자
		}
   }

	
	// ----------------------------------------------------------------------------
	// 
	
	private void onVersionPro()
	{
		// Uses the activity-managed dialog built in onCreateDialog.
		showDialog(DIALOG_PROVERION);
	}
	
    /**
     * Opens the time zone picker, whose result comes back under msRequestTimezone; non-pro users
     * get the upgrade dialog instead.
     */
    private void onClickTimeZone()
    {
        if (actCompass.msVersionPro)
        {
            Intent newIntent = new Intent(this, actTimezone.class);
            startActivityForResult(newIntent, msRequestTimezone);
        }
        else
        {
            onVersionPro();
        }
    }
    
    /**
     * Opens the location search; its result, handled under msRequestLocation, moves the camera and
     * may place the search marker.
     */
    private void onClickLocation()
    {
        if (actCompass.msVersionPro)
        {
            Intent newIntent = new Intent(this, actFindLocation.class);
            startActivityForResult(newIntent, msRequestLocation);
        }
        else
        {
            onVersionPro();
        }
    }
	
	private void onClickDate()
	{
		// The first call builds the picker through onCreateDialog; later calls reuse it after
		// onPrepareDialog resets it to the overlay's date.
		showDialog(DIALOG_DATE);
	}
	
	
	// ----------------------------------------------------------------------------
	// Activity

    @Override
    protected void onPause() {
        // Saving here writes the map type and overlay state whenever the activity leaves the
        // foreground.
        prefSave();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Reloads options on every resume so changes made while away take effect, including
        // optAutoTimezone used by the geocode callback.
        mOption.load(this);

    	// 1. Load Map Type 
    	mOptMapType = mOption.mPref.getInt(key_map_type, 0);  // 0:normal, 1:hybrid
        ImageButton btn = (ImageButton)findViewById(R.id.id_map_type);
        // The button shows the type a tap switches to: the satellite icon while normal, the map
        // icon while hybrid.
        btn.setImageDrawable( getResources().getDrawable( mOptMapType==0? R.drawable.ic_map_sat : R.drawable.ic_map));

    	// 3. View Map Info Setting
    	if (mMapOver != null)
    	{
    		// The overlay already loaded its settings in onCreate; this pass picks up changes made
    		// while paused.
    		mMapOver.prefLoad(this);
    	}
    	
        super.onResume();

    }
    
    
    // ----------------------------------------------------------------------------
    // Option Menu
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; date, location and unknown items still go to the superclass, while
        // today and settings do not.
        boolean ret = true;
        switch (item.getItemId()) 
        {
        case R.id.menu_set_date:
        	onClickDate();
            ret = super.onOptionsItemSelected(item);
            break;
        case R.id.menu_set_location: 
        	onClickLocation();
            ret = super.onOptionsItemSelected(item);
            break;
        case R.id.menu_riseset_today:
        	// Passes null because clickToday does not use its view.
        	clickToday(null);
            break;
        case R.id.menu_set_timezone: onClickTimeZone(); break;
            
	    case R.id.menu_compass_setting:
            // Returns at once instead of using the shared return value.
            actCompass.onSettings(this);
	        return(true);
        default:
                ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

	@Override
    protected Dialog onCreateDialog(int id) 
    {
        // Stays null for unknown ids, which tells the framework that no dialog exists.
        Dialog dialog = null;
        switch(id) 
        {
        case DIALOG_DATE:
        	// Seeds the picker from the overlay's date by converting the Date fields back: getYear
        	// counts from 1900, and getMonth is zero based like the picker's month.
        	final Date date_cur = mMapOver.getDate();
        	dialog = new DatePickerDialog(this,
        				mDateSetListener,
                        date_cur.getYear() + 1900,
                        date_cur.getMonth(), 
                        date_cur.getDate());
            break;
            
        case DIALOG_PROVERION:
            // Explains the pro version; the positive button starts the purchase flow, and cancel
            // or back only dismiss it.
            dialog = 
            		new AlertDialog.Builder(actMapV2.this)
            		.setTitle(R.string.pro_title)
            		.setMessage(R.string.pro_info)
            		.setPositiveButton(R.string.pro_purchase, new DialogInterface.OnClickListener() {
            		    public void onClick(DialogInterface dialog, int whichButton) 
            		    {
            		    	actCompass.purchaseProVersion(actMapV2.this);
						}
            		})
            		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            		    public void onClick(DialogInterface dialog, int whichButton) 
            		    {
            		        /* User clicked Cancel */
            		    }
            		})
            		.setOnCancelListener(new DialogInterface.OnCancelListener() {
            			
            			@Override
            			public void onCancel(DialogInterface dialog) 
            			{
            			}
    				})
            		.create();
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        switch(id) 
        {
        case DIALOG_DATE:
        	// The dialog is cached after first creation, so this resets it each time to the
        	// overlay's current date, which the timeline may have moved.
        	final Date date_cur = mMapOver.getDate();
        	((DatePickerDialog)dialog).updateDate(date_cur.getYear() + 1900, date_cur.getMonth(), date_cur.getDate());
            break;
        }
    }

    // ----------------------------------------------------------------------------

    private void prefSave() 
    {
        // mOption.mPref is loaded in onResume, which always runs before a pause.
        SharedPreferences.Editor editor = mOption.mPref.edit();
        // Without a map, the stored type is left as it was.
        if (mGoogleMap != null)
        {
        	// 1. Mapview Type
        	editor.putInt(key_map_type, mOptMapType);
        }

        
        // commit writes synchronously, so the values are stored before the overlay saves its own.
        editor.commit();
        
        // View Map Info Setting
    	mMapOver.prefSave();

    }


    
    // -----------------------------------------------------------------------------------
    // 

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Canceled child activities are ignored; every branch below reads extras from data.
		if (resultCode == RESULT_OK) 
        {
        	if (requestCode == msRequestLocation)
        	{
                // Both coordinates default to 0 when missing, and the test below then falls back
                // to the device location.
                final double dLat = data.getDoubleExtra(actFindLocation.msLatitude,  0);
                final double dLong = data.getDoubleExtra(actFindLocation.msLongitude, 0);
                final String title = data.getStringExtra(actFindLocation.msName);
                final boolean bMarker = data.getBooleanExtra(actFindLocation.msMarkerYN, false);

                // Keeps the current zoom unless it is both at most five times the minimum level
                // and under 14, in which case 14 is used; with a minimum of 2, zoom 6 becomes 14,
                // while zoom 11 stays 11.
                float fZoom = mGoogleMap.getCameraPosition().zoom;
                if (fZoom <= mGoogleMap.getMinZoomLevel()*5 && fZoom < 14)
                    fZoom = 14;
                
                if (dLat != 0 && dLong != 0)  // from Address 
                {
	                LatLng pos = new LatLng(dLat, dLong);
	                // A true msMarkerYN clears any search marker; false replaces it with one at
	                // the place, titled with the returned name.
	                if (bMarker)
	                	removeMakerFind();
	                else
	                	addMarkerFind(pos, title);
	                
	                // Animates to the place at the zoom chosen above.
	                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, fZoom));
                }
                else
                {
	                // 1. move to current location
	                Location loc = mGoogleMap.getMyLocation();
	                // getMyLocation is null until a fix exists, and then the camera does not move.
	                if (loc != null)
	                {
		                LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
		                if (loc != null)
		                {
		                    // 2. move camera
			                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, fZoom));
		                }
	                }
                }
        	}
        	else if (requestCode == msRequestTimezone)
    		{
                String id = data.getStringExtra(actTimezone.msTimezoneID);
                TimeZone newTimezone = TimeZone.getTimeZone(id);
                mMapOver.setTimeZone(newTimezone, (TextView)findViewById(R.id.id_info_gmt), (TextView)findViewById(R.id.id_info_timezone));
    		}
        	else if (requestCode == msRequestStreetView)
        	{
                // Street view returns position, heading, moon flag and date; missing coordinates
                // or heading default to -1.
                double dLat = data.getDoubleExtra(actStreetView.KEY_LATITUDE,  -1);
                double dLong = data.getDoubleExtra(actStreetView.KEY_LONGITUDE,  -1);
                float  heading = data.getFloatExtra(actStreetView.KEY_HEADING,  -1);
                boolean bMoon =  data.getBooleanExtra(actStreetView.KEY_MOONMODE,  false);
                Date date = (Date)data.getSerializableExtra(actStreetView.KEY_DATE);
                
            	setDate(date);
            	// Set to the opposite of the result because clickSunMoon flips it again, which
            	// leaves mOptMoonMode equal to bMoon and updates the overlay and the icon.
            	mOptMoonMode = !bMoon;
            	clickSunMoon(null);
                
                // Keeps zoom and tilt but takes the street view heading as bearing; moveCamera
                // then fires onCameraChange for the overlay.
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                		new CameraPosition.Builder()
                		.target(new LatLng(dLat, dLong))
                		.zoom(mGoogleMap.getCameraPosition().zoom)
                		.tilt(mGoogleMap.getCameraPosition().tilt)
                		.bearing(heading)
                		.build()));

        	}
        	else if (requestCode == msRequestEditTitle)
        	{
        		// The new row is stored at the current camera centre, and addMarkerDB links its
        		// row id to the new marker.
        		String title = actEditTitle.getTitle(data);
                LatLng pos = mGoogleMap.getCameraPosition().target;
                
        		long longid = mDbMarker.addLocation(title, pos.latitude, pos.longitude, null, null);

        		addMarkerDB(longid, pos, title);
        	}
        }
        
        super.onActivityResult(requestCode, resultCode, data);

    }


	/**
	 * Views and the overlay are set up before the map is requested, and the marker database is
	 * opened last.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_mapv2);

    	// 1. mMapInfo
    	mMapOver = (viewMapOver)findViewById(R.id.id_overlay);
    	// The overlay loads its settings here as well as in onResume.
    	mMapOver.prefLoad(this);
        // Marker Delete Button
        mBtnMarkerDelete = (ImageButton)findViewById(R.id.id_marker_delete);
        // Stays disabled until a marker is tapped.
        mBtnMarkerDelete.setEnabled(false);
    	mMapOver.setTextView(
    					(TextView)findViewById(R.id.id_info_position),
    					(TextView)findViewById(R.id.id_info_string)
    					);
    	
    	// Starts in the device time zone; the geocode callback may switch it when auto time zone
    	// is on.
    	mMapOver.setTimeZone(TimeZone.getDefault(), 
    					(TextView)findViewById(R.id.id_info_gmt), 
    					(TextView)findViewById(R.id.id_info_timezone));
    	
    	
    	mInfoAddress = (TextView)findViewById(R.id.id_info_adress);
    	
    	// Map fragment
        mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.id_mapview);
        // Map setup continues in onMapReady.
        mMapFragment.getMapAsync(this);

        // Time Line View
        mTimeline = (viewTimeLine) findViewById(R.id.id_timeline);
        // Registers for onTimelineChanged so that timeline changes reach the overlay.
        mTimeline.addListener(this);


        
        // ----------------------------
        // Open Database
        mDbMarker = new dbUse(this, true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    // -------------------------------------------------------------------
    // Top Menu Button Clicks
    
    public void clickMapType(View btn)
    {
        if (mGoogleMap != null)
        {
            // Toggles between 0 and 1; the change is stored only when prefSave runs on pause.
            mOptMapType = (mOptMapType==0? 1:0);
            mGoogleMap.setMapType(mOptMapType==0? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

            ImageButton btnMapType = (ImageButton)findViewById(R.id.id_map_type);
            btnMapType.setImageDrawable( getResources().getDrawable( mOptMapType==0? R.drawable.ic_map_sat : R.drawable.ic_map));

        }
    }

    public void clickStreetView(View btn)
    {
        if (mGoogleMap != null)
        {
            // Starts street view at the overlay's position; its result comes back under
            // msRequestStreetView.
            actStreetView.startStreetView(this, mMapOver.mPosition, msRequestStreetView);
        }
    }

    public void clickSunMoon(View btn)
    {
    	// Flips the mode, hands it to the overlay and swaps the icon to match.
    	mOptMoonMode = !mOptMoonMode;
        mMapOver.setMoonMode(mOptMoonMode);
        
        ImageView img = (ImageView)findViewById(R.id.id_sun_moon);
        img.setImageDrawable( getResources().getDrawable( mOptMoonMode?R.drawable.ic_moon : R.drawable.ic_sun));
    }
    
    
    public void clickToday(View btn)
    {
        setDate(new Date());
    }

    /**
     * Shared path for date changes from the picker, today and street view, so the overlay and the
     * timeline stay on the same date.
     */
    private void setDate(Date date)
    {
        if (mMapOver != null)
        	mMapOver.setDate(date);
        
        mTimeline.setDate(date);
    }

    // implement timelineListener
	@Override
	public void onTimelineChanged(Date date, boolean user) 
	{
		// Only changes flagged as user-driven are forwarded to the overlay; others are ignored
		// here.
		if (user)
		{
			if (mMapOver != null)
				mMapOver.setDate(date);
		}
			
	}

    
    public void clickZoomIn(View btn)
    {
        if (mGoogleMap != null)
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());

    }

    public void clickZoomOut(View btn)
    {
        if (mGoogleMap != null)
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());

    }

    /**
     * Animates a 90 degree rotation while keeping target, zoom and tilt; a bearing of 30 becomes
     * -60, which the map treats as 300.
     */
    public void clickRotateC(View btn)
    {
        if (mGoogleMap != null)
        {
            CameraPosition pos = mGoogleMap.getCameraPosition();
            CameraPosition newPos = new CameraPosition.Builder()
                    .target(pos.target)
                    .zoom(pos.zoom )
                    .bearing(pos.bearing -90)
                    .tilt(pos.tilt)
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos));
        }
    }

    public void clickRotateCW(View btn)
    {
        if (mGoogleMap != null)
        {
            CameraPosition pos = mGoogleMap.getCameraPosition();
            CameraPosition newPos = new CameraPosition.Builder()
                    .target(pos.target)
                    .zoom(pos.zoom )
                    .bearing(pos.bearing +90)
                    .tilt(pos.tilt)
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos));
        }
    }

    /**
     * Lowers the tilt by 30 but not below 0, so 45 goes to 15 and 20 goes to 0.
     */
    public void clickUp(View btn)
    {
        if (mGoogleMap != null)
        {
            CameraPosition pos = mGoogleMap.getCameraPosition();
            CameraPosition newPos = new CameraPosition.Builder()
                    .target(pos.target)
                    .zoom(pos.zoom )
                    .bearing(pos.bearing)
                    .tilt( Math.max(pos.tilt-30, 0))
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos));
        }
    }

    /**
     * Raises the tilt by 30 up to 60, so 20 goes to 50 and 45 goes to 60.
     */
    public void clickDown(View btn)
    {
        if (mGoogleMap != null)
        {
            CameraPosition pos = mGoogleMap.getCameraPosition();
            CameraPosition newPos = new CameraPosition.Builder()
                    .target(pos.target)
                    .zoom(pos.zoom )
                    .bearing(pos.bearing)
                    .tilt( Math.min(pos.tilt+30, 60))
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos));
        }
    }

    
    // ----------------------------------------------------------------------------
    //  위치 위해서 보여주고, Timezone 선택해 준다.
	private void _checkPosition(LatLng loc)
    {
    	// GeoCode 
    	{
	        // Geocoding needs the network; while offline, the address line keeps its last text.
	        if (NetUtil.isNetworkConnected(this))
	        {
	        	// One task object is created lazily and reused for every camera change.
	        	if (mGeoCoderTask == null)
	        		mGeoCoderTask = new geoCoderAsyncTask(this);
	        	mGeoCoderTask.runCoderAsync(this, loc, this);
	        }
    	}
    }

	// geoCoderAsyncTask::onGeoCoderAsyncFinished implements
	@Override
	public void onGeoCoderAsyncFinished(LatLng position, Address address, String strTitle,
			String strAddress) 
	{
    	// 1.
        if (address != null)
        {
        	// At zoom 12 or more the full address is shown; below that, the shorter title.
        	CameraPosition pos = mGoogleMap.getCameraPosition();
        	if (pos.zoom >= 12)
        		mInfoAddress.setText(strAddress);
        	else
        		mInfoAddress.setText(strTitle);
        	
        	// 2. Timezone 
            if (mOption.optAutoTimezone)
            {
                // Derives a zone id from the country code and coordinates, and changes the overlay
                // only when it differs from the current id, ignoring case.
                String strTimezone = geoAutoTimezone.getTimezoneID(address.getCountryCode(), position.latitude, position.longitude);
                
                if (strTimezone.compareToIgnoreCase(mMapOver.mPosition.getTimezone().getID()) != 0)
                {
	                // Any failure here leaves the previous zone in place.
	                try {
                		TimeZone newTimezone = TimeZone.getTimeZone(strTimezone);
                		if (newTimezone != null)
                		{
                			mMapOver.setTimeZone(newTimezone, 
                					(TextView)findViewById(R.id.id_info_gmt), 
                					(TextView)findViewById(R.id.id_info_timezone));
                		}
					} catch (Exception e) {
					}
                }
                
            }
        }
		else
		{
			// Without an address the line is cleared, so an earlier address does not stay under a
			// new position.
			mInfoAddress.setText("");
		}
	}

    // ----------------------------------------------------------------------------
    // 
	
    public void clickSearch(View sender)
    {
    	onClickLocation();
    }
    
    // ----------------------------------------------------------------------------
    // Marker
	
	public void clickMakerAdd(View sender)
	{
        if (actCompass.msVersionPro)
        {
        	// Prefills the title editor with the shown address; the result is saved under
        	// msRequestEditTitle.
        	actEditTitle.doEdit(this, mInfoAddress.getText().toString(), msRequestEditTitle);
        }
        else
        {
        	onVersionPro();
        }
	}
	
	private void _AddDbMarkerAll()
	{
		// Any database error stops loading, keeping the markers already added.
		try {
			if (mDbMarker != null)
			{
				// Each row becomes a marker; the column names, including longtitude, must match
				// the stored table.
				Cursor c = mDbMarker.getCursor(null);
				while(c.moveToNext())
				{
		            String title = c.getString(c.getColumnIndex("name"));
		            // Coordinates are read with getFloat, so they carry only float precision.
		            double latitude = c.getFloat(c.getColumnIndex("latitude"));
		            double longitude = c.getFloat(c.getColumnIndex("longtitude"));
		            long longid = c.getLong(c.getColumnIndex("_id"));
		            addMarkerDB(longid, new LatLng(latitude, longitude), title);
				}
				c.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing when no search marker exists; otherwise it removes the marker from the map and
	 * clears the field.
	 */
	private void removeMakerFind()
	{
        if (mMarkerFind != null)
        {
            mMarkerFind.remove();
            mMarkerFind = null;
        }

	}
	
	private void addMarkerFind(LatLng pos, String title)
	{
        // The previous marker is removed first, so only one search marker is ever on the map.
        removeMakerFind();
            
        if (title != null)
        	mMarkerFind = mGoogleMap.addMarker(new MarkerOptions().position(pos).title(title));
        else
        	mMarkerFind = mGoogleMap.addMarker(new MarkerOptions()
        					.position(pos)
        					.title(title)
        					);        
	}
	
	private Marker addMarkerDB(long longid, LatLng pos, String title)
	{
		Marker marker;
        if (title != null)
        	marker = mGoogleMap.addMarker(
        			new MarkerOptions()
        			.position(pos)
        			.title(title)
        			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        			);
        else
        	marker = mGoogleMap.addMarker(
        			new MarkerOptions()
        			.position(pos)
        			.title(title)
        			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        			);
        
        // Records the marker id against the row id so deletion can find the row.
        mHashMarkerDB.put(marker.getId(), longid);
        return marker;
	}
	
    public void clickMakerDelete(View sender)
    {
    	// Acts only while the selected marker's info window is open.
    	if (mMarkerSelect != null && mMarkerSelect.isInfoWindowShown() )
    	{
    		// Database Marker part
    		if (mHashMarkerDB.containsKey(mMarkerSelect.getId()))
    		{
    			final long id = mHashMarkerDB.get(mMarkerSelect.getId());
    			// Asks for confirmation; the row, the map entry and the marker are removed only
    			// when the user agrees.
    			actCompass.areYouSureDialog(this, 
        					mMarkerSelect.getTitle(), 
        					R.string.str_sure_delete, new Runnable() {
						public void run() 
						{
            				mDbMarker.deleteLocation(id);
            				mHashMarkerDB.remove(mMarkerSelect.getId());

                			mMarkerSelect.remove();
            				mMarkerSelect = null;
						}
					});
    		}
    		else
    		{
                // Any other selected marker is treated as the search marker and removed.
                removeMakerFind();
    			mMarkerSelect = null;
    		}
    	}
    }
    
    @Override
    public boolean onMarkerClick(Marker marker) 
    {
    	// Stores the tap for clickMakerDelete; returning false keeps the map's default action of
    	// centring on the marker and opening its info window.
    	mMarkerSelect = marker;
    	if (marker != null)
    		mBtnMarkerDelete.setEnabled(true);
    	else
    		mBtnMarkerDelete.setEnabled(false);
    	
    	return false; 
    }
    
    // ----------------------------------------------------------------------------
    // ActionBarActivity Activity override


	// -------------------------------------------------------------------------
	// FOR SAVE RESTORE
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Copies the timeline's date into the overlay after the superclass restores view state, so
		// the two agree.
		super.onRestoreInstanceState(savedInstanceState);

		// should be mTimeLine created first 
		if (mTimeline != null)
			mMapOver.setDate(mTimeline.getDate());
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) 
	{
		super.onSaveInstanceState(outState, outPersistentState);
	}

	
	// FOR SAVE RESTORE
	// -------------------------------------------------------------------------

	public void clickPurchasePro(View sender)
	{
		// Starts the same purchase flow as the pro dialog's positive button.
		actCompass.purchaseProVersion(this);
	}

}
