/*
 * Draws a polar sky chart of one day's Sun or Moon track over a compass dial, and rotates it by
 * the device azimuth or by the user's drag. The location, date and time zone setters pass values
 * into mPosition and then call _reposition. _reposition rebuilds the cached paths in unit
 * coordinates, where the dial has radius 0.5. onDraw scales those paths by mUnit about the view
 * centre. onDraw, touch handling and onSensorChanged all read mListener, so it needs assigning
 * before they run.
 */
package com.fenvera.app.compassk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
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

import com.fenvera.app.compassk.geodata.geoPositionDay;
import com.fenvera.astrox.UseAstro;
import com.fenvera.sensor.AttitudeListener;

import java.util.Date;
import java.util.TimeZone;

public class viewAstroPath extends View implements SensorEventListener {

    //  Path of Sun & Moon and so on
    public boolean mOpt24Hours = false;
    public boolean mOptBackFix = true;                         // whether compass is fixed
    /**
     * Degrees. A drag changes it through the touch listener, and onDraw rotates the canvas by its
     * negative.
     */
    public float mCompassOrigine = 0;                         // the view "N" direction when mOptBackFix == false

    /**
     * Supplies the device azimuth and the expected field strength that onDraw,
     * detachBackFromTrueNorth and onSensorChanged read.
     */
    public AttitudeListener mListener;

    private Paint mPaint = new Paint();
    private int mWidth = 0;
    private int mHeight = 0;
    private float mUnit = 0;
    private Path mPathBase = new Path();                        // base structure path
    private Path mPathAngle = new Path();                        // angle 10 degrees
    private Bitmap mBitmapSun;                                    // Sun bitmap
    private Bitmap mBitmapMoon;                                // Moon bitmap
    private Bitmap mBitmapMoonCur = null;                        // Moon bitmap for current day
    private int mOptSizeTextSmall;                                // small text size

    public void setMoonMode(boolean mode) {
        // _reposition returns early when mPosition reports isSameDay and points already exist, so
        // the track is rebuilt only when that flag is false.
        mPosition.setMoonMode(mode);
        _reposition();
    }

    public boolean getMoonMode() {
        return mPosition.getMoonMode();
    }


    public geoPositionDay mPosition = new geoPositionDay();

    private Path mPathPath = new Path();
    private Path mPathPosition = new Path();
    private Path mPathLine = new Path();
    /**
     * Sized for the calcRound of 4 set in _init: 24 hours times 4 samples, plus the closing point,
     * gives 97 entries.
     */
    private PointF[] mPosPoint = new PointF[24 * 4 + 1];
    private boolean mIsClockwise;

    public viewAstroPath(Context context) {
        super(context);
        _init(context);

    }

    public viewAstroPath(Context context, AttributeSet attr) {
        super(context, attr);
        _init(context);

    }

    private TextView mViewPosition;
    private TextView mViewUpDown;

    /**
     * The views are only updated inside a full _reposition rebuild, not by this call.
     */
    public void setTextView(TextView viewPosition, TextView viewUpDown) {
        mViewPosition = viewPosition;
        mViewUpDown = viewUpDown;

    }


    /**
     * Angle 0 points up (negative y), and angles grow clockwise because of the -90 shift. For
     * example, 90 gives arg 0, which is the point (r, 0) on the right. The path gets a radial tick
     * from rOffset out to rOffset+rSize.
     */
    private final void _addArcUnit(Path path, float angle, float rOffset, float rSize) {
        float arg = (float) Math.toRadians(angle - 90);
        path.moveTo((float) Math.cos(arg) * rOffset, (float) Math.sin(arg) * rOffset);
        path.lineTo((float) Math.cos(arg) * (rOffset + rSize), (float) Math.sin(arg) * (rOffset + rSize));
    }

    /**
     * Uses the same angle convention as _addArcUnit, but returns a single point at radius r.
     */
    private final PointF _getArcPoint(float angle, float r) {
        float arg = (float) Math.toRadians(angle - 90);
        PointF pt = new PointF((float) Math.cos(arg) * r, (float) Math.sin(arg) * r);
        return pt;
    }

