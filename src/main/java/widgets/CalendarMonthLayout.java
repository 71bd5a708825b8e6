/*
 * Builds a Monday-first calendar grid from horizontal rows of seven day cells. setMonth shows
 * every week of a month, and setDay shows only the week that holds a given date. populateMonth
 * fills mItems with day labels, padded with days of the previous and next months so the count is a
 * multiple of seven, and getDate turns a grid position back into a date using the padding counts.
 * Cell views are cached by position and rebound on each build. Clicks report the cell's date to
 * the OnDayClickListener.
 */
package widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.CopyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarMonthLayout extends LinearLayout {

    /**
     * Milliseconds in one day.
     */
    private static final long A_DAY = 86400000;
    /**
     * Base time in seconds; setCalendarHeader multiplies it by 1000 and steps one day per header
     * column.
     */
    private static final long MONDAY_DAY = 1442215436;
    private final String[] mDays = {"L", "M", "M", "G", "V", "S", "D"};
    /**
     * Day counts indexed by Calendar month constants 0 to 11; daysInMonth adds the leap day for
     * February.
     */
    private final int[] mDaysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private GregorianCalendar mCalendar;
    private Calendar mCalendarToday;
    private int mDaysLastMonth;
    private int mDaysNextMonth;
    private int mDaysShown;
    private List<String> mItems;
    OnDayClickListener mListener;
    private int mMonth;
    private int mYear;

    /**
     * Dates drawn as unavailable; only year, month and day are compared.
     */
    GregorianCalendar[] unavailableDates;
    /**
     * Each cell carries its grid position under R.id.position; the reported date has its time set
     * to 23:59.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int)view.getTag(R.id.position);
            GregorianCalendar date = getDate(position);
            if(mListener!=null){
                mListener.onDayClick(date);
            }
        }
    };

    public CalendarMonthLayout(Context context) {
        super(context);
        init();
    }

    public CalendarMonthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CalendarMonthLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CalendarMonthLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setMonth(int month, int year){
        removeAllViews();
        // A whole month has no selected day, and notifyDataSetChanged rebuilds it whole.
        mDay = -1;
        mMonth = month;
        mYear = year;
        mCalendar = new GregorianCalendar(mYear, mMonth, 1);
        mCalendarToday = Calendar.getInstance();

        populateMonth();

        LinearLayout currentRow = null;
        // Each row is created when i is a multiple of 7, so currentRow is always set before the
        // first cell is added, and the row count is mItems.size() / 7.
        for(int i=0; i<mItems.size();i++){

            if(i%7==0){
                currentRow = new LinearLayout(getContext());
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                currentRow.setOrientation(HORIZONTAL);
                addView(currentRow);
            }

            View l = getView(i);
            l.setOnClickListener(clickListener);
            l.setTag(R.id.position, i);
            currentRow.addView(l);
        }
    }

    /**
     * Selected day of month, or -1 when a whole month is shown; notifyDataSetChanged uses it to
     * choose which view to rebuild.
     */
    int mDay = -1;
    public void setDay(GregorianCalendar date){
        removeAllViews();
        mMonth = date.get(Calendar.MONTH);
        mYear = date.get(Calendar.YEAR);
        mDay = date.get(Calendar.DAY_OF_MONTH);
        mCalendar = new GregorianCalendar(mYear, mMonth, 1);
        mCalendarToday = Calendar.getInstance();

        populateMonth();

        LinearLayout currentRow = new LinearLayout(getContext());
        currentRow.setOrientation(HORIZONTAL);
        addView(currentRow);

        int start=0;

        // Finds the row start of the selected date's week. E.g. if the 1st falls in column 2 and
        // the day is 10, it sits at position 11, so start becomes 7 and positions 7 to 13 are
        // shown.
        for(int i=0; i<mItems.size();i++){
            if(i%7==0)
                start = i;

            GregorianCalendar g = getDate(i);

            if(g.get(Calendar.YEAR)==mYear && g.get(Calendar.MONTH) == mMonth && g.get(Calendar.DAY_OF_MONTH) == mDay ){
                break;
            }
        }
        for(int i=start; i<start+7;i++) {
            View l = getView(i);
            l.setOnClickListener(clickListener);
            l.setTag(R.id.position, i);
            currentRow.addView(l);
        }
    }

    public void setUnavailabilityDates(GregorianCalendar[] unavailabilityDates){
        unavailableDates = unavailabilityDates;
    }

    public void setOnDayClickListener(OnDayClickListener listener){
        mListener = listener;
    }

    /**
     * Resets the counters and rebuilds mItems as leading previous-month labels, then 1 to the
     * month's length, then next-month labels until the size is a multiple of 7.
     */
    private void populateMonth() {

        mDaysLastMonth = 0;
        mDaysNextMonth = 0;
        mDaysShown = 0;
        mItems = new ArrayList<String>();


        int startDay = getDay(mCalendar.get(Calendar.DAY_OF_WEEK));
        int numberOfDays = 0;
        int counter = 0;
        int startMonthDay = 0;



        if(mMonth==Calendar.JANUARY){
            // E.g. the 1st in column 2 after a 31-day month gives leading labels 31 - 2 + 1 = 30
            // and 31; January borrows December's length.
            startMonthDay = daysInMonth(Calendar.DECEMBER) - startDay + 1;
        }else{
            startMonthDay = daysInMonth(mMonth - 1) - startDay + 1;
        }

        for(int i=0; i<startDay; i++){
            mItems.add(String.valueOf(startMonthDay+i));
            mDaysLastMonth++;
            mDaysShown++;
        }

        numberOfDays = daysInMonth(mMonth);
        counter = 1;
        while (counter <= numberOfDays) {
            mItems.add(String.valueOf(counter));
            mDaysShown++;
            counter++;
        }

        // Ends one past the number of trailing days; getDate relies on this offset
        mDaysNextMonth = 1;
        // E.g. 2 leading plus 30 days makes 32, so labels 1, 2 and 3 pad it to 35 and
        // mDaysNextMonth ends at 4.
        while (mDaysShown % 7 != 0) {
            mItems.add(String.valueOf(mDaysNextMonth));
            mDaysShown++;
            mDaysNextMonth++;
        }


    }

    private int daysInMonth(int m){

        int numberOfDays = mDaysInMonth[m];

        // The leap check uses mYear even when the previous month is counted for January, which is
        // harmless because December is never February.
        if (m == Calendar.FEBRUARY && mCalendar.isLeapYear(mYear))
            numberOfDays++;

        return numberOfDays;

    }

    private boolean isToday(GregorianCalendar date){

        if (mCalendarToday.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && mCalendarToday.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && mCalendarToday.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH))
            return true;
        else
            return false;
    }

    /**
     * Positions below mDaysLastMonth use the previous month's label. Positions up to mDaysShown -
     * mDaysNextMonth are days of this month, computed from the position. The rest use the next
     * month's label, wrapping the year at January and December. E.g. with 2 leading, 30 days and
     * 35 shown, position 31 is day 30, and position 32 reads label 1 of the next month.
     */
    private GregorianCalendar getDate(int position){

        int[] date = new int[3];

        if (position < mDaysLastMonth) {
            date[0] = Integer.parseInt(mItems.get(position));
            if (mMonth == Calendar.JANUARY){
                date[1] = Calendar.DECEMBER;
                date[2] = mYear - 1;
            } else {
                date[1] = mMonth - 1;
                date[2] = mYear;
            }
        }
        else if (position <= mDaysShown - mDaysNextMonth) {
            date[0] = position - (mDaysLastMonth - 1);
            date[1] = mMonth;
            date[2] = mYear;
        }
        else {
            date[0] = Integer.parseInt(mItems.get(position));
            if (mMonth == Calendar.DECEMBER){
                date[1] = Calendar.JANUARY;
                date[2] = mYear + 1;
            } else {
                date[1] = mMonth + 1;
                date[2] = mYear;
            }
        }

        // The calendar starts at the current time, so after set its seconds and milliseconds keep
        // the current values.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(date[2], date[1], date[0], 23, 59);

        return cal;
    }

    public interface OnDayClickListener{
        void onDayClick(GregorianCalendar date);
    }

    public void notifyDataSetChanged(){
        if(mDay != -1)
            setDay(new GregorianCalendar(mYear, mMonth, mDay));
        else
            setMonth(mMonth, mYear);
    }

    /**
     * Cell views indexed by grid position; getView reuses them across rebuilds and adds new ones
     * only for positions beyond the cached count.
     */
    private List<View> views = new ArrayList<>();

    /**
     * The layout, newViewHolder, bindViewHolder and bindDay are overridable together. The default
     * bindDay casts to DefaultViewHolderDay, so a subclass with another holder type must override
     * the binding methods as well.
     */
    public int getDayLayoutRes(){
        return R.layout.item_day_calendar;
    }

    protected void bindViewHolder(View view, ViewHolderDay holder) {
        (((DefaultViewHolderDay)holder)).day = (TextView) view.findViewById(R.id.day);
    }

    protected ViewHolderDay newViewHolder() {
        return new DefaultViewHolderDay();
    }

    public View getView(int position) {

        View v;
        ViewHolderDay holder;
        if (position < views.size()) {
            v = views.get(position);
            holder = (ViewHolderDay) v.getTag();
        } else {

            // Inflated without attaching; the caller adds the cell to a row.
            v = LayoutInflater.from(getContext()).inflate(getDayLayoutRes(), this, false);
            holder = newViewHolder();
            bindViewHolder(v, holder);
            holder.root = v;
            v.setTag(holder);

            views.add(v);
        }

        GregorianCalendar date = getDate(position);
        if (date != null) {

            boolean isUnavailable=false;
            if(unavailableDates!=null) {
                for(GregorianCalendar calendar : unavailableDates){
                    if(isSameDay(calendar, date)){
                        isUnavailable =true;
                        break;
                    }
                }
            }

            boolean isSelected = false;

            boolean isHidden = false;
            // Padding days from other months are hidden and never shown as selected.
            if(date.get(Calendar.MONTH) != mMonth){
                isHidden = true;
                isSelected = false;
            }else if(date.get(Calendar.DAY_OF_MONTH) == mDay && date.get(Calendar.MONTH) == mMonth && date.get(Calendar.YEAR) == mYear) {
                isSelected = true;
            }


            bindDay(holder, getDate(position), mItems.get(position), isToday(date), isUnavailable, isHidden, isSelected);
        }

        // A reused cell is still a child of a row from the previous build, because removeAllViews
        // detaches only the rows. It must be detached here, or adding it to a new row throws.
        if(v.getParent() != null)
            ((ViewGroup)v.getParent()).removeView(v);

        return v;
    }

    /**
     * Text colour and both backgrounds are reset first because cells are reused. The later checks
     * overwrite earlier ones, so a selected cell gets the red root background even when it is also
     * today or unavailable.
     */
    protected void bindDay(ViewHolderDay holder, GregorianCalendar date, String day, boolean isToday,
                           boolean isUnavailable, boolean isHidden,boolean isSelected)
    {
        ((DefaultViewHolderDay) holder).day.setText(day);
        ((DefaultViewHolderDay) holder).day.setTextColor(Color.BLACK);

        View root = holder.root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            root.setBackground(null);
            ((DefaultViewHolderDay) holder).day.setBackground(null);
        }else {
            root.setBackgroundDrawable(null);
            ((DefaultViewHolderDay) holder).day.setBackgroundDrawable(null);
        }

        if(isToday){
            ((DefaultViewHolderDay) holder).day.setTextColor(Color.WHITE);
            ((DefaultViewHolderDay) holder).day.setBackgroundResource(R.color.actionbar_color);
        }


        if(isUnavailable) {
            ((DefaultViewHolderDay) holder).day.setTextColor(Color.WHITE);
            root.setBackgroundResource(R.color.red_calendar);
        }

        // INVISIBLE keeps the hidden cell's space, so the columns stay aligned.
        if(isHidden){
            root.setVisibility(INVISIBLE);
        }else
            root.setVisibility(VISIBLE);

        if(isSelected)
            root.setBackgroundResource(R.color.red_calendar);

    }

    /**
     * Compares calendar fields only and ignores the time of day.
     */
    protected boolean isSameDay(GregorianCalendar toMatch, GregorianCalendar date){
        if(date.get(Calendar.DAY_OF_MONTH)==toMatch.get(Calendar.DAY_OF_MONTH) &&
                date.get(Calendar.YEAR)==toMatch.get(Calendar.YEAR) &&
                date.get(Calendar.MONTH) == toMatch.get(Calendar.MONTH))
            return true;
        else
            return false;
    }

    /**
     * root is set by getView to the inflated cell view.
     */
    public class ViewHolderDay{
        public View root;
    }

    public class DefaultViewHolderDay extends ViewHolderDay{
        public TextView day;
    }

    /**
     * Expects at least seven TextView children and fills them with abbreviated weekday names in
     * the default locale, each a day after the previous one starting from MONDAY_DAY, with the
     * first letter capitalised through CopyUtils.
     */
    public static void setCalendarHeader(ViewGroup calendarHeader){

        for(int i=0; i<7; i++) {
            TextView t =(TextView) calendarHeader.getChildAt(i);
            SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
            Date date = new Date();
            date.setTime(i*A_DAY+MONDAY_DAY*1000);
            t.setText(CopyUtils.capitalizeFirst(df.format(date)));
        }

    }

    // Maps Calendar.DAY_OF_WEEK to a Monday-first column index
    private int getDay(int intDay) {
        // Values that are not a Calendar weekday fall through to column 0.
        switch (intDay) {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
        }

        return 0;
    }

}
