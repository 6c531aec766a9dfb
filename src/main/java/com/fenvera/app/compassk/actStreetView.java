/*
 * Shows a Street View panorama for a position passed in by startStreetView, with an overlay view,
 * a timeline for the chosen date, and a sun or moon mode. onCreate sets the date and requests the
 * panorama; once it is ready, the intent's position, heading, timezone and mode are copied into
 * the overlay's position and the camera is moved. The screen reports RESULT_CANCELED unless it is
 * left through clickMap, or through the back key while a position is set. Both of those return the
 * position, camera bearing, date and moon mode.
 */
package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.fenvera.app.compassk.geodata.geoPositionDay;

import java.util.Date;
import java.util.TimeZone;

public class actStreetView extends ActionBarActivity 
                                 implements OnStreetViewPanoramaReadyCallback,
                                            viewTimeLine.timelineListener
{
  private SupportStreetViewPanoramaFragment m_StreetView;
  
  
  /**
   * Extra keys shared by startStreetView, onStreetViewPanoramaReady and the result built in
   * clickMap.
   */
  final static public String KEY_LATITUDE  = "LATITUDE";
  final static public String KEY_LONGITUDE = "LONGITUDE";
  final static public String KEY_HEADING   = "HEADING";
  final static public String KEY_DATE      = "DATE";
  final static public String KEY_TIMEZONE  = "TIMEZONE";
  final static public String KEY_MOONMODE  = "MOON";
  
  /**
   * startStreetView
   * @return true if the activity was started, false on failure
   */
  static public boolean startStreetView(Activity activ, geoPositionDay position, int id)
  {
    boolean result = false;
    try {
      Intent intent = new Intent(activ, actStreetView.class);
      
      intent.putExtra(KEY_LATITUDE,  position.geoposition.position.latitude); 
      intent.putExtra(KEY_LONGITUDE, position.geoposition.position.longitude); 
      intent.putExtra(KEY_HEADING,   position.geoposition.bearing); 
      // The Date is stored as a Serializable extra and read back with getSerializableExtra.
      intent.putExtra(KEY_DATE,      position.date);
      intent.putExtra(KEY_TIMEZONE,  position.getTimezone().getID());
      intent.putExtra(KEY_MOONMODE,  position.getMoonMode()); 
                      
      // Started for a result with the caller's request code, so the caller receives the data set
      // in clickMap.
      activ.startActivityForResult(intent, id);
      result = true;
    } catch (Exception e) {
    }
    return result;
  }
    
  
  /**
   * Runs once the panorama is ready. It copies the intent extras into the overlay's position,
   * updates the labels and icon, then moves the camera. Any exception stops the remaining steps
   * and is swallowed.
   */
  @Override
  public void onStreetViewPanoramaReady(StreetViewPanorama panorama) 
  {
    try {
      if (mView != null) {
        mView.setStreetView(panorama);
      }
      
      //------------------------------------------
      Intent intent = getIntent();
      // The -1 defaults mark missing coordinates; the camera is moved only when both differ from
      // -1.
      double lat = intent.getDoubleExtra(KEY_LATITUDE, -1);
      double lon = intent.getDoubleExtra(KEY_LONGITUDE, -1);
      float heading = intent.getFloatExtra(KEY_HEADING, -1);
      Date date = (Date) intent.getSerializableExtra(KEY_DATE);
      String strTimezoneID = intent.getStringExtra(KEY_TIMEZONE);
      TimeZone timeZone = TimeZone.getTimeZone(strTimezoneID);
      boolean bMoonMode = intent.getBooleanExtra(KEY_MOONMODE, false);
      
      mView.mPosition.date = date;
      mView.mPosition.timezone = timeZone;
      mView.mPosition.geoposition.setPosition(new LatLng(lat, lon));
      mView.mPosition.moonmode = bMoonMode;
      
      ((TextView) findViewById(R.id.id_info_gmt)).setText(mView.mPosition.stringGMT());
      ((TextView) findViewById(R.id.id_info_timezone)).setText(mView.mPosition.stringTimezone());
      
      ImageView img = (ImageView) findViewById(R.id.id_sun_moon);
      img.setImageDrawable(getResources().getDrawable(bMoonMode ? R.drawable.ic_moon : R.drawable.ic_sun));
      
      //------------------------------------------
      panorama.setUserNavigationEnabled((actCompass.msVersionPro));
      if ((lat != -1) && (lon != -1)) {
        // A heading of 0 keeps the panorama's default camera. Any other heading is applied with a
        // duration of 0, an immediate jump.
        if (heading != 0) {
          StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                                                        .bearing(heading)
                                                        .build();
          panorama.animateTo(camera, 0);
        }
        // Looks for a panorama within 500 meters of the point.
        panorama.setPosition(new LatLng(lat, lon), 500);
      }
    } catch (Exception e) {
      
    }
  }
  
  private void createStreetView()
  {
    m_StreetView = (SupportStreetViewPanoramaFragment) getSupportFragmentManager()
                                                 .findFragmentById(R.id.id_street_view);
    // The panorama is delivered asynchronously to onStreetViewPanoramaReady, so the position setup
    // happens there and not in onCreate.
    m_StreetView.getStreetViewPanoramaAsync(this);
  }
  
  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
    boolean result;
    // The back key with a position set goes through clickMap, so leaving this way returns the
    // current state instead of a cancel.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (mView.mPosition != null)) {
      clickMap(null);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_street_view);

		// The overlay is fetched before the panorama is requested, so the ready callback finds it.
		mView = (viewStreetViewOver) findViewById(R.id.id_overlay);
    createStreetView();
		
		mViewTimeLine = (viewTimeLine) findViewById(R.id.id_timeline);
	  mViewTimeLine.addListener(this);
	  mView.setTextView((TextView) findViewById(R.id.id_info_position), 
	                    (TextView) findViewById(R.id.id_info_string), 
	                    (TextView) findViewById(R.id.id_info_adress));
	  //----------------------------------------
	  Date date = (Date) getIntent().getSerializableExtra(KEY_DATE);
	  // The date from the intent goes to both the overlay and the timeline.
	  setDate(date);
	  
	  // The default result is a cancel; only clickMap replaces it with RESULT_OK.
	  setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_street_view, menu);
		return true;
	}

  @Override
  protected void onPause() {
    super.onPause();
  }

	@Override
	protected void onResume() {
	  super.onResume();
	  if (mView != null) {
	    // Preferences are reloaded on every resume, so settings changes apply on return.
	    mView.prefLoad(this);
	  }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	  boolean bResult = false;
	  
		// Handle item selection
		switch (item.getItemId()) {
		// Setting
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			bResult = true;
			break;
		}
		// Any item not handled above is passed to the superclass.
		if (bResult == false) {
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}
	
	private viewStreetViewOver  mView;
	private viewTimeLine        mViewTimeLine;

	//---------------------------------------------------------
	// clickSunMoon
	//---------------------------------------------------------
	public void clickSunMoon(View view) 
	{
	  // Toggles the overlay's mode and swaps the icon to match.
	  boolean bMoonMode = !mView.mPosition.getMoonMode(); 
	  
	  mView.setMoonMode(bMoonMode);
	  
	  // change icon
	  ImageView img = (ImageView) findViewById(R.id.id_sun_moon);
	  img.setImageDrawable(getResources().getDrawable(bMoonMode ? R.drawable.ic_moon : R.drawable.ic_sun));
	}
	
	//---------------------------------------------------------
  // setDate
  //---------------------------------------------------------
	private void setDate(Date date)
	{
    mView.setDate(date);
    mViewTimeLine.setDate(date);
	}
	
	//---------------------------------------------------------
  // clickToday
  //---------------------------------------------------------
	public void clickToday(View view) 
	{
	  setDate(new Date());
	}
	
	//---------------------------------------------------------
	// implement viewTimeLine::timelineListener
	//---------------------------------------------------------
	@Override
	public void onTimelineChanged(Date date, boolean user) {
		// Only user edits move the overlay; the timeline already shows the date.
		if (user) {
			mView.setDate(date);
		}
	}
  
  //---------------------------------------------------------
  // clickMap
  //  : 지도보기 클릭
  //---------------------------------------------------------
  public void clickMap(View view) 
  {
    // With no position, the activity finishes with the cancel result set in onCreate.
    if (mView.mPosition != null) {
      Intent intent = new Intent();
      
      intent.putExtra(KEY_LATITUDE,  mView.mPosition.geoposition.position.latitude);
      intent.putExtra(KEY_LONGITUDE, mView.mPosition.geoposition.position.longitude);
      // The bearing is read from the live camera, so the direction the user turned to is returned.
      // No timezone is included in the result.
      intent.putExtra(KEY_HEADING, m_StreetView.getStreetViewPanorama().getPanoramaCamera().bearing);
      intent.putExtra(KEY_DATE, mView.mPosition.date);
      intent.putExtra(KEY_MOONMODE, mView.mPosition.moonmode);
       
      setResult(RESULT_OK, intent);
    }
    finish();
  }
  
  //---------------------------------------------------------
  // clickPurchasePro
  //---------------------------------------------------------
  public void clickPurchasePro(View view)
  {
    actCompass.purchaseProVersion(this);
  }
}
