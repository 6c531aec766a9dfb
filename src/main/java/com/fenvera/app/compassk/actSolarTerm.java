/*
 * Lists the solar terms of one calendar year. For the year in mDate, updateData starts at January
 * 1 and moves forward in steps returned by actMoonPhase.DateNext. At each step it samples the
 * Sun's ecliptic longitude in the chosen time zone and records a ZData row whenever the longitude
 * enters a new 15-degree band. The adapter shows each row as angle, term name and date, and
 * tapping a row opens its help URI. The year changes through the timeline, the today menu item or
 * the date dialog; the time zone is picked in actTimezone, saved to preferences and read again on
 * each recompute.
 */
package com.fenvera.app.compassk;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvera.astrox.UseAstro;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class actSolarTerm extends ActionBarActivity implements
		viewTimeLine.timelineListener {
	/**
	 * Request code that onActivityResult matches to recognise the reply from the time zone picker.
	 */
	private static final int msRequestTimezone = 101;

	/**
	 * Year being listed; every path that sets it reduces it to January 1 of that year, and
	 * updateData repeats that reduction.
	 */
	private Date mDate;
	private TimeZone mTimeZone = TimeZone.getDefault();
	private viewTimeLine mTimeline;

	/**
	 * Term names indexed by band 0..23.
	 */
	private TypedArray mSolarName;
	/**
	 * Index 0 holds the about URI, and index band+1 holds the URI for each band.
	 */
	private TypedArray mSolarHelp;

	private ListView mListView;

	private actAdapter mAdapter;

	/**
	 * One list row: pos is the 15-degree band the Sun entered, and date is the last sampled step
	 * before the change was seen.
	 */
	private static class ZData {
		int pos;
		Date date;

		private ZData(int pos, Date date) {
			this.pos = pos;
			this.date = date;
		}
	}

	private ArrayList<ZData> mListData = new ArrayList<ZData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_solarterm);

		mListView = (ListView) findViewById(R.id.id_list);
		mAdapter = new actAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int pos, long id) {
				try {
					ZData data = (ZData) mAdapter.getItem(pos);
					// Help entries are shifted by one because index 0 belongs to the about button;
					// for example, band 3 opens entry 4.
					Uri uri = Uri.parse(mSolarHelp.getString(data.pos % 24 + 1));
					Intent itt = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(itt);
				} catch (Exception e) {

				}
			}
		});

		Resources res = getResources();
		mSolarName = res.obtainTypedArray(R.array.solar_term);
		mSolarHelp = res.obtainTypedArray(R.array.solar_help);

		TextView btnAbout = (TextView) findViewById(R.id.id_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(mSolarHelp.getString(0));
				Intent itt = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(itt);
			}
		});

		mTimeline = (viewTimeLine) findViewById(R.id.id_timeline);
		mTimeline.addListener(this);

		// Must follow the assignment of mTimeline, because onToday pushes the date into the
		// timeline.
		onToday();

		actCompass.startAds(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only successful results are handled, so a cancelled picker leaves the zone unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case msRequestTimezone:
				String timeid = intent.getStringExtra(actTimezone.msTimezoneID);
				mTimeZone = TimeZone.getTimeZone(timeid);

				// save timezone.
				Resources res = getResources();
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

				SharedPreferences.Editor edit = pref.edit();
				// Saving is required because updateData reads this key again and overwrites
				// mTimeZone with the stored value on every call.
				edit.putString(res.getString(R.string.key_save_timezone),
						mTimeZone.getID());
				edit.commit();

				updateData();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	static final int DIALOG_DATE = 1;
	static final int DIALOG_PROVERION = 2;

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Month and day are ignored, and Date counts years from 1900. Picking 2024-06-15
			// therefore yields January 1, 2024, and the whole year is listed.
			mDate = new Date(year - 1900, 0, 1);
			updateData();
		}
	};

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATE:
			// getYear counts from 1900, so 1900 is added back for the picker.
			dialog = new DatePickerDialog(this, mDateSetListener,
					mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate());
			break;
		case DIALOG_PROVERION:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.pro_title)
					.setMessage(R.string.pro_info)
					.setPositiveButton(R.string.pro_purchase,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									actCompass
											.purchaseProVersion(getBaseContext());
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_zodiac, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void onClickTimeZone() {
		// Time zone selection requires the pro version; otherwise the purchase dialog is shown.
		if (actCompass.msVersionPro) {
			// location popup activity.
			Intent intent = new Intent(this, actTimezone.class);
			startActivityForResult(intent, msRequestTimezone);
		} else {
			onVersionPro();
		}
	}

	private void onVersionPro() {
		showDialog(DIALOG_PROVERION);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here go to the superclass, and its result is returned.
		boolean bReturn = true;

		switch (item.getItemId()) {
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			break;
		case R.id.menu_phase_thisyear:
  			onToday() ;
			break;
		case R.id.menu_set_timezone: onClickTimeZone(); break;
		default:
			bReturn = super.onOptionsItemSelected(item);
			break;
		}
		return bReturn;
	}

	private void onYearLeft() {
		// getYear and this constructor both count from 1900, so the result is January 1 of the
		// previous year.
		mDate = new Date(mDate.getYear() - 1, 0, 1);
		updateData();
	}

	private void onYearRight() {
		mDate = new Date(mDate.getYear() + 1, 0, 1);
		updateData();
	}

	private void onToday() {
		Date today = new Date();
		mDate = new Date(today.getYear(), 0, 1);
		// Only this path moves the timeline itself; dates that arrive from the timeline already
		// match it.
		mTimeline.setDate(mDate);
		updateData();
	}

	private void onDate(Date date) {
		mDate = new Date(date.getYear(), 0, 1);
		updateData();
	}

	private void updateData() {
		mListData.clear();

		mDate = new Date(mDate.getYear(), 0, 1);

		Resources res = getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// A stored zone replaces mTimeZone on every call. TimeZone.getTimeZone returns GMT for an
		// unknown ID rather than failing.
		String tz = pref.getString(res.getString(R.string.key_save_timezone),
				null);
		if (!TextUtils.isEmpty(tz)) {
			try {
				mTimeZone = TimeZone.getTimeZone(tz);
			} catch (Exception e) {

			}
		}

		Date dateRoll = new Date(mDate.getTime());
		// The zone's offset at that exact instant, including daylight saving, is passed along with
		// the date.
		UseAstro.ResultPosition posPrev = UseAstro.getSunPosition(dateRoll,
				mTimeZone.getOffset(dateRoll.getTime()), 0, 0);
		int nPosPrev = (int) posPrev.eclipticLon;
		// Truncating and dividing by 15 gives a band from 0 to 23; for example, 284.7 degrees
		// becomes 284, and 284 / 15 = 18.
		nPosPrev = (nPosPrev % 360) / 15;
		while (true) {

			Date datePrev = dateRoll;
			// datePrev keeps the step before the advance, so a change seen at dateRoll is dated to
			// the preceding sample.
			dateRoll = actMoonPhase.DateNext(dateRoll);

			// The loop ends at the first step that falls in another year, so only changes inside
			// mDate's year are recorded.
			if (mDate.getYear() != dateRoll.getYear())
				break;

			UseAstro.ResultPosition posCur = UseAstro.getSunPosition(dateRoll,
					mTimeZone.getOffset(dateRoll.getTime()), 0, 0);
			int nPosCur = (int) posCur.eclipticLon;
			nPosCur = (nPosCur % 360) / 15;

			// The band at January 1 only seeds the comparison and never becomes a row. For
			// example, a previous band of 18 and a current band of 19 add the row (19, datePrev).
			if (nPosPrev != nPosCur) {
				nPosPrev = nPosCur % 24;
				mListData.add(new ZData(nPosPrev, datePrev));
			}
		}

		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onTimelineChanged(Date date, boolean user) {
		// Changes reported with user false are ignored.
		if (user) {
			onDate(date);
		}
	}

	@Override
	protected void onResume() {
		// Check the ActionBar and it's visibility
		actCompass.checkOrientationActionBar(this);

		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Check the ActionBar and it's visibility
		actCompass.checkOrientationActionBar(this);
	}

	private class actAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {
			if (view == null)
				view = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.lay_solarterm_item, null);

			ZData data = (ZData) getItem(position);
			TextView info = (TextView) view.findViewById(R.id.id_title);
			TextView date = (TextView) view.findViewById(R.id.id_info);
			String strDate = DateFormat
					.getMediumDateFormat(getBaseContext()).format(data.date);
			date.setText(strDate);

			// Shows where the band starts; pos 18 displays 270 degrees followed by name 18.
			info.setText(String.format("%d\u00b0 - %s", (data.pos * 15),
					mSolarName.getString(data.pos % 24)));
			return view;
		}

	}
}
