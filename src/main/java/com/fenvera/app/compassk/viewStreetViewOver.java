/*
 * Draws a transparent overlay on top of a Street View panorama that plots the sun's or moon's path
 * across the sky for one day. Each computed azimuth and altitude is projected through the
 * panorama's orientationToPoint, so the markers line up with the imagery. setStreetView registers
 * the view as a camera and panorama listener. A panorama change stores the new position, refreshes
 * the text views and starts a reverse-geocode lookup whose result fills the address view. Camera
 * changes only invalidate, so each onDraw re-projects the horizon, hourly path points, rise and
 * set points and the current body marker from the latest camera.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.fenvera.app.compassk.geodata.geoCoderAsyncTask;
import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.app.compassk.geodata.lapTime;
import com.fenvera.astrox.UseAstro;
import com.fenvera.util.NetUtil;

import java.util.Date;

public class viewStreetViewOver extends View implements StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener
	, StreetViewPanorama.OnStreetViewPanoramaChangeListener
, geoCoderAsyncTask.GeoCoderAsyncRun
{
	/**
	 * Semi-transparent (alpha 192 of 255) colour shared by the path, the rise and set dots, the
	 * current marker and the bearing text.
	 */
	private static final int clrPath=Color.argb(192, 255,201,14);

//=============== geoPosition =================
	public geoPositionDay mPosition=new geoPositionDay();
	private optionPref mOption=new optionPref();
	
	private TextView mViewPosition,mViewUpDown,mViewAddress;
	
	private String mStrMoonrise,mStrSunrise;
	
	private String strPolarNight;
	private String strWhiteNight;

	private Bitmap mBitmapMoon,mBitmapSun;
	/**
	 * Moon image drawn for the current phase; this view owns it and recycles it before building a
	 * replacement in repositionData.
	 */
	Bitmap mBitmapMoonCur=null;
	/**
	 * Text centred on screen while no current position exists; starts as the search prompt and
	 * becomes the no-service text when the panorama has no location.
	 */
	private String strMessage;

	public viewStreetViewOver(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public viewStreetViewOver(Context context) {
		super(context);
		initView(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void initView(Context context) {
		//------------------------paint----------------
		Paint p=new Paint();
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.DKGRAY);

        Resources	r=getResources();
        
        mPaint=p;
        mStrMoonrise=r.getString(R.string.str_moon);
        mStrSunrise=r.getString(R.string.str_sun);

		strWhiteNight=r.getString(R.string.str_white_night);
		strPolarNight=r.getString(R.string.str_polar_night);

        strMessage=r.getString(R.string.str_streetview_find);
                
        // In the layout editor the sun and moon drawables are not loaded, so both bitmaps stay
        // null.
        if(!isInEditMode()){
		BitmapDrawable		draw = (BitmapDrawable)context.getResources().getDrawable(R.drawable.sun);
		BitmapDrawable		drawMoon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.moon);
		
		mBitmapSun=draw.getBitmap();
		mBitmapMoon=drawMoon.getBitmap();
        }
        
        
        //------------------------Text----------------
        
        float density =  r.getDisplayMetrics().density;
        // Worked value: density 2.0 gives 36.5, truncated to 36 px; the small size is then 36/3*2
        // = 24 in float arithmetic.
        mTextSize=(int)(density * 18 + 0.5f);
        mTextSizeSmall=mTextSize/3*2;
        mPaint.setTextSize(mTextSize);


        
        // Stroke is an eighth of the text size, for example 36 px text gives 4.5 px lines.
        mStrokeWidth=mTextSize/8;
        mPaint.setStrokeWidth(mStrokeWidth);
	}
//-----------------------------------------------------------------
	private StreetViewPanorama			mStreetView;
	
	/**
	 * One Paint is shared by all drawing, so every helper sets the style, colour or stroke it
	 * needs before drawing.
	 */
	private Paint		mPaint;
	private float		mStrokeWidth;
	private float		mTextSize;
	private float		mTextSizeSmall;
	
	private static final boolean 	bCheckCamera=false;
	
	/**
	 * Nothing is drawn and no data is refreshed until this has been called, because onDraw,
	 * setDate and repositionData all return early while mStreetView is null.
	 */
	public void setStreetView(StreetViewPanorama view)
	{
		mStreetView=view;
		view.setOnStreetViewPanoramaCameraChangeListener(this);
		view.setOnStreetViewPanoramaChangeListener(this);
		
	}
	@Override
	public void onStreetViewPanoramaCameraChange(
			StreetViewPanoramaCamera streetViewPanoramaCamera) {
		// Only a redraw is needed: screen positions depend on the current camera and are
		// recomputed in onDraw.
		invalidate();
	}
	@Override
	public void onStreetViewPanoramaChange(
			StreetViewPanoramaLocation streetViewPanoramaLocation) {
		// No panorama at this spot: the message is swapped and the stored position and path are
		// left as they were.
		if(streetViewPanoramaLocation==null|| streetViewPanoramaLocation.position==null){
			strMessage=getResources().getString(R.string.str_streetview_noservice);
			invalidate();
			return ;
		}
		mPosition.setPosition(streetViewPanoramaLocation.position, 0, 0);
		repositionData();
		_checkPosition(streetViewPanoramaLocation.position);
	}
	

	/**
	 * Loads options through the view's own context and skips loading in the layout editor.
	 */
	public void prefLoad(Context context) {
		if(!isInEditMode())
			mOption.load(getContext());
	}

	public void setTextView(TextView viewPosition,TextView viewUpDown,TextView viewAddress)
	{
		mViewPosition=viewPosition;
		mViewUpDown=viewUpDown;
		mViewAddress=viewAddress;
	}

	/**
	 * Dates set before setStreetView are not stored.
	 */
	public void setDate(Date date) {
		if(mStreetView!=null){
		mPosition.setDate(date);
		repositionData();
		}
	}
	
	public void setMoonMode(boolean bMoon) {
		mPosition.setMoonMode(bMoon);
		repositionData();
	}

    private void repositionData(){
    	if(mStreetView==null)
    		return;
		// The moon image is rebuilt only in moon mode, and only when the day changed or none
		// exists yet; the old bitmap is recycled first.
		if(mPosition.getMoonMode() && (mPosition.isSameDay==false || mBitmapMoonCur==null)){
			if(mBitmapMoonCur!=null)
				mBitmapMoonCur.recycle();
			mBitmapMoonCur=actMoonPhase.getMoonBitmap(mBitmapMoon, mPosition.moonfraction);
		}
		
		if(mViewPosition!=null)
			mViewPosition.setText(mPosition.stringPosition());
		if(mViewUpDown!=null)
			mViewUpDown.setText(mPosition.stringUpDown(mOption.opt24Hours));
		invalidate();
    }
	private float 		mZoomLevel=1;

//----------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		if(mStreetView==null)
			return;
        lapTime lap=new lapTime();
        
        // Zoom 0 maps to a marker scale of 1; zoom 2 scales circles and bitmaps by 3.
        mZoomLevel=mStreetView.getPanoramaCamera().zoom+1;
        drawScreen(canvas);

        // Stroke width 0 gives a hairline crosshair through the view centre.
        mPaint.setStrokeWidth(0);
        mPaint.setARGB(192, 192, 192, 192);
        canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, mPaint);
        canvas.drawLine(getWidth()/2, 0, getWidth()/2, getHeight(), mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);
	   	int nColor=clrPath;
		// Camera bearing with tilt in brackets, e.g. "123.4° (-5.0°)", drawn three and a half text
		// heights above the bottom edge.
		String strText=String.format("%.1f° (%.1f°)", mStreetView.getPanoramaCamera().bearing,mStreetView.getPanoramaCamera().tilt);
		drawVividTextColor(canvas,strText,getWidth()/2, getHeight()-mTextSize*3-mTextSize/2,nColor,mPaint);
		
        if(mPosition.resultCurrent==null){
        	mPaint.setTextAlign(Paint.Align.CENTER);
        	drawVividTextColor(canvas,strMessage,getWidth()/2, getHeight()/2,Color.WHITE,mPaint);
        }
        Log.i("Street", "onDraw "+lap);
	}
    
    /**
     * Draws a 4 px black stroked copy and then filled coloured text on top, so the label stays
     * readable over any imagery. Colour and stroke width are restored, but the style is left as
     * FILL; drawMapPosition sets STROKE again before drawing lines.
     */
    private void drawVividTextColor(Canvas canvas,String strText,float x,float y,int color,Paint paint)
    {
    	if(strText==null)
    		return ;
    	int clrSave=paint.getColor();
    	float saveStroke=paint.getStrokeWidth();
    	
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

	private void drawMapLine(Canvas canvas,float sx,float sy,float ex,float ey,Paint paint)
	{
		canvas.drawLine(sx, sy, ex, ey, paint);
	}
	/**
	 * Fills the circle and restores the caller's style afterwards.
	 */
	private void drawMapCircle(Canvas canvas,float x,float y,float radius,Paint paint)
	{
		Paint.Style saveStyle=paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, radius,paint);
		paint.setStyle(saveStyle);
	}

	/**
	 * Returns the projected point, or null when there is no position or it does not project. A
	 * null ptPrev draws no connecting line. A null strInfo draws no dot, an empty strInfo draws a
	 * dot only, and any other text also adds a label 1.5 text sizes below. The caller feeds the
	 * result back as the next ptPrev.
	 */
	private Point drawMapPosition(Canvas canvas,String strInfo,Point ptPrev,UseAstro.ResultPosition posCur,Paint paint)
	{
		if(posCur==null)
			return null;

        Point ptCur=getMapPosition(posCur);
        if(ptCur==null)
        	return null;
        
        if(ptPrev!=null){
        	paint.setStyle(Paint.Style.STROKE);
        	drawMapLine(canvas,ptPrev.x,ptPrev.y,ptCur.x,ptCur.y, paint);
        }
        if(strInfo!=null){
        	drawMapCircle(canvas,ptCur.x,ptCur.y,mTextSize/2*mZoomLevel,paint);
        	if(strInfo.length()>0){
        		drawVividTextColor(canvas,strInfo,ptCur.x,ptCur.y+mTextSize/2+mTextSize,Color.WHITE,paint);
        	}
        }
        return ptCur;
	}

	private Point getMapPosition(UseAstro.ResultPosition pos)
	{
		// The orientation takes tilt first, then bearing, so altitude becomes tilt and azimuth
		// becomes bearing; the result is null when that direction is not on screen.
		StreetViewPanoramaOrientation orientation=new StreetViewPanoramaOrientation((float)pos.altitude, (float)pos.azimuth);
		return mStreetView.orientationToPoint(orientation);
	}
	private Point getMapPosition(float altitude,float azimuth)
	{
		return mStreetView.orientationToPoint(new StreetViewPanoramaOrientation( altitude, azimuth));
	}

	private void drawCurrentPosition(Canvas canvas, Paint paint)
	{
		Bitmap bmpDraw;
        Point ptCur=getMapPosition(mPosition.resultCurrent);
        if(ptCur==null)
        	return;

        if(mPosition.moonmode)
        	bmpDraw=mBitmapMoonCur;
        else	
        	bmpDraw=mBitmapSun;

		String strText=String.format("%.1f° (%.1f°)", (float)mPosition.resultCurrent.azimuth,(float)mPosition.resultCurrent.altitude);
	   	int nColor=0xff80ffff;
        
        	
	    // Square of half-side 0.8 × text size × zoom, e.g. 36 × 0.8 × 1 → 28 px, giving a 56 px
	    // image; without a bitmap a filled circle of that radius is drawn instead.
	    if(bmpDraw!=null){
	    	int nSize=(int)(mTextSize*0.8f*mZoomLevel);
	    	Rect rD=new Rect(ptCur.x-nSize, ptCur.y-nSize, ptCur.x+nSize, ptCur.y+nSize);
			canvas.drawBitmap(bmpDraw,null, rD,paint);
	    }else{
	    	int nSize=(int)(mTextSize*0.8f*mZoomLevel);
        	drawMapCircle(canvas,ptCur.x,ptCur.y,nSize,paint);
	    }
	    
	    drawVividTextColor(canvas,strText,
	    		ptCur.x,ptCur.y+mTextSize/2+mTextSize,nColor,paint);
	}

    private final String dateToString(Date date)
    {
    	if(date==null)
    		return "";
    	int nH=date.getHours();
    	// Only hours above 12 are reduced, so 13 becomes 1, 12 stays 12 and 0 prints as 00.
    	if(!mOption.opt24Hours && nH>12){
    		nH=nH%12;
    	}
    	return String.format("%02d:%02d",nH,date.getMinutes());
    }
    
    private final String dateToString(int hour)
    {
    	// Same reduction for a bare hour, e.g. 15 prints as "03" in 12-hour mode.
    	if(!mOption.opt24Hours && hour>12){
    		hour=hour%12;
    	}
    	return String.format("%02d",hour);
    }

    
	private void drawScreen(Canvas canvas)
	{
			Paint paint=mPaint;
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setARGB(192, 181, 230, 29);
			paint.setStrokeWidth(mStrokeWidth);


			// horizon line at the bearing of the screen center
			Point ptCenter=new Point(getWidth()/2, getHeight()/2);
			// The centre point is turned into a bearing, then tilt 0 at that bearing is projected
			// back to find the screen y of the horizon.
			StreetViewPanoramaOrientation posCenter=mStreetView.pointToOrientation(ptCenter);
			if(posCenter!=null){
				Point ptOrg=getMapPosition(0,posCenter.bearing);
				if(ptOrg!=null)
					drawMapLine(canvas,0, ptOrg.y, getWidth(), ptOrg.y, paint);
		    }
			
			UseAstro.ResultPosition posPrev=null;
			// Without rise and set data only the horizon is drawn, with no path and no current
			// marker.
			if(mPosition.resultUpDown==null){
				return ;
			}
			paint.setColor(clrPath);

			Point ptPrev = null;
			// There are calcRound samples per hour, and the inclusive bound covers both midnights;
			// with calcRound 4, i runs 0..96 in 15-minute steps, and i=37 gives nH=9, nMin=15.
			for(int i=0; i<=mPosition.calcRound*24;i++){
				UseAstro.ResultPosition posCur=mPosition.resultList[i];
				// A sample below the horizon right after one above means the body has set, so the
				// set point is joined to the last drawn point and the chain is broken.
				if(mPosition.isUp(posCur)==false){
					if(posPrev!=null){	// 떨어졌음.
						if(mPosition.resultUpDown.posDown!=null){
							drawMapPosition(canvas,"",ptPrev,mPosition.resultUpDown.posDown,paint);
						}
						posPrev=null;
						continue;
					}
					continue;
				}
				int nH = i/mPosition.calcRound;
				int nMin = (i%mPosition.calcRound)*(60/mPosition.calcRound);
		
				// When the path resumes after being below the horizon, the chain restarts at the
				// rise point; at i==0 the day begins with the body already up, so there is no rise
				// point.
				if(posPrev==null && i!=0 && mPosition.resultUpDown.posUp!=null){	// 새롭게 연결되면
					ptPrev = drawMapPosition(canvas,"",null,mPosition.resultUpDown.posUp,paint);
					posPrev=mPosition.resultUpDown.posUp;
				}
				Point ptCur;
				// Only samples that fall on a full hour get a dot with an hour label; the others
				// are just joined by lines.
				if(nMin==0)
					ptCur = drawMapPosition(canvas,dateToString(nH),ptPrev,posCur,paint);
				else
					ptCur = drawMapPosition(canvas,null,ptPrev,posCur,paint);
						
				posPrev=posCur;
				ptPrev=ptCur;
		}

		// The current marker is drawn only while the body is above the horizon.
		if(mPosition.resultCurrent!=null && mPosition.isUp(mPosition.resultCurrent)==true){
			paint.setColor(clrPath);
			drawCurrentPosition(canvas,paint);
		}
	}
	//---------------------------------------------------
	private geoCoderAsyncTask mGeoCoderTask;
	/**
	 * Lookup runs only with a network connection, and the single task object is reused across
	 * panorama changes.
	 */
	private void _checkPosition(LatLng target)
	{
		if(NetUtil.isNetworkConnected(getContext())){
			if(mGeoCoderTask==null)
				mGeoCoderTask=new geoCoderAsyncTask(getContext());
			mGeoCoderTask.runCoderAsync(getContext(), target, this);
		}
	}
	@Override
	public void onGeoCoderAsyncFinished(LatLng position, Address address,
			String strTitle, String strAddress) {
		// Depends on setTextView having supplied the address view; a null address clears the text.
		if(address!=null)
			mViewAddress.setText(strAddress);
		else
			mViewAddress.setText("");
	}
}
