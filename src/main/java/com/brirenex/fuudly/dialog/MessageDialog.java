/*
 * Small dialog that shows one text message with a close button and can be dismissed by back or an
 * outside touch.
 */
package com.brirenex.fuudly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brirenex.fuudly.R;

public class MessageDialog extends Dialog {
    String message;

    public MessageDialog(Context context, String message) {
        super(context);
        // Set before init, which copies it into the text view. The other constructors leave it
        // null.
        this.message = message;
        init();
    }

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {
        // Cancels on an outside touch as well as on back.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setContentView(R.layout.dialog_message);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.message)).setText(message);
    }
}
