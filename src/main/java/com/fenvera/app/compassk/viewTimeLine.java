/*
 * A date-and-time timeline bar for Android that inflates lay_timeline_bar and lets the user pick a
 * date with a seek bar, previous/next buttons or a date picker. The XML attribute timelineStyle
 * fixes the granularity (0 all, 1 day, 2 month, 3 year). nUnit picks which offset from today the
 * seek bar edits. Every input sets one offset and rebuilds a date through actMoonPhase.DateNext
 * and _setDate, which re-derives all offsets and the labels. Listeners then receive the date. The
 * unit and date survive rotation through SavedState.
 */
package com.fenvera.app.compassk;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvera.app.compassk.geodata.geoPositionDay;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.TimeZone;

public class viewTimeLine extends LinearLayout implements DatePickerDialog.OnDateSetListener {

    private final TextView mTextDate ;          // Show date
    private final TextView mTextTime ;          // Show time
    private final SeekBar mSeekBar ;            // Seek bar
    private final ImageButton mBtnUnit ;        // unit change button
    private final ImageButton mBtnPrev ;        // previous step button
    private final ImageButton mBtnNext ;        // next step button
    /**
     * Receivers of fireUpdate, called in the order they were added; a listener added twice is
     * notified twice.
     */
    private ArrayList<timelineListener> mListListener = new ArrayList<>();

    /**
     * Granularity read from the timelineStyle attribute: 0 keeps the exact instant, 1 truncates to
     * the day, 2 to the first of the month, 3 to the first of January.
     */
    private int mTimelineStyle = 0 ;

    private static final int Max_Minute = 1439 ;      // 23:59
    private static final int Max_Day    = 365 ;       // 1 year
    private static final int Max_Month  = 60 ;        // 60 months = 5 years
    private static final int Max_Year   = 20 ;        // 20 year
    /**
     * Unit the seek bar and buttons edit: 0 minutes, 1 days, 2 months, 3 years; anything else
     * falls back to minutes in _setUnit.
     */
    private int nUnit = 0 ;
    private Date    date ;
    /**
     * Offsets of the current date from today, each kept within 0 and its Max_ constant; _setDate
     * rewrites all four.
     */
    private int     mTimeMin = 0 ;
    private int     mTimeDay = 0 ;
    private int     mTimeMonth = 0 ;
    private int     mTimeYear = 0 ;

    private TimeZone mTimeZone = TimeZone.getDefault() ;

    public void addListener(timelineListener toAdd) {
        mListListener.add(toAdd);
    }
    public void removeListener(timelineListener toRemove) {
        mListListener.remove(toRemove);
    }

    /**
     * toupdate is true after user actions (seek bar, buttons, date picker) and false after a
     * programmatic setDate.
     */
    public void fireUpdate(Date date, boolean toupdate) {
        for (timelineListener listener : mListListener) {
            listener.onTimelineChanged(date, toupdate);
        }
    }

    /**
     * Re-runs _setDate on the current date so the zone-dependent time label is redrawn; the seek
     * bar is left untouched.
     */
    public void setTimeZone(TimeZone tz){
        mTimeZone = tz ;
        _setDate(date, false);
    }
    public TimeZone getTimeZone() { return mTimeZone ; }

    public int getTimeMinute() { return mTimeMin; }

