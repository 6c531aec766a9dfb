/*
 * Draws a compass card with true and magnetic north needles, sun and moon bearing needles with
 * altitude icons, shaded rise-to-set sectors, and text readouts of location, field strength and
 * bearings. Headings and locations come from the AttitudeListener given to setListener; a location
 * reaching resetLocation stores latitude, longitude and the time-zone offset, and recalcPosition
 * then asks UseAstro for positions, rise/set data and the moon phase that onDraw renders. Drawing,
 * location resets and recomputation all synchronize on the listener object, so setListener must
 * run before the view draws or receives a location. Dragging inside the ring detaches the card
 * from north and turns it by hand. Magnetic samples arriving through onSensorChanged feed a
 * strength line that turns red when it strays from the listener's expected strength.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.fenvera.astrox.UseAstro;
import com.fenvera.sensor.AttitudeListener;

import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the attitude callback for location updates and as a SensorEventListener for magnetic
 * samples; a magnetic sample only updates fields and appears at the next redraw.
 */
public class viewCompass extends View implements AttitudeListener.EventAttitude, SensorEventListener {

	/**
	 * One Paint is shared by every drawing step, and each step leaves its color, style and sizes
	 * behind, so each step sets what it needs before drawing.
	 */
	private Paint mPaint;

	private AttitudeListener mListener;
	/**
	 * Set in onSizeChanged when width exceeds height; it picks the text layout in onDrawNormal.
	 */
	private boolean bLandscape;

	private int mWidth, mHeight, mCX, mCY;
	/**
	 * Compass diameter in pixels; onDrawNormal scales the canvas by it, so the ring of radius 0.5
	 * in path units spans mUnit/2 pixels around (mCX, mCY).
	 */
	private float mUnit;

	// For draw
	private boolean mLocationGet = false;

	// For orientation
	private final float mCompassThick = 0.05f;
	/**
	 * Built once in initView in unit coordinates around the origin; angle 0 in addArcUnit is the
	 * +x axis and y grows downward.
	 */
	private Path mPathBackThick, mPathBackThin, mPathNeedle;
	/**
	 * Card rotation in degrees used while the card is detached from north; the touch handler keeps
	 * it within 0..360.
	 */
	private float mCompassOrigine;
	/**
	 * True makes the card follow the listener azimuth, false holds it at mCompassOrigine.
	 */
	private boolean mOptBackFix = true;

	// Time, position calculation
	private Date mDate;
	/**
	 * Default time-zone offset in milliseconds, taken when resetLocation ran and passed to every
	 * UseAstro call.
	 */
	private long mTimeZoneOffset;
	public double mLatitude, mLongitude;

	private Bitmap mBitmapSun, mBitmapMoon;
	private UseAstro.ResultPosition mPosSun, mPosMoon;
	/**
	 * Results of the last recalcPosition; each stays null until a location arrives, and each
	 * drawing step skips its part while null.
	 */
	private UseAstro.ResultUpDown mUpSun, mUpMoon;

	// For touch
	private boolean mTouchCapture;
	/**
	 * Finger angle and card rotation captured at ACTION_DOWN; each move adds the angle change
	 * since then to the captured rotation.
	 */
	private float mTouchStart, mTouchCompassOrigine;

	// /////////////////////////////////////////////////////////
	// Option properties
	public int mOptSunRiseType = 0;
	/**
	 * Altitude threshold set by setSunriseType; the sun icon is drawn only at or above it.
	 */
	private double mOptSunRiseDegree = UseAstro.NORMAL_TWILIGHT;

	public boolean mOptShowNorthTrue = true;
	public boolean mOptShowNorthMagnetic = true;
	public boolean mOptShowSun = true;
	public boolean mOptShowMoon = true;
	public boolean mOptShowSunRange = true;
	public boolean mOptShowMoonRange = true;
	public boolean mOptShowSunInvisible = true;
	public boolean mOptShowMoonInvisible = true;
	public boolean mOptShowDegree = false;
	public boolean mOptToggleText = false;
	public boolean mOptViewText = true;
	public boolean mOptShowDebug = false;

	// ///////////////////////////////////////////////////////////
	// Labels, text sizes, current moon phase image
	private String strTime;
	private String strLatitude;
	private String strLongitude;
	private String strSun;
	private String strMoon;
	private String strSearching;
	/**
	 * Replaced in initView by sizes scaled to screen density.
	 */
	private int mOptSizeText = 20;
	private int mOptSizeTextSmall = 12;
	/**
	 * Moon image shaded for the current phase by recalcPosition; while null the moon icon is
	 * skipped.
	 */
	private Bitmap mBitmapMoonCur = null;

