/*
 * An EditText that is not typed into; it opens a DatePickerFragment on a click or when it gains
 * focus, and keeps the picked year, month and day in three int fields. showDatePickerDialog hands
 * any stored date to the fragment. Its OnDateSetListener writes the chosen values back and shows
 * them formatted by DateUtils.getLocalizedDate. setGC and setStringDate fill the same fields from
 * code. The Context must be a FragmentActivity, because the dialog is shown through its support
 * fragment manager.
 */
package widgets;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brirenex.cavagrande.fragments.DatePickerFragment;
import com.brirenex.cavagrande.utils.DateUtils;

import java.util.GregorianCalendar;

public class DateText extends EditText {

    /**
     * All three start at -1 to mean no date. Checks elsewhere add them up, so the unset state
     * totals -3, while a stored date totals more than zero because the year is at least 1.
     */
    private int gcy = -1;
    private int gcm = -1;
    private int gcd = -1;

    public DateText(Context context) {
        super(context);
        init();
    }

    public DateText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public DateText(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    void init() {
        // Outside the layout editor, construction fails unless the Context is a FragmentActivity,
        // because showDatePickerDialog casts it to one.
        if (!isInEditMode() && !(getContext() instanceof FragmentActivity)) {
            throw new UnsupportedOperationException("You need a FragmentActivity for using DateText.");
        }

        // No cursor, TYPE_NULL input and no long click keep the soft keyboard and text selection
        // away, so the value changes only through the picker or the setters.
        setCursorVisible(false);
        setInputType(InputType.TYPE_NULL);
        setLongClickable(false);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // also open the picker when the field gains focus
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog();
                }
            }
        });
    }

    public void showDatePickerDialog() {
        DatePickerFragment dpf = new DatePickerFragment();

        dpf.setOnDateListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                DateText.this.setError(null);
                gcy = y;
                gcm = m;
                gcd = d;
                DateText.this.setText(DateUtils.getLocalizedDate(DateUtils.getGC(y, m, d).getTime()));
            }
        });

        // With the unset -1 values the sum is -3 and the fragment gets no arguments; once a date
        // such as 2020, 4, 15 is stored, the sum is 2039 and the picker opens on it.
        if ((gcy + gcm + gcd) > 0) {
            dpf.setArguments(DatePickerFragment.makeBundle(gcy, gcm, gcd));
        }

        dpf.show(((FragmentActivity)this.getContext()).getSupportFragmentManager(), "datePicker");
    }

    public boolean isDateSet() {
        return (gcy + gcm + gcd >= 0);
    }

    public String getStringDate() {
        return DateUtils.getDate(DateUtils.getGC(gcy, gcm, gcd));
    }

    public void setStringDate(String date) {
        if (DateUtils.validFormat(date))
            setGC(DateUtils.getGC(date));
    }

    public void setGC(GregorianCalendar gc) {
        gcy = gc.get(GregorianCalendar.YEAR);
        gcm = gc.get(GregorianCalendar.MONTH);
        gcd = gc.get(GregorianCalendar.DAY_OF_MONTH);
        setText(DateUtils.getLocalizedDate(gc.getTime()));
    }

    @Nullable
    public GregorianCalendar getGC() {
        if (gcm + gcy + gcd < 0)
            return null;
        else
            return DateUtils.getGC(gcy, gcm, gcd);
    }

    public int getYear() {
        return gcy;
    }

    public int getMonth() {
        return gcm;
    }

    public int getDay() {
        return gcd;
    }
}
