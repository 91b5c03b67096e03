/*
 * Registration screen that validates the form, builds the userAccount JSON body and posts it with
 * AccountRequest. register checks fields in a fixed order, adding each one to userAccount once it
 * passes, then creates a Loader and starts the task. On a "success" reply, onPostExecute stores
 * the account id, reference number and password through UserAccount in the "user_account"
 * preferences, opens Menu and finishes. Any other outcome shows a message and leaves the form
 * open.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alrator.rosepay.backend.NetworkFailed;
import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.ServerRequest;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    /**
     * Rebuilt on each register call; doInBackground posts it and onPostExecute reads "pass" back
     * from it, so a second register call replaces it.
     */
    JSONObject userAccount;
    Loader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ((Button ) findViewById( R.id.register ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register();
                    }
                });


        ((Button) findViewById( R.id.login ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login is started without finishing this screen, so back returns here.
                        startActivity(new Intent(Register.this, Login.class ));
                    }
                });

    }

    /**
     * Check order: email at least 4 characters, full name at least 3, phone exactly 10, both
     * passwords non-empty, then equal; the first failure shows a message and returns without a
     * request.
     */
    private void register()
    {
        userAccount = new JSONObject();

        EditText fullNameField = (EditText) findViewById( R.id.fullname );
        EditText emailField = (EditText) findViewById( R.id.email );
        EditText phoneField = (EditText) findViewById( R.id.phone );
        EditText password1Field = (EditText) findViewById( R.id.pass1 );
        EditText password2Field = (EditText) findViewById( R.id.pass2 );

        try
        {
            if( emailField.getText().length() < 4 )
            {
                displayMsg( "Saisissez votre email !" );
                return;
            }
            else if( fullNameField.getText().length() < 3 )
            {
                displayMsg( "Saisissez votre nom complet" );
                return;
            }

            // Fields are added as soon as they pass, so a later failure leaves partial data, which
            // the next attempt discards by creating a new object.
            userAccount.put( "email", emailField.getText().toString() );
            userAccount.put( "fullname", fullNameField.getText().toString() );

            if( phoneField.getText().length() < 10 || phoneField.getText().length() > 10 )
            {
                new MessageDialog( this , "Numéro de téléphone 10 chiffres !" );
                return;
            }

            userAccount.put( "phone", phoneField.getText().toString() );

            if( password1Field.getText().length() < 1 || password2Field.getText().length() < 1 )
            {
                displayMsg( "Créer votre mot de passe !" );
                return;
            }
            else if( password1Field.getText().toString().compareTo( password2Field.getText().toString() ) != 0 )
            {
                // compareTo returns 0 only for identical strings, so "abc" and "ABC" count as
                // different.
                displayMsg( "Vos mots de passe ne correspondent pas !" );
                return;
            }

            userAccount.put( "pass", password1Field.getText().toString() );

            // The loader must exist before the task starts so onPostExecute can dismiss it.
            loader = new Loader( this );
            new AccountRequest().execute( ServerApis.registerAccount );

        }catch( JSONException ex ){
            ex.printStackTrace();
        }
    }

    void displayMsg( String message )
    {
        new MessageDialog( this, message );
    }

    class AccountRequest extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... params) {
            ServerRequest request = new ServerRequest( params[ 0 ] );

            try
            {
                // NetworkFailed becomes null, which onPostExecute reports as a connection problem.
                return request.post( userAccount );
            }catch( NetworkFailed e ){
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            if( jsonObject == null )
            {
                loader.dismiss();
                new MessageDialog( Register.this, "Vérifiez votre connexion internet.." );
                return;
            }

            try
            {
                if( jsonObject.has("error" ) )
                {
                    // The server's error text is shown exactly as received.
                    displayMsg( jsonObject.getString("error" ) );
                }
                else
                {
                    JSONObject response = jsonObject.getJSONObject("response");

                    if( response.getString( "status" ).equalsIgnoreCase( "success" ) )
                    {
                        UserAccount account = new UserAccount( getSharedPreferences( "user_account", MODE_PRIVATE ) );

                        // The id arrives as a string and is parsed to an int, so "57" is stored as
                        // 57.
                        account.saveUserAccountId( Integer.parseInt( response.getString( "user_account_id" ) ) );
                        account.saveUserReferenceNumber( response.getString( "user_reference_number" ) );
                        // The password is taken from the request body, not from the reply.
                        account.savePassowrd( userAccount.getString( "pass" ) );

                        startActivity( new Intent( Register.this, Menu.class ) );
                        // Finishing removes registration from the back stack once Menu opens.
                        Register.this.finish();
                    }
                    else
                    {
                        displayMsg( "Veuillez réessayer plus tard..." );
                    }
                }

            }catch( JSONException ex )
            {
                ex.printStackTrace();
                displayMsg( "Veuillez réessayer plus tard..." );
            }
            // Runs after every non-null path, so the loader closes whatever the reply held.
            loader.dismiss();
        }
    }
}
