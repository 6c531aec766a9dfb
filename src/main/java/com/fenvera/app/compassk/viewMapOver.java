/*
 * Draws a transparent overlay on a Google map that shows the sun's or moon's daily path around the
 * map center, the body's current direction, and an optional shadow cast by an object of adjustable
 * height. The date, position, timezone and moon-mode setters all lead into updatePosition. It
 * rereads the camera and projection, works out the ground radius of the drawn circle, and, when
 * the position or zoom changed, redraws the static layer into mBitmap through
 * generateBitmapNormal. onDraw copies that bitmap and adds the per-frame parts: the shadow tool,
 * the body icon and the angle texts. A vertical drag on the shadow tool's handle changes the
 * shadow height and regenerates the layer. setGoogleMap and a non-zero onSizeChanged must both
 * have happened before anything map-related is drawn.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.astrox.UseAstro;
import com.fenvera.maputil.SphericalUtil;

import java.util.Date;
import java.util.TimeZone;

public class viewMapOver extends View {
	private static final String Tag = "viewMapOver";
	/**
	 * SharedPreferences keys for the last camera state, written by prefSave and read back by
	 * prefLoad.
	 */
	private static final String key_position_lat = "key_mappos_lat";
	private static final String key_position_lon = "key_mappos_lon";
	private static final String key_position_bearing = "key_mappos_bearing";
	private static final String key_position_tilt = "key_mappos_tilt";
	private static final String key_position_zoom = "key_mappos_zoom";
	
	
	public optionPref mOption = new optionPref();

	/**
	 * Initial camera values, replaced in prefLoad by stored values, which fall back to 0 (zoom to
	 * 1) when nothing was saved.
	 */
	double mSavedLatitude = 40.80045700073242;
	double mSavedLongitude = -73.96778869628906;
	float mSavedBearing = 106f;
	float mSavedTilt = 26f;
	float mSavedZoom = 18f;

	public geoPositionDay mPosition = new geoPositionDay();

	// Moon/Sun picture
	private Bitmap mBitmapMoon;
	private Bitmap mBitmapSun;
	
	private String mStrSunrise;
	private String mStrMoonrise;

	boolean bBusyWork = false;
	boolean bRefresh = false;
	/**
	 * Moon image for the current phase, built in updatePosition from mBitmapMoon and
	 * mPosition.moonfraction; the previous one is recycled before each rebuild.
	 */
	Bitmap mBitmapMoonCur = null;
	
	// original View Bitmap	
	private Bitmap mBitmap;
	
	// working Bitmap
	private Bitmap mBitmapWork;
	
	// geo-map target
	private GoogleMap mGoogleMap;
	/**
	 * Camera and projection cached from the map; getMapPosition and both bitmap generators read
	 * these caches, so updatePosition (or drawShadow) must refresh them before use.
	 */
	private CameraPosition mCamera;
	private Projection mProjection;
	private TextView mViewPosition;
	private TextView mViewUpDown;	
	private TextView mViewGMT;
	private TextView mViewTimezone;
	
	private String strWhiteNight;
	private String strPolarNight;
	
	private boolean mOptViewMap = true;
	
	private Canvas mCanvas = new Canvas();
	private Paint mPaint = new Paint();	
	private final boolean mOptDrawVivid = false;

	/**
	 * Ground distance in meters from the map center to the drawn sun circle, computed in
	 * updatePosition; stays 1 until a projection and bitmap exist.
	 */
	private double mMapRadius = 1;
	/**
	 * Screen length in pixels of mMapRadius toward the right of the bearing, used by getMapHeight
	 * to lift points by altitude.
	 */
	private float mMapRadiusDistance = 1;
	
	// size
	float mTextSize;
	float mStrokeSize;
	float mTextSizeSmall;
	private float mOptSizeText;
	
	private RectF useRectF = new RectF();
	private Rect useRect = new Rect();
	
	public viewMapOver(Context context) {
		super(context);		
		initView(context);
	}
	public viewMapOver(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	/**
	 * Converts 16dp and 18dp to whole pixels with rounding; at density 2 this gives mOptSizeText
	 * 32, mTextSize 36, mTextSizeSmall 24 and mStrokeSize about 5.14. Sun and moon bitmaps are not
	 * loaded in the layout editor, where onDraw skips drawModeNormal.
	 */
	private void initView(Context context) {
		
		Paint paint = mPaint;
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.STROKE);	
		paint.setColor(Color.DKGRAY);
		
		Resources r = getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
	    mOptSizeText = (int) (16 * dm.density + 0.5f);
		paint.setTextSize(mOptSizeText);
		
		mStrMoonrise = r.getString(R.string.str_moon);
		mStrSunrise = r.getString(R.string.str_sun);		
		strWhiteNight = r.getString(R.string.str_white_night);
		strPolarNight = r.getString(R.string.str_polar_night);
		
		// recover preference
		prefLoad(context);	
				
		if (!isInEditMode()) {
			BitmapDrawable drawSun = (BitmapDrawable)context.getResources().getDrawable(R.drawable.sun);
			BitmapDrawable drawMoon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.moon);
	
			mBitmapSun = drawSun.getBitmap();
			mBitmapMoon = drawMoon.getBitmap();
		}
		
	    mTextSize = (int) (18 * dm.density + 0.5f);
	    mTextSizeSmall = (mTextSize/3.0f)*2;
	    mStrokeSize = (mTextSize/7.0f);
	}
	
	/**
	 * Recreates the backing bitmap at the new size; a zero width or height keeps the old one.
	 * Clearing isSameDay and isSamePos makes updatePosition regenerate fully instead of only
	 * invalidating.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if ((w != 0) && (h != 0)) {
			if (mBitmap!=null)
				mBitmap.recycle();			
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			mCanvas.setBitmap( mBitmap );
			_initTool();			
		}
		if (mGoogleMap != null) {
			if (mPosition.geoPositionLast != null) {
				mPosition.isSameDay = false;
				mPosition.isSamePos = false;
				updatePosition();
			}
		}
	}
	
	// Touch
	private double mToolDistanceScreen;
	private int clrToolHeight = Color.argb(255, 64, 74, 204);
	private int clrToolText = Color.argb(192, 192, 255, 255);
	private int clrToolShadow = Color.argb(96, 112, 146, 190);
	private int clrToolShadowCur = Color.argb(128, 112, 146, 190);	
	private int clrToolTouch = Color.argb(128, 255, 127, 39);
	
	private int mToolCircle;	
	
	private void _initTool() {
		mToolCircle = (int)(mOptSizeText);
	}
	
	/**
	 * Only the unit suffix depends on optMapUnit (1 means feet, anything else meters); the value
	 * is not converted, so 30 gives "30.0 ft".
	 */
	protected String stringDistance(float distance) {
		if (mOption.optMapUnit == 1)
			return String.format("%.1f ft", distance);				
		else
			return String.format("%.1f m", distance);
	}
	
	/**
	 * Returns the shadow height in meters for geodesic offsets; with feet selected, 100 becomes
	 * 30.48.
	 */
	protected float getShadowHeight() {
		if (mOption.optMapUnit == 1)
			return mOption.optMapShadowHeight * 0.3048f;
		else
			return mOption.optMapShadowHeight;
	}
	
	private Path mPathTool = new Path();
	/**
	 * Draws the live shadow tool: a bar rising mToolDistanceScreen pixels above the center, a
	 * handle circle and height label at its top, and, while the body is up, a filled triangle from
	 * the bar base and top to the current shadow tip. drawModeNormal only calls this with a
	 * non-null map.
	 */
	protected void drawShadow(Canvas canvas) {
		
		Paint paint = mPaint;
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(mTextSizeSmall);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mOptSizeText);
		paint.setTextAlign(Paint.Align.LEFT);
		
		// The projection is reread each frame because the map may have moved since the last
		// updatePosition.
		mProjection = mGoogleMap.getProjection();
		mCamera = mGoogleMap.getCameraPosition();
		Point pt;
		LatLng posCenter = mProjection.fromScreenLocation(new Point(cx, cy));
		
		paint.setColor( clrToolHeight );
		canvas.drawLine(cx, cy, cx, (int)(cy-mToolDistanceScreen), paint);
		if (mToolDistanceScreen > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor( clrToolTouch );
			float fHalfWidth = mTextSize / 2;
			canvas.drawCircle(cx, (int)(cy-mToolDistanceScreen), fHalfWidth, paint);
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		drawVividTextColor(canvas, stringDistance(mOption.optMapShadowHeight), cx-mOptSizeText, (int)(cy-mToolDistanceScreen), clrToolText, paint);
		
		
		if (mPosition!= null && mPosition.resultCurrent!=null) { 
			// draw current position
			if (mPosition.isUp(mPosition.resultCurrent)) {
				// Only a positive altitude casts a shadow here; getShadowPoint would otherwise
				// treat the altitude as 0.1°.
				if (mPosition.resultCurrent.altitude > 0.0) {
					pt = getShadowPoint(posCenter, getShadowHeight(), mPosition.resultCurrent);
					if (pt!=null) {
						mPathTool.reset();							
						mPathTool.moveTo(cx, cy);						
						mPathTool.lineTo(cx, (int)(cy-mToolDistanceScreen));
						mPathTool.lineTo(pt.x, pt.y);
						mPathTool.close();
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setColor(clrToolShadowCur);
						canvas.drawPath(mPathTool, paint);						
					}
				}					
			}
		}
	}
	
	/**
	 * Caps shadow lengths at 1.2 times the ground distance from the camera target to the near-left
	 * visible corner, so low-sun shadows end just past the screen. The cap is a static field
	 * shared by every instance.
	 */
	private void _computeMaxShadowDistance() {
		VisibleRegion vr = mProjection.getVisibleRegion();		
		msMaxShadowDistance = SphericalUtil.computeDistanceBetween(mCamera.target , vr.nearLeft) * 1.2;
	}
	
	/**
	 * Shadow length is height / tan(altitude), pointing away from the body (azimuth + 180). For a
	 * 10 m object, 45° gives 10 m and 10° about 56.7 m. The 0.1° floor keeps tan from reaching
	 * zero, and the result is then capped by msMaxShadowDistance.
	 */
	private Point getShadowPoint(LatLng posCenter, double distance, UseAstro.ResultPosition position) {		
		// compute position		
		double dDistanceShadow = distance / Math.tan(Math.toRadians(Math.max(position.altitude, 0.1)));
		if (dDistanceShadow > msMaxShadowDistance)
			dDistanceShadow = msMaxShadowDistance;					
		
		return getMapPosition(posCenter, dDistanceShadow, (float)position.azimuth+180.0f, 0);
	}
	private static double msMaxShadowDistance = 1.5;	 
	 		
	/**
	 * Builds the day's shadow envelope as one path. It starts at the center and visits the shadow
	 * tip of each sample where the body is up. At each sunset it goes back to the center by way of
	 * a max-length tip toward the set azimuth, and a new daylight run starts from the matching tip
	 * toward the rise azimuth.
	 */
	private void generateBitmapShadow(Canvas canvas) {
		
		// clear view
		mBitmap.eraseColor(0);
		
		if (mGoogleMap != null) {		
			_computeMaxShadowDistance();
				
			Paint paint = mPaint;
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;
			Point pt;
			
			LatLng posCenter = mProjection.fromScreenLocation(new Point(cx, cy));
			// 90 + bearing points to screen-right, so the pixel offset of a point one
			// shadow-height away, scaled by sin(tilt), becomes the bar length. At tilt 0 the bar
			// is 0, and no handle is drawn or grabbable.
			pt = getMapPosition(posCenter, getShadowHeight(), 90 + mCamera.bearing, 0);
			mToolDistanceScreen = (pt.x - cx);
			mToolDistanceScreen *= Math.sin(Math.toRadians(mCamera.tilt));
			mPathTool.reset();			
			mPathTool.moveTo(cx, cy);
			pt = null;
			UseAstro.ResultPosition posPrev = null;				
	
			paint.setStrokeWidth(mStrokeSize * 0.7f);
			for(int i=0; i<mPosition.resultList.length; i++) {
				UseAstro.ResultPosition posCur = mPosition.resultList[i];
				if (!mPosition.isUp(posCur)) {
					if (posPrev != null) {
						// if sun is down recently,
						if (mPosition.resultUpDown.posDown != null) {
							// draw dummy flat line to the shadow
							pt = getMapPosition(posCenter, msMaxShadowDistance, 180+(float)mPosition.resultUpDown.posDown.azimuth, 0);
							mPathTool.lineTo(pt.x, pt.y);
						}
						mPathTool.lineTo(cx, cy);
						posPrev = null;
					}					
				} else {					
			        // A run that starts at index 0 (already daylight at the first sample) has no
			        // rise leg.
			        if (posPrev == null && i != 0) {
			        	// if not daytime, draw dummy flat line to the up position shadow
			        	if (mPosition.resultUpDown.posUp != null) {
			        		pt = getMapPosition(posCenter, msMaxShadowDistance, 180+(float)mPosition.resultUpDown.posUp.azimuth, 0);
			        		mPathTool.lineTo(pt.x, pt.y);
			        	}
			        }
										
					pt = getShadowPoint(posCenter, getShadowHeight(), posCur);
					mPathTool.lineTo(pt.x, pt.y);
					posPrev = posCur;
				}
			}
			
			// Closing joins the last point back to the center, which also ends a day that finishes
			// in daylight.
			mPathTool.close();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(clrToolShadow);
			canvas.drawPath(mPathTool, paint);
		}
	}
	
	/**
	 * Per-frame drawing: blit the prepared layer, then stop without a map or projection, or at
	 * zoom 5 or less, matching the cutoff in generateBitmapNormal. Otherwise it draws the shadow
	 * tool, the body icon, azimuth and altitude under the center while the body is up, and the
	 * camera bearing and tilt near the bottom.
	 */
	protected void drawModeNormal(Canvas canvas) {
		// draw background
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
		
		if (mGoogleMap == null || mProjection==null)
			return;
		
		// if zoom is low
		if (mGoogleMap.getCameraPosition().zoom <= 5)
			return;
		
		if (mOption.optMapShadowShow) {
			drawShadow(canvas);
		}
		
		if (mPosition!=null) {
			if (mPosition.resultCurrent!=null) {
				// draw current position
				if (mPosition.isUp(mPosition.resultCurrent)) {
					mPaint.setStrokeWidth(mStrokeSize);
					mPaint.setColor(clrCurrent);			
					drawCurrentPosition(canvas, mPaint);
				}
			}
			
			// information position
			int nColor = Color.argb(192, 192, 255, 255);
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			String strText;
			
			if (mPosition.resultCurrent!=null && mPosition.isUp(mPosition.resultCurrent)) {
				// For example, azimuth 123.45 and altitude 30.02 give "123.5° (30.0)°".
				strText = String.format("%.1f° (%.1f)°", (float)mPosition.resultCurrent.azimuth, (float)mPosition.resultCurrent.altitude);
				drawVividTextColor(canvas, strText, getWidth() / 2, getHeight() / 2 + mTextSize * 2, nColor,mPaint);				
			}
			mPaint.setTextAlign(Paint.Align.CENTER);
			nColor = clrPosition;							
			strText = String.format("%.1f° (%.1f°)", mGoogleMap.getCameraPosition().bearing, mGoogleMap.getCameraPosition().tilt);
			drawVividTextColor(canvas, strText, getWidth() / 2, getHeight() - mTextSize * 3 - mTextSize / 2, nColor, mPaint);
		}
	}

	
	/**
	 * In the layout editor only the base View drawing runs, since no map or bitmaps exist there.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode())
			super.onDraw(canvas);
		else {
			drawModeNormal(canvas);
		}
	}
	
	/**
	 * The position and camera values are written only when both mPosition and the map exist, yet
	 * commit runs every time. The shadow height is stored as a string under a resource key, unlike
	 * the float camera values.
	 */
	public void prefSave() {
		SharedPreferences.Editor edit = mOption.mPref.edit();		
		if (mPosition!=null && mGoogleMap!=null) {
			edit.putFloat(key_position_lat, (float)mPosition.geoposition.position.latitude);
			edit.putFloat(key_position_lon, (float)mPosition.geoposition.position.longitude);			
			edit.putFloat(key_position_bearing, mGoogleMap.getCameraPosition().bearing);
			edit.putFloat(key_position_tilt, mGoogleMap.getCameraPosition().tilt);
			edit.putFloat(key_position_zoom, mGoogleMap.getCameraPosition().zoom);
			edit.putString(getResources().getString(R.string.key_shadow_height),""+mOption.optMapShadowHeight);
		}
		edit.commit();
	}
	
	/**
	 * Without actCompass.msVersionPro a fixed camera is returned. Otherwise the saved camera is
	 * returned unless latitude or longitude is exactly 0 (prefLoad's missing-value default), in
	 * which case callers receive null.
	 */
	public CameraPosition getSavedLocaion() {		
		if (!actCompass.msVersionPro)
			return new CameraPosition(new LatLng(40.80045700073242, -73.96778869628906), 18.0f, 25, 106);
		else if (mSavedLatitude != 0 && mSavedLongitude!=0)
			return new CameraPosition(new LatLng(mSavedLatitude,mSavedLongitude), mSavedZoom, mSavedTilt, mSavedBearing);
		return null;
	}
	
	/**
	 * mOption.load must run first because the camera values are read from mOption.mPref.
	 */
	public void prefLoad(Context context) {
		if (!isInEditMode()) {		
			mOption.load(getContext());
			mSavedLatitude = mOption.mPref.getFloat(key_position_lat, 0);
			mSavedLongitude = mOption.mPref.getFloat(key_position_lon, 0);			
			mSavedBearing = mOption.mPref.getFloat(key_position_bearing, 0);
			mSavedTilt = mOption.mPref.getFloat(key_position_tilt, 0);
			mSavedZoom = mOption.mPref.getFloat(key_position_zoom, 1);
		}
	}
	
    /**
     * Draws at text size 10 and scales the canvas back up. With text size 40, scale is 0.25, the
     * paint uses size 10, the canvas is scaled 4×, and x, y are multiplied by 0.25 so the text
     * lands at the original point. Stroke width is scaled the same way.
     */
    public static void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
    	// Text is drawn at this fixed size and scaled back on the canvas.
    	float hardcodedWidthDp = 10;

    	// Scale text size & stroke width.  We'll restore this later.
    	float textSize = paint.getTextSize();
    	float strokeWidth = paint.getStrokeWidth();
    	float scale = hardcodedWidthDp/textSize;
    	paint.setStrokeWidth(scale*strokeWidth);
    	paint.setTextSize(scale*textSize);

    	canvas.save();
    	canvas.scale(1/scale, 1/scale);
    	canvas.drawText(text, scale*x, scale*y, paint);
    	canvas.restore();

    	// Restore old text size and width.
    	paint.setStrokeWidth(strokeWidth);
    	paint.setTextSize(textSize);
    }
    
	public Date getDate() {
		return mPosition.date;
	}
		
	public boolean getMoonMode() {
		return mPosition.getMoonMode();
	}
	/**
	 * With no map, only the date field is stored and nothing is recomputed. With a map, the date
	 * goes through mPosition.setDate and then updatePosition.
	 */
	public void setDate(Date date) {
		if (mGoogleMap!=null) {
			mPosition.setDate(date);
			updatePosition();
		} else {
			mPosition.date = date;
		}
		if (this.mViewGMT!=null) {
			this.mViewGMT.setText(mPosition.stringGMT());
		}
	}
	
	public void setPosition(LatLng pos, float bearing, float tilt) {
		mPosition.setPosition(pos, bearing, tilt);
		updatePosition();
	}
	
	/**
	 * Zoom at the last full regeneration; together with isSamePos it lets updatePosition skip
	 * regeneration. It is updated only in the regenerating branch.
	 */
	float fZoomPrev; 
	
	/**
	 * The circle radius is 85% of half the smaller bitmap side. On a 1080×1920 bitmap that is 459
	 * px: one point lies at (999, 960), and the top point lies at (540, 320), a sixth of the
	 * height. The larger of the two ground distances from the center becomes mMapRadius, since
	 * under tilt the top point usually covers more meters.
	 */
	public void updatePosition() {	
	
		if (mViewPosition != null) {
			mViewPosition.setText(mPosition.stringPosition());
		}
		if (mGoogleMap!=null) {
			mCamera = mGoogleMap.getCameraPosition();
			mProjection = mGoogleMap.getProjection();
			if (mProjection != null) {
				// get radius from center
				if (mBitmap!= null) {
					int nW = mBitmap.getWidth()/2;
					int nH = mBitmap.getHeight()/2;
					int nR = (int)(Math.min(nW, nH) * 0.85f);
					// from center
					LatLng posCC = mProjection.fromScreenLocation(new Point(nW,nH));
					LatLng posCR = mProjection.fromScreenLocation(new Point(nW+nR, nH));
					LatLng posCT = mProjection.fromScreenLocation(new Point(nW, nH/3));
					
					// get distance to top biggest value 
					double distanceCR = SphericalUtil.computeDistanceBetween(posCC, posCR);
					double distanceCT = SphericalUtil.computeDistanceBetween(posCC, posCT);
					double distanceC = Math.max(distanceCR, distanceCT);
					mMapRadius = distanceC;
				}
				// When the position and zoom are unchanged, only a redraw is requested. Otherwise
				// the moon image, the up/down text and the static layer are rebuilt, and the zoom
				// is recorded.
				if (mPosition.isSamePos==true && fZoomPrev == mGoogleMap.getCameraPosition().zoom) {
					this.invalidate();
				} else {
					// Generate Moon picture
					if (mPosition.getMoonMode()) {
						// The moon image is rebuilt only on a day change or when none exists yet.
						if (mPosition.isSameDay == false || mBitmapMoonCur == null) {				 
							if (mBitmapMoonCur != null)
								mBitmapMoonCur.recycle();
							mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon, mPosition.moonfraction);							
						}
					}					
					if (this.mViewUpDown != null) {
						// set up/down string
						this.mViewUpDown.setText(mPosition.stringUpDown(mOption.opt24Hours));
					}					
					// Regenerates synchronously on the calling thread.
					executeBitmapTask();					
					this.invalidate();
					fZoomPrev = mGoogleMap.getCameraPosition().zoom;
				}
			}	
		}
	}
	
	public void setMoonMode(boolean bMoon) {
		mPosition.setMoonMode(bMoon);
		updatePosition();
	}
	
	private int clrGround = Color.argb(255, 0, 190, 50);
	private int clrNorth = Color.argb(255, 230, 0, 0);
	private int clrDirection = Color.argb(255, 192, 192, 192);	
	private int clrShadow = Color.argb(192, 64, 64, 64);
	private int clrShadowMax = Color.argb(255, 24, 24, 255);
	private int clrCurrent = Color.argb(255, 255, 128, 0);
	private int clrPosition = Color.argb(255, 255, 192, 0);
	
	public void setTextView(TextView viewPosition, TextView viewUpDown) {
		mViewPosition = viewPosition;		
		mViewUpDown = viewUpDown;
	}
	/**
	 * Both TextViews are dereferenced directly and must be non-null; setDate later refreshes
	 * mViewGMT.
	 */
	public void setTimeZone(TimeZone timezone, TextView viewGMT, TextView viewTimezone) {
		
		mPosition.setTimezone(timezone);
		
		mViewGMT = viewGMT;
		mViewTimezone = viewTimezone;		
		mViewGMT.setText(mPosition.stringGMT());
		mViewTimezone.setText(mPosition.stringTimezone());
		
		updatePosition();
	}
	/**
	 * Only stores the map; nothing map-based is drawn until the next updatePosition fills mCamera
	 * and mProjection.
	 */
	public void setGoogleMap(GoogleMap map) {
		mGoogleMap = map;
	}
			
	private void drawMapLine(Canvas canvas, float sx, float sy, float ex, float ey, Paint paint) {
		canvas.drawLine(sx, sy, ex, ey, paint);
	}
	private void drawMapAngleLine(Canvas canvas, LatLng pos, double radius, float heading, Paint paint) {
		Point posCenter = getMapPosition(pos);
		Point posEnd = getMapPosition(pos, radius, heading, 0);
		drawMapLine(canvas, posCenter.x, posCenter.y, posEnd.x, posEnd.y, paint);		
	}
		
	private void drawMapCircle(Canvas canvas, float x, float y, float radius, Paint paint) {		
		Paint.Style saveStyle = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, radius, paint);
		paint.setStyle(saveStyle);
	}
	private Point getMapPosition(LatLng from) {		
		return mProjection.toScreenLocation(from);
	}	
	/**
	 * The ground distance is shortened by cos(altitude): at radius 100 m, a body at 60° lands 50 m
	 * from the center, so higher sky positions sit nearer the middle. Heading is degrees clockwise
	 * from north.
	 */
	private Point getMapPosition(LatLng from, double distance, float heading, float altitude) {
		LatLng to = SphericalUtil.computeOffset(from, distance * Math.cos(Math.toRadians(altitude)), heading);
		return mProjection.toScreenLocation(to);
	}
	private void drawMapCircle(Canvas canvas, LatLng from, double distance, Paint paint) {
		drawMapArc(canvas, from, distance, 0, 360, false, paint);
	}
	/**
	 * Approximates the arc with chords of about 10° each, with at least 2. A negative range runs
	 * counter-clockwise, and its count comes from the absolute value: -250 gives 25 steps of -10°,
	 * and 15 gives 2 steps of 7.5°. bCenter adds radial lines at both ends, forming a pie slice.
	 */
	private void drawMapArc(Canvas canvas, LatLng from, double distance, float angleStart, float angleRange, boolean bCenter, Paint paint) {
		int nCount = (int)(angleRange / 10); // 10 as default
		if (nCount < 0)	// if cw, 
			nCount = nCount * -1;
		if (nCount < 2)
			nCount = 2;		
		Point ptPrev = null;		
		for(int i=0;i<=nCount; i++) {
			Point ptCur = getMapPosition(from, distance, angleStart + (angleRange/nCount*i), 0);
			if (ptPrev!=null)
				drawMapLine(canvas, ptPrev.x, ptPrev.y, ptCur.x, ptCur.y, paint);
			ptPrev = ptCur;
		}
		if (bCenter) {
			drawMapAngleLine(canvas, from, distance, angleStart, paint);
			drawMapAngleLine(canvas, from, distance, angleStart+angleRange, paint);
		}
	}

	/**
	 * Draws a 4 px black outline and then a light-gray fill. The color and stroke width are
	 * restored, but the style is left as FILL.
	 */
	private void drawVividText(Canvas canvas, String strText, float x, float y, Paint paint) {
		int clrSave = paint.getColor();
		float saveStroke = paint.getStrokeWidth();
		
		paint.setStrokeWidth(4);		
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(Color.BLACK);
		canvas.drawText(strText, x, y, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(255, 235, 235, 235);		
		canvas.drawText(strText, x, y, paint);
		
		paint.setColor(clrSave);
		paint.setStrokeWidth(saveStroke);
	}
	
	/**
	 * Same outline-then-fill drawing in the given color; null text draws nothing.
	 */
	private void drawVividTextColor(Canvas canvas, String strText, float x, float y, int color, Paint paint) {
		if (strText==null) return;
		
		int clrSave = paint.getColor();
		float saveStroke = paint.getStrokeWidth();
		
		paint.setStrokeWidth(4);		
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(Color.BLACK);
		canvas.drawText(strText, x, y, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawText(strText, x, y, paint);
		
		paint.setColor(clrSave);
		paint.setStrokeWidth(saveStroke);
	}
	
	
	/**
	 * In 12-hour mode only hours above 12 are reduced, so 13 gives "01", 12 stays "12" and 0 stays
	 * "00".
	 */
	private final String dateToString(Date date) {
		if (date==null)
			return "";
		int nH = date.getHours();
		if (!mOption.opt24Hours && nH > 12) {
			nH = nH%12;
		}
		return String.format("%02d", nH);
	}
	private final String dateToString(int hour) {
		int nH = hour;
		if (!mOption.opt24Hours && nH > 12) {
			nH = nH%12;
		}
		return String.format("%02d", nH);
	}
	
	/**
	 * Vertical lift in pixels is mMapRadiusDistance × sin(altitude) × sin(tilt). For 200 px,
	 * altitude 30° and tilt 45° this is about 70.7 px; with no tilt it is 0.
	 */
	private float getMapHeight(double altitude) {
		float fH = 0;
		if (mPosition.geoposition.tilt != 0) {
			float fSine = (float) Math.sin(Math.toRadians(mPosition.geoposition.tilt)); 
			fH = (float)(mMapRadiusDistance  * Math.sin(Math.toRadians(altitude))) * fSine;			
		}
		return fH;
	}
	
	/**
	 * Connects two consecutive samples on the sky path, each projected with the cos(altitude)
	 * shrink and lifted by getMapHeight. A non-empty strInfo marks the point with a dot and a
	 * label offset half a text size right and down. A null posCur draws nothing.
	 */
	private void drawMapPosition(Canvas canvas, LatLng posCenter, String strInfo, UseAstro.ResultPosition posPrev, UseAstro.ResultPosition posCur, Paint paint) {
		Point ptCur, ptPrev;
		if (posCur != null) {
			ptCur = getMapPosition(posCenter, mMapRadius, (float)posCur.azimuth, (float)posCur.altitude);
			if (mPosition.geoposition.tilt != 0) {
				// adjust altitude				
				ptCur.y = (int)(ptCur.y - getMapHeight(posCur.altitude));				
			}
			if (posPrev!=null) {
				ptPrev = getMapPosition(posCenter, mMapRadius, (float)posPrev.azimuth, (float)posPrev.altitude);
				if (mPosition.geoposition.tilt != 0) {
					// adjust altitude
					ptPrev.y = (int)(ptPrev.y - getMapHeight(posPrev.altitude));
				}	
				paint.setStyle(Paint.Style.STROKE);
				drawMapLine(canvas, ptPrev.x, ptPrev.y, ptCur.x, ptCur.y, paint);
			}
				
			if (strInfo!=null && strInfo.length()>0) {		
				drawMapCircle(canvas, ptCur.x, ptCur.y, mTextSize / 3, paint);			
				drawVividText(canvas, strInfo, ptCur.x+mTextSize/2, ptCur.y+mTextSize/2, paint);
			}
		}
	}
	
	/**
	 * With the shadow tool off, draws a thin line opposite the body at full radius and a thicker
	 * one shortened by cos(altitude) as the shadow direction. It then draws the body's direction
	 * line and a square icon, 1.2 text sizes wide, centered on the lifted sky position. paint and
	 * mPaint are the same object when called from drawModeNormal.
	 */
	private void drawCurrentPosition(Canvas canvas, Paint paint) {
		// direction
		LatLng posCenter = mGoogleMap.getCameraPosition().target;
		
		if (!mOption.optMapShadowShow) {
			paint.setColor( clrShadow );						
			mPaint.setStrokeWidth(2);				
			drawMapAngleLine(canvas, posCenter, mMapRadius, (float)mPosition.resultCurrent.azimuth + 180, mPaint);
			mPaint.setStrokeWidth(mStrokeSize);
			drawMapAngleLine(canvas, posCenter, mMapRadius * Math.cos(Math.toRadians(mPosition.resultCurrent.altitude)), (float)mPosition.resultCurrent.azimuth + 180, mPaint);
		}
		
		paint.setColor( clrCurrent );
		drawMapAngleLine(canvas, posCenter, mMapRadius, (float)mPosition.resultCurrent.azimuth, mPaint);
		
		Point ptCur = getMapPosition(posCenter, mMapRadius, (float)mPosition.resultCurrent.azimuth, (float)mPosition.resultCurrent.altitude);
		if (mPosition.geoposition.tilt != 0) {
			// adjust altitude
			ptCur.y = (int)(ptCur.y - getMapHeight(mPosition.resultCurrent.altitude));
		}
		
		Bitmap bitmap = mPosition.getMoonMode() ? mBitmapMoonCur : this.mBitmapSun;
		if (mPosition.getMoonMode()) {			
			bitmap = mBitmapMoonCur;
		}
		int nSize = (int)(mTextSize * 0.6);
		useRect.left = ptCur.x - nSize;
		useRect.right = ptCur.x + nSize;
		useRect.top  = ptCur.y - nSize;
		useRect.bottom = ptCur.y + nSize;
		canvas.drawBitmap(bitmap, null, useRect, paint);
	}	
	
	private BitmapAsyncTask mTaskBitmap = null;
	/**
	 * Background variant of the regeneration: doInBackground draws through mCanvas. onPostExecute,
	 * on the UI thread, swaps mBitmap and mBitmapWork, points mCanvas at the new work bitmap,
	 * invalidates and clears mTaskBitmap.
	 */
	private class BitmapAsyncTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * worker thread, don't touch UI here
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			generateBitmapNormal(mCanvas);
			return 0;
		}

		/**
		 * UI Thread, called by publishProgress();
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * UI Thread, swaps the generated bitmap in
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Bitmap save = mBitmap;
			mBitmap = mBitmapWork;
			mBitmapWork = save;
			if (mBitmapWork != null)
				mCanvas.setBitmap( mBitmapWork );
			viewMapOver.this.invalidate();
			mTaskBitmap = null;
		}
	}
	
	/**
	 * Does nothing until onSizeChanged has created mBitmap.
	 */
	private void executeBitmapTask() {
		if (mBitmap != null) {
			generateBitmapNormal(mCanvas);
		}
	}
				
	/**
	 * Requires mCamera and mProjection, which updatePosition sets before calling. It draws in
	 * layers: shadow envelope first so it stays beneath, then the east-west and center-south lines
	 * in gray, center-north in red, then the rise/set arcs and the hourly sky path.
	 */
	private void generateBitmapNormal(Canvas canvas) {
		// clear view
		mBitmap.eraseColor(0);
		
		Paint paint = mPaint;		
		if (mGoogleMap!=null) {
			// check zoom level
			if (mCamera.zoom <= 5) {
				// no shadow tool to drag at this zoom
				mToolDistanceScreen = 0;
				return;
			}
			
			// draw shadow
			if (mOption.optMapShadowShow) {
				generateBitmapShadow(canvas);
			}
			
			LatLng posCenter = mCamera.target;
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(mTextSizeSmall);
			paint.setStrokeWidth(mStrokeSize);
			paint.setTextAlign(Paint.Align.LEFT);
			// base direction lines
			Point posCC = getMapPosition(posCenter);
			Point posNorth = getMapPosition(posCenter, mMapRadius, 0, 0);
			Point posEast = getMapPosition(posCenter, mMapRadius, 90, 0);
			Point posWest = getMapPosition(posCenter, mMapRadius, 270, 0);
			Point posSouth = getMapPosition(posCenter, mMapRadius, 180, 0);
			paint.setColor( clrDirection );
			drawMapLine(canvas, posEast.x, posEast.y, posWest.x, posWest.y, paint);
			drawMapLine(canvas, posCC.x, posCC.y, posSouth.x, posSouth.y, paint);
			paint.setColor( clrNorth );
			drawMapLine(canvas, posCC.x, posCC.y, posNorth.x, posNorth.y, paint);			
			
			// get distance between 2points
			Point posRight = getMapPosition(posCenter, mMapRadius, 90 + mPosition.geoposition.bearing, 0);
			mMapRadiusDistance = (float)Math.sqrt((posCC.x - posRight.x) * (posCC.x - posRight.x)
						+ (posCC.y - posRight.y) * (posCC.y - posRight.y));
			if (mOptViewMap && mPosition.resultUpDown!=null) {
				canvas.save();
				paint.setStyle(Paint.Style.STROKE);
				float angleStart = 0;
				float angleTo = 0;
				// The sweep runs clockwise from the rise azimuth to the set azimuth, normalized
				// into 0–360: rise 60 and set 300 give 240, while rise 300 and set 60 give 120.
				if (mPosition.resultUpDown.posUp!= null && mPosition.resultUpDown.posDown!= null) {
					angleStart = (float)mPosition.resultUpDown.posUp.azimuth;
					angleTo = (float)(mPosition.resultUpDown.posDown.azimuth - mPosition.resultUpDown.posUp.azimuth);
					if (angleTo  < 0)
						angleTo = 360 + angleTo;
				}
				if (mPosition.resultUpDown.isAlldayUp)
					angleTo = 360;
				paint.setColor(clrPosition);
				
				// DRAW sun position arc
				if (angleTo != 0) {
					// An all-day-up body gets a full circle. When isRightClock is false, both arcs
					// run counter-clockwise: with rise 60 and angleTo 240, the day arc spans -120
					// from 60 and the ground arc starts at 300 and spans -240. With no sweep at
					// all, the whole circle is ground.
					if (mPosition.resultUpDown.isAlldayUp) {
						drawMapCircle(canvas, posCenter, mMapRadius, paint);
					} else if (!mPosition.resultUpDown.isRightClock && angleTo != 360) {
						drawMapArc(canvas, posCenter, mMapRadius, angleStart, angleTo - 360, true, paint);			
						paint.setColor(clrGround);
						drawMapArc(canvas, posCenter, mMapRadius, angleStart + angleTo - 360, -angleTo, false, paint);
					} else {
						drawMapArc(canvas, posCenter, mMapRadius, angleStart, angleTo, true, paint);
						paint.setColor(clrGround);
						drawMapArc(canvas, posCenter, mMapRadius, angleStart + angleTo, 360 - angleTo, false, paint);
					}
				} else {
					// no sun basement
					paint.setColor(clrGround);
					drawMapCircle(canvas, posCenter, mMapRadius, paint);
				}
								
				paint.setColor(clrPosition);
								
				UseAstro.ResultPosition posPrev = null;				
				
				paint.setStrokeWidth(mStrokeSize * 0.7f);
				for(int i=0; i<mPosition.resultList.length; i++) {
					UseAstro.ResultPosition posCur = mPosition.resultList[i];
					if (!mPosition.isUp(posCur)) {
						if (posPrev != null) {
							// if sun is down recently, draw current or down position
							if (mPosition.resultUpDown.posDown != null) {										
								drawMapPosition(canvas, posCenter, null, posPrev, mPosition.resultUpDown.posDown, paint);
							}
							posPrev = null;
						}						
					} else {
						// hour and minute of this sample
						int nH = i/mPosition.calcRound;
						int nMin = (i%mPosition.calcRound)*(60/mPosition.calcRound);						
						
				        // This call draws nothing itself (no previous point, no label), but it
				        // makes the rise point posPrev so the first daylight segment starts at the
				        // horizon.
				        if (posPrev == null && i != 0) {
				        	// if not daytime, start from the up position
				        	if (mPosition.resultUpDown.posUp != null) {
				        		drawMapPosition(canvas, posCenter, null, null, mPosition.resultUpDown.posUp, paint);
				        		
				        		posPrev = mPosition.resultUpDown.posUp;
				        	}
				        }												
				        
				        if (nMin==0) {
				        	drawMapPosition(canvas, posCenter, dateToString(nH), posPrev, posCur, paint);
				        } else {
				        	drawMapPosition(canvas, posCenter, null, posPrev, posCur, paint);
				        }				        
				        posPrev = posCur;
					}
				}				
				
				// restore canvas
				canvas.restore();				
			}
		}
	}
	
	private boolean mTouchCapture = false;
	private float mTouchCaptureStart;
	private float mTouchDistanceSave;
	
	/**
	 * Keeps the starting height so a cancel can restore it, and the starting Y as the drag origin.
	 */
	private void _TouchStart(MotionEvent event) {
		mTouchCapture = true;
		mTouchDistanceSave = mOption.optMapShadowHeight;
		mTouchCaptureStart = event.getY();
	}
	
	private void _TouchEnd(MotionEvent event, boolean bCancel) {
		mTouchCapture = false;
		if (bCancel) {
			mOption.optMapShadowHeight = mTouchDistanceSave;
			executeBitmapTask();
			this.invalidate();
		}
	}
	
	/**
	 * Meters per pixel is the current height divided by the bar's pixel length, and an upward drag
	 * raises the height. Starting at 30 with a 120 px bar, dragging up 40 px gives 30 + 40 × 0.25
	 * = 40. The result is clamped to at least 10 and at most optionPref.msMaxHeight.
	 */
	private void _TouchMove(MotionEvent event) {
		float y = event.getY();
		double dy = 0.0;		
		
		dy = (mTouchDistanceSave + (mTouchCaptureStart -y)*(mOption.optMapShadowHeight/mToolDistanceScreen));
		
		mOption.optMapShadowHeight = Math.min(optionPref.msMaxHeight, Math.max(10, (float)dy));
		executeBitmapTask();
		this.invalidate();
				
	}
	
	private static int[] mTouchCoord = new int[2];	
	/**
	 * Converts raw screen coordinates to view-local ones; the coordinate buffer is static and
	 * shared by every instance.
	 */
	private Point _TouchPoint(MotionEvent event) {
		getLocationOnScreen(mTouchCoord);
		return new Point((int) (event.getRawX() - mTouchCoord[0]), (int) (event.getRawY() - mTouchCoord[1]));		
	}
	
	/**
	 * Only with the shadow tool shown, an ACTION_DOWN within mTextSize pixels of the handle
	 * (center x, center y minus the bar) starts a capture. During a capture, a move adjusts the
	 * height, up or pointer-up ends it, and a second finger or cancel restores the saved height.
	 * Events are consumed while capture lasts; all others go to the base View.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (mOption.optMapShadowShow) {
			int nAction = event.getAction() & MotionEvent.ACTION_MASK;			
			if (!mTouchCapture && mToolDistanceScreen > 0 && nAction == MotionEvent.ACTION_DOWN) {			
				// check touch point
				Point tp = _TouchPoint(event);
				float dx = tp.x - getWidth() / 2;
				float dy = tp.y - (getHeight() / 2 - (int)mToolDistanceScreen);
				double distTouchPoint = Math.sqrt( dx*dx + dy*dy);				
				if (distTouchPoint < mTextSize) {
					_TouchStart(event);
					return true;			
				}
				
			} else if (mTouchCapture) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					_TouchEnd(event, false);
					break;
				case MotionEvent.ACTION_MOVE:
					if (mTouchCapture)
						_TouchMove(event);
					break;						
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_CANCEL:
					_TouchEnd(event, true);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					_TouchEnd(event, false);
					break;
				}
				if (mTouchCapture)
					return true;
			}
										
		}
		
		return super.onTouchEvent(event);
	}
	
	
}
// viewMapOver
