/*
 * Shows, for one calendar year, the dates on which the Sun's ecliptic longitude moves into each
 * 30-degree zodiac sector, in a list whose rows open a help link. The year is held in mDate as
 * January 1. onToday, the timeline, the date dialog and the year steps each reset mDate and call
 * updateData, which rebuilds mListData and notifies the adapter. updateData walks the year with
 * actMoonPhase.DateNext and turns each step into a sign index through UseAstro, using the time
 * zone saved in preferences. Picking a zone is offered only when actCompass reports the pro
 * version; otherwise a purchase dialog appears.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvera.astrox.UseAstro;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class actZodiac extends ActionBarActivity implements viewTimeLine.timelineListener {
	
	/**
	 * Ids passed to showDialog and handled by onCreateDialog.
	 */
	static final int DIALOG_DATE = 1;
	static final int DIALOG_PROVERION = 2;

	/**
	 * Request code for the time zone picker; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int msRequestTimezone = 101;

    private ListView mListView;
    private actAdapter mAdapter;
    
    private viewTimeLine mTimeline;

    /**
     * Set to January 1 of the shown year by updateData; getYear counts from 1900, so 2024 is
     * stored as 124.
     */
    private Date mDate;
    /**
     * Overwritten from preferences on every updateData call whenever a zone id is saved there.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();

    /**
     * Index i holds the name for sign index i; in mZodiacHelp index 0 is the about link and sign i
     * uses index i+1.
     */
    private TypedArray mZodiacName;
    private TypedArray mZodiacHelp;
    
    /**
     * Rebuilt by updateData with one entry per sign change found in the year, and read by
     * actAdapter.
     */
    private ArrayList<ZData> mListData = new ArrayList<ZData>();
    
    /**
     * Twelve drawables indexed by the sign index 0..11 that ZData.pos holds.
     */
    private static int[] msZodiacImage = new int[]{R.drawable.zodiac1, R.drawable.zodiac2, R.drawable.zodiac3, R.drawable.zodiac4, 
    	R.drawable.zodiac5, R.drawable.zodiac6, R.drawable.zodiac7, R.drawable.zodiac8,
    	R.drawable.zodiac9, R.drawable.zodiac10, R.drawable.zodiac11, R.drawable.zodiac12};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                
            	// Only the year is kept and month and day are dropped; the Date constructor wants
            	// years since 1900, so 2025 becomes 125, January 1.
            	mDate = new Date(year - 1900, 0, 1);
            	updateData();
            }
        };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_zodiac);
		
		mListView = (ListView) findViewById(R.id.id_list);
		
		mAdapter = new actAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				try {
					ZData zData = (ZData) mAdapter.getItem(pos);
					// Sign help links start at index 1 of zodiac_help, so sign 0 opens index 1;
					// any failure to parse or launch is swallowed and the click does nothing.
					Uri uri = Uri.parse(mZodiacHelp.getString(zData.pos % 12 + 1));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		});
		
		TextView btnAbout = (TextView) findViewById(R.id.id_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 of zodiac_help is the general link; unlike a row click, this launch is
				// not wrapped in a try.
				Uri uri = Uri.parse(mZodiacHelp.getString(0));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		// event on timeline
		mTimeline = (viewTimeLine) findViewById(R.id.id_timeline);
		mTimeline.addListener(this);
		
		Resources res = getResources(); 
		// Loaded before onToday below, because the list refresh it triggers reads mZodiacName;
		// mTimeline must also exist by then, since onToday calls setDate on it.
		mZodiacName = res.obtainTypedArray(R.array.zodiac_name);
		mZodiacHelp = res.obtainTypedArray(R.array.zodiac_help);
		
        // init data
		onToday();

		actCompass.startAds(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // data is read only on this path, after RESULT_OK.
	    if (resultCode == RESULT_OK && requestCode == msRequestTimezone) {
	    	String timeid = data.getStringExtra(actTimezone.msTimezoneID);
	    	mTimeZone = TimeZone.getTimeZone(timeid);
	    	
	    	// save into preference
			Resources res = getResources();
			// The zone must be committed before updateData, which reloads mTimeZone from this
			// preference and would otherwise bring back the zone saved earlier.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor edit = pref.edit();
            edit.putString(res.getString(R.string.key_save_timezone), mTimeZone.getID());
            edit.commit();
            
	    	updateData();
	    }

	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATE:
            // Month and day come from mDate, which is January 1, so the picker opens on that day
            // of the shown year.
            dialog = new DatePickerDialog(this, mDateSetListener,
                                    mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate());
			break;

		case DIALOG_PROVERION:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.pro_title)
			.setMessage(R.string.pro_info)
			.setPositiveButton(R.string.pro_purchase, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					actCompass.purchaseProVersion(getBaseContext());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		default:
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
		// Choosing a zone needs the pro flag; without it the purchase dialog is shown.
		if (actCompass.msVersionPro) {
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
		boolean bRet = true;
		switch (item.getItemId()) {
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			break;
			
		case R.id.menu_phase_thisyear:
			onToday();
			break;
		case R.id.menu_set_timezone: onClickTimeZone(); break;
			
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		
		return bRet;
	}

	private void onYearLeft() {
		// Date years count from 1900 on both sides, so subtracting 1 steps back one calendar year,
		// e.g. 124 to 123.
		mDate = new Date(mDate.getYear() - 1, 0, 1);
		updateData();
	}
	
	private void onYearRight() {
		mDate = new Date(mDate.getYear() + 1, 0, 1);
		updateData();
	}
	
	private void onToday() {
		Date date = new Date();
		// Truncates today to January 1 of its year.
		mDate = new Date(date.getYear(), 0, 1);
		
		// set timeline
		mTimeline.setDate(mDate);
		
		updateData();
	}
	
	private void onDate(Date date) {
		mDate = new Date(date.getYear(), 0, 1);
        updateData();
	}

	private void updateData() {
		mListData.clear();
		
		// Normalises to January 1 even when a caller passed a later date, so the scan starts at
		// the year's start.
		mDate = new Date(mDate.getYear(), 0, 1);
		
		// retrieve data
		// -- time zone
		Resources res = getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String tz = pref.getString(res.getString(R.string.key_save_timezone), null);
        // A missing or empty key keeps the current zone; the offset passed to getSunPosition is
        // taken per date, so daylight saving changes apply.
        if (!TextUtils.isEmpty(tz)) {
        	try {
        		mTimeZone = TimeZone.getTimeZone(tz);        		
        	} catch(Exception ex) {
        		
        	}
        }

        // get previous position
		Date dateRoll = new Date(mDate.getTime());
		// Sign at the start of the year: longitude is truncated to whole degrees, wrapped below
		// 360 and split into 30-degree sectors, e.g. 280.7 becomes 280, then 280 / 30 = 9.
		UseAstro.ResultPosition posPrev = UseAstro.getSunPosition(dateRoll, mTimeZone.getOffset(dateRoll.getTime()), 0, 0);
		int nPosPrev = (int) posPrev.eclipticLon;
		nPosPrev = (nPosPrev % 360) / 30;

		Date datePrev;
		// Ends only when DateNext yields a date in another year; datePrev keeps the step taken
		// before each advance.
		while(true) {
			datePrev = dateRoll;
			dateRoll = actMoonPhase.DateNext(dateRoll);
			
			if (mDate.getYear() != dateRoll.getYear()) {
				break;
			}
			
			UseAstro.ResultPosition posCur = UseAstro.getSunPosition(dateRoll, mTimeZone.getOffset(dateRoll.getTime()), 0, 0);
			
			int nPosCur = (int) posCur.eclipticLon;
			nPosCur = (nPosCur % 360) / 30;
			
			// On a sector change the new sign is stored with datePrev, the last step still in the
			// old sector; a move from sector 9 to 10 stores pos 10 with the earlier date.
			if (nPosPrev != nPosCur) {
				nPosPrev = nPosCur % 12;
				mListData.add(new ZData(nPosPrev, datePrev));
			}
		}
        
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onTimelineChanged(Date date, boolean user) {
		// Only changes the timeline flags as coming from the user reload the list; the others are
		// ignored.
		if (user) {
			onDate(date);
		}
	}

	/**
	 * One row: pos is the sign index 0..11 used for the image, the title degrees and the name;
	 * date is the step at which the change was found.
	 */
	private static class ZData {
		int pos;
		Date date;
		
		private ZData(int p, Date d) {
			pos = p;
			date = d;
		}
	}

	private class actAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int pos) {
			return mListData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Reuses the row view it is given and inflates lay_zodiac_item only when none is
			// supplied.
			if (v==null) {
				v = LayoutInflater.from(getBaseContext()).inflate(R.layout.lay_zodiac_item, null);
			}
			
			ZData data = (ZData) getItem(pos);
			
			ImageView img = (ImageView) v.findViewById(R.id.id_symbol);
			TextView info = (TextView)v.findViewById(R.id.id_title);
			TextView date = (TextView)v.findViewById(R.id.id_info);
			
			img.setImageResource(msZodiacImage[data.pos]);
			
			String strDate = DateFormat.getMediumDateFormat(getBaseContext()).format(data.date);
			date.setText(strDate);
			// Title shows the sector's start angle and its name, e.g. pos 9 gives 270° and the
			// name at index 9.
			info.setText(String.format("%d° - %s", data.pos * 30, mZodiacName.getString(data.pos % 12)));
			return v;
		}
		
	}

	@Override
	protected void onResume() {
		actCompass.checkOrientationActionBar(this);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actCompass.checkOrientationActionBar(this);
	}
}
