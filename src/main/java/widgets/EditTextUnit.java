/*
 * A compound field that shows a unit label followed by an AppCompatEditText in a horizontal
 * LinearLayout, and forwards text, hint, error, listener and enable calls to the inner field.
 * Constructors that get an AttributeSet run setAttrs first. It reads the unit text, padding and
 * hint attributes and builds the inner field from the same attributes. init then adds both
 * children, so it relies on setAttrs having run. Touches anywhere on the layout are mapped into
 * the inner field's coordinates and passed to it.
 */
package widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.Utils;

public class EditTextUnit extends LinearLayout{

    /**
     * Built in setAttrs from the layout attributes, or plainly in init for the context-only
     * constructor, so it is non-null after construction.
     */
    AppCompatEditText editText;

    String hint;
    int hintColor;

    String unitText = "";

    TextView unit;

    /**
     * -1 means the attribute was not given; init then replaces it with 5dp converted to pixels.
     */
    private int unitTextRightPadding = -1;
    
    
    public EditTextUnit(Context context) {
        super(context);
        init();
    }

    public EditTextUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EditTextUnit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextUnit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttrs(attrs);
        init();
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextUnit);

        // iterate over all of our styleable attributes
        // this quickly allows us to assign many values at once
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.EditTextUnit_unitText)
                this.unitText = a.getString(attr);
            if (attr == R.styleable.EditTextUnit_unitPadding)
                this.unitTextRightPadding = (int)a.getDimension(R.styleable.EditTextUnit_unitPadding, -1);
            if (attr == R.styleable.EditTextUnit_android_hint)
                this.hint = a.getString(R.styleable.EditTextUnit_android_hint);
            if (attr == R.styleable.EditTextUnit_android_textColorHint)
                this.hintColor = a.getColor(R.styleable.EditTextUnit_android_textColorHint, getResources().getColor(android.R.color.secondary_text_dark));
        }

        a.recycle();
        
        // The inner field gets the same attributes as this layout, so text settings written on the
        // layout in XML apply to the field itself.
        editText = new AppCompatEditText(getContext(), attrs);
        // The attributes include any android:id, so the id is cleared to keep the inner field from
        // sharing this layout's id.
        editText.setId(NO_ID);
    }
    
    private void init() {

        if (unitTextRightPadding == -1)
            unitTextRightPadding = Utils.convertDpToPixel(5);
        
        this.setOrientation(HORIZONTAL);
        this.setFocusable(true);

        if (editText == null)
            editText = new AppCompatEditText(getContext());

        unit = new TextView(getContext());

        // The label copies the field's color states and its pixel text size, so both read as one
        // line of text.
        unit.setTextColor(editText.getTextColors());
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.getTextSize());

        // Added before the inner field, so the unit sits to its left in the horizontal row.
        addView(unit);

        unit.setPadding(0, 0, unitTextRightPadding, 0);
        
        editText.setMinWidth(Utils.convertDpToPixel(2));

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        p.setMargins(2, 0, 2, 0);

        addView(editText, p);
        
        // Zero padding and no background leave only the text visible, so the label and the field
        // look like one control.
        editText.setPadding(0,0,0,0);
        editText.setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackground(null);
        } else {
            editText.setBackgroundDrawable(null);
        }
        
        setUnitText(unitText);

        editText.setHint(hint);
        // Without android:textColorHint the inner field keeps its own hint color.
        if (hintColor != 0)
            editText.setHintTextColor(hintColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Shifts the touch from this layout's coordinates into the inner field's and clamps it to
        // the field's width. For example, with the field at left 40 and width 100, x 30 becomes 0,
        // x 200 becomes 100 and x 90 becomes 50.
        if (event.getX()-editText.getLeft() < 0)
            event.setLocation(0, event.getY());
        else if (event.getX()-editText.getLeft() > editText.getWidth()) 
            event.setLocation(editText.getWidth(), event.getY());
        else
            event.offsetLocation(-editText.getLeft(), 0);
        
        // Focus moves to the inner field, so a touch on the label or the margins still starts
        // editing there.
        editText.requestFocus();
        
        return editText.onTouchEvent(event);
    }


    // //////////////////////////////
    // NON STANDARD
    // //////////////////////////////
    public void setUnitText(String unit) {
        this.unit.setText(unit);
    }

    // //////////////////////////////
    // STANDARD
    // //////////////////////////////
    public Editable getText() {
        return editText.getText();
    }

    public CharSequence getHint() {
        return editText.getHint();
    }
    
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
        unit.setTextColor(color);
    }

    public void setError(String error) {
        editText.setError(error);
    }

    /**
     * Both children follow the new state, and super keeps this layout's own enabled flag in step.
     */
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        unit.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setFilters(InputFilter[] inputFilters) {
        editText.setFilters(inputFilters);
    }

    public void setKeyListener(KeyListener keyListener) {
        editText.setKeyListener(keyListener);
    }

    public boolean checkInputConnectionProxy(View view) {
        return editText.checkInputConnectionProxy(view);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setHint(@StringRes int hint) {
        editText.setHint(hint);
    }

    public EditText getInnerEditText() {
        return editText;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void removeTextChangedListener(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }
}
