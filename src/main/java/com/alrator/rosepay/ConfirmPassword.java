package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alrator.rosepay.backend.UserAccount;

/**
 * Asks the user's password, shown from the constructor. It dismisses itself only on the right
 * password, since the callers go on with the payment when it is dismissed; so it cannot be
 * cancelled.
 */
public class ConfirmPassword extends Dialog {
    public ConfirmPassword(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_password);
        setCancelable(false);

        final EditText passwordField = (EditText) findViewById(R.id.pass1);
        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordField.getText().toString().equals(new UserAccount(context).getPassword()))
                    dismiss();
                else
                    new MessageDialog(context, "Mot de passe incorrect !");
            }
        });

        show();
    }
}
