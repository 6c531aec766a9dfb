/*
 * Shows one month as a calendar grid in which each day cell draws the moon's lit fraction, a
 * symbol on days when the phase passes new, first quarter, full or last quarter, and a degree
 * label when the sun's ecliptic longitude crosses a 15-degree step. All grid data lives in
 * actAdapter, which updateDate rebuilds from the current date, the "this month" menu item, the
 * timeline, the date picker, restored state or a changed timezone. The timezone is read from
 * default shared preferences in onCreate, saved there again after actTimezone returns, and passed
 * to UseAstro as an offset for every computed day. Tapping a day opens actRiseSet for that date.
 */
package com.fenvera.app.compassk;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.astrox.UseAstro;

import java.util.Date;
import java.util.TimeZone;

public class actMoonPhase extends ActionBarActivity 
	implements viewTimeLine.timelineListener {

	static final long msOneDay = 24*60*60*1000;
	static final int DIALOG_DATE = 1;
	static final int DIALOG_PROVERION = 2;

	private Bitmap mBitmapMoon;
	private GridView mGrid;
	/**
	 * Replaced in onCreate by the saved timezone ID when one exists, so it must be set before the
	 * first updateDate, which passes its offsets to UseAstro.
	 */
	private TimeZone mTimeZone = TimeZone.getDefault();

	private viewTimeLine mTimeline;
	
	private static final int msRequestTimezone = 101;

	private DatePickerDialog.OnDateSetListener mDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(
				DatePicker view, int year, int month, int day) {
			// The picker gives the full year and a zero-based month, while the deprecated Date
			// constructor takes the year minus 1900.
			Date newDate = new Date(year-1900, month, day);
			updateDate(newDate);
		}
	};
	
	private actAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_phase);
		
		mGrid = (GridView) findViewById(R.id.id_grid);
		mAdapter = new actAdapter();
		mGrid.setAdapter(mAdapter);
		
		mGrid.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
				View view, int pos, long id) {
				// Cells before nStart are blanks ahead of the first weekday; anything past the
				// month's days is ignored as well.
				if (pos < mAdapter.nStart) {
					return;
				}
				if (pos >= mAdapter.nStart + mAdapter.nEnd) {
					return;
				}
				int nPos = pos - mAdapter.nStart;
				// nPos is the zero-based day index, so day of month is nPos + 1 within the
				// adapter's month.
				actRiseSet.startRiseSun(actMoonPhase.this, new Date(mAdapter.mDate.getYear(), mAdapter.mDate.getMonth(), 1 + nPos));
			}
		});
		mTimeline = (viewTimeLine)findViewById(R.id.id_timeline);
		mTimeline.addListener(this);
		// The timezone has to be loaded before updateDate, because init computes every phase with
		// its offsets.
		String tz = PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.key_save_timezone), null);
		if (!TextUtils.isEmpty(tz)) mTimeZone = TimeZone.getTimeZone(tz);
		Date date = new Date();
		updateDate(date);
		// The moon bitmap is loaded after updateDate; this relies on getView, which uses
		// mBitmapMoon, only running on a later layout pass.
		BitmapDrawable drawMoon = 
				(BitmapDrawable) getResources().getDrawable(R.drawable.moon);
		mBitmapMoon = drawMoon.getBitmap();
		actCompass.startAds(this);
	}
	
	@Override
	protected void onResume() {
		actCompass.checkOrientationActionBar(this);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a timezone is picked, the ID is stored under the same preference key onCreate
		// reads, and the shown month is recomputed with the new offsets.
		if (resultCode == RESULT_OK && requestCode == msRequestTimezone) {
			String timeid = data.getStringExtra(actTimezone.msTimezoneID);
			mTimeZone = TimeZone.getTimeZone(timeid);
			Resources res = getResources();
			SharedPreferences pref = 
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();
		    edit.putString(res.getString(R.string.key_save_timezone), 
		    		mTimeZone.getID());
		    edit.commit();
		    updateDate(mAdapter.mDate);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATE:
			// The dialog is created once and cached, so onPrepareDialog resets its date each time
			// it is shown.
			dialog = new DatePickerDialog(this, 
					mDateSetListener,
					mAdapter.mDate.getYear()+1900,
					mAdapter.mDate.getMonth(),
					mAdapter.mDate.getDate());
			break;
		case DIALOG_PROVERION:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.pro_title)
			.setMessage(R.string.pro_info)
			.setPositiveButton(R.string.pro_purchase, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					actCompass.purchaseProVersion(actMoonPhase.this);
				}
			})
			.setNegativeButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			})
			.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mDate is always the first day of the shown month, so only the month survives recreation.
		outState.putLong("curdate", mAdapter.mDate.getTime());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle saveState) {
		Date newDate = new Date(saveState.getLong("curdate"));
		updateDate(newDate);
		super.onRestoreInstanceState(saveState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_moonphrase, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void onClickTimeZone() {
		
		// Picking a timezone is a pro feature; otherwise the purchase dialog is shown.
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
		case R.id.menu_phase_thismonth:
			// Only user changes from the timeline update the adapter, so this item updates the
			// adapter itself and then moves the timeline to match.
			Date date = new Date();
			updateDate(date);
			mTimeline.setDate(date);
			break;
		case R.id.menu_compass_setting:
			actCompass.onSettings(this);
			break;
		case R.id.menu_set_timezone: onClickTimeZone(); break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DATE:
			DatePickerDialog pickerDialog = (DatePickerDialog) dialog;
			// Shows the first day of the current month, since mDate holds day 1.
			pickerDialog.updateDate(
					mAdapter.mDate.getYear()+1900,
					mAdapter.mDate.getMonth(),
					mAdapter.mDate.getDate());
			break;
		}
	}
	
	private void updateDate(Date date) {
		mAdapter.init(date);
	}
	
	public static final Date DateNext(Date date) {
		
		// Steps 24 hours; if the zone offset changes between the two instants (daylight saving),
		// the step is corrected by the difference and snapped to local midnight. Example: offset
		// goes from 0 to -60 minutes, nTimezoneOff is 60, so a midnight start that lands at 01:00
		// is pulled back to 00:00 of the next day.
		Date dateNew = new Date(date.getTime() + msOneDay);
		int nTimezoneOff = date.getTimezoneOffset() - 
				dateNew.getTimezoneOffset();
		if (nTimezoneOff != 0) {
			Date dateNew1 = new Date(dateNew.getTime() - 
					geoPositionDay.oneminute*(nTimezoneOff));
			dateNew = new Date(dateNew1.getYear(), 
					dateNew1.getMonth(),
					dateNew1.getDate());
		}
		return dateNew;
	}

	public static final Date DatePrev(Date date) {
		
		// Same correction as DateNext, stepping back one day.
		Date dateNew = new Date(date.getTime() - msOneDay);
		int nTimezoneOff = date.getTimezoneOffset() - 
				dateNew.getTimezoneOffset();
		if (nTimezoneOff != 0) {
			Date dateNew1 = new Date(dateNew.getTime() - 
					geoPositionDay.oneminute*(nTimezoneOff));
			dateNew = new Date(dateNew1.getYear(), 
					dateNew1.getMonth(),
					dateNew1.getDate());
		}
		return dateNew;
	}

	/**
	 * Moves to day 1 of the month shifted by year and month, then adds nDate days and nMinute
	 * minutes as raw milliseconds. Example: a March date with month = 11 gives totalMonths 13, so
	 * one year on and month 1 (February), day 1. When year and month are both zero the original
	 * date and time are kept. A change in zone offset is then undone so the local clock time stays
	 * the same, with no snap to midnight.
	 */
	public static final Date DateNext(
			Date date, int year, int month, int nDate, int nMinute) {
		Date dateWork = date;
		if (year != 0 || month != 0) {
			int totalMonths = date.getMonth() + month;
			int totalYear = year + totalMonths/12;
			month = totalMonths % 12;
			dateWork = new Date(date.getYear()+totalYear,
					month,
					1);
		}
		long lTime = dateWork.getTime();
		lTime += msOneDay * nDate + nMinute * geoPositionDay.oneminute;
		Date dateNew = new Date(lTime);
		// The offset difference is measured against the input date, not dateWork.
		int nTimezoneOff = date.getTimezoneOffset() - 
				dateNew.getTimezoneOffset();
		if (nTimezoneOff != 0) {
			dateNew = new Date(dateNew.getTime() - 
					geoPositionDay.oneminute*(nTimezoneOff));
		}
		return dateNew;
	}

	enum MoonStatus {
		MoonNone,
		MoonStart,
		MoonFirstQuarter,
		MoonFull,
		MoonLastQuarter
	}
	
	/**
	 * Compares the moon fractions of a day and the next to find the event falling between them;
	 * the fraction rises through the cycle, so a drop means it wrapped past new moon. Quarters are
	 * at 0.25, 0.5 and 0.75: today 0.48 and next day 0.52 give MoonFull. Any other pair gives
	 * MoonNone.
	 */
	public static MoonStatus getMoonStatus(
			double today, double nextDay) {
		MoonStatus ret = MoonStatus.MoonNone;
		double quarter = 1.0/8.0;
		
		if (today > nextDay) {
			ret = MoonStatus.MoonStart;
		} else if (today <= quarter * 2 && nextDay >= quarter * 2) {
			ret = MoonStatus.MoonFirstQuarter;
		} else if (today <= quarter * 4 && nextDay >= quarter * 4) {
			ret = MoonStatus.MoonFull;
		} else if (today <= quarter * 6 && nextDay >= quarter * 6) {
			ret = MoonStatus.MoonLastQuarter;
		}
		
		return ret;
	}
	
	/**
	 * Returns an empty string for MoonNone.
	 */
	public static String getMoonStatusString(
		Context c, double today, double nextDay) {
		MoonStatus ret = getMoonStatus(today, nextDay);
		String strRet = "";
		if (ret == MoonStatus.MoonStart) {
			strRet = c.getString(R.string.str_moon_start);
		} else if (ret == MoonStatus.MoonFirstQuarter) {
			strRet = c.getString(R.string.str_moon_first_quater);
		} else if (ret == MoonStatus.MoonFull) {
			strRet = c.getString(R.string.str_moon_full);
		} else if (ret == MoonStatus.MoonLastQuarter) {
			strRet = c.getString(R.string.str_moon_last_quater);
		}
		return strRet;
	}

	public static String getMoonStatusStringShort(
			Context c, double today, double nextDay) {
			MoonStatus ret = getMoonStatus(today, nextDay);
			String strRet = "";
			// The empty string for MoonNone lets the grid show nothing on ordinary days.
			if (ret == MoonStatus.MoonStart) {
				strRet = "○";
			} else if (ret == MoonStatus.MoonFirstQuarter) {
				strRet = "◑";
			} else if (ret == MoonStatus.MoonFull) {
				strRet = "●";
			} else if (ret == MoonStatus.MoonLastQuarter) {
				strRet = "◐";
			}
			return strRet;
	}
	
	/**
	 * Draws the whole moon faintly at alpha 96, then clips to the lit shape and draws it again at
	 * full opacity. In each quarter the lit edge is a half-ellipse whose half-width is the radius
	 * times |cos(360·fraction)|, combined with the right or left half box.
	 */
	public static Bitmap getMoonBitmap(Bitmap bmpMoon, double moonFraction) {
		
		int w = bmpMoon.getWidth();
		int h = bmpMoon.getHeight();
		
		Bitmap bmpNew = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		
		float fR = Math.min(w, h) / 2.0f;
		
		Path pathMoon = new Path();
		pathMoon.addCircle(w/2, h/2, fR, Path.Direction.CW);

		Canvas canvas = new Canvas();
		canvas.setBitmap(bmpNew);
		Paint paint = new Paint();
		paint.setAlpha(96);
		canvas.drawBitmap(bmpMoon, 0.0f, 0.0f, paint);
		
		Path pathBoxLeft = new Path();
		pathBoxLeft.addRect(0, 0, w/2.0f, h, Path.Direction.CW);
		
		// Lit area is the right half minus the right half-ellipse. At 0 the ellipse is the full
		// circle, so nothing is lit; at 0.125 its half-width is cos 45°, about 0.71 of the radius,
		// leaving a thin crescent; at 0.25 it is zero, so the whole right half is lit.
		if (moonFraction <= 0.25) {			
			//
			// 0 <= t <= 0.25 :
			// 
			Path pathB = new Path();
			pathB.addRect(w/2.0f, 0, w, h, Path.Direction.CW);
			float fA = (float)Math.cos(Math.toRadians(360*moonFraction));
			Path pathA = new Path();
			pathA.addArc(new RectF(w/2-fR*fA, 0, w/2+fR*fA, h), -90, 180);
			canvas.clipPath(pathB, Region.Op.REPLACE);
			canvas.clipPath(pathA, Region.Op.DIFFERENCE);
		} else if (moonFraction <= 0.5) {
			// 
			// 0.25 <= t <= 0.5 :
			// 
			Path pathB = new Path();
			pathB.addRect(w/2.0f, 0, w, h, Path.Direction.CW);
			float fA = (float)-Math.cos(Math.toRadians(360*moonFraction));
			Path pathA = new Path();
			pathA.addArc(new RectF(w/2-fR*fA, 0, w/2+fR*fA, h), 90, 180);
			canvas.clipPath(pathA, Region.Op.REPLACE);
			canvas.clipPath(pathB, Region.Op.UNION);
		} else if (moonFraction <= 0.75) {
			// 
			// 0.5 <= t <= 0.75:
			// 
			Path pathB = new Path();
			pathB.addRect(0, 0, w/2.0f, h, Path.Direction.CW);
			float fA = (float)-Math.cos(Math.toRadians(360*moonFraction));
			Path pathA = new Path();
			pathA.addArc(new RectF(w/2-fR*fA, 0, w/2+fR*fA, h), -90, 180);
			canvas.clipPath(pathB, Region.Op.REPLACE);
			canvas.clipPath(pathA, Region.Op.UNION);
		} else {
			// 
			// 0.75 <= t <= 1.0 :
			// 
			Path pathB = new Path();
			pathB.addRect(0, 0, w/2.0f, h, Path.Direction.CW);
			float fA = (float)Math.cos(Math.toRadians(360*moonFraction));
			Path pathA = new Path();
			pathA.addArc(new RectF(w/2-fR*fA, 0, w/2+fR*fA, h), 90, 180);
			canvas.clipPath(pathB, Region.Op.REPLACE);
			canvas.clipPath(pathA, Region.Op.DIFFERENCE);
		}
		
		canvas.drawBitmap(bmpMoon, 0, 0, null);
		
		return bmpNew;
	}

	private class actAdapter extends BaseAdapter {
		
		private Date mDate;
		private int nStart = 0;
		private int nEnd = 0;
		/**
		 * Holds one moon fraction per day of the month, one for day 1 of the next month, and one
		 * more after that; getView reads index nPos+1 for the last day.
		 */
		private double [] mMoonPhase;
		
		private void init(Date date) {
			mDate = new Date(date.getYear(), date.getMonth(), 1);
			// Weekday of the first day gives the count of blank leading cells.
			nStart = mDate.getDay(); // sun=0, mon=1,
			mMoonPhase = new double[40];
			Date dateRoll = new Date(mDate.getTime());
			nEnd = 0;
			// The loop stores a value before checking the month, so it also stores day 1 of the
			// next month before breaking. Example: a 30-day month leaves nEnd at 31.
			for (;;) {
				mMoonPhase[nEnd++] =  UseAstro.getMoonFraction(dateRoll,
						mTimeZone.getOffset(dateRoll.getTime()));
				if (dateRoll.getMonth() != mDate.getMonth()) break;
				dateRoll = DateNext(dateRoll);
			}
			
			// one extra day so the last cell can compare with its next day
			dateRoll = DateNext(dateRoll);
			mMoonPhase[nEnd] = UseAstro.getMoonFraction(dateRoll,
						mTimeZone.getOffset(dateRoll.getTime()));
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// nEnd is one more than the month's days, so the count ends on the last day of the
			// month.
			return mMoonPhase != null ? nStart + nEnd - 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the zero-based day index, or -1 for a blank cell.
			return mMoonPhase != null && 
					position >= nStart &&
					position < nStart + nEnd ? position - nStart : -1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private boolean isToday(Date date) {
			Date today = new Date();
			return (date.getYear() == today.getYear() &&
					date.getMonth() == today.getMonth() &&
					date.getDate() == today.getDate());
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			
			if (view == null) {
				view = LayoutInflater.from(getBaseContext())
						.inflate(R.layout.lay_phase_item, null);	
			}
			TextView text = (TextView)view.findViewById(R.id.id_text);
			TextView info = (TextView)view.findViewById(R.id.id_info);
			ImageView img = (ImageView)view.findViewById(R.id.id_image);
			
			double phase = -1;
			int nPos = position - nStart;
			if (position >= nStart && position < nStart + nEnd) {
				phase = mMoonPhase[nPos];
			}
			
			view.setBackgroundColor(Color.TRANSPARENT);
			text.setBackgroundColor(Color.TRANSPARENT);
			
			if (phase >= 0) {
				// Shows the day of month, 1 based.
				String strText = String.format("%d", position - nStart + 1);
				text.setText(strText);
				Date dateClicked = 
						new Date(mDate.getTime() + nPos*msOneDay);
				if (isToday(dateClicked)) {
					view.setBackgroundColor(0x800000FF);
					text.setTextColor(Color.BLACK);
				} else if (position % 7 == 0) {
					text.setTextColor(0xFFFF4040);
				} else {
					text.setTextColor(Color.WHITE);
				}

				String strInfo = getMoonStatusStringShort(
						getBaseContext(), phase, mMoonPhase[nPos+1]);

				Date dt = new Date(mDate.getTime() + msOneDay*(nPos+0));
				Date dn = new Date(mDate.getTime() + msOneDay*(nPos+1));
				UseAstro.ResultPosition posToday = UseAstro.getSunPosition(
						dt, mTimeZone.getOffset(dt.getTime()), 0, 0);
				UseAstro.ResultPosition posNext = UseAstro.getSunPosition(
						dn, mTimeZone.getOffset(dn.getTime()), 0, 0);
				// Longitudes are truncated to whole degrees and grouped into 15-degree bins; if
				// the next day falls in another bin its start is appended. Example: 344 and 345
				// give bins 22 and 23, adding "345°".
				int t1 = (int)posToday.eclipticLon;
				int t2 = (int)posNext.eclipticLon;
				t1 = t1 % 360;
				t2 = t2 % 360;
				if (t1 / 15 != t2 / 15) {
					strInfo = String.format("%s %d°", strInfo, 
							(t2/15)*15);
				}
				
				Bitmap bmpMoon = 
						actMoonPhase.getMoonBitmap(mBitmapMoon, phase);
				img.setImageBitmap(bmpMoon);
				info.setText(strInfo);
				
			} else {
				text.setText(null);
				info.setText(null);
				img.setImageDrawable(null);
			}
			
			return view;
		}
	};

	@Override
	public void onTimelineChanged(Date date, boolean bUser) {
		// Changes the timeline makes itself are ignored; only user changes rebuild the grid.
		if (bUser)
			updateDate(date);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actCompass.checkOrientationActionBar(this);
	}
}