    public viewTimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates into this view, so the children found below live inside the timeline itself.
        inflater.inflate(R.layout.lay_timeline_bar, this);
        mTextDate = (TextView)  findViewById(R.id.id_timeline_date);
        mTextTime = (TextView)  findViewById(R.id.id_timeline_time);
        mSeekBar  = (SeekBar)   findViewById(R.id.id_timeline_seekbar);
        mBtnUnit  = (ImageButton) findViewById(R.id.id_timeline_unit);
        mBtnPrev  = (ImageButton) findViewById(R.id.id_timeline_prev);
        mBtnNext  = (ImageButton) findViewById(R.id.id_timeline_next);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.viewTimeLine, 0 ,0) ;
        try {
            // The TypedArray is recycled in finally so it is released even if reading the
            // attribute throws.
            mTimelineStyle = a.getInt(R.styleable.viewTimeLine_timelineStyle, 0);
        }
        finally {
            a.recycle() ;
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so the setProgress calls made by _setDate and
                // _setUnit do not loop back into a date change.
                if (fromUser) {
                    _seekbarChanged(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mBtnUnit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimelineUnit(v) ;
            }
        });
        mBtnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimelinePrev(v) ;
            }
        });
        mBtnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimelineNext(v) ;
            }
        });

        _init() ;
    }

    /**
     * Switches the edited unit: sets the seek bar range first, then its position from the matching
     * offset, and shows a clock icon for minutes or a calendar icon otherwise.
     */
    private void _setUnit(int Unit)
    {
        nUnit = Unit ;
        switch (nUnit)
        {
            case 1:
                mSeekBar.setMax(Max_Day) ;
                mSeekBar.setProgress(mTimeDay);
                mBtnUnit.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar));
                break ;
            case 2:
                mSeekBar.setMax(Max_Month);
                mSeekBar.setProgress(mTimeMonth);
                mBtnUnit.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar));
                break ;
            case 3:
                mSeekBar.setMax(Max_Year);
                mSeekBar.setProgress(mTimeYear);
                mBtnUnit.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar));
                break ;
            default:
                mSeekBar.setMax(Max_Minute);
                mSeekBar.setProgress(mTimeMin);
                mBtnUnit.setImageDrawable(getResources().getDrawable(R.drawable.ic_clock));
                break ;
        }
    }
    /**
     * Change the seek bar position
     */
    private void _setSeekBar()
    {
        switch(nUnit)
        {
            case 1:
                mSeekBar.setProgress(mTimeDay);
                break ;
            case 2:
                mSeekBar.setProgress(mTimeMonth);
                break ;
            case 3:
                mSeekBar.setProgress(mTimeYear);
                break ;
            default:
                mSeekBar.setProgress(mTimeMin);
        }
    }
    /**
     * Set the date of the timeline component
     * @param dateSet date to set, adjusted to the timeline style
     * @param setseek true if set the seek bar
     */
    private void _setDate(Date dateSet, boolean setseek) {
        // first adjust date
        switch (mTimelineStyle) {
            case 0:                 // all
            {
                date = dateSet ;
                break ;
            }
            case 1:                 // day
                date = new Date(dateSet.getYear(),dateSet.getMonth(), dateSet.getDate());
                break ;
            case 2:                 // month
                date = new Date(dateSet.getYear(), dateSet.getMonth(), 1);
                break ;
            case 3:                 // year
                date = new Date(dateSet.getYear(), 0, 1);
                break ;
        }

        // Minutes since local midnight, e.g. 14:30 gives 870; it is kept even for past dates.
        mTimeMin = date.getHours() * 60 + date.getMinutes();

        mTimeDay = 0 ;
        Date dCur = new Date() ;
        Date dd = new Date(dCur.getYear(), dCur.getMonth(), dCur.getDate());
        // local clock difference: a day across a clock change is still one day
        long lTime = date.getTime() - dd.getTime() + (dd.getTimezoneOffset() - date.getTimezoneOffset()) * geoPositionDay.oneminute ;
        // Offsets are only derived when the date is at or after today's midnight; earlier dates
        // have no position on the bar.
        if (lTime >= 0) {
            mTimeDay = (int) (lTime / geoPositionDay.oneday);
            if (mTimeDay > Max_Day) {
                mTimeDay = Max_Day;
            }
            // compute month
            mTimeMonth = date.getMonth() - dd.getMonth();
            if (mTimeMonth > Max_Month) { mTimeMonth = Max_Month ; }

            // compute year
            mTimeYear = date.getYear() - dd.getYear() ;
            if (mTimeYear > Max_Year) { mTimeYear = Max_Year ; }

            // Each style keeps only the offsets it uses; for style 2 the example above becomes -9
            // + 12 = 3 months, capped at Max_Month.
            switch(mTimelineStyle) {
                case 0:
                case 1:
                    mTimeMonth = 0 ;
                     mTimeYear = 0 ;
                    break ;
                case 2:
                    if (mTimeYear > 0) {
                        mTimeMonth += mTimeYear * 12;
                        if (mTimeMonth > Max_Month) {
                            mTimeMonth = Max_Month;
                        }
                        mTimeYear = 0;
                    }
                    mTimeDay = 0 ;
                    break ;
                case 3:
                    mTimeMonth = 0 ;
                    mTimeDay = 0 ;
                    break ;
            }
        }
        else {
            // before today, so there is no decomposition
            mTimeDay = 0;
            mTimeYear = 0;
            mTimeMonth = 0;
        }

        // Formats follow the device's locale settings through android.text.format.DateFormat.
        String strTextDate = DateFormat.getMediumDateFormat(getContext()).format(date);

        String strTextTime = DateFormat.getTimeFormat(getContext()).format(date);
        switch (mTimelineStyle) {
            // Style 3 shows only the year; Date.getYear counts from 1900, so 125 prints 2025. It
            // then falls through to the zone label below.
            case 3:
                strTextDate = String.format("%d", date.getYear() + 1900);
                // year style also shows the time zone
            case 1:
            case 2:
                // Day, month and year styles replace the clock time with the GMT offset text and
                // the zone name from mTimeZone; style 0 keeps the formatted time.
                strTextTime = geoPositionDay.stringGMT(mTimeZone, date) + " " + mTimeZone.getDisplayName();
                break ;

        }
        mTextDate.setText(strTextDate);
        mTextTime.setText(strTextTime);
        // Callers driven by the seek bar pass false because the bar already shows the new
        // position.
        if (setseek) {
            _setSeekBar();
        }
    }
    // the initialisation of the components
    private void _init() {
        // The starting unit equals the style, so a day-style timeline opens on the day unit and a
        // year-style one on years.
        _setUnit(mTimelineStyle) ;
        _setDate(new Date(), true);
    }
    // if notice change of the seek bar
    private void _seekbarChanged(int nPos) {
        // Only the offset of the edited unit changes; the other three keep their values from the
        // last _setDate.
        switch(nUnit){
            case 0 : mTimeMin = nPos ; break;
            case 1 : mTimeDay = nPos ; break;
            case 2 : mTimeMonth = nPos ; break;
            case 3 : mTimeYear = nPos ; break;
        }
        // Compute the date from the current start date
        Date newDate = actMoonPhase.DateNext(_getStartDay(), mTimeYear, mTimeMonth, mTimeDay, mTimeMin) ;

        _setDate(newDate, false) ;
        fireUpdate(date, true);
    }

    public Date     getDate() { return date ; }
    public void     setDate(Date date)
    {
        _setDate(date, true);
        fireUpdate(this.date, false);
    }

    /**
     * Today at local midnight; for style 2 and above the day argument is 1, and style 3 also fixes
     * the month argument.
     */
    private Date    _getStartDay()  {
        Date dCur = new Date() ;
        Date startDay = new Date(dCur.getYear(), mTimelineStyle >= 3 ? 1 : dCur.getMonth(), mTimelineStyle >= 2 ? 1 : dCur.getDate()) ;
        return startDay ;
    }

    /**
     * Same path as a seek bar move, but the bar is repositioned because the buttons do not move
     * it.
     */
    public void _setFromButton(int nPos) {

        switch(nUnit){
            case 0 : mTimeMin = nPos ; break;
            case 1 : mTimeDay = nPos ; break;
            case 2 : mTimeMonth = nPos ; break;
            case 3 : mTimeYear = nPos ; break;
        }
        // Compute the date from the current start date
        Date newDate = actMoonPhase.DateNext(_getStartDay(), mTimeYear, mTimeMonth, mTimeDay, mTimeMin) ;
        _setDate(newDate, true) ;
        fireUpdate(date, true);
    }

    public void getUserDate(){
        // Date.getYear counts from 1900 and both Date and DatePickerDialog use zero-based months,
        // so only the year needs adjusting.
        DatePickerDialog dlg = new DatePickerDialog(getContext(),this, date.getYear() + 1900, date.getMonth(), date.getDate()) ;
        dlg.show() ;
    }

    public void clickTimelineUnit(View view) {
        // Style 0 toggles between the minute and day units; the other styles have one fixed unit,
        // so the button opens a date picker instead.
        switch (mTimelineStyle)
        {
            case 0:         // all
            {
                switch(nUnit) {
                    case 1:
                        _setUnit(0);
                        break;
                    default:
                        _setUnit(1);
                        break;
                }
            }
            break ;
            case 1:         // day, month, year
            case 2:
            case 3:
                getUserDate() ;
                break ;
        }
    }

    public void clickTimelineNext(View view) {
        // Each step is allowed only below the unit's maximum, so _setFromButton never receives a
        // value beyond the seek bar range.
        switch(nUnit){
            case 0 :
                if (mTimeMin < Max_Minute) {
                    _setFromButton(mTimeMin + 1);
                }
                break;
            case 1 :
                if (mTimeDay < Max_Day) {
                    _setFromButton(mTimeDay + 1);
                }
                break;
            case 2 :
                if (mTimeMonth < Max_Month) {
                    _setFromButton(mTimeMonth+1);
                }
                break;
            case 3 :
                if (mTimeYear < Max_Year) {
                    _setFromButton(mTimeYear + 1);
                }
                break;
        }
    }

    public void clickTimelinePrev(View view) {
        // Steps stop at 0, which is today for days, months and years and midnight for minutes;
        // earlier dates are reachable only through setDate or the picker.
        switch(nUnit){
            case 0 :
                if (mTimeMin > 0) {
                    _setFromButton(mTimeMin - 1);
                }
                break;
            case 1 :
                if (mTimeDay > 0) {
                    _setFromButton((mTimeDay -1));
                }
                break;
            case 2 :
                if (mTimeMonth > 0) {
                    _setFromButton(mTimeMonth - 1);
                }
                break;
            case 3 :
                if (mTimeYear > 0) {
                    _setFromButton(mTimeYear -1);
                }
                break;
        }
    }

    /** Saved data the rotation screen */
    protected static class SavedState extends BaseSavedState {

        private final int unit ;
        private final Date date ;

        private SavedState(Parcelable superState, int  unit, Date date) {
            super(superState) ;

            this.unit = unit ;
            this.date = date ;
        }

        private SavedState(Parcel in) {
            super(in) ;
            this.unit= in.readInt() ;
            // Read in the same order writeToParcel writes: the parent state, then the unit int,
            // then the Date as a Serializable.
            this.date = (Date)in.readSerializable()  ;
        }

        public int getUnit() { return unit ; }
        public Date getDate() { return date ; }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(unit);
            destination.writeSerializable(date);
        }

        /**
         * Android rebuilds SavedState from a parcel through this static CREATOR field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState() ;
        return new SavedState(superState, this.nUnit, this.date) ;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState)state ;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The unit is restored first so the seek bar has the right maximum before _setDate sets
        // its position; a year offset of 15 would be clamped by a 0–1439 range no more, but a
        // minute offset of 870 would be clamped to 20 by a year range.
        _setUnit(savedState.getUnit()) ;
        // Restoring does not call fireUpdate, so listeners are not told about the restored date.
        _setDate(savedState.getDate(), true);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children do not save their own state; the labels and seek bar are rebuilt from this
        // view's SavedState instead.
        super.dispatchFreezeSelfOnly(container) ;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container) ;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker gives a full year, while the Date constructor counts years from 1900; the
        // time of day is midnight, before _setDate applies the style.
        Date newDate = new Date(year-1900, monthOfYear, dayOfMonth) ;
        _setDate(newDate, true) ;
        fireUpdate(date, true);
    }

    /**
     * Implemented by views or activities that follow the timeline; the toupdate flag tells user
     * changes from programmatic ones.
     */
    public interface timelineListener extends EventListener {
        public void onTimelineChanged(Date date, boolean toupdate) ;
    }

}
