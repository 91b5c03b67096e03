/*
 * Log-in screen built on Register: its onCreate replaces Register's form with the login layout and
 * wires two buttons, one to log in and one to open Register. A login fills Register's userAccount
 * body with the phone and password, shows a Loader and runs Register's AccountRequest against the
 * login endpoint.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alrator.rosepay.backend.ServerApis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen. It posts the phone and password through Register's request, which stores the
 * account and opens Menu on success and shows the server's error otherwise.
 */
public class Login extends Register {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register's onCreate runs first, so the fields it inherits from Register exist before
        // this screen uses them.
        super.onCreate(savedInstanceState);
        // Register's onCreate has set its form; this screen's own takes its place.
        setContentView(R.layout.activity_login);

        ((Button) findViewById(R.id.login))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });

        ((Button) findViewById(R.id.register))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Register opens on top without finishing Login, so Back returns here.
                        startActivity(new Intent(Login.this, Register.class));
                    }
                });
    }

    private void login() {
        // A new body on every attempt, so nothing left over from an earlier try is posted.
        userAccount = new JSONObject();

        EditText phoneField = (EditText) findViewById(R.id.phone);
        EditText passwordField = (EditText) findViewById(R.id.pass1);

        try {
            // The phone must be exactly 10 characters: "081234567" is refused, and so is a longer
            // number.
            if (phoneField.getText().length() != 10) {
                displayMsg("Numéro de téléphone 10 chiffres !");
                return;
            } else if (passwordField.getText().length() < 1) {
                displayMsg("Saisissez votre mot de passe !");
                return;
            }

            userAccount.put("phone", phoneField.getText().toString());
            userAccount.put("pass", passwordField.getText().toString());

            // The Loader shows itself when it is built; it is kept in Register's loader field,
            // which Register's request code can reach.
            loader = new Loader(this);
            new AccountRequest().execute(ServerApis.userLogin);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
