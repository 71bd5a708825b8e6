/*
 * Logs in or signs up, and on success replaces the whole task with the next screen. A single click
 * handler serves both buttons. The first Registrati press only reveals the name fields. After
 * that, each press checks the required fields, disables both buttons and sends the request. A
 * failure shows the server's message if there is one, or a generic one, and enables the buttons
 * again.
 */
package com.brirenex.fuudly.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;

import org.json.JSONObject;

/**
 * The start, opened by SuperActivity while nobody is logged in: e-mail and password, then Accedi
 * opens MainActivity; the first press of Registrati asks the first and last name too, the second
 * signs up and opens the onboarding (WelcomeActivity). No SuperActivity: it needs a user.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText email, password, firstName, lastName;
    View login, signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        login = findViewById(R.id.login);
        signup = findViewById(R.id.signup);
        login.setOnClickListener(this);
        signup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the signup button, in practice the login button, is treated as a
        // login.
        boolean signingUp = v == signup;
        // While the name fields are hidden, this press only reveals them and sends nothing.
        if (signingUp && firstName.getVisibility() != View.VISIBLE) {
            firstName.setVisibility(View.VISIBLE);
            lastName.setVisibility(View.VISIBLE);
            firstName.requestFocus();
            return;
        }
        // Fields are checked in this order, and only the first empty one gets the error and the
        // focus.
        EditText[] fields = signingUp ? new EditText[]{email, password, firstName, lastName} : new EditText[]{email, password};
        for (EditText field : fields) {
            if (text(field).isEmpty()) {
                field.setError(getString(R.string.login_required));
                field.requestFocus();
                return;
            }
        }

        final Class<?> next = signingUp ? WelcomeActivity.class : MainActivity.class;
        // The password goes as typed, spaces included.
        String pass = password.getText().toString();
        // Both requests give a Boolean, so the same listener handles login and signup.
        API.Do<Boolean> request = signingUp ? API.signup(text(email), pass, text(firstName), text(lastName))
                : API.login(text(email), pass);
        // Both buttons stay disabled until the request ends, so a second request cannot start
        // meanwhile.
        setButtonsEnabled(false);
        request.vai(NetUtils.Origin.WEB_NO_CACHE, new BaseDo.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                // Both null and false count as failure.
                if (result != null && result) {
                    Intent i = new Intent(LoginActivity.this, next);
                    // Clearing the task removes this screen, so Back from the next screen does not
                    // return to the login.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                    return;
                }
                // The server's message (wrong password, e-mail taken...), else the request failed.
                JSONObject response = getReq().getResponse();
                // org.json's optString returns an empty string when the key is missing, so a
                // missing message falls back to the generic text.
                String message = response != null ? response.optString("message") : "";
                Toast.makeText(LoginActivity.this, message.isEmpty() ? getString(R.string.login_failed) : message, Toast.LENGTH_LONG).show();
                setButtonsEnabled(true);
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        login.setEnabled(enabled);
        signup.setEnabled(enabled);
    }

    private static String text(EditText field) {
        // Trims spaces, so a field of only spaces counts as empty; only the password is read
        // without this helper.
        return field.getText().toString().trim();
    }
}
