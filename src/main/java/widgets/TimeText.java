/*
 * Gives a time-of-day field that can't be typed into: a click, or gaining focus, opens a
 * TimePickerFragment, and the chosen hour and minute go into a shared GregorianCalendar. The
 * calendar is shown as "HH:mm" and an optional listener is told about the change. The host context
 * must be a FragmentActivity, except in the layout editor, because the picker is shown through its
 * support fragment manager. isTimeSet reports only user picks made in the dialog, not times set
 * through setGC or setStringTime.
 */
package widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.brirenex.cavagrande.fragments.TimePickerFragment;
import com.brirenex.cavagrande.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeText extends EditText {
	
	private static final String TIME_FORMAT = "HH:mm";
	
	/**
	 * Starts at the construction-time current instant, so the getters return that time until a
	 * pick or setter changes it.
	 */
	GregorianCalendar gc;
	private OnTimeSetListener mListener;
	/**
	 * Becomes true only inside the picker callback.
	 */
	private boolean hasBeenSet;

	public TimeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		gc = new GregorianCalendar();
        this.hasBeenSet = false;
		
		init();
	}

	public TimeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		gc = new GregorianCalendar();
        this.hasBeenSet = false;
		
		init();
	}

	public TimeText(Context context) {
		super(context);
		
		gc = new GregorianCalendar();
        this.hasBeenSet = false;
		
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TimeText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		gc = new GregorianCalendar();
        this.hasBeenSet = false;
		
		init();
	}
	
	void init(){
		// The check is skipped in edit mode so layout previews still render without an activity.
		if(!isInEditMode() && !(getContext() instanceof FragmentActivity))
			throw new UnsupportedOperationException("You need a FragmentActivity for using DateText.");
		
		setCursorVisible(false);
		// TYPE_NULL together with the hidden cursor and disabled long click keeps the keyboard and
		// text selection away, so the dialog is the only way to enter a value.
		setInputType(InputType.TYPE_NULL);
		setLongClickable(false);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});
		setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					showDatePickerDialog();
			}
		});
	}

	@Deprecated
	@SuppressLint("ValidFragment")
	public void showDatePickerDialog(){		
		TimePickerFragment mTimePicker = new TimePickerFragment(){
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				super.onTimeSet(view, hourOfDay, minute);

				// A pick clears any validation error shown on the field.
				setError(null);
				
				hasBeenSet  =true;
				
				// Only the minute and hour change; the calendar's date fields are kept.
				gc.set(GregorianCalendar.MINUTE, minute);
				gc.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
				setText(DateUtils.getSimpleTime(gc, TIME_FORMAT));
				
				if(mListener != null)
					mListener.onTimeSet();
				
			}
		};
		
		// Opens the picker at the calendar's current minute and hour.
		Bundle args = TimePickerFragment.makeBundle(
				gc.get(GregorianCalendar.MINUTE),
				gc.get(GregorianCalendar.HOUR_OF_DAY));
		mTimePicker.setArguments(args);
		mTimePicker.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "timePicker");
	}
	
	/**
	 * Check if the time has been picked by the user.
	 * 
	 * @return true if a time has been picked, false otherwise.
	 */
	public boolean isTimeSet(){
		return hasBeenSet;
	}
	
	public void setOnTimeSetListener(OnTimeSetListener mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * Formats the calendar even if no time was ever picked.
	 */
	public String getStringTime(){
		return DateUtils.getSimpleTime(gc, TIME_FORMAT);
	}

	/**
	 * Parses "HH:mm" with the default locale and replaces the whole calendar instant, date
	 * included. It neither updates the shown text nor marks the time as set, and on a parse
	 * failure the calendar stays unchanged.
	 */
	public void setStringTime(String charSequenceTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	    Date d;
		try {
			d = sdf.parse(charSequenceTime);
			gc.setTimeInMillis(d.getTime());
		    
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the caller's calendar object itself, so later picks modify that instance in place.
	 */
	public void setGC(GregorianCalendar gc){
		this.gc = gc;
		setText(DateUtils.getSimpleTime(gc, TIME_FORMAT));
	}
	
	public GregorianCalendar getGC(){
		return gc;
	}
	
	/**
	 * Notified when the user picks a time from the picker dialog.
	 */
	public interface OnTimeSetListener{
		public void onTimeSet();
	}
	
	public int getHourOfDay(){
		return gc.get(GregorianCalendar.HOUR_OF_DAY);
	}
	
	public int getMinute(){
		return gc.get(GregorianCalendar.MINUTE);
	}
}