    private final void _init(Context context) {

        mPosition.setCalcRound(4);
        BitmapDrawable ico;
        ico = (BitmapDrawable) context.getResources().getDrawable(R.drawable.sun);
        mBitmapSun = ico.getBitmap();
        ico = (BitmapDrawable) context.getResources().getDrawable(R.drawable.moon);
        mBitmapMoon = ico.getBitmap();


        final View.OnTouchListener listenerTouch = new View.OnTouchListener() {
            // The hit radius is mUnit/2 because the dial's radius of 0.5 is scaled by mUnit. A
            // touch exactly at the centre returns false.
            private boolean _isPointInCompass(float x, float y) {
                boolean rc = false;
                x -= mWidth / 2;
                y -= mHeight / 2;
                if (x != 0 || y != 0) {
                    float r = (float) Math.sqrt(x * x + y * y);
                    if (r <= mUnit / 2) {
                        rc = true;
                    }
                }
                return rc;
            }

            // atan2(x, y) measures from screen-down towards the right. A point to the right gives
            // 90, one below gives 0, and one above gives 180. Only differences between two calls
            // are used, so this reference cancels out.
            private float _getAngleInCompass(float x, float y) {
                x -= mWidth / 2;
                y -= mHeight / 2;
                return (x != 0 || y != 0) ? (float) Math.toDegrees(Math.atan2(x, y)) : 0;
            }

            private boolean mTouchCapture = false;
            private float mTouchCompassOrigine;
            private float mTouchStart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Detaching first sets mCompassOrigine to the current azimuth, so the dial
                    // does not jump when dragging starts.
                    case MotionEvent.ACTION_DOWN: {
                        if (_isPointInCompass(event.getX(), event.getY())) {
                            if (mOptBackFix) {
                                detachBackFromTrueNorth();
                            }
                            mTouchCapture = true;
                            mTouchCompassOrigine = mCompassOrigine;
                            mTouchStart = _getAngleInCompass(event.getX(), event.getY());
                            return true;

                        }
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        if (mTouchCapture) {
                            // Dragging clockwise from right (90) to below (0) gives a diff of -90.
                            // rotate(-mCompassOrigine) then turns the dial 90 degrees clockwise,
                            // so it follows the finger.
                            float diff = _getAngleInCompass(event.getX(), event.getY()) - mTouchStart;
                            mCompassOrigine = mTouchCompassOrigine + diff;
                            invalidate();
                            return true;
                        }

                    }
                    break;
                    // Each listed action ends the capture, so a later MOVE is ignored until a new
                    // DOWN lands inside the dial.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {
                        if (mTouchCapture) {
                            mTouchCapture = false;
                            return true;
                        }
                    }
                    break;
                }
                return false;
            }
        };

        setOnTouchListener(listenerTouch);

        // Outer ring of radius 0.5, with short ticks at the four cardinal azimuths.
        mPathBase.addCircle(0, 0, 0.5f, Direction.CW);
        float unit = 0.05f;
        _addArcUnit(mPathBase, 0, 0.5f - unit, unit);
        _addArcUnit(mPathBase, 90, 0.5f - unit, unit);
        _addArcUnit(mPathBase, 180, 0.5f - unit, unit);
        _addArcUnit(mPathBase, 270, 0.5f - unit, unit);

        // Radius sin(a)*0.5 equals cos(90-a)*0.5, which is the radius used for altitude 90-a. So
        // the eight circles mark altitudes 80 down to 10.
        for (int angle = 10; angle < 90; angle += 10) {
            mPathAngle.addCircle(0, 0, (float) Math.sin(Math.toRadians(angle)) * 0.5f,
                    Direction.CW);
        }
    }

    // set current position
    public void setPosition(double latitude, double longitude) {
        mPosition.setPosition(latitude, longitude);
        _reposition();
    }

    public void setDate(Date date) {
        mPosition.setDate(date);
        _reposition();
    }

    public void setTimeZone(TimeZone timezone) {
        mPosition.setTimezone(timezone);
        _reposition();
    }

    private void _reposition() {

        // Latitude and longitude both 0 are treated as no position yet. The view only redraws with
        // whatever was cached before.
        if (mPosition.geoposition.position.latitude == 0 && mPosition.geoposition.position.longitude == 0) {
            invalidate();
            return;
        }
        if (mPosition.resultUpDown == null) {
            invalidate();
            return;
        }

        // Skips the rebuild when the day is unchanged and points already exist. This skip also
        // leaves the text views as they were.
        if (mPosition.isSameDay && mPosPoint[0] != null) {
            invalidate();
            return;
        }

        if (mViewPosition != null) mViewPosition.setText(mPosition.stringPosition());
        if (mViewUpDown != null) mViewUpDown.setText(mPosition.stringUpDown(mOpt24Hours));

        mPathPath.reset();
        mPathPosition.reset();
        mPathLine.reset();

        UseAstro.ResultPosition prev = null;
        int findLeft = 0;
        int findRight = 0;
        // Runs from 0 to calcRound*24 inclusive, filling mPosPoint[0..96] when calcRound is 4.
        for (int i = 0; i <= mPosition.calcRound * 24; i++) {
            final UseAstro.ResultPosition posCur = mPosition.resultList[i];
            // Radius is cos(|altitude|)*0.5, so the horizon sits on the rim and the zenith at the
            // centre. Altitude 60 gives 0.25. A negative altitude is folded to the same radius as
            // its positive value.
            mPosPoint[i] = _getArcPoint((float) posCur.azimuth, (float) Math.cos(Math.abs(Math.toRadians(posCur.altitude))) * 0.5f);
            if (prev != null) {
                mPathPath.lineTo(mPosPoint[i].x, mPosPoint[i].y);
            } else {
                mPathPath.moveTo(mPosPoint[i].x, mPosPoint[i].y);
            }
            if (prev != null) {
                // Counts the direction of each azimuth step. A wrap from 359 to 1 counts as a
                // decrease.
                if (mPosition.resultList[i - 1].azimuth > mPosition.resultList[i].azimuth) {
                    findLeft++;
                } else {
                    findRight++;
                }
            }
            prev = posCur;
            // On every whole hour, draws a spoke from the centre to the rim and a small marker
            // circle.
            if (i % mPosition.calcRound == 0) {
                _addArcUnit(mPathLine, (float) posCur.azimuth, 0, 0.5f);
                mPathPosition.addCircle(mPosPoint[i].x, mPosPoint[i].y, 0.01f, Direction.CW);
            }

        }
        // Majority vote. For example, 70 increasing steps against 26 decreasing ones gives true.
        mIsClockwise = findRight > findLeft;

        if (mPosition.getMoonMode()) {
            // The phase bitmap is regenerated only when none exists or the day changed. The old
            // bitmap is recycled first.
            if (mBitmapMoonCur == null || !mPosition.isSameDay) {
                if (mBitmapMoonCur != null) {
                    mBitmapMoonCur.recycle();
                    mBitmapMoonCur = null;
                }
                mBitmapMoonCur = actMoonPhase.getMoonBitmap(mBitmapMoon, mPosition.moonfraction);
            }
        }


        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        mWidth = w;
        mHeight = h;
        // For a 1080x1920 view, (1080-10)*0.9 gives a dial diameter of 963 px.
        mUnit = (Math.min(w, h) - 10) * 0.9f; //0.9f is margin
        // 12 dp in pixels, rounded. At density 2.75 this is 33.5 plus 0.5, truncated to 33.
        mOptSizeTextSmall = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void drawScalePath(Canvas canvas, Path path, Paint paint) {
        final float oldStrokeWidth = paint.getStrokeWidth();
        // Needs a non-zero stroke width, since 0 would make the scale infinite. With stroke 0.006
        // the scale is about 1666.7.
        final float scale = 10 / oldStrokeWidth;
        paint.setStrokeWidth(oldStrokeWidth * scale);
        final Matrix mat = new Matrix();
        final Path path2 = new Path();
        mat.postScale(scale, scale);
        path.transform(mat, path2);
        canvas.save();
        // Scaling by 1/scale undoes the path transform, so the shape keeps its size while the
        // paint strokes at width 10 in scaled space.
        canvas.scale(1 / scale, 1 / scale);
        canvas.drawPath(path2, paint);
        canvas.restore();
        paint.setStrokeWidth(oldStrokeWidth);
    }

    public static void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint) {
        final float oldStrokeWidth = paint.getStrokeWidth();
        final float oldTextSize = paint.getTextSize();
        // Same trick for text. A text size of 0.05 gives a scale of 200, so glyphs are laid out at
        // size 10 and the canvas is shrunk by 1/200.
        final float scale = 10 / oldTextSize;
        paint.setStrokeWidth(oldStrokeWidth * scale);
        paint.setTextSize(oldTextSize * scale);
        canvas.save();
        canvas.scale(1 / scale, 1 / scale);
        // Coordinates are multiplied to match the enlarged space, so (0, -0.4) becomes (0, -80)
        // before the canvas shrinks.
        x *= scale;
        y *= scale;
        canvas.drawText(text, x, y, paint);
        canvas.restore();
        paint.setStrokeWidth(oldStrokeWidth);
        paint.setTextSize(oldTextSize);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }
        // Until the first rebuild fills the points, nothing is drawn, not even the black
        // background.
        if (mPosPoint[0] == null) return;

        // mPaint is shared across all the drawing below and its settings change step by step.
        synchronized (this) {
            final int cx = mWidth / 2;
            final int cy = mHeight / 2;
            final Paint paint = mPaint;

            paint.setStyle(Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setLinearText(true);

            paint.setAntiAlias(true);
            paint.setStyle(Style.STROKE);

            // The header stays hidden until a magnetic-field event has set a non-zero magnitude.
            // It turns red when onSensorChanged flagged a mismatch.
            if (mMagneticValue != 0) {
                paint.setTextSize(mOptSizeTextSmall);

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(mMagneticError ? Color.RED : Color.WHITE);
                final String strMag = String.format("Mag. %d/%d \u03bcT",
                        (int) mMagneticValue, (int) mListener.getFieldStrength()
                );
                drawScaledText(canvas, strMag, 5, 5 + mOptSizeTextSmall, paint);

            }

            // From here on, one unit equals mUnit pixels, with the dial centre at the origin.
            final int saveOrigine = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(cx, cy);
            canvas.scale(mUnit, mUnit);

            {
                final float azimuth = mListener.getAzimuth();
                // With true north fixed, rotating by -azimuth keeps the drawn N pointing north as
                // the device turns.
                if (mOptBackFix) {
                    //   true north is fixed
                    canvas.rotate(-azimuth);
                } else {
                    //  this view's "N" is fixed
                    canvas.rotate(-mCompassOrigine);
                }
            }

            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(0.006f);
            drawScalePath(canvas, mPathBase, paint);
            // Width 0 gives a hairline, so the altitude circles stay one pixel wide despite the
            // large canvas scale.
            paint.setStrokeWidth(0);
            canvas.drawPath(mPathAngle, paint);

            int saveIn = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            paint.setTextSize(0.05f);
            paint.setColor(Color.GREEN);
            paint.setStyle(Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            final float dY = -0.4f;
            drawScaledText(canvas, "N", 0, dY, paint);
            paint.setColor(Color.GREEN);
            // Each 90-degree turn reuses the same offset dY, placing E, S and W around the dial.
            canvas.rotate(90);
            drawScaledText(canvas, "E", 0, dY, paint);
            canvas.rotate(90);
            drawScaledText(canvas, "S", 0, dY, paint);
            canvas.rotate(90);
            drawScaledText(canvas, "W", 0, dY, paint);
            canvas.restoreToCount(saveIn);

            if (mPathLine != null) {
                paint.setColor(0xFF8080FF);
                paint.setStyle(Style.STROKE);
                canvas.drawPath(mPathLine, paint);
            }

            // Shades the sector between the rise azimuth and the set azimuth.
            if (mPosition.resultUpDown != null) {
                float angleStart = 0;
                float angleTo = 0;
                if (mPosition.resultUpDown.posUp != null && mPosition.resultUpDown.posDown != null) {
                    angleStart = (float) mPosition.resultUpDown.posUp.azimuth;
                    angleTo = (float) (mPosition.resultUpDown.posDown.azimuth - mPosition.resultUpDown.posUp.azimuth);
                    // Normalises the sweep into 0..360. Rise 60 and set 300 give 240, while rise
                    // 300 and set 60 give -240+360, which is 120.
                    if (angleTo < 0) angleTo += 360;
                }
                // All-day flags override the sweep: a full disc when always up, nothing when
                // always down. If a rise or set azimuth is missing and neither flag is set,
                // angleTo stays 0 and nothing is shaded.
                if (mPosition.resultUpDown.isAlldayUp) angleTo = 360;
                if (mPosition.resultUpDown.isAlldayDown) angleTo = 0;
                if (angleTo != 0) {
                    // drawArc measures from +x, but azimuth 0 is up here, so 90 is subtracted.
                    angleStart -= 90f;
                    paint.setColor(0x3000FFFF);
                    paint.setStyle(Style.FILL);
                    if (mPosition.resultUpDown.isRightClock || angleTo == 360) {
                        canvas.drawArc(new RectF(-0.5f, -0.5f, 0.5f, 0.5f), angleStart, angleTo,
                                true, paint);
                    } else {
                        // Sweeps the other way, shading the complementary sector. For example, a
                        // sweep of 240 becomes -120.
                        canvas.drawArc(new RectF(-0.5f, -0.5f, 0.5f, 0.5f), angleStart, angleTo - 360,
                                true, paint);
                    }

                }
            }


            if (mPosition.resultCurrent != null) {
                paint.setColor(Color.WHITE);
                // Uses the same altitude-to-radius mapping as the track, so the body sits on its
                // path.
                PointF pos = _getArcPoint((float) mPosition.resultCurrent.azimuth, (float) Math.cos(Math.abs(Math.toRadians(mPosition.resultCurrent.altitude))) * 0.5f);
                Bitmap bmp;
                if (mPosition.getMoonMode()) {
                    bmp = mBitmapMoonCur;
                } else {
                    bmp = mBitmapSun;
                }
                final float size = 0.05f;

                final Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                final RectF dst = new RectF(pos.x - size, pos.y - size, pos.x + size, pos.y + size);
                Path circle = new Path();
                circle.addCircle(pos.x, pos.y, size, Direction.CW);
                // Clipping to a circle of radius 0.05 crops the square bitmap to a disc.
                final int saveClip = canvas.save(Canvas.CLIP_SAVE_FLAG);
                canvas.clipPath(circle);
                // Drawn at half opacity while below the horizon. Alpha is restored right after so
                // later drawing is unaffected.
                if (!mPosition.isUp(mPosition.resultCurrent)) paint.setAlpha(128);
                canvas.drawBitmap(bmp, src, dst, paint);
                paint.setAlpha(255);
                canvas.restoreToCount(saveClip);

            }

            if (mPathPath != null) {
                paint.setColor(Color.YELLOW);
                paint.setStyle(Style.STROKE);
                canvas.drawPath(mPathPath, paint);
            }

            if (mPathPosition != null) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Style.STROKE);
                canvas.drawPath(mPathPosition, paint);
                paint.setColor(Color.CYAN);
                paint.setStyle(Style.FILL);

                for (int i = 0; i < 24; i++) {
                    final String strText;
                    if (mOpt24Hours) {
                        strText = String.format("%d", i);
                    } else {
                        // In 12-hour form, 0 shows as 12a, 12 as 12p and 13 as 1p.
                        int hour = (i % 12);
                        if (hour == 0) hour = 12;
                        strText = String.format("%d%s", hour, (i < 12) ? "a" : "p");
                    }
                    // Hour i sits at sample i*calcRound, shifted 0.05 units to the right of the
                    // marker.
                    drawScaledText(canvas, strText, mPosPoint[i * mPosition.calcRound].x + 0.05f, mPosPoint[i * mPosition.calcRound].y, paint);
                }
            }

            canvas.restoreToCount(saveOrigine);
        }
    }

    public void attachBackToTrueNorth() {
        mOptBackFix = true;
    }

    /**
     * Storing the current azimuth as the origin keeps the dial where it is when switching to the
     * user-fixed mode.
     */
    public void detachBackFromTrueNorth() {
        mOptBackFix = false;
        mCompassOrigine = mListener.getAzimuth();
    }


    private float mMagneticValue = 0;
    private boolean mMagneticError = false;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagneticError = false;
            // Field magnitude from the three axis values, in μT as Android reports them.
            mMagneticValue = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            // The comparison runs only when an expected strength is available.
            if (mListener.getFieldStrength() != 0) {
                float gap = Math.abs(mMagneticValue - mListener.getFieldStrength());
                // Flags a mismatch of 10% or more. For example, an expected value of 50 and a
                // measured 56 give a gap of 6, which is at least 5, so the error is set.
                if (gap >= mListener.getFieldStrength() / 10) {
                    mMagneticError = true;
                }
            }
        }
    }
}