	/**
	 * Must be called before the view draws, detaches, or gets a location, since those paths use or
	 * lock on mListener.
	 */
	public void setListener(AttitudeListener listen) {
		mListener = listen;
	}

	public viewCompass(Context context) {
		super(context);
		initView(context);
	}

	public viewCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public void attachBackToTrueNorth() {
		mOptBackFix = true;
	}

	/**
	 * Copying the current azimuth as the starting rotation keeps the card where it was when it
	 * stops following north.
	 */
	public void detachBackFromTrueNorth() {
		mOptBackFix = false;
		mCompassOrigine = mListener.getAzimuth();
	}

	/**
	 * Any value but 1, 2 or 3 falls back to 0 with normal twilight, e.g. 7 becomes 0; the new type
	 * reaches the sun rise/set data only at the next recalcPosition.
	 */
	public void setSunriseType(int type) {
		mOptSunRiseType = type;
		switch (mOptSunRiseType) {
		case 1:
			mOptSunRiseDegree = UseAstro.CIVIL_TWILIGHT;
			break;
		case 2:
			mOptSunRiseDegree = UseAstro.NAUTICAL_TWILIGHT;
			break;
		case 3:
			mOptSunRiseDegree = UseAstro.ASTRONOMICAL_TWILIGHT;
			break;
		default:
			mOptSunRiseType = 0;
			mOptSunRiseDegree = UseAstro.NORMAL_TWILIGHT;
		}
	}

	public void toggleText() {
		mOptViewText = (mOptViewText) ? false : true;
		invalidate();
	}

	public void toggleDebug() {
		mOptShowDebug = (mOptShowDebug) ? false : true;
		invalidate();
	}

