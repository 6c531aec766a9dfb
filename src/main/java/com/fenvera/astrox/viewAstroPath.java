/*
 * Draws a top-down sky chart for one day's path of the sun, or of the moon in moon mode, and
 * rotates it like a compass. The position, date, time zone and moon-mode setters pass their values
 * to the geoPositionDay in mPosition and then call _reposition. _reposition turns
 * mPosition.resultList into cached paths and points in unit coordinates, where the chart circle
 * has radius 0.5. onDraw scales those paths to mUnit pixels and rotates them by the listener's
 * heading or by an origin the user drags by touch. It then overlays the above-horizon sector, the
 * current body and hour labels. onDraw reads mListener without a null check, so mListener must be
 * assigned before the first draw.
 */
package com.fenvera.astrox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvera.app.compassk.R;
import com.fenvera.app.compassk.actMoonPhase;
import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.sensor.AttitudeListener;

import java.util.Date;
import java.util.TimeZone;

public class viewAstroPath extends View implements SensorEventListener {
	//
	private boolean 	mIsClockwise;
	private Bitmap 		mBitmapSun;
	private Bitmap 		mBitmapMoon;
	//
	public AttitudeListener mListener;
	public boolean			mOpt24Hours = false;
	public boolean 			mOptBackFix = true;
	public float 			mCompassOrigine = 0.0f;
	private int 			mOptSizeTextSmall;
	private Paint 			mPaint = new Paint();		// მთავარი ფუნჯი
	//
	private int 			mWidth = 0;		// ეკრანზე აქტუალური ზომა
	private int 			mHeight = 0;	//
	/**
	 * Pixel length of one drawing unit, so the 0.5-radius chart circle is mUnit pixels across. For
	 * a 1080x1920 view it is (1080-10)*0.9 = 963.
	 */
	private float			mUnit = 0.0f;	// 1 მანძილი.
	//
	private Path 			mPathBase = new Path();
	private Path 			mPathAngle = new Path();
	
