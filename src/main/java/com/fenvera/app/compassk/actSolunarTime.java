/*
 * Shows sun and moon rise, set and transit times, solunar major and minor periods, and the moon
 * phase for one place and day. The position comes from intent extras, from actFindLocation, or
 * from GPS and network fixes delivered by AttitudeListener, and the day comes from the
 * viewTimeLine. Each new position or date goes into viewSolunarTime through updateRise, and the
 * view's results come back through onSolunarReposition to fill the text fields and the moon image.
 * When automatic timezone is enabled, a position change also resolves a timezone, either directly
 * from a country code or through an asynchronous reverse geocode.
 */
package com.fenvera.app.compassk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fenvera.app.compassk.geodata.geoAutoTimezone;
import com.fenvera.app.compassk.geodata.geoCoderAsyncTask;
import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.app.compassk.geodata.geoSolunar;
import com.fenvera.astrox.UseAstro;
import com.fenvera.sensor.AttitudeListener;
import com.fenvera.util.NetUtil;

import java.util.Date;
import java.util.TimeZone;

public class actSolunarTime extends ActionBarActivity
               implements viewTimeLine.timelineListener, 
                          AttitudeListener.EventAttitude,
                          geoCoderAsyncTask.GeoCoderAsyncRun,
                          viewSolunarTime.solunarTimeListener
{
  /**
   * Request code that ties the actFindLocation result back to onActivityResult.
   */
  private final static int msRequestLocation = 100;
  
  private viewSolunarTime     mView;
  private viewTimeLine        mTimeline;
  private AttitudeListener 	  mListener;
  private TextView            mTextPosition;
  private TextView            mTextPositionName;
  private TextView            mTextTimezone;
  private TextView            mTextGMT;
  
  /**
   * Name of a chosen place. While it is non-null, onAttitudeUpdate ignores sensor fixes, so a
   * picked or passed-in location is not replaced by the device position.
   */
  String 									mLocationName;
  /**
   * Reverse geocoder, created on first use in _checkPosition and reused for later lookups.
   */
  private geoCoderAsyncTask  	mGeoCoderTask;
  /**
   * Moon picture loaded once in onCreate and passed to actMoonPhase.getMoonBitmap as the source
   * for each phase image; it is never recycled here.
   */
  private Bitmap              mBitmapMoon;
  /**
   * Phase image currently shown. It is recycled just before each replacement in
   * onSolunarReposition.
   */
  private Bitmap              mBitmapMoonCur;
  private ImageView           mImageMoon;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lay_solunar_time);
    
    // TimeLine
    mTimeline = (viewTimeLine) findViewById(R.id.id_timeline);
    mTimeline.addListener(this);
    
    // AttitudeListener
    mListener = new AttitudeListener(this);
    mListener.setSensorDelayTime(1 * 1000);
    mListener.setSensorType(false, true/*mag*/, true/*acc*/, false);
    mListener.setDirectionBottomUp(true);
    // Registers this activity for onAttitudeUpdate. Sensor delivery starts only in onResume and
    // stops in onPause.
    mListener.addListener(this);
    
    //----------------------------------------------
    // Location / Timezone
    //----------------------------------------------
    mTextPosition = (TextView) findViewById(R.id.id_info_position);
    mTextPositionName = (TextView) findViewById(R.id.id_info_adress);
    mTextGMT = (TextView) findViewById(R.id.id_info_gmt);
    mTextTimezone = (TextView) findViewById(R.id.id_info_timezone);
    
    // View
    mView = (viewSolunarTime) findViewById(R.id.id_solunar);
    // Registers this activity as the view's solunarTimeListener, which receives
    // onSolunarReposition.
    mView.setpListener(this);
		
    // moon Image
    BitmapDrawable drawMoon = (BitmapDrawable) getResources().getDrawable(R.drawable.moon);
    mBitmapMoon = drawMoon.getBitmap();
    mImageMoon = (ImageView) findViewById(R.id.id_moon);
    
    //----------------------------------------------
    // get Intent Arguments
    //----------------------------------------------
    Intent intent = getIntent();
    if (intent != null) {
      mLocationName = intent.getStringExtra(actFindLocation.msName);
      // Missing coordinates default to 0.0, which the check below and updateRise treat as no
      // position yet.
      mView.mLatitude = intent.getDoubleExtra(actFindLocation.msLatitude, 0.0);
      mView.mLongitude = intent.getDoubleExtra(actFindLocation.msLongitude, 0.0);
      String timezone = intent.getStringExtra(actFindLocation.msTimezone);
      long   ltime = intent.getLongExtra(actFindLocation.msTime, 0);
      
      // The timezone and date are applied only when both coordinates are non-zero; otherwise the
      // view and timeline keep their own defaults. Example: doActivity with lat 37.5 and lon 127.0
      // applies both.
      if ((mView.mLatitude != 0.0) && (mView.mLongitude != 0.0)) {
        // ltime is epoch milliseconds, as written by Date.getTime in doActivity.
        Date date = new Date(ltime);
        mView.mTimeZone = TimeZone.getTimeZone(timezone);
        // The view and the timeline get the same zone and date, so the timeline and the computed
        // times agree.
        mTimeline.setTimeZone(mView.mTimeZone);
        mView.mDate = date;
        mTimeline.setDate(date);
      }
    }
    //----------------------------------------------
    _setTimeZoneName();
    
    //----------------------------------------------
    updateRise();
    
		actCompass.startAds(this);
  }
	
  /**
   * Refreshes the position labels. When a position is known, it copies the timeline's date into
   * the view and calls reposition to recompute. Called after each change of position or timezone
   * and from the Today menu.
   */
  public void updateRise()
  {
    Date date = mTimeline.getDate();
    
    // Either coordinate equal to 0.0 counts as unknown: the searching text is shown, the name is
    // cleared, and no recompute happens.
    if ((mView.mLatitude == 0.0) || (mView.mLongitude == 0.0)) {
      mTextPosition.setText(R.string.str_searching);
      mTextPositionName.setText(null);
    } else {
      mTextPosition.setText(UseAstro.coordToString(mView.mLatitude, mView.mLongitude));
      // A null name means the position came from the device, so the generic label is shown.
      if (mLocationName != null) {
        mTextPositionName.setText(mLocationName);
      } else {
        mTextPositionName.setText(R.string.str_my_location);
      }
      
      mView.mDate = date;
      mView.reposition();
    }
  }
  
  private void onClickLocation() 
  {
    // Only the Pro flag opens location search; otherwise the purchase preview is shown.
    if (actCompass.msVersionPro) {
      Intent intent = new Intent(this, actFindLocation.class);
      startActivityForResult(intent, msRequestLocation);
      
    } else {
      // Pro 버전만 구입할 수 있습니다.
      actCompass.purchasePreview(this, false);
    }
  }
  
  private void onClickDate()
  {
    mTimeline.getUserDate();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // Only a successful location pick is handled; a cancel leaves position and zone unchanged.
    if (resultCode ==  RESULT_OK) {
      if (requestCode == msRequestLocation) {
        // Setting a name here stops later sensor fixes from replacing this location; see
        // onAttitudeUpdate.
        mLocationName = data.getStringExtra(actFindLocation.msName);
        mView.mLatitude = data.getDoubleExtra(actFindLocation.msLatitude, 0.0);
        mView.mLongitude = data.getDoubleExtra(actFindLocation.msLongitude, 0.0);
        // A two-letter country code here lets _checkPosition skip the reverse geocode.
        String contryCode = data.getStringExtra(actFindLocation.msContryCode);
        
        // The times are recomputed first in the current zone. _checkPosition may then change the
        // zone and call updateRise again.
        updateRise();
        
        _checkPosition(new LatLng(mView.mLatitude, mView.mLongitude), contryCode);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_solunar_time, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	  // Stays true for items handled entirely here, such as settings and Today.
	  boolean bResult = true;

	  int itemId = item.getItemId();
	  
    // Handle item selection
    switch (itemId) {
    
    // Date
    case R.id.menu_set_date:
      onClickDate();
      bResult = super.onOptionsItemSelected(item);
      break;
	    	
    // Setting
    case R.id.menu_compass_setting:
    	actCompass.onSettings(this);
      break;
    		
    // Location
    case R.id.menu_set_location:
      onClickLocation();
      bResult = super.onOptionsItemSelected(item);
      break;
    		
    // TODAY
    case R.id.menu_riseset_today:
    	// Today puts the current instant on the timeline; updateRise then reads it back from the
    	// timeline into the view.
    	Date date = new Date();
    	mTimeline.setDate(date);
    	updateRise();
      break;
    		
    // HELP
    case R.id.menu_compass_help:
    	// If opening the help link throws, for example when no app handles ACTION_VIEW, the error
    	// is swallowed and the menu still returns normally.
    	try {
	    	Uri uri = Uri.parse(getString(R.string.url_solunar_help));
	  		Intent intent = new Intent(Intent.ACTION_VIEW, uri);	
	     	startActivity(intent);
    	} catch (Exception e) {
    		
    	}
      bResult = super.onOptionsItemSelected(item);
      break;
    		
    default:
    	bResult = super.onOptionsItemSelected(item);
    }
		return bResult;
	}
	
	@Override
	protected void onResume() 
	{
		actCompass.checkOrientationActionBar(this);
		// Options are reloaded on each resume, so changes made in the settings screen, such as the
		// 24-hour format and auto timezone, apply on return.
		mView.mOption.load(this);
		// Sensors listen only while the screen is visible, paired with stopListener in onPause.
		mListener.startListener(this);
		
	  super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
	  mListener.stopListener();
	  
		super.onPause();
	}
	
  @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		actCompass.checkOrientationActionBar(this);
	}

  //-------------------------------------------------
  // implement viewTimeLine::timelineListener
  //-------------------------------------------------
  @Override
  public void onTimelineChanged(Date date, boolean user) {
    // Only user edits are forwarded. The GMT label is refreshed because the offset can change
    // across daylight-saving dates, while the zone name stays the same.
    if (user) {
      mView.setDate(date);
      _setTimeZoneGMT();
    }
  }
  
  //-------------------------------------------------
  // implement EventAttitude
  //-------------------------------------------------
  @Override
  public void onAttitudeUpdate(int status) 
  {
    // Sensor fixes drive the position only while no named place is set.
    if (mLocationName == null) {
      
      switch (status) {
      // GPS location
      case AttitudeListener.UPDATE_GPSLOCATION:
        Location loc = mListener.getGpsLocation();
        // A fix is applied only when isInSameAres reports it is outside the current area, so small
        // drift causes no recomputation.
        if (geoPositionDay.isInSameAres(mView.mLatitude, mView.mLongitude, loc.getLatitude(), loc.getLongitude()) == false) {
          mView.mLatitude = loc.getLatitude();
          mView.mLongitude = loc.getLongitude();
          updateRise();
          
          // A null country code sends _checkPosition down the reverse-geocode path.
          _checkPosition(new LatLng(mView.mLatitude, mView.mLongitude), null);
        }
        break;
      // network location
      case AttitudeListener.UPDATE_NETLOCATION:
        // A network fix is handled the same way as a GPS fix.
        loc = mListener.getNetworkLocation();
        if (geoPositionDay.isInSameAres(mView.mLatitude, mView.mLongitude, loc.getLatitude(), loc.getLongitude()) == false) {
          mView.mLatitude = loc.getLatitude();
          mView.mLongitude = loc.getLongitude();
          updateRise();
          
          _checkPosition(new LatLng(mView.mLatitude, mView.mLongitude), null);
        }
        break;
      }
    }
  }	  
  
  private void _setTimeZoneName()
  {
    // The GMT text depends on both the zone and the date, so it is rebuilt whenever either
    // changes.
    mTextGMT.setText(geoPositionDay.stringGMT(mView.mTimeZone, mView.mDate));
    mTextTimezone.setText(mView.mTimeZone.getDisplayName());
  }
  
  private void _setTimeZoneGMT()
  {
    mTextGMT.setText(geoPositionDay.stringGMT(mView.mTimeZone, mView.mDate));
  }

  /**
   * Resolves a timezone for target, but only when auto timezone is enabled. A two-letter country
   * code goes straight to _checkTimezone. Anything else, including null, starts a reverse geocode
   * when the network is connected, and the answer arrives in onGeoCoderAsyncFinished.
   */
  private void _checkPosition(LatLng target, String strContryCode)
  {
    //----------------------------------------------
    // check Auto Timezone
    //----------------------------------------------
    if (mView.mOption.optAutoTimezone) {
      if ((strContryCode != null) && (strContryCode.length() == 2)) {
        // actFindLocation에서 찾은 국가코드
        _checkTimezone(target.latitude, target.longitude, strContryCode);
        
      } else {
        // 새로 검색
        if (NetUtil.isNetworkConnected(this) && mView.mOption.optAutoTimezone) {
          // Created once and reused for later lookups.
          if (mGeoCoderTask == null) {
            mGeoCoderTask = new geoCoderAsyncTask(this);
          }
          mGeoCoderTask.runCoderAsync(this, target, this);
        }
      }
    }
  }

  //----------------------------------------------
  // check & set timezone
  //----------------------------------------------
  private void _checkTimezone(double dLat, double dLon, String contryCode)
  {
    // Maps the country code and coordinates to a timezone ID.
    String strTimezone = geoAutoTimezone.getTimezoneID(contryCode, dLat, dLon);
    
    // The IDs are compared case-insensitively. An equal ID causes no refresh, so repeated fixes in
    // one zone do no extra work.
    if (strTimezone.compareToIgnoreCase(mView.mTimeZone.getID()) != 0) {
      try {
        TimeZone newTimezone = TimeZone.getTimeZone(strTimezone);
        if (newTimezone != null) {
          // Order matters: the view zone and timeline zone change first, then the labels, then
          // updateRise, so the times are recomputed in the new zone.
          mView.mTimeZone = newTimezone;
          mTimeline.setTimeZone(mView.mTimeZone);
          _setTimeZoneName();
          updateRise();
        }
      } catch (Exception e) {
        
      }
    }
  }
  
  //-------------------------------------------------
  // implement geoCoderAsyncTask::GeoCoderAsyncRun
  //-------------------------------------------------
  @Override
  public void onGeoCoderAsyncFinished(LatLng position, Address address, String strTitle, String strAddress) 
  {
    // A failed geocode delivers a null address and leaves the zone unchanged.
    if (address != null) {
      _checkTimezone(position.latitude, position.longitude, address.getCountryCode());
    }
  }

  /**
   * Looks up a TextView by id; a missing view is skipped silently.
   */
  private void _setTextString(int id, String string)
  {
    TextView text = (TextView) findViewById(id);
    if (text != null) text.setText(string);
  }
  
  //-------------------------------------------------
  // implement viewSolunarTime::solunarTimeListener
  //-------------------------------------------------
  @Override
  public void onSolunarReposition(geoSolunar data) 
  {
    // Every time is formatted with the current opt24Hours option.
    _setTextString(R.id.id_sunrise, geoPositionDay.stringTimeUp(data.resultSun.dateUp, mView.mOption.opt24Hours));
    _setTextString(R.id.id_sunset, geoPositionDay.stringTimeDown(data.resultSun.dateDown, mView.mOption.opt24Hours));
    _setTextString(R.id.id_sunzenith, geoPositionDay.stringTimeZenith(data.resultSun.dateNoon, mView.mOption.opt24Hours));
    
    _setTextString(R.id.id_moonrise, geoPositionDay.stringTimeUp(data.resultMoon.dateUp, mView.mOption.opt24Hours));
    _setTextString(R.id.id_moonset, geoPositionDay.stringTimeDown(data.resultMoon.dateDown, mView.mOption.opt24Hours));
    _setTextString(R.id.id_moonzenith, geoPositionDay.stringTimeZenith(data.resultMoon.dateNoon, mView.mOption.opt24Hours));
    
    // timeMajor holds two periods as start/end pairs: indices 0 and 1 for the first, 2 and 3 for
    // the second, each shown as start~end. timeMinor uses the same layout below.
    _setTextString(R.id.id_major1, String.format("%s~%s", 
        geoPositionDay.dateToString(null, data.timeMajor[0], mView.mOption.opt24Hours),
        geoPositionDay.dateToString(null, data.timeMajor[1], mView.mOption.opt24Hours)));
    _setTextString(R.id.id_major2, String.format("%s~%s", 
        geoPositionDay.dateToString(null, data.timeMajor[2], mView.mOption.opt24Hours),
        geoPositionDay.dateToString(null, data.timeMajor[3], mView.mOption.opt24Hours)));

    _setTextString(R.id.id_minor1, String.format("%s~%s", 
        geoPositionDay.dateToString(null, data.timeMinor[0], mView.mOption.opt24Hours),
        geoPositionDay.dateToString(null, data.timeMinor[1], mView.mOption.opt24Hours)));
    _setTextString(R.id.id_minor2, String.format("%s~%s", 
        geoPositionDay.dateToString(null, data.timeMinor[2], mView.mOption.opt24Hours),
        geoPositionDay.dateToString(null, data.timeMinor[3], mView.mOption.opt24Hours)));
    
    // moon
    if (mBitmapMoonCur != null) mBitmapMoonCur.recycle();
    // Passes the zone's offset in milliseconds at that instant, for example 32,400,000 for UTC+9,
    // with the date, so the phase fraction matches local time.
    mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon, 
        UseAstro.getMoonFraction(data.date, data.timezone.getOffset(data.date.getTime())));
    mImageMoon.setImageBitmap(mBitmapMoonCur);
  }
  
  /**
   * Launches this screen with the extras that onCreate reads: name, coordinates, timezone ID and
   * the date as epoch milliseconds. A null name lets sensor fixes take over later. Any failure
   * while building or starting the intent is swallowed.
   */
  public static void doActivity(Activity activity, Date date, String name, TimeZone timezone, double lat, double lon)
  {
    try {
      Intent intent = new Intent(activity, actSolunarTime.class);
      
      intent.setAction(Intent.ACTION_VIEW)
            .putExtra(actFindLocation.msName, name)
            .putExtra(actFindLocation.msLatitude, lat)
            .putExtra(actFindLocation.msLongitude, lon)
            .putExtra(actFindLocation.msTimezone, timezone.getID())
            .putExtra(actFindLocation.msTime, date.getTime())
            ;
      
      activity.startActivity(intent);
    } catch (Exception e) {
    }
  }
  
}
