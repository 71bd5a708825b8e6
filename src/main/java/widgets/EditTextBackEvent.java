package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports when back is released while the soft keyboard is showing.
 */
public class EditTextBackEvent extends EditText {


    // Used to be able to handle back button during IME shown
    public interface EditTextImeBackListener {
        public abstract void onImeBack(EditTextBackEvent ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        // Only ACTION_UP fires the listener, so one back press calls it once. The event is still
        // passed on afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
        }
        return super.dispatchKeyEvent(event);
    }

    /** Sets the callback invoked when back is released while the IME is shown */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