	// ********************************************
	// Building Paths
	private void initView(Context context) {
		// Runs from both constructors, so strings, bitmaps and paths exist before the first layout
		// or draw.
		Resources res = context.getResources();
		strTime = res.getString(R.string.str_time);
		strLatitude = res.getString(R.string.str_latitude);
		strLongitude = res.getString(R.string.str_longitude);
		strSun = res.getString(R.string.str_sun);
		strMoon = res.getString(R.string.str_moon);
		strSearching = res.getString(R.string.str_searching);

		mPaint = new Paint();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Rounds dp to pixels: at density 2.625, 20 * 2.625 + 0.5 = 53.
		mOptSizeText = (int) (20 * dm.density + 0.5f);
		mOptSizeTextSmall = (int) (12 * dm.density + 0.5f);

		// The casts require the sun and moon drawables to be bitmap drawables.
		BitmapDrawable drawSun = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.sun);
		BitmapDrawable drawMoon = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.moon);
		mBitmapSun = drawSun.getBitmap();
		mBitmapMoon = drawMoon.getBitmap();

		setOnTouchListener(mListenerTouch);

		// Back
		mPathBackThick = new Path();
		// Circles of radius 0.5 and 0.45 form the ring band; ticks from 0.4 to 0.45 follow inside
		// it.
		mPathBackThick.addCircle(0f, 0f, 0.5f, Path.Direction.CW);
		mPathBackThick.addCircle(0f, 0f, 0.45f, Path.Direction.CW);
		addArcUnit(mPathBackThick, 0, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 45, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 90, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 135, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 180, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 225, 0.4f, mCompassThick);
		addArcUnit(mPathBackThick, 315, 0.4f, mCompassThick);

		// i runs 0..35 in 10° steps; i % 9 == 0 keeps i = 0, 9, 18, 27, so 0°, 90°, 180° and 270°
		// get thick ticks across the band, and the loop below sends every other ten-degree tick to
		// the thin path.
		for (int i = 0; i < (360 / 10); i++) {
			if ((i % 9) != 0)
				continue;
			addArcUnit(mPathBackThick, i * 10, 0.45f, mCompassThick);
		}

		mPathBackThin = new Path();
		// Small triangle whose tip sits on the inner ring at the top, marking north on the card.
		float dY = -0.45f;
		float cx = 0.03f;
		float cy = 0.05f;
		mPathBackThin.moveTo(0f, dY);
		mPathBackThin.lineTo(-cx, dY + cy);
		mPathBackThin.lineTo(+cx, dY + cy);
		mPathBackThin.close();

		for (int i = 0; i < (360 / 10); i++) {
			if ((i % 9) == 0)
				continue;
			addArcUnit(mPathBackThin, i * 10, 0.45f, mCompassThick);
		}

		// The flag is read while the paths are built; i steps by 2 and skips multiples of 10,
		// adding half-length ticks at 2°, 4°, 6°, 8°, 12° and so on.
		if (mOptShowDegree) {
			for (int i = 0; i < 360; i += 2) {
				if ((i % 5) == 0)
					continue;
				addArcUnit(mPathBackThin, i, 0.45f, mCompassThick / 2f);
			}
		}

		// Needle
		mPathNeedle = new Path();
		// Needle tip at (0, -0.45), widening to ±0.03 at y = -0.35, pinching to ±0.005 at y =
		// -0.375, widening again at y = 0 and ending in a tail at (0, 0.05); it points up, so
		// rotating the canvas by a bearing aims it at that bearing.
		dY = -0.45f;
		cx = 0.03f;
		cy = 0.05f;
		mPathNeedle.moveTo(0f, dY);// top
		mPathNeedle.lineTo(-cx, dY + (2 * cy));// left-top
		mPathNeedle.lineTo(-cx / 6, dY + (3 * cy) / 2f);
		mPathNeedle.lineTo(-cx, 0f);
		mPathNeedle.lineTo(0f, cy);
		mPathNeedle.lineTo(+cx, 0f);
		mPathNeedle.lineTo(+cx / 6, dY + (3 * cy) / 2f);
		mPathNeedle.lineTo(+cx, dY + (2 * cy));
		mPathNeedle.close();
	}

	// ***********************************************
	// View control
	private boolean _isPointInCompass(float x, float y) {
		// The exact center returns false because the distance test is skipped when both offsets
		// are zero.
		boolean bReturn = false;
		float dX = x - mCX;
		float dY = y - mCY;
		if (dX != 0 || dY != 0) {
			float dist = (float) Math.sqrt(dX * dX + dY * dY);
			if (dist <= mUnit / 2f)
				bReturn = true;
		}
		return bReturn;
	}

	private float _getAngleInCompass(float x, float y) {
		float fReturn = 0f;
		float dX = x - mCX;
		float dY = y - mCY;
		if (dX != 0 || dY != 0) {
			// atan2(dX, dY) measures from the downward +y axis toward +x: below the center gives
			// 0°, right 90°, above 180°, left -90°.
			fReturn = (float) Math.toDegrees(Math.atan2(dX, dY));
		}
		return fReturn;
	}

	private OnTouchListener mListenerTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean bReturn = false;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (_isPointInCompass(event.getX(), event.getY())) {
					// Detaching first copies the live azimuth into mCompassOrigine, so the drag
					// starts from the rotation on screen.
					if (mOptBackFix)
						detachBackFromTrueNorth();
					mTouchCapture = true;
					mTouchCompassOrigine = mCompassOrigine;
					mTouchStart = _getAngleInCompass(event.getX(),
							event.getY());
					bReturn = true;
				} else {
					// A touch outside the ring toggles the text only when that option is on;
					// otherwise the event is left unconsumed.
					if (mOptToggleText) {
						toggleText();
						bReturn = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchCapture) {
					float nowDirection = _getAngleInCompass(event.getX(),
							event.getY());
					// Example: start at 90° (right of center) with rotation 10, move to 0°
					// (below): rotation 10 + (0 - 90) = -80, normalized to 280;
					// canvas.rotate(-280) turns the card 90° clockwise, following the finger.
					mCompassOrigine = mTouchCompassOrigine
							+ (nowDirection - mTouchStart);
					while (mCompassOrigine < 0) {
						mCompassOrigine += 360;
					}

					while (mCompassOrigine > 360) {
						mCompassOrigine -= 360;
					}
					invalidate();
					bReturn = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				// Release only ends the capture; the card stays detached until
				// attachBackToTrueNorth.
				if (mTouchCapture) {
					mTouchCapture = false;
					bReturn = true;
				}
				break;
			default:
				break;
			}

			return bReturn;

		}
	};

	private void drawArcUnit(Canvas canvas, Paint paint, float deg,
			float dIn, float dOut) {
		// Radial segment from radius dIn out to dIn + dOut at deg, with 0° on the +x axis of the
		// current canvas frame.
		float rad = (float) Math.toRadians(deg);
		canvas.drawLine((float) Math.cos(rad) * (dIn),
				(float) Math.sin(rad) * (dIn),
				(float) Math.cos(rad) * (dIn + dOut),
				(float) Math.sin(rad) * (dIn + dOut), paint);
	}

	private void addArcUnit(Path path, float deg, float dIn, float dOut) {
		float rad = (float) Math.toRadians(deg);
		path.moveTo((float) Math.cos(rad) * (dIn), (float) Math.sin(rad)
				* (dIn));
		path.lineTo((float) Math.cos(rad) * (dIn + dOut),
				(float) Math.sin(rad) * (dIn + dOut));
	}

	/**
	 * Takes radians, unlike the two methods above, which take degrees.
	 */
	private PointF getArcPoint(float rad, float r) {
		PointF pF = new PointF((float) Math.cos(rad) * (r),
				(float) Math.sin(rad) * (r));
		return pF;
	}

	// Draws the path enlarged so the stroke width is 10, with the canvas scaled back down
	public static void drawScalePath(Canvas canvas, Path path, Paint paint) {
		float size = paint.getStrokeWidth();
		// Example: a width of 0.008 gives a scale of 1250, so the path is stroked at width 10 in
		// enlarged coordinates and shrunk back to the same size on screen; a zero stroke width
		// would make the scale infinite.
		float pathScaling = 10f / size;
		paint.setStrokeWidth(size * pathScaling);
		Matrix mat = new Matrix();
		Path pathDst = new Path();

		mat.postScale(pathScaling, pathScaling);
		path.transform(mat, pathDst);
		canvas.save();
		canvas.scale(1f / pathScaling, 1f / pathScaling);
		canvas.drawPath(pathDst, paint);
		canvas.restore();
		// Restores the caller's stroke width so the shared Paint comes back unchanged.
		paint.setStrokeWidth(size);
	}

	// Draws the text enlarged to size 10, with the canvas scaled back down
	public static void drawScaledText(Canvas canvas, String text, float X,
			float Y, Paint paint) {
		float bakSize = paint.getStrokeWidth();
		float bakTextSize = paint.getTextSize();
		// Example: text size 0.05 gives a factor of 200; the text is drawn at size 10 at (X*200,
		// Y*200) on a canvas scaled by 1/200, landing at (X, Y).
		float textSize = 10f / bakTextSize;

		paint.setStrokeWidth(bakSize * textSize);
		paint.setTextSize(bakTextSize * textSize);
		canvas.save();
		canvas.scale(1f / textSize, 1f / textSize);
		canvas.drawText(text, X * textSize, Y * textSize, paint);
		canvas.restore();
		paint.setStrokeWidth(bakSize);
		paint.setTextSize(bakTextSize);
	}

	// ***********************************************
	// View drawing,
	private void onDrawNormal(Canvas canvas) {
		// Refreshed on every draw; the debug overlay prints it.
		mDate = new Date();
		Paint paint = mPaint;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);

		paint.setLinearText(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		// Compass radius in pixels, used to place the heading just above the ring in portrait.
		float fInvide = mUnit / 2;
		float fAzimuth = mListener.getAzimuth();

		// ***********************************************
		// Draw start
		int iCurr = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(mCX, mCY);
		// From here on one unit equals mUnit pixels, with the origin at the view center.
		canvas.scale(mUnit, mUnit);

		// *********************************************
		// Back
		int iBase = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0.008f);

		// Fixed index mark above the ring, drawn before the card rotation so it stays at the top
		// of the screen.
		canvas.drawLine(0, -0.5f, 0, -0.5f - mCompassThick, paint);

		// Example: azimuth 30 rotates the card by -30, moving its N 30° counterclockwise toward
		// where north lies.
		if (mOptBackFix) {
			canvas.rotate(-fAzimuth);
		} else {
			canvas.rotate(-mCompassOrigine);
		}

		paint.setStrokeWidth(0.008f);
		drawScalePath(canvas, mPathBackThick, paint);

		// Width 0 draws one-pixel hairlines regardless of the unit scaling.
		paint.setStrokeWidth(0f); // hair-line
		canvas.drawPath(mPathBackThin, paint);

		// Cardinal letters sit at radius 0.35, with a 90° turn between each; restoring to iIn
		// undoes those turns but keeps the card rotation.
		int iIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		paint.setTextSize(0.05f);
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.CENTER);
		float dY = -0.35f;
		drawScaledText(canvas, "N", 0f, dY, paint);
		paint.setColor(Color.GREEN);
		canvas.rotate(90);
		drawScaledText(canvas, "E", 0f, dY, paint);
		canvas.rotate(90);
		drawScaledText(canvas, "S", 0f, dY, paint);
		canvas.rotate(90);
		drawScaledText(canvas, "W", 0f, dY, paint);
		canvas.restoreToCount(iIn);

		// Day start-end
		float radLen = 0.5f - mCompassThick;
		paint.setStrokeWidth(0.008f);

		float fFrom;
		float fSweep;
		if (mOptShowSunRange) {
			if (mUpSun != null) {
				fFrom = 0;
				fSweep = 0;
				// Example: rise at azimuth 60 and set at 300 give a sweep of 240; rise at 300 and
				// set at 60 give -240 + 360 = 120.
				if ((mUpSun.posUp != null) && (mUpSun.posDown != null)) {
					fFrom = (float) mUpSun.posUp.azimuth;
					fSweep = (float) (mUpSun.posDown.azimuth - mUpSun.posUp.azimuth);
					if (fSweep < 0)
						fSweep += 360;
				}

				if (mUpSun.isAlldayUp) {
					fSweep = 360;
				}
				if (fSweep != 0) {
					// Canvas arcs start on the +x axis, so subtracting 90 puts azimuth 0 at the
					// top: a rise at 60 starts the arc at -30.
					fFrom -= 90;
					paint.setColor(0xFF80B000);
					paint.setStyle(Style.FILL);
					// When isRightClock is false the arc runs the other way round: a sweep of 240
					// becomes -120, the complementary slice.
					if (mUpSun.isRightClock || fSweep == 360) {
						canvas.drawArc(new RectF(-0.2f, -0.2f, 0.2f,
								0.2f), fFrom, fSweep, true, paint);
					} else {
						canvas.drawArc(new RectF(-0.2f, -0.2f, 0.2f,
								0.2f), fFrom, fSweep - 360, true, paint);
					}
					// Rise and set boundary lines are drawn only when the body sets; an all-day
					// sector is a full disk.
					if (!mUpSun.isAlldayUp) {
						drawArcUnit(canvas, paint, fFrom, 0, radLen);
						drawArcUnit(canvas, paint, fFrom + fSweep, 0, radLen);
					}
				}
			}
		}

		// Same steps as the sun sector, with a radius of 0.1 so the moon sector sits inside the
		// 0.2 sun disk.
		if (mOptShowMoonRange) {
			if (mUpMoon != null) {
				fFrom = 0;
				fSweep = 0;
				if ((mUpMoon.posUp != null) && (mUpMoon.posDown != null)) {
					fFrom = (float) mUpMoon.posUp.azimuth;
					fSweep = (float) (mUpMoon.posDown.azimuth - mUpMoon.posUp.azimuth);
					if (fSweep < 0)
						fSweep += 360;
				}

				if (mUpMoon.isAlldayUp) {
					fSweep = 360;
				}

				if (fSweep != 0) {
					fFrom -= 90;
					paint.setColor(0xFF404040);
					paint.setStyle(Style.FILL);
					if (mUpMoon.isRightClock || fSweep == 360) {
						canvas.drawArc(new RectF(-0.1f, -0.1f,
								0.1f, 0.1f), fFrom, fSweep, true,
								paint);
					} else {
						canvas.drawArc(new RectF(-0.1f, -0.1f,
								0.1f, 0.1f), fFrom, fSweep - 360,
								true, paint);
					}

					if (!mUpMoon.isAlldayUp) {
						drawArcUnit(canvas, paint, fFrom, 0, radLen);
						drawArcUnit(canvas, paint, fFrom + fSweep, 0, radLen);
					}
				}
			}
		}

		paint.setStrokeWidth(0f);

		float yPos;

		if (mOptShowSun && (mPosSun != null)) {
			// The needle shows when the sun is at or above the threshold, or when hidden bodies
			// are shown; the icon needs the threshold.
			if ((mPosSun.altitude >= mOptSunRiseDegree) || mOptShowSunInvisible) {
				iIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.rotate((float) mPosSun.azimuth);

				paint.setStyle(Style.FILL);
				paint.setColor(0xFFFF8000);
				canvas.drawPath(mPathNeedle, paint);
				if ((mPosSun.altitude >= mOptSunRiseDegree)) {

					// The icon moves outward with altitude: 45° gives yPos = -0.5 * 0.40 = -0.2,
					// and 90° puts it at -0.4 near the ring.
					yPos = (float) (-mPosSun.altitude / 90)
							* (radLen - mCompassThick);

					Rect rSrc = new Rect(0, 0, mBitmapSun.getWidth(),
							mBitmapSun.getHeight());
					RectF rDst = new RectF(-mCompassThick, yPos - mCompassThick,
							mCompassThick, yPos + mCompassThick);
					canvas.drawBitmap(mBitmapSun, rSrc, rDst, paint);
				}
				canvas.restoreToCount(iIn);
			}
		}

		if (mOptShowMoon && (mPosMoon != null)) {
			// Uses UseAstro.MOON_ALT as the threshold instead of the sunrise setting.
			if ((mPosMoon.altitude >= UseAstro.MOON_ALT) || mOptShowMoonInvisible) {
				iIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);
				canvas.rotate((float) mPosMoon.azimuth);

				paint.setStyle(Style.FILL);
				paint.setColor(0xFF808080);
				canvas.drawPath(mPathNeedle, paint);

				if ((mPosMoon.altitude >= UseAstro.MOON_ALT) && (mBitmapMoonCur != null)) {
					yPos = (float) (-mPosMoon.altitude / 90)
							* (radLen - mCompassThick);

					Bitmap bitmapMoon = mBitmapMoonCur;
					Rect rSrc = new Rect(0, 0, bitmapMoon.getWidth(),
							bitmapMoon.getHeight());
					RectF rDst = new RectF(-mCompassThick, yPos - mCompassThick,
							mCompassThick, yPos + mCompassThick);
					// The clip circle matches the icon bounds, so the phase image is drawn round.
					Path path = new Path();
					path.addCircle(0, yPos, mCompassThick, Path.Direction.CW);

					int iCurrAlt = canvas.save(Canvas.CLIP_SAVE_FLAG);
					canvas.clipPath(path);
					canvas.drawBitmap(bitmapMoon, rSrc, rDst, paint);
					canvas.restoreToCount(iCurrAlt);
				}

				canvas.restoreToCount(iIn);
			}
		}

		// Back to the unrotated unit frame, so the north needles are aimed from screen-up rather
		// than from the card.
		canvas.restoreToCount(iBase);

		// Magnetic and true north needles
		if (mOptShowNorthMagnetic) {

			// The magnetic needle uses getAzimuthReal and the true needle getAzimuth; the true
			// needle is drawn last, so it covers the other where they overlap.
			iIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);

			paint.setStyle(Style.FILL);
			paint.setColor(0xFF800000);
			canvas.rotate(-mListener.getAzimuthReal());
			canvas.drawPath(mPathNeedle, paint);

			canvas.restoreToCount(iIn);

		}

		if (mOptShowNorthTrue) {

			iIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);

			paint.setStyle(Style.FILL);
			paint.setColor(0xFFFF0000);
			canvas.rotate(-mListener.getAzimuth());
			canvas.drawPath(mPathNeedle, paint);

			canvas.restoreToCount(iIn);

		}
		// *********************************************
		// Pivot
		paint.setColor(Color.WHITE);
		canvas.drawCircle(0, 0, mCompassThick / 5, paint);
		// Returns to pixel coordinates for the text overlay.
		canvas.restoreToCount(iCurr);

		// *********************************************
		// Text
		if (mOptViewText) {
			// ************************************
			// Location, magnetic field

			paint.setTextSize(mOptSizeText);
			paint.setColor(Color.CYAN);
			paint.setTextAlign(Align.LEFT);
			// Baseline of the first text row, 5 pixels plus one text height from the top.
			dY = 5 + mOptSizeText;
			float halfW = mWidth / 4;
			canvas.drawText((mLocationGet) ? UseAstro.coordToString(mLatitude,
					mLongitude) : strSearching, 5, dY, paint);
			dY += mOptSizeText;

			// Shown once a magnetic sample has arrived; red marks a mismatch, and cyan is set
			// again before the next text.
			if (mMagneticValue != 0) {
				paint.setTextSize(mOptSizeTextSmall);
				paint.setTextAlign(Align.LEFT);
				String strMag = String.format("Mag. %d/%d μT", (int) mMagneticValue, (int) mListener.getFieldStrength());
				if (mMagneticError){
					paint.setColor(Color.RED);
				}
				canvas.drawText(strMag, 5, dY, paint);
			}

			// *********************************************
			// Sun, Moon
			paint.setColor(Color.CYAN);
			paint.setTextSize(mOptSizeText);

			if (mPosMoon != null && mPosSun != null) {
				dY = mHeight - 5;

				// Integer division: with width 1000, landscape puts the moon at 166 * 4 = 664 and
				// portrait at 166, on the bottom row.
				if (bLandscape) {
					halfW = mWidth / 6 * 4;
				} else {
					halfW = mWidth / 6;
				}

				paint.setTextAlign(Align.RIGHT);
				paint.setTextSize(mOptSizeTextSmall);
				canvas.drawText(strMoon, halfW - 5, dY, paint);

				paint.setTextSize(mOptSizeText);
				paint.setTextAlign(Align.LEFT);
				String strText = UseAstro.degree2String(mPosMoon.azimuth) + " "
						+ UseAstro.degree2String(mPosMoon.altitude);
				canvas.drawText(strText, halfW, dY, paint);

				// Landscape puts the sun on the same row at one sixth of the width; portrait moves
				// it up one row at the same x.
				if (bLandscape) {
					halfW = mWidth / 6;
				} else {
					dY -= mOptSizeText;
				}

				paint.setTextAlign(Align.RIGHT);
				paint.setTextSize(mOptSizeTextSmall);
				canvas.drawText(strSun, halfW - 1, dY, paint);

				paint.setTextSize(mOptSizeText);
				paint.setTextAlign(Align.LEFT);
				strText = UseAstro.degree2String(mPosSun.azimuth) + " "
						+ UseAstro.degree2String(mPosSun.altitude);
				canvas.drawText(strText, halfW, dY, paint);

			}

			// The heading goes top right in landscape and is centered just above the ring in
			// portrait; the cast drops fractions, so 359.7 shows as 359°.
			if (bLandscape) {
				dY = 5 + mOptSizeText;
				halfW = mWidth / 3 * 2;
			} else {
				dY = mCY - fInvide - mOptSizeText;
				halfW = mWidth / 2;
			}
			paint.setTextAlign(Align.CENTER);
			canvas.drawText(
					String.format("%d°",
							(int) ((mOptBackFix) ? fAzimuth
									: mCompassOrigine)), halfW, dY, paint);
		}

	}

	/**
	 * Positive values get N or E, negative values are flipped and get S or W, and zero gets no
	 * prefix.
	 */
	public String coordToString(double coord, boolean isLatitude) {
		String strPre = "", strFormat = "";
		if (coord > 0) {
			if (isLatitude)
				strPre = "N";
			else
				strPre = "E";
		} else if (coord < 0) {
			coord *= -1.0;
			if (isLatitude)
				strPre = "S";
			else
				strPre = "W";
		}

		// Location.convert with FORMAT_SECONDS returns degrees:minutes:seconds; the seconds are
		// cut at the dot, and fewer than three parts returns an empty string.
		String[] list = Location.convert(coord, Location.FORMAT_SECONDS).split(
				":");
		if (list.length >= 3) {
			String strSecond = list[2];
			int iDotPos = strSecond.indexOf('.');
			if (iDotPos > 0)
				strSecond = strSecond.substring(0, iDotPos);
			strFormat = String.format("%s %s°%s'%s\"", strPre, list[0],
					list[1], strSecond);
		}

		return strFormat;
	}

	private void onDrawDebug(Canvas canvas) {
		// A separate Paint leaves the shared paint as onDrawNormal set it.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(12);
		paint.setStyle(Paint.Style.FILL);
		float offset = 15;
		 
		String strText;
		
		// Each debug row moves the baseline 12 pixels down.
		if (mListener != null){
			strText = String.format("delay[%d] [%d %d] azi[%.1f] dec[%.2f]", 
					mListener.getSensorDelayTime(), 
					mListener.getMageticsDataCount(), 
					mListener.getAccelsDataCount(),
					mListener.getAzimuthReal(), 
					mListener.getDeclination());
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;
			
		}
		
		if (mDate != null) {
			// Date fields printed with colons; getYear counts from 1900 and getMonth from 0, hence
			// the adjustments.
			strText = String.format("%02d:%02d:%02d %02d:%02d:%02d",
					mDate.getYear() + 1900, mDate.getMonth() + 1, mDate.getDate(),
					mDate.getHours(), mDate.getMinutes(), mDate.getSeconds());
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;
		}
		
		// Sun rows appear only when both rise and set positions exist; the time parts are added
		// only if present.
		if (mUpSun != null && mUpSun.posUp != null
				&& mUpSun.posDown != null) {

			strText = String.format("Sun up(%s) down(%s)",
					UseAstro.degree2String(mUpSun.posUp.azimuth),
					UseAstro.degree2String(mUpSun.posDown.azimuth));
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;

			strText = "Sun ";
			if (mUpSun.dateUp != null) {
				strText += String.format("up(%02d:%02d:%02d) ",
						mUpSun.dateUp.getHours(), mUpSun.dateUp.getMinutes(),
						mUpSun.dateUp.getSeconds());
			}

			if (mUpSun.dateDown != null) {
				strText += String.format("down(%02d:%02d:%02d) ",
						mUpSun.dateDown.getHours(), mUpSun.dateDown
								.getMinutes(), mUpSun.dateDown.getSeconds());
			}
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;

			if (mPosSun != null) {
				strText = String.format("Sun pos (%s %s)",
						UseAstro.degree2String(mPosSun.azimuth),
						UseAstro.degree2String(mPosSun.altitude));
				canvas.drawText(strText, 5, offset,
						paint);
				offset += 12;
			}
		}

		if (mUpMoon != null && mUpMoon.posUp != null
				&& mUpMoon.posDown != null) {

			strText = String.format("Moon up(%s) down(%s)",
					UseAstro.degree2String(mUpMoon.posUp.azimuth),
					UseAstro.degree2String(mUpMoon.posDown.azimuth));
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;

			strText = "Moon ";
			if (mUpMoon.dateUp != null) {
				strText += String.format("up(%02d:%02d:%02d) ",
						mUpMoon.dateUp.getHours(), mUpMoon.dateUp.getMinutes(),
						mUpMoon.dateUp.getSeconds());
			}

			if (mUpMoon.dateDown != null) {
				strText += String.format("down(%02d:%02d:%02d) ",
						mUpMoon.dateDown.getHours(), mUpMoon.dateDown
								.getMinutes(), mUpMoon.dateDown.getSeconds());
			}
			canvas.drawText(strText, 5,
					offset, paint);
			offset += 12;

			if (mPosMoon != null) {
				strText = String.format("Moon pos (%s %s)",
						UseAstro.degree2String(mPosMoon.azimuth),
						UseAstro.degree2String(mPosMoon.altitude));
				canvas.drawText(strText, 5, offset,
						paint);
				offset += 12;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skipped in the layout editor; the lock is shared with resetLocation and recalcPosition,
		// so a draw never mixes results from two computations.
		if (!isInEditMode()) {
			synchronized (mListener) {
				onDrawNormal(canvas);
				if (mOptShowDebug) {
					onDrawDebug(canvas);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 1080x1920 portrait view with 60-pixel text keeps min(1080, 1920 - 360) =
		// 1080, so mUnit is 1070.
		int size;
		mWidth = w;
		mHeight = h;
		bLandscape = (w > h);

		mCX = mWidth / 2;
		mCY = mHeight / 2;
		if (bLandscape) {
			// Reserves one text row in landscape and six in portrait for the readouts.
			size = Math.min(w, h - (1 * mOptSizeText));
		} else {
			size = Math.min(w, h - (6 * mOptSizeText));
		}
		mUnit = (size - 10) * 1.f;
	}

	public void setLocation(double dLatitude, double dLongitude) {
		mLatitude = dLatitude;
		mLongitude = dLongitude;
		Location loc = new Location("user");
		loc.setLatitude(mLatitude);
		loc.setLongitude(mLongitude);
		resetLocation(loc);
		// Declination is reset for altitude 0 at the current time.
		mListener.resetDeclination(loc.getLatitude(), loc.getLongitude(), 0,
				System.currentTimeMillis());
	}

	/**
	 * Does nothing until a location has been set; the sun rise/set data uses the current
	 * mOptSunRiseType.
	 */
	public void recalcPosition() {
		synchronized (mListener) {
			if (mLocationGet) {
				mDate = new Date(System.currentTimeMillis());
				mPosSun = UseAstro.getSunPosition(mDate, mTimeZoneOffset,
						mLatitude, mLongitude);
				mPosMoon = UseAstro.getMoonPosition(mDate, mTimeZoneOffset,
						mLatitude, mLongitude);
				mUpSun = UseAstro.getSunUpDown(mDate, mTimeZoneOffset,
						mLatitude, mLongitude, mOptSunRiseType);
				mUpMoon = UseAstro.getMoonUpDown(mDate, mTimeZoneOffset,
						mLatitude, mLongitude);
				double fraction = UseAstro.getMoonFraction(mDate,
						mTimeZoneOffset);
				// Builds the shaded moon image from the base bitmap and the phase fraction.
				mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon,
						fraction);
			}
		}
	}

	private void resetLocation(Location location) {
		synchronized (mListener) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();

			// The offset is taken for the current instant, so a daylight-saving change shows up
			// only after the next reset.
			mTimeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
			// Set before recalcPosition, whose computation runs only when this flag is true.
			mLocationGet = true;
			recalcPosition();
			invalidate();
		}
	}

	/**
	 * Recomputes positions and redraws, for code that holds a reference to post it.
	 */
	public Runnable runRecalc = new Runnable() {
		@Override
		public void run() {
			recalcPosition();
			invalidate();
		}
	};

	@Override
	public void onAttitudeUpdate(int status) {
		// Only network and GPS updates reset the location; every status triggers a redraw.
		switch (status) {
		case AttitudeListener.UPDATE_NETLOCATION:
			Location locNetwork = mListener.getNetworkLocation();
			resetLocation(locNetwork);
			break;
		case AttitudeListener.UPDATE_GPSLOCATION:
			Location locGps = mListener.getGpsLocation();
			resetLocation(locGps);
			break;
		}
		invalidate();
	}

	private float mMagneticValue = 0f;
	private boolean mMagneticError = false;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			mMagneticError = false;
			// Magnitude of the field vector: components (30, 40, 0) give 50 μT.
			mMagneticValue = (float) Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2]);
			if (mListener.getFieldStrength() != 0){
				float gap = Math.abs(mMagneticValue - mListener.getFieldStrength());
				// Flags a mismatch at 10% or more: expected 50 and measured 56 give a gap of 6 ≥
				// 5; an expected value of 0 skips the check.
				if (gap >= (mListener.getFieldStrength()/10)){
					mMagneticError = true;
				}
			}
		}
	}
}
