/*
 * Draws the sun's or moon's daily sky path as an overlay on a camera preview, positioned by the
 * device's azimuth, pitch and roll. Attitude updates carrying a new GPS or network location are
 * copied into mPosition, and reposition() then refreshes the cached moon bitmap, the label strings
 * and the optional text views. onCameraStart derives the pixels-per-degree scale from the preview
 * size, and zoom callbacks scale the whole drawing. onDraw draws only once both a location and
 * camera parameters exist. setAttitudeListener must be called before any drawing or calibration,
 * because most methods read mListener without a null check.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.astrox.UseAstro;
import com.fenvera.sensor.AttitudeListener;

import java.util.Date;
import java.util.TimeZone;

public class viewCameraPath extends View implements
		AttitudeListener.EventAttitude, viewCameraPreview.previewListener {

	/**
	 * Canvas scale applied in drawAxis; onCameraStart and onCameraClose reset it to 1.
	 */
	private float fZoomLevel;
	/**
	 * Treated in onCameraStart as the degrees spanned by the preview diagonal.
	 */
	private float fAngle;
	private boolean mOptAxis;

	public viewCameraPath(Context context) {
		super(context);
		_init(context);
	}

	public viewCameraPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}

	static final int clrAxis = 0xFFFFFFFF;
	static final int clrPosition = 0xFFFFFFFF;
	static final int clrText = 0xFFFFFF80;
	static final int clrHorzontal = Color.argb(255, 0, 190, 50);

	static final int clrPath = Color.argb(192, 255, 201, 14); // r=255
																// g=201
																// b=14
																// a=192

	private AttitudeListener mListener;

	private Location mLocation;
	private Paint mPaintLine;
	private Paint mPaintFill;
	private Paint mPaintText;
	private TextView mViewUpDown;
	private TextView mViewPosition;

	private String mStrMoonrise;
	private String mStrSunrise;
	private String strWhiteNight;
	private String strPolarNight;

	private boolean mbToday;

	int mWidth;
	int mHeight;
	int mTextSize;
	private float fPixelPerAngle;
	float fBaseWidth;
	private float fBaseLine;
	private float fRadius;

	private Bitmap mBitmapMoon;
	private Bitmap mBitmapSun;
	Bitmap mBitmapMoonCur;

	boolean mOpt24Hours = false;

	// observatory configuration
	TimeZone mTimezone = TimeZone.getDefault();
	/**
	 * Holds the observer's position, date, moon/sun mode and the computed positions that onDraw
	 * reads.
	 */
	public geoPositionDay mPosition = new geoPositionDay();

	private void _init(Context context) {
		mBitmapMoonCur = null;

		fAngle = 63.4f;
		fZoomLevel = 1.0f;
		mOptAxis = false;
		// Four samples per hour, so drawAxis walks 4*24+1 = 97 entries of resultList at 15-minute
		// steps.
		mPosition.setCalcRound(4);
		// set paint
		mPaintLine = new Paint();
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeWidth(4);
		mPaintLine.setColor(0xFFFFFFFF);

		mPaintFill = new Paint();
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(clrPosition);

		mPaintText = new Paint();
		mPaintText.setColor(clrText);
		mPaintText.setStrokeWidth(4);
		mPaintText.setStyle(Paint.Style.FILL);

		Resources r = this.getResources();
		mStrMoonrise = r.getString(R.string.str_moon);
		mStrSunrise = r.getString(R.string.str_sun);

		strWhiteNight = r.getString(R.string.str_white_night);
		strPolarNight = r.getString(R.string.str_polar_night);

		// Layout previews have no preferences or bitmaps; onDraw then draws only a placeholder
		// cross.
		if (isInEditMode() == false) {
			SharedPreferences pm = PreferenceManager
					.getDefaultSharedPreferences(context);
			mOpt24Hours = pm.getBoolean(
					getResources().getString(R.string.key_24_hours),
					mOpt24Hours);

			// Load Bitmap
			BitmapDrawable drawSun = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.sun);
			BitmapDrawable drawMoon = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.moon);

			mBitmapSun = drawSun.getBitmap();
			mBitmapMoon = drawMoon.getBitmap();
		}
	}

	public void setAttitudeListener(AttitudeListener listener) {
		mListener = listener;
		// Registers this view, so onAttitudeUpdate starts receiving status codes from here on.
		mListener.setAutoBottomUp(false);
		mListener.addListener(this); // set Attitude listener
	}

	@Override
	public void onAttitudeUpdate(int status) {
		switch (status) {
		case AttitudeListener.UPDATE_GPSLOCATION:
			// read gps information.
			mLocation = mListener.getGpsLocation(); // get value directly
			// Current position
			if (mLocation.getLatitude() != mPosition.geoposition.position.latitude
					|| mLocation.getLongitude() != mPosition.geoposition.position.longitude) {
				mPosition.setPosition(mLocation.getLatitude(),
						mLocation.getLongitude());
				reposition();
			}
			break;
		case AttitudeListener.UPDATE_NETLOCATION:
			// read network location information.
			mLocation = mListener.getNetworkLocation(); // get value directly
			// Current position
			if (mLocation.getLatitude() != mPosition.geoposition.position.latitude
					|| mLocation.getLongitude() != mPosition.geoposition.position.longitude) {
				mPosition.setPosition(mLocation.getLatitude(),
						mLocation.getLongitude());
				reposition();
			}
			break;
		default:
			break;
		}
		// update
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		final float scale = this.getResources().getDisplayMetrics().density;
		// 18 dp in pixels, rounded; at density 2.0 this gives (int) 36.5 = 36.
		mTextSize = (int) (18 * scale + 0.5f);
		mPaintText.setTextSize(mTextSize);

	}

	public void setDate(Date date) {
		mPosition.setDate(date);
		reposition();
	}

	public Date getDate() {

		return mPosition.date;
	}

	float fZeroAzimuth;
	float fZeroPitch;

	/**
	 * Calibration: when the device points at the body, after this getListenerAzimuth returns the
	 * body's azimuth and getListnerPitch returns pitch-(alt+pitch) = -alt, so fBaseLine =
	 * alt*fPixelPerAngle and the body's Y is fBaseLine-alt*fPixelPerAngle = 0, placing it at the
	 * view centre. Nothing changes while resultCurrent is null.
	 */
	public void setZeroPoint() {
		if (mPosition.resultCurrent != null) {
			fZeroAzimuth = (float) mPosition.resultCurrent.azimuth
					- mListener.getAzimuth();
			fZeroPitch = (float) mPosition.resultCurrent.altitude
					+ mListener.getPitch();
		}
	}

	/**
	 * Removes the calibration so raw sensor angles are used again.
	 */
	void setZeroPointReset() {
		fZeroAzimuth = 0;
		fZeroPitch = 0;
	}

	public void setMoonMode(boolean bMode) {
		mPosition.setMoonMode(bMode);
		reposition();
	}

	public boolean getMoonMode() {
		return mPosition.getMoonMode();
	}

	float getListenerAzimuth() {
		return mListener.getAzimuth() + fZeroAzimuth;
	}

	float getListnerPitch() {
		return mListener.getPitch() - fZeroPitch;
	}

	private void reposition() {
		// check date is today.
		final Date today = new Date();
		// Compares year, month and day through the local-time Date getters; the time of day is
		// ignored.
		if (today.getYear() == mPosition.date.getYear()
				&& today.getMonth() == mPosition.date.getMonth()
				&& today.getDate() == mPosition.date.getDate()) {
			mbToday = true;
		} else {
			mbToday = false;
		}

		// The phase bitmap is rebuilt only in moon mode, and only when the day changed or none
		// exists yet; the old one is recycled first so its memory is freed before the field is
		// replaced.
		if (mPosition.getMoonMode() && (!mPosition.isSameDay || mBitmapMoonCur == null)) {
			if (mBitmapMoonCur != null) {
				mBitmapMoonCur.recycle();
			}
			mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon,
					mPosition.moonfraction);
		}
		if (mViewPosition != null) {
			mViewPosition.setText(mPosition.stringPosition());
		}
		if (mViewUpDown != null) {
			mViewUpDown.setText(mPosition.stringUpDown(mOpt24Hours));
		}

		if (mPosition.resultCurrent != null) {
			// Truncated degrees, for example azimuth 123.7 and altitude 45.2 give "123°(45°)".
			mStrCurrent = String.format("%d°(%d°)",
					(int) mPosition.resultCurrent.azimuth,
					(int) mPosition.resultCurrent.altitude);
		} else {
			mStrCurrent = "";
		}
	}

	private String mStrCurrent; // 현재 위치에 대한 Azimuth

	/**
	 * Draws the text twice, a 4 px black stroke and then a fill in the caller's colour, so it
	 * shows as outlined text over any camera image. Afterwards the style is FILL and the colour is
	 * restored.
	 */
	private void drawVividText(Canvas canvas, String strText, float x, float y) {
		final int clrSave = mPaintText.getColor();
		mPaintText.setStrokeWidth(4);
		mPaintText.setStyle(Paint.Style.STROKE);
		mPaintText.setColor(Color.BLACK);
		canvas.drawText(strText, x, y, mPaintText);

		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setColor(clrSave);
		canvas.drawText(strText, x, y, mPaintText);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int nSave = canvas.save();
		if (isInEditMode()) {
			canvas.drawLine(0, 0, mWidth, mHeight, mPaintLine);
			canvas.drawLine(0, mHeight, mWidth, 0, mPaintLine);
		} else if (mLocation != null) {
			// Camera parameters arrive only through onCameraStart, so nothing is drawn before the
			// preview starts.
			if (mCameraParam != null) {
				drawAxis(canvas);
			}
		}
		canvas.restoreToCount(nSave);
	}

	Camera.Parameters mCameraParam;
	private float fFOVRadius;

	/**
	 * Uses mWidth and mHeight, so it must run after onSizeChanged. Example: a 640x480 preview has
	 * an 800 px diagonal, giving 63.4/800 = 0.07925 degrees per preview pixel. A 1080x1920 view
	 * scales this by 480/1080 to about 0.0352 degrees per view pixel, so fPixelPerAngle is about
	 * 28.4.
	 */
	@Override
	public void onCameraStart(Camera camera) {
		mCameraParam = camera.getParameters();
		Camera.Size previewSize = mCameraParam.getPreviewSize();
		// compute pixel view of angle
		final float AnglePerPixel = (float) (fAngle / Math.sqrt(previewSize.width
				* previewSize.width + previewSize.height * previewSize.height));
		final float fAnglePerPixel = AnglePerPixel
				* ((float) Math.min(previewSize.width, previewSize.height) / Math
						.min(mWidth, mHeight));
		// pixel per angle
		fPixelPerAngle = 1.0f / fAnglePerPixel;
		// compute FOV field length
		fFOVRadius = (float) (mHeight / Math.sin(Math.toRadians(mHeight
				* fAnglePerPixel)));

		fZoomLevel = 1.0f;
	}

	@Override
	public void onCameraClose() {
		fZoomLevel = 1.0f;
	}

	@Override
	public void onCameraZoomChanged(float fZoom) {
		fZoomLevel = fZoom;
	}

	/**
	 * Wraps the azimuth difference into [-180, 180] so a body just past north stays beside the
	 * view centre. Example: body at 10 degrees, device at 350 degrees: -340 becomes 20, which is
	 * 20*fPixelPerAngle to the right.
	 */
	private final float getPosX(float dA) {
		float dAz = dA - getListenerAzimuth();
		// range check
		while (dAz < -180.0f) {
			dAz += 360.0f;
		}
		while (dAz > 180.0f) {
			dAz -= 360.0f;
		}
		return dAz * fPixelPerAngle;
	}

	private final float getPosX(UseAstro.ResultPosition position) {
		return getPosX((float) position.azimuth);
	}

	private final float getPosY(UseAstro.ResultPosition position) {
		// Positive altitude means up, so callers subtract this from fBaseLine because canvas Y
		// grows downward.
		return (float) (position.altitude * fPixelPerAngle);
	}

	private final String dateToString(Date date) {
		String s;
		if (date == null) {
			s = "";
		} else {
			int nH = date.getHours();
			// In 12-hour mode 13:05 becomes "01:05", while 12 stays 12 and 0 stays "00".
			if (!mOpt24Hours && nH > 12) {
				nH %= 12;
			}
			s = String.format("%02d:%02d", nH, date.getMinutes());
		}
		return s;
	}

	private final String dateToString(int hour) {
		int nH = hour;
		if (!mOpt24Hours && nH > 12) {
			nH %= 12;
		}
		return String.format("%02d:%02d", nH, 0);
	}

	/**
	 * Draws a segment from posPrev to posCur when both exist. A marker dot and label are added
	 * only when strInfo is non-empty, so intermediate samples draw line only.
	 */
	private void drawPosition(Canvas canvas, String strInfo,
			UseAstro.ResultPosition posPrev, UseAstro.ResultPosition posCur) {
		if (posCur != null) {
			float fX = getPosX(posCur);
			float fY = fBaseLine - getPosY(posCur);
			if (posPrev != null) {
				mPaintLine.setStyle(Paint.Style.STROKE);
				float fPrevX = getPosX(posPrev);
				float fPrevY = fBaseLine - getPosY(posPrev);
				canvas.drawLine(fPrevX, fPrevY, fX, fY, mPaintLine);

			}
			if (strInfo != null && strInfo.length() > 0) {
				mPaintLine.setStyle(Paint.Style.FILL);
				canvas.drawCircle(fX, fY, fRadius, mPaintLine);
				drawVividText(canvas, strInfo, mTextSize + fX, mTextSize / 2
						+ fY);
			}
		}
	}

	public void setTextView(TextView viewPosition, TextView viewUpDown) {
		mViewPosition = viewPosition;
		mViewUpDown = viewUpDown;
	}

	private void drawAxis(Canvas canvas) {

		int nSave = canvas.save();
		// Origin at the view centre, then zoom, then counter-rotation by roll, so the horizon
		// stays level as the device tilts sideways.
		canvas.translate(mWidth / 2.0f, mHeight / 2.0f);
		canvas.scale(fZoomLevel, fZoomLevel);
		canvas.rotate(-mListener.getRoll());
		// 이동된 좌표계에서 추가 그리기 작업 수행

		mPaintText.setColor(clrText);
		// draw axis
		float fX;
		mPaintLine.setColor(0x80FFFFFF);
		// horizontal and vertical center lines
		canvas.drawLine(-mWidth, 0, mWidth, 0, mPaintLine);
		canvas.drawLine(0f, -mHeight, 0f, mHeight, mPaintLine);
		// draw text for azimuth and pitch
		mPaintText.setTextAlign(Paint.Align.CENTER);
		drawVividText(canvas, String.format("%d°", (int) getListenerAzimuth()),
				0f, mTextSize * 2);
		drawVividText(canvas, String.format("%d°", (int) -getListnerPitch()),
				0f, mTextSize * 3);

		final float fLineWidth = 180.0f;
		fBaseWidth = fLineWidth * fPixelPerAngle;
		// A pitch of zero puts the horizon through the centre, and tilting moves it by
		// fPixelPerAngle pixels per degree.
		fBaseLine = -getListnerPitch() * fPixelPerAngle;
		// draw horizon line
		mPaintLine.setColor(clrHorzontal);
		canvas.drawLine(-fBaseWidth / 2f, fBaseLine, fBaseWidth / 2f, fBaseLine,
				mPaintLine);

		mPaintLine.setColor(0x80FFFFFF);
		// Each compass line runs from the horizon up to -fBaseWidth, using the same wrapping as
		// the path, so it moves sideways with the device's azimuth.
		fX = getPosX(90.0f);
		canvas.drawLine(fX, fBaseLine, fX, -fBaseWidth, mPaintLine);
		drawVividText(canvas, "E", fX, fBaseLine + mTextSize);

		fX = getPosX(270.0f);
		canvas.drawLine(fX, fBaseLine, fX, -fBaseWidth, mPaintLine);
		drawVividText(canvas, "W", fX, fBaseLine + mTextSize);

		mPaintLine.setColor(0x80FF0000);
		fX = getPosX(0.0f);
		canvas.drawLine(fX, fBaseLine, fX, -fBaseWidth, mPaintLine);
		drawVividText(canvas, "N", fX, fBaseLine + mTextSize);

		mPaintLine.setColor(0x800000FF);
		fX = getPosX(180.0f);
		canvas.drawLine(fX, fBaseLine, fX, -fBaseWidth, mPaintLine);
		drawVividText(canvas, "S", fX, fBaseLine + mTextSize);
		// draw 90o point.
		float fZenith = fBaseLine - 90 * fPixelPerAngle;
		canvas.drawCircle(0f, fZenith, 10, mPaintFill);
		// Draw Moon or Sun path
		mPaintText.setTextAlign(Paint.Align.LEFT);
		mPaintLine.setColor(clrPath);
		// Tied to fPixelPerAngle, so dot size keeps a fixed angular size whatever the field of
		// view.
		fRadius = (float) (fPixelPerAngle * 0.8333333333333334);
		// Draw altitude position information for each hour
		UseAstro.ResultPosition posPrev = null, posCur;
		// Inclusive bound, so resultList needs calcRound*24+1 entries; each entry is one sample
		// step, for example i=5 with calcRound 4 is 01:15.
		for (int i = 0; i <= mPosition.calcRound * 24; i++) {
			posCur = mPosition.resultList[i];

			// Visible samples are joined into one polyline. posPrev being null marks the start of
			// a new visible run.
			if (mPosition.isUp(posCur)) {
				final int nH = i / mPosition.calcRound;
				final int nMin = (i % mPosition.calcRound)
						* (60 / mPosition.calcRound);

				// Draw up position.
				if (posPrev == null && i != 0 && mPosition.resultUpDown.posUp != null) {
					drawPosition(canvas, dateToString(mPosition.resultUpDown.dateUp), null,
							mPosition.resultUpDown.posUp);
					posPrev = mPosition.resultUpDown.posUp;
				}
				// Only full-hour samples get a dot and an hour label; the others extend the line.
				if (nMin == 0) {
					drawPosition(canvas, dateToString(nH), posPrev, posCur);
				} else {
					drawPosition(canvas, null, posPrev, posCur);
				}
				posPrev = posCur;
			} else {
				// down case. just next
				if (posPrev != null) {
					// When a run ends, the line is closed at the computed set point with its set
					// time.
					if (mPosition.resultUpDown.posDown != null) {
						drawPosition(canvas,
								dateToString(mPosition.resultUpDown.dateDown),
								posPrev, mPosition.resultUpDown.posDown);
					}
					// Resetting this makes a later rise start a new line instead of joining across
					// the hours below the horizon.
					posPrev = null;
				}
			}
		}

		// Draw current position.

		Bitmap bmpDraw;

		if (mPosition.getMoonMode()) {
			bmpDraw = mBitmapMoonCur;
		} else {
			bmpDraw = mBitmapSun;
		}

		// The body's image is drawn 1.5 path-dot radii across, only while it is above the horizon,
		// with its azimuth and altitude label below it.
		if (mPosition.resultCurrent != null && mPosition.isUp(mPosition.resultCurrent)) {
			fX = getPosX(mPosition.resultCurrent);
			final float fY = fBaseLine - getPosY(mPosition.resultCurrent);
			final float fR = fRadius * 1.5f;
			RectF rD = new RectF(fX - fR, fY - fR, fX + fR, fY + fR);
			canvas.drawBitmap(bmpDraw, null, rD, mPaintLine);
			drawVividText(canvas, mStrCurrent, fX, mTextSize / 2 + fY
					+ mTextSize);
			// check display, draw line to position.
			final float fM = Math.min(mWidth, mHeight) / 2;
			// Display position rect
			final RectF rS = new RectF(-fM / fZoomLevel, -fM / fZoomLevel, fM
					/ fZoomLevel, fM / fZoomLevel);
			// When the body is outside that square, a line from the centre points toward it.
			if (!rS.contains(fX, fY)) {
				// out range
				float fAzimuth = getListenerAzimuth();
				float dA = (float) mPosition.resultCurrent.azimuth - fAzimuth;
				while (dA < -180.0f) {
					dA += 360.0f;
				}
				while (dA > 180.0f) {
					dA -= 360.0f;
				}
				fX = dA * fPixelPerAngle;
				mPaintLine.setColor(0xFFFF80FF);
				canvas.drawLine(0, 0, fX, fY, mPaintLine);
			}
		}
		canvas.restoreToCount(nSave);
		// restore color
		mPaintText.setColor(0xFF80FFFF);
	}
}