	private Bitmap			mBitmapMoonCur = null;
	//
	public geoPositionDay 	mPosition = new geoPositionDay();
	private Path 			mPathPath = new Path();
	private Path 			mPathPosition = new Path();
	private Path 			mPathLine = new Path();
	/**
	 * Sized 24*4+1 = 97 to hold samples 0 through calcRound*24 with calcRound set to 4 in _init. A
	 * larger calcRound would overrun this array.
	 */
	private PointF			mPosPoint[] = new PointF[24*4+1];
	//
	public void setMoonMode(boolean value){
		mPosition.setMoonMode(value);
		_reposition();
	}
	public boolean getMoonMode(){
		return mPosition.getMoonMode();
	}
	public viewAstroPath(Context context) {
		super(context);
		_init(context);

	}
	public viewAstroPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context);
	}
	//
	private TextView mViewPosition;
	private TextView mViewUpDown;
	public void setTextView(TextView viewposition, TextView viewupdown){
		mViewPosition = viewposition;
		mViewUpDown = viewupdown;
	}
	//
	private final void _addArcUnit(Path path, float angle, float startx, float unit){
		// Subtracting 90 turns a compass azimuth (0 = north, clockwise) into a canvas angle with y
		// pointing down. Azimuth 0 gives rad -90°, a point straight up; azimuth 90 gives rad 0, a
		// point to the right.
		float rad = (float) Math.toRadians(angle - 90);
		path.moveTo((float) Math.cos(rad) * startx, (float) Math.sin(rad) * startx);
		path.lineTo((float) Math.cos(rad) * (startx + unit), (float) Math.sin(rad) * (startx + unit));
	}
	/**
	 * Uses the same azimuth-to-canvas mapping as _addArcUnit and returns the point at distance pos
	 * from the centre.
	 */
	private final PointF _getArcPoint(float angle, float pos){
		float rad = (float) Math.toRadians(angle - 90);
		PointF pt = new PointF((float) Math.cos(rad) * pos, (float) Math.sin(rad) * pos);
		return pt;
	}
	//
	private final void _init(Context context){
		// The loops treat every calcRound-th sample as a whole hour, so 4 means quarter-hour steps
		// and 97 samples per day.
		mPosition.setCalcRound(4);

		BitmapDrawable drawSun = (BitmapDrawable) context.getResources().getDrawable(R.drawable.sun);
		BitmapDrawable drawMoon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.moon);
		mBitmapSun = drawSun.getBitmap();
		mBitmapMoon = drawMoon.getBitmap();
		setOnTouchListener(mListenerTouch);
		//
		mPathBase.addCircle(0, 0, 0.5f, Path.Direction.CW);
		float fsize = 0.05f;
		_addArcUnit(mPathBase, 0, 0.5f - fsize, fsize);		// N
		_addArcUnit(mPathBase, 90, 0.5f - fsize, fsize);	// E
		_addArcUnit(mPathBase, 180, 0.5f - fsize, fsize);	// S
		_addArcUnit(mPathBase, 270, 0.5f - fsize, fsize);	// W
		for(int i = 10; i < 90; i += 10){
			// Ring radius 0.5*sin(i) matches a track radius of 0.5*cos(altitude), so ring i marks
			// altitude 90-i. For example, i=30 gives radius 0.25, which is altitude 60°.
			mPathAngle.addCircle(0, 0, 0.5f * (float)Math.sin(Math.toRadians(i)), Path.Direction.CW); 
		}
		//
	}
	public void setPosition(double latitude, double longitude){
		mPosition.setPosition(latitude, longitude);
		_reposition();
	}
	public void setDate(Date date){
		mPosition.setDate(date);
		_reposition();
	}
	public void setTimeZone(TimeZone zone){
		mPosition.setTimezone(zone);
		_reposition();
	}
	//
	private void _reposition(){
		// With latitude and longitude both 0 the view is only redrawn and nothing is rebuilt.
		if ((mPosition.geoposition.position.latitude == 0) && 
			(mPosition.geoposition.position.longitude == 0)){
			invalidate();
			return;
		}
		if (mPosition.resultUpDown == null){
			invalidate();
			return;
		}
		// 이전것의 재활용인가를 판단하여 계산할 필요 가 없으면 넘어간다.
		if ((mPosition.isSameDay == true) && (mPosPoint[0] != null)){
			invalidate();
			return;
		}
		//
		if (mViewPosition != null){
			mViewPosition.setText(mPosition.stringPosition());
		}
		if (mViewUpDown != null){
			mViewUpDown.setText(mPosition.stringUpDown(mOpt24Hours));
		}
		//
		mPathPath.reset();
		mPathPosition.reset();
		mPathLine.reset();
		// 새로운 위치에서 태양의 위치를 계산해야 함
		UseAstro.ResultPosition	prev = null;
		int				nLeftRotation = 0;		// 왼쪽 회전 수
		int				nRightRotation = 0;		// 오른쪽 회전 수
		for(int i = 0; i <= mPosition.calcRound * 24; i++){
			UseAstro.ResultPosition	 result = mPosition.resultList[i];
			// Radius 0.5*cos(|altitude|) puts the horizon on the outer circle and the zenith at
			// the centre. Altitude 60 gives 0.25, and a sample at -20 lands on the same radius as
			// one at +20.
			mPosPoint[i] = _getArcPoint((float)result.azimuth, (float)Math.cos(Math.abs(Math.toRadians(result.altitude))) * 0.5f);
			//
			if (prev != null){
				mPathPath.lineTo(mPosPoint[i].x, mPosPoint[i].y);
			}else{
				mPathPath.moveTo(mPosPoint[i].x, mPosPoint[i].y);
			}
			// --------------------------------------------------------------------------
			// 이 블륵안은 태양의 움직임 방향을 계산하는 부분임.
			if (prev != null){
				// A wrap from 359 to 1 degrees counts as a left step because the azimuth value
				// drops.
				if (mPosition.resultList[i-1].azimuth > mPosition.resultList[i].azimuth){
					nLeftRotation ++;		// 왼쪽으로 돌아감
				}else{
					nRightRotation ++;		// 방위각이 커지는 방향임
				}
			}
			//
			if ((i % mPosition.calcRound) == 0){
				// At each hour sample, adds a spoke from the centre to that azimuth and a small
				// marker circle on the track.
				_addArcUnit(mPathLine, (float) result.azimuth, 0, 0.5f);
				mPathPosition.addCircle(mPosPoint[i].x, mPosPoint[i].y, 0.01f, Path.Direction.CW); 
			}
			prev = result;
		}
		// A tie between left and right steps counts as counter-clockwise.
		if (nRightRotation > nLeftRotation){
			mIsClockwise = true;
		}else{
			mIsClockwise = false;
		}
		//
		if (getMoonMode()){
			// The phase bitmap is rebuilt only when none exists or the day has changed. The old
			// bitmap is recycled before it is replaced.
			if ((mBitmapMoonCur == null) || (mPosition.isSameDay == false)){
				if (mBitmapMoonCur != null){
					mBitmapMoonCur.recycle();
					mBitmapMoonCur = null;
				}
				mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon, mPosition.moonfraction);
			}
		}
		//
		invalidate();
	}
	//----------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		//
    	mWidth = w;
    	mHeight = h;
    	mUnit = (Math.min(w, h) - 10) * 0.9f;
    	//
		mOptSizeTextSmall = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
	}
    public static void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
    	float fStrokeWidth = paint.getStrokeWidth();
    	float fTextSize = paint.getTextSize();
    	// Draws the text with the paint size set to 10 and scales the canvas down to match, so the
    	// font renderer never works at unit sizes like 0.05. With size 0.05, fScale is 200:
    	// coordinates are multiplied by 200 and the canvas is scaled by 1/200, so the placement is
    	// unchanged. The paint's stroke width and text size are restored afterwards.
    	float fScale = 10f / fTextSize;
    	paint.setStrokeWidth(fStrokeWidth * fScale);
    	paint.setTextSize(fTextSize * fScale);
        canvas.save();
        canvas.scale(1/fScale, 1/fScale);
        canvas.drawText(text, x*fScale, y*fScale, paint);
        canvas.restore();
    	paint.setStrokeWidth(fStrokeWidth);
    	paint.setTextSize(fTextSize);
    }
    //
    @Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()){
			super.onDraw(canvas);
		}else{
			synchronized(this){
		    	//----------------------------
		    	int nCX = mWidth / 2;		// 나침반의 중심 좌표
		    	int nCY = mHeight / 2;		//
		    	Paint paint = mPaint;
		    	// 배경화면을 지운다.
		    	paint.setStyle(Paint.Style.FILL);
	    		paint.setColor(Color.BLACK);
		    	canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		    	//
		    	paint.setLinearText(true);
		    	paint.setAntiAlias(true);
		    	paint.setStyle(Paint.Style.STROKE);
		    	// 측정된 지자기 세기와 기준 세기를 표시한다.
		    	if (mMagneticValue != 0){
		    		paint.setTextSize(mOptSizeTextSmall);
		    		paint.setTextAlign(Paint.Align.LEFT);
		    		paint.setColor(mMagneticError ? Color.RED : Color.WHITE);
		    		String str = String.format("Mag. %d/%d \u03bcT", (int)mMagneticValue, (int)mListener.getFieldStrength());
		    		drawScaledText(canvas, str, 5, 5 + mOptSizeTextSmall, paint);
		    	}
		    	//
		    	int nSave = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		    	// Moves the origin to the view centre and makes one unit equal mUnit pixels. It
		    	// then rotates by the negative live heading so chart north tracks real north, or
		    	// by the frozen or dragged origin.
		    	canvas.translate(nCX, nCY);
		    	canvas.scale(mUnit, mUnit);
		    	float azimuth = mListener.getAzimuth();
		    	if (mOptBackFix){
		    		canvas.rotate(-azimuth);		// 밖으로 돌린다.
		    	}else{
		    		canvas.rotate(-mCompassOrigine);		// 밖으로 돌린다.
		    	}
		    	//
		    	paint.setColor(Color.GRAY);
		    	paint.setStrokeWidth(0.006f);
		    	canvas.drawPath(mPathBase, paint);
		    	// A stroke width of 0 draws hairline rings whatever the canvas scale.
		    	paint.setStrokeWidth(0f);
		    	canvas.drawPath(mPathAngle, paint);

		    	//
		    	{
			    	int nS1 = canvas.save(Canvas.MATRIX_SAVE_FLAG);
			    	{
			    		paint.setTextSize(0.05f);
			    		paint.setColor(Color.GREEN);
			    		paint.setStyle(Paint.Style.FILL);
			    		paint.setTextAlign(Paint.Align.CENTER);
			    		//
			    		float dy = -0.4f;
			    		drawScaledText(canvas, "N", 0, dy, paint);
			    		paint.setColor(Color.GREEN);
			    		canvas.rotate(90);
			    		drawScaledText(canvas, "E", 0, dy, paint);
			    		canvas.rotate(90);
			    		drawScaledText(canvas, "S", 0, dy, paint);
			    		canvas.rotate(90);
			    		drawScaledText(canvas, "W", 0, dy, paint);
		    		}
			    	canvas.restoreToCount(nS1);
		    	}
		    	if (mPathLine != null){
			    	paint.setColor(0xff8080FF);
			    	paint.setStyle(Paint.Style.STROKE);
			    	canvas.drawPath(mPathLine, paint);
		    	}
		    	// --------------------------------------------------
		    	if (mPosition.resultUpDown != null){
		    		float start = 0;
		    		float len = 0;
		    		// The sector runs from the rise azimuth to the set azimuth. A negative
		    		// difference wraps around: up 300 and down 60 give -240, then 120.
		    		if ((mPosition.resultUpDown.posUp != null) && (mPosition.resultUpDown.posDown != null)){
		    			start = (float)mPosition.resultUpDown.posUp.azimuth;
		    			len = (float)(mPosition.resultUpDown.posDown.azimuth - mPosition.resultUpDown.posUp.azimuth);
		    			if (len < 0){
			    			len = 360 + len;
		    			}
		    		}
		    		if (mPosition.resultUpDown.isAlldayUp){
		    			len = 360;
		    		}
		    		// ---------------------------------------------------------
		    		{
			    		// Applies the same -90 azimuth-to-canvas shift that _addArcUnit uses.
			    		start -= 90;
			    		paint.setColor(0x3000FFFF);
			    		paint.setStyle(Paint.Style.FILL);
			    		if (mPosition.resultUpDown.isRightClock == false && len != 360){
			    			// A negative sweep of len-360 draws the complementary sector
			    			// counter-clockwise from the rise azimuth. With rise 300 and len 120
			    			// it sweeps -240 and ends at 60, the set azimuth.
			    			canvas.drawArc(new RectF(-0.5f, -0.5f, 0.5f, 0.5f), start, len - 360, true, paint);
			    		}else{
			    			canvas.drawArc(new RectF(-0.5f, -0.5f, 0.5f, 0.5f), start, len, true, paint);
			    		}
		    		}
		    	}
		    	// 현재의 태양의 위치를 표시한다.
		    	if ((mPosition.resultCurrent != null) && (mPosition.isUp(mPosition.resultCurrent))){
		    		paint.setColor(Color.WHITE);
		    		PointF pos = _getArcPoint((float)mPosition.resultCurrent.azimuth, (float)Math.cos(Math.abs(Math.toRadians(mPosition.resultCurrent.altitude))) * 0.5f);
		    		//
		    		float fOnePixel = 0.05f;
		    		Bitmap bmp;
		    		if (getMoonMode()){
		    			bmp = mBitmapMoonCur; 
		    		}else{
		    			bmp = mBitmapSun; 
		    		}
		    		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		    		RectF dest = new RectF(pos.x-fOnePixel, pos.y-fOnePixel, pos.x+fOnePixel, pos.y+fOnePixel);
		    		Path pathClip = new Path();
		    		pathClip.addCircle(pos.x, pos.y, fOnePixel, Path.Direction.CW);
		    		int nSaveClip = canvas.save(Canvas.CLIP_SAVE_FLAG);
		    		canvas.clipPath(pathClip);
		    		canvas.drawBitmap(bmp, src, dest, paint);
		    		canvas.restoreToCount(nSaveClip);
		    	}
		    	//
		    	if (mPathPath != null){
			    	paint.setColor(Color.YELLOW);
			    	paint.setStyle(Paint.Style.STROKE);
			    	canvas.drawPath(mPathPath, paint);
		    	}
		    	
		    	//
		    	if (mPathPosition != null){
			    	paint.setColor(Color.WHITE);
			    	paint.setStyle(Paint.Style.STROKE);
			    	canvas.drawPath(mPathPosition, paint);
			    	//
			    	paint.setColor(Color.CYAN);
			    	paint.setStyle(Paint.Style.FILL);
			    	// Labels the hour samples that _reposition stored, offset 0.05 units to the
			    	// right. In 12-hour mode, i=0 gives "12a" and i=13 gives "1p".
			    	for (int i=0; i<24; i++){
			    		String strText;
			    		if (mOpt24Hours == false){
			    			int n = i%12;
			    			if (n == 0){
				    			n = 12;
			    			}
			    			strText = String.format("%d%s", n, i < 12 ? "a":"p");
			    		}else{
			    			strText = String.format("%d", i);
			    		}
			    		drawScaledText(canvas, strText, mPosPoint[mPosition.calcRound * i].x + 0.05f, mPosPoint[mPosition.calcRound * i].y, paint);
			    	}
		    	}
		    	canvas.restoreToCount(nSave);
	    	}
		}
	}
	//-----------------------------------------------------------------------------
	public void attachBackToTrueNorth(){
		mOptBackFix = true;
	}
	public void detachBackFromTrueNorth(){
		mOptBackFix = false;
		// Freezes the origin at the current heading so the chart does not jump when it leaves
		// sensor tracking.
		mCompassOrigine = mListener.getAzimuth();
	}
	//
	private View.OnTouchListener mListenerTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// A press inside the chart circle switches to a fixed origin and records that
				// origin and the start angle for the drag.
				if (_isPointInCompass(event.getX(), event.getY())){
					if (mOptBackFix){
						detachBackFromTrueNorth();
					}
					mTouchCapture = true;
					mTouchCompassOrigine = mCompassOrigine;
					mTouchStart = _getAngleInCompass(event.getX(), event.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			// Ending a gesture is consumed only if a drag was in progress.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				if (mTouchCapture){
					mTouchCapture = false;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchCapture){
					float f = _getAngleInCompass(event.getX(), event.getY());
				
					// Adds the finger's angle change to the origin captured at the press. A drag
					// from right of centre (90) to below centre (0) lowers the origin by 90.
					mCompassOrigine = mTouchCompassOrigine + (f - mTouchStart);
					invalidate();	// 화면을 다시 그려라
					return true;
				}
			}
			return false;
		}
	};
	/**
	 * Angle from _getAngleInCompass at the press.
	 */
	private float 	mTouchStart;			// 터치를 시작한 컴파스에서의 상대적 위치
	private boolean	mTouchCapture = false;		
	private float 	mTouchCompassOrigine;	// 터치를 시작하던 시점의 나침반 원점
	//
	private boolean _isPointInCompass(float x, float y){
		float tx = x - mWidth / 2;
		float ty = y - mHeight / 2;
		// The exact centre pixel counts as outside, so no drag can start from a point without a
		// defined angle.
		if ((tx != 0) || (ty != 0)){
			float dis = (float) Math.sqrt(tx * tx + ty * ty);
			if (dis <= mUnit / 2.0f){
				return true;
			}
		}
		return false;
	}
	private float _getAngleInCompass(float x, float y){
		float tx = x - mWidth / 2;
		float ty = y - mHeight / 2;
		if ((tx != 0) || (ty != 0)){
			// With x passed first, 0 is straight below the centre, 90 is to the right, -90 is to
			// the left and ±180 is above.
			return (float) Math.toDegrees(Math.atan2(tx, ty));
		}
		return 0;
	}
	//
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	//
	private float	mMagneticValue = 0;		// 자기적 x, y, Z의 크기
	private boolean	mMagneticError = false;	// 지자기 오차 여부
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
			mMagneticError = false;
			// Magnitude of the three-axis field in microtesla, the unit TYPE_MAGNETIC_FIELD
			// reports.
			mMagneticValue = (float)Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
			// A reference strength of 0 leaves the error flag cleared.
			if (mListener.getFieldStrength() != 0){
				float gap = Math.abs(mMagneticValue - mListener.getFieldStrength());
				// Flags a reading 10% or more away from the reference. With a reference of 50, a
				// reading of 44 gives a gap of 6, which is at least 5, so the label turns red.
				if (gap >= (mListener.getFieldStrength() / 10)){
					mMagneticError = true;	// 기준 세기에서 1/10 이상 벗어났다는 것
				}
			}
		}
	}
}
