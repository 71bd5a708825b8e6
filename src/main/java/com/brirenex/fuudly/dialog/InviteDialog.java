/*
 * Dialog fragment for inviting friends, either by a Facebook message carrying a referral link or
 * by email. Both paths make an uncached request and close the dialog only once that request
 * succeeds. The Facebook row is hidden when the device cannot show a link message.
 */
package com.brirenex.fuudly.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.share.model.ShareLinkContent;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;

public class InviteDialog extends DialogFragment {

    View closeBtn, facebookBtn, emailBtn;
    EditText email;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the fragment's context rather than the passed inflater. The view is not
        // attached, because the dialog fragment adds it itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.invite_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeBtn = view.findViewById(R.id.close_btn);
        facebookBtn = view.findViewById(R.id.facebookBtn);
        View facebookInvite = view.findViewById(R.id.facebookInvite);
        emailBtn = view.findViewById(R.id.emailBtn);
        email = (EditText) view.findViewById(R.id.email);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Hides the label and the button together when Facebook cannot show link content. The
        // listener below is still set, but the button is gone and cannot be tapped.
        if (com.facebook.share.widget.MessageDialog.canShow(ShareLinkContent.class) == false ) {
            facebookInvite.setVisibility(View.GONE);
            facebookBtn.setVisibility(View.GONE);
        }

        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The referral link is fetched uncached each time; on a null result the dialog
                // stays open and nothing is shown, and a dialog closed meanwhile shows nothing.
                API.getReferralUrl().vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<String>() {
                    @Override
                    public void onComplete(String data) {
                        if (data != null && isAdded()) {
                            ShareLinkContent.Builder builder = new ShareLinkContent.Builder().setContentUrl(Uri.parse(data));
                            com.facebook.share.widget.MessageDialog.show(getActivity(), builder.build());
                            dismiss();
                        }
                    }
                });
            }
        });

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = InviteDialog.this.email.getText().toString();
                // The request is sent only when the text matches Android's EMAIL_ADDRESS pattern.
                // An empty field fails the first test and gets the same error message.
                if (!address.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(address).matches()) {

                    API.inviteFriendByEmail(address).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean data) {
                            // A null Boolean is treated as failure and leaves the dialog open
                            // without a message; a dialog closed meanwhile shows nothing.
                            if (data != null && data && isAdded()) {
                                // This is the same-package MessageDialog. The Facebook widget is
                                // always written with its full name so the two classes don't
                                // clash.
                                new MessageDialog(getContext(), getString(R.string.email_sent)).show();
                                dismiss();
                            }
                        }
                    });
                } else {
                    // On bad input the error is shown on the field and focus moves there, so the
                    // user can correct it in place.
                    InviteDialog.this.email.setError(getString(R.string.insert_valid_email));
                    InviteDialog.this.email.requestFocus();
                }
            }
        });
    }
}
