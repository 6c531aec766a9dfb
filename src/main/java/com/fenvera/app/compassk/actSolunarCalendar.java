/*
 * Shows a month grid of solunar ratings for the current location. actAdapter gets the month's data
 * from geoSolunar and pads the grid with blank cells so day 1 falls under its weekday. It maps
 * each day's score to one of four rank images. The location comes from the sensor listener's GPS
 * or network fixes, or from actFindLocation; once a location is picked, sensor fixes are ignored.
 * A new position can trigger automatic time zone detection, which is pushed to the timeline before
 * the grid is recomputed, and tapping a day opens actSolunarTime for that date.
 */
package com.fenvera.app.compassk;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

public class actSolunarCalendar extends ActionBarActivity implements
		viewTimeLine.timelineListener, AttitudeListener.EventAttitude,
		geoCoderAsyncTask.GeoCoderAsyncRun {
	/**
	 * Request code that onActivityResult matches to recognise the location picker's reply.
	 */
	private static final int msRequestLocation = 100;

	private AttitudeListener mListener;
	private optionPref mOption = new optionPref();

	private Date mDate = new Date();
	private TimeZone mTimeZone = TimeZone.getDefault();
	/**
	 * If either coordinate is exactly zero, updateRise treats the position as not yet known.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Stays null until a location is picked in actFindLocation; after that, onAttitudeUpdate drops
	 * sensor fixes.
	 */
	private String mLocationName;

	private TextView mTextPosition;
	private TextView mTextPositionName;
	private TextView mTextGMT;
	private TextView mTextTimezone;

	private viewTimeLine mTimeline;
	private GridView mGrid;
	private actAdapter mAdapter;

	/**
	 * Indexed by score times the array length, so the order follows rising score.
	 */
	private static final int[] mImageRankingList = { R.drawable.img_rank1,
			R.drawable.img_rank2, R.drawable.img_rank3, R.drawable.img_rank4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_solunar_calendar);

		mGrid = (GridView) findViewById(R.id.id_grid);
		mAdapter = new actAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Clicks on the leading blank cells, or past the last day, are ignored.
				if (pos < mAdapter.nStart
						|| pos >= (mAdapter.nStart + mAdapter.mData.count))
					return;

				int nPos = pos - mAdapter.nStart;

				// Subtracting the padding gives the zero-based day; with nStart 3, cell 10 is day
				// 8 of the adapter's month.
				Date date = new Date(mAdapter.mDate.getYear(), mAdapter.mDate.getMonth(), 1 + nPos);

				actSolunarTime.doActivity(actSolunarCalendar.this, date, mLocationName, mTimeZone, mLatitude,
						mLongitude);

			}
		});

		mTimeline = (viewTimeLine) findViewById(R.id.id_timeline);
		mTimeline.addListener(this);

		mListener = new AttitudeListener(this);
		mListener.setSensorDelayTime(1 * 1000);
		mListener.setSensorType(false, true, true, false);
		mListener.setDirectionBottomUp(true);
		mListener.addListener(this);

		mTextPosition = (TextView) findViewById(R.id.id_info_position);
		mTextPositionName = (TextView) findViewById(R.id.id_info_adress);
		mTextGMT = (TextView) findViewById(R.id.id_info_gmt);
		mTextTimezone = (TextView) findViewById(R.id.id_info_timezone);

		// The date is taken from the timeline before the first draw, so the labels and the grid
		// match it.
		mDate = mTimeline.getDate();
		_setTimeZoneName();
		updateRise();

		actCompass.startAds(this);
	}

	public void updateRise() {
		mDate = mTimeline.getDate();

		// Until a position exists the adapter is not filled, so mData stays null and the grid has
		// no cells.
		if (mLatitude != 0 && mLongitude != 0) {
			// set latitue and longitude
			mTextPosition.setText(UseAstro.coordToString(mLatitude, mLongitude));

			// set location name
			if (mLocationName != null)
				mTextPositionName.setText(mLocationName);
			else
				mTextPositionName.setText(R.string.str_my_location);

			// This is the only place where the month data is recomputed.
			mAdapter.setDate(mDate);

		} else {
			// no position yet
			mTextPosition.setText(R.string.str_searching);
			mTextPositionName.setText(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_solunar_calendar, menu);

		return true;
	}

	private void onClickLocation() {
		if (actCompass.msVersionPro) {
			// location popup activity.
			Intent intent = new Intent(this, actFindLocation.class);
			startActivityForResult(intent, msRequestLocation);
		} else {
			actCompass.purchasePreview(this, false);
		}
	}

	private void onClickDate() {
		mTimeline.getUserDate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case msRequestLocation:
				mLocationName = intent.getStringExtra(actFindLocation.msName);
				mLatitude = intent.getDoubleExtra(actFindLocation.msLatitude, 0);
				mLongitude = intent.getDoubleExtra(actFindLocation.msLongitude,
						0);
				String contryCode = intent
						.getStringExtra(actFindLocation.msContryCode);

				// The grid is refreshed with the new coordinates first; if the zone then changes,
				// _checkTimezone refreshes it again.
				updateRise();
				_checkPosition(new LatLng(mLatitude, mLongitude), contryCode);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave this true are also passed to the superclass, and its result is
		// returned.
		boolean bParent = true;
		// Handle item selection

		switch (item.getItemId()) {
		case R.id.menu_phase_thismonth:
			mDate = new Date() ;
			// Moving the timeline to today keeps it in step with the grid.
			mTimeline.setDate(mDate) ;
			updateRise();
			bParent = false;
			break;
		case R.id.menu_set_location:
			onClickLocation();
			break;
		case R.id.menu_set_date:
			onClickDate();
			break;
		case R.id.menu_compass_help: {
			try {
				Uri uri = Uri.parse(getString(R.string.url_solunar_help));
				Intent itt = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(itt);
			} catch (Exception e) {
			}
		}
			break;
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			bParent = false;
			break;
		}

		if (bParent)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onResume() {
		// Check the ActionBar and it's visibility
		actCompass.checkOrientationActionBar(this);

		// Options are reloaded on every resume, so optAutoTimezone reflects changes made in
		// settings.
		mOption.load(this);
		// Fixes arrive only between resume and pause, where the listener is stopped.
		mListener.startListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mListener.stopListener();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Check the ActionBar and it's visibility
		actCompass.checkOrientationActionBar(this);
	}

	@Override
	public void onTimelineChanged(Date date, boolean user) {
		if (user) {
			mDate = date;
			updateRise();
			// Only the GMT label is refreshed: the zone is unchanged, but its offset text depends
			// on mDate.
			_setTimeZoneGMT();
		}
	}

	@Override
	public void onAttitudeUpdate(int status) {
		// A picked location takes precedence over any sensor fix.
		if (mLocationName != null)
			return;

		switch (status) {
		case AttitudeListener.UPDATE_GPSLOCATION: {
			Location loc = mListener.getGpsLocation();
			// The position is replaced only when isInSameAres reports the fix as a different area,
			// so small moves don't recompute the month.
			if (!geoPositionDay.isInSameAres(mLatitude, mLongitude,
					loc.getLatitude(), loc.getLongitude())) {
				mLatitude = loc.getLatitude();
				mLongitude = loc.getLongitude();
				updateRise();
				_checkPosition(new LatLng(mLatitude, mLongitude), null);
			}
		}
			break;
		case AttitudeListener.UPDATE_NETLOCATION: {
			Location loc = mListener.getNetworkLocation();
			if (!geoPositionDay.isInSameAres(mLatitude, mLongitude,
					loc.getLatitude(), loc.getLongitude())) {
				mLatitude = loc.getLatitude();
				mLongitude = loc.getLongitude();
				updateRise();
				_checkPosition(new LatLng(mLatitude, mLongitude), null);
			}
		}
			break;
		}
	}

	private void _setTimeZoneName() {
		mTextGMT.setText(geoPositionDay.stringGMT(mTimeZone, mDate));
		mTextTimezone.setText(mTimeZone.getDisplayName());
	}

	private void _setTimeZoneGMT() {
		mTextGMT.setText(geoPositionDay.stringGMT(mTimeZone, mDate));
	}

	private class actAdapter extends BaseAdapter {
		private Date mDate;
		private geoSolunar.geoSolunarMonth mData;
		private int nStart = 0;

		/**
		 * Reduced to the first of the month, so the grid always covers a whole month.
		 */
		private void setDate(Date date) {
			mDate = new Date(date.getYear(), date.getMonth(), 1);

			mData = geoSolunar.getSolunarMonth(mDate, mTimeZone, mLatitude,
					mLongitude);

			// getDay gives the weekday, from 0 for Sunday to 6, and that many blank cells precede
			// day 1; a month starting on Wednesday gets 3.
			nStart = mDate.getDay();

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Reports zero cells until setDate has run.
			return mData != null ? nStart + mData.count : 0;
		}

		@Override
		public Object getItem(int pos) {
			// Returns the zero-based day, which is negative for padding cells.
			return mData != null ? (pos - nStart) : -1;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@SuppressWarnings("deprecation")
		private boolean isToday(Date date) {
			Date today = new Date();
			return date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate();
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewgroup) {

			if (view == null)
				view = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.lay_solunar_item, null);

			TextView text = (TextView) view.findViewById(R.id.id_text);
			ImageView img = (ImageView) view.findViewById(R.id.id_image);

			// Recycled views may still carry the today highlight, so both backgrounds are cleared
			// first.
			view.setBackgroundColor(0);
			text.setBackgroundColor(0);

			int nPos = pos - nStart;
			// getView is called only when the count is above zero, so mData is set here.
			if (nPos >= 0 && nPos < mData.count) {
				String strText = String.format("%d", nPos + 1);
				text.setText(strText);

				if (isToday(new Date(mDate.getYear(), mDate.getMonth(), 1 + nPos))) {
					view.setBackgroundColor(0x800000ff);
					text.setTextColor(0xff000000);

				} else if ((pos % 7) == 0) {
					text.setTextColor(0xffff4040);
				} else
					text.setTextColor(0xffffffff);

				// For example, a score of 0.6 gives 2.4, which becomes the third image; 1.0 gives
				// 4, which is clamped to 3.
				int nImage = (int) (mData.score[nPos] * mImageRankingList.length);
				if (nImage >= mImageRankingList.length) {
					nImage = mImageRankingList.length - 1;
				} else if (nImage < 0) {
					nImage = 0;
				}

				img.setImageResource(mImageRankingList[nImage]);

			} else {
				// Padding cells are cleared because a recycled view may still show an earlier day.
				text.setText(null);
				img.setImageDrawable(null);
			}

			return view;

		}

	}

	private geoCoderAsyncTask mGeoCoderTask;

	private void _checkPosition(LatLng target,
			final String strCountry) {
		// Nothing happens unless automatic time zone detection is enabled.
		if (mOption.optAutoTimezone) {
			// A two-letter country code, as returned by actFindLocation, lets the zone be resolved
			// at once without the geocoder.
			if (strCountry != null && strCountry.length() == 2) {
				_checkTimezone(target.latitude, target.longitude,strCountry);
			} else {
				if (NetUtil.isNetworkConnected(this) && mOption.optAutoTimezone) {
					// The task is created once and reused, and its result arrives in
					// onGeoCoderAsyncFinished.
					if (mGeoCoderTask == null) {
						mGeoCoderTask = new geoCoderAsyncTask(this);
					}
					mGeoCoderTask.runCoderAsync(this, target, this);
				}
			}
		}
	}

	private void _checkTimezone(double dLat, double dLon,
			final String strCountry) {
		String strTimezone = geoAutoTimezone.getTimezoneID(strCountry, dLat,
				dLon);
		// The zone is replaced only when the resolved ID differs, ignoring case, so a matching
		// zone causes no recompute.
		if (strTimezone.compareToIgnoreCase(mTimeZone.getID()) != 0) {

			try {
				TimeZone newTimezone = TimeZone.getTimeZone(strTimezone);
				if (newTimezone != null) {
					mTimeZone = newTimezone;
					// The timeline gets the new zone before the labels and the grid are refreshed.
					mTimeline.setTimeZone(mTimeZone);
					_setTimeZoneName();
					updateRise();
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onGeoCoderAsyncFinished(LatLng position, Address nearestAddress,
			String strTitle, String strAddress) {
		// Without an address there is no country code, so the zone stays as it is.
		if (nearestAddress != null)
			_checkTimezone(position.latitude, position.longitude,
					nearestAddress.getCountryCode());
	}
}
