/*
 * Shows a date picker dialog whose starting date comes from the fragment arguments, falling back
 * to today, and passes the chosen date on to a listener set by the caller.
 */
package com.brirenex.cavagrande.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Fragment used to pick a simple date.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the chosen date; while it is unset, the choice is dropped.
     */
    DatePickerDialog.OnDateSetListener mListener;

    public void setOnDateListener(DatePickerDialog.OnDateSetListener l){
        mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        Bundle args = getArguments();
        if(args==null)args = new Bundle();

        // Keys match makeBundle, and each missing key falls back to the current date's field. The
        // month is zero-based, as in Calendar and DatePickerDialog.
        int year = args.getInt("y",c.get(Calendar.YEAR));
        int month = args.getInt("m",c.get(Calendar.MONTH));
        int day = args.getInt("d",c.get(Calendar.DAY_OF_MONTH));

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public static Bundle makeBundle(int year,int month,int day){
        Bundle args = new Bundle();
        args.putInt("y",year);
        args.putInt("m",month);
        args.putInt("d",day);
        return args;
    }

    /**
     * Called by the dialog when the user confirms a date.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if(mListener!=null)
            mListener.onDateSet(view,year,month,day);
    }
}
