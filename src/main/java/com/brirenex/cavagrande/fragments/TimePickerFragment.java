/*
 * Opens a 24-hour TimePickerDialog whose initial hour and minute come from the "h" and "m"
 * arguments, falling back to the current time for any missing key. makeBundle builds that argument
 * bundle. onTimeSet is empty, so this class does nothing with the chosen time.
 */
package com.brirenex.cavagrande.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        Bundle args = getArguments();
        // A missing arguments bundle is replaced by an empty one, so both getInt calls use the
        // current-time defaults.
        if(args == null) args = new Bundle();
        int minute = args.getInt("m", c.get(Calendar.MINUTE));
        int hour = args.getInt("h", c.get(Calendar.HOUR_OF_DAY));

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }
    
    /**
     * Takes minute first, then hour, which is the reverse of the TimePickerDialog constructor's
     * order.
     */
    public static Bundle makeBundle(int minute, int hour){
    	Bundle b = new Bundle();
    	b.putInt("m", minute);
    	b.putInt("h", hour);
    	return b;
    }

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		
	}
}
