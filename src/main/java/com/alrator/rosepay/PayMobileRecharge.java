/*
 * Collects a phone number and recharge amount for one mobile network, fills a JSON request body
 * and posts it to the server once a payment method is known and a ConfirmPassword dialog has been
 * dismissed. The constructor shows the dialog and wires its button to payMobileRecharge. That
 * method validates the input, writes every field into the shared mobileRecharge object, and chains
 * dismiss listeners from ChoosePaymentMethod to ConfirmPassword. Only the last listener closes
 * this dialog, creates the Loader and starts PayMobileRechargeRequest. The task posts
 * mobileRecharge in the background and turns the reply into a MessageDialog or a Toast on the UI
 * thread.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrator.rosepay.backend.NetworkFailed;
import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.ServerRequest;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMobileRecharge extends Dialog
{
    /**
     * Request body filled in step by step; PayMobileRechargeRequest posts this same object, so every
     * field must be set before the request starts.
     */
    private JSONObject mobileRecharge;
    /**
     * Null until the request is about to start; set just before the task runs so onPostExecute can
     * dismiss it.
     */
    private Loader loader;

    /**
     * mobileNetwork is both displayed in the network TextView and later sent as the "network"
     * field.
     */
    public PayMobileRecharge( Context context, String mobileNetwork )
    {
        super( context );
        mobileRecharge = new JSONObject();

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.mobile_recharge );

        ((TextView) findViewById( R.id.network ))
                .setText( mobileNetwork );

        // The dialog shows itself from the constructor, so creating a PayMobileRecharge is enough
        // to display it, as PickMobileNetworks does.
        show();

        ((Button) findViewById( R.id.payMobileRechargeBtn ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click calls payMobileRecharge again and overwrites fields in the
                        // same mobileRecharge object rather than building a new one.
                        payMobileRecharge( mobileNetwork );
                    }
                });
    }

    /**
     * Returns early with a message on invalid input; otherwise it only registers listeners, so no
     * network work starts before this method returns.
     */
    private void payMobileRecharge( String network )
    {
        EditText rechargeAmountEditText =
                (EditText) findViewById( R.id.rechargeAmount );

        EditText phoneNumberEditText =
                (EditText) findViewById( R.id.phoneNumber );

        // The checks run in order, so parseInt only sees one to nine digits. The amount must then
        // be at least 1.
        if( rechargeAmountEditText.getText().length() < 1 || !rechargeAmountEditText.getText().toString().matches( "\\d{1,9}" ) || Integer.parseInt( rechargeAmountEditText.getText().toString() ) < 1 )
        {
            // Examples: "0042" passes and parses as 42, "0" fails the minimum, and "1234567890"
            // fails the nine-digit pattern, so parseInt cannot overflow.
            new MessageDialog( getContext(), "Le montant de la recharge." );
            return;
        }
        else if( phoneNumberEditText.getText().length() < 10 || phoneNumberEditText.getText().length() > 10 )
        {
            // Only the length is tested, so any ten characters pass this check.
            new MessageDialog( getContext(), "Numero de téléphone incorrect." );
            return;
        }

        // The reference number comes from the "user_account" preferences file, the same file
        // SplashScreen checks for a logged-in account.
        UserAccount userAccount = new UserAccount( getContext().getSharedPreferences( "user_account", Context.MODE_PRIVATE ) );

        try
        {
            mobileRecharge.put( "user_reference_number", userAccount.getUserReferenceNumber() );

            mobileRecharge.put( "network", network );
            mobileRecharge.put( "phone", phoneNumberEditText.getText().toString() );
            // The amount is sent as the typed text, so leading zeros stay: "0042" is sent as
            // "0042", not "42".
            mobileRecharge.put( "amount", rechargeAmountEditText.getText().toString() );

            // When several methods exist the user chooses first and the method number is read on
            // dismissal; otherwise it is read at once in the else branch.
            final ChoosePaymentMethod paymentMethod = new ChoosePaymentMethod( getContext() );

            if( paymentMethod.multipleMethods() == true )
            {
                paymentMethod.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try
                        {
                            // Read here because the choice is only final once the
                            // ChoosePaymentMethod dialog has been dismissed.
                            mobileRecharge.put( "payment_method", paymentMethod.getPaymentMethodNumber() );

                            new ConfirmPassword( getContext() )
                                    .setOnDismissListener( new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss( DialogInterface dialog ) {
                                            // Any dismissal of ConfirmPassword leads here; the
                                            // loader is assigned before the task starts so
                                            // onPostExecute finds it set.
                                            PayMobileRecharge.this.dismiss();
                                            loader = new Loader( getContext() );

                                            new PayMobileRechargeRequest().execute( ServerApis.payMobileRecharge );
                                        }
                                    });
                        }catch( JSONException ex ){
                            ex.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                // Single-method case: no choice is needed, so the method number is stored
                // immediately and only the password step remains.
                mobileRecharge.put( "payment_method", paymentMethod.getPaymentMethodNumber() );

                new ConfirmPassword( getContext() )
                        .setOnDismissListener( new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss( DialogInterface dialog ) {
                                PayMobileRecharge.this.dismiss();
                                loader = new Loader( getContext() );

                                new PayMobileRechargeRequest().execute( ServerApis.payMobileRecharge );
                            }
                        });
            }


        }catch( JSONException ex ){
            ex.printStackTrace();
        }
    }

    /**
     * doInBackground runs off the UI thread and reads the outer mobileRecharge object;
     * onPostExecute runs on the UI thread with the parsed reply or null.
     */
    private class PayMobileRechargeRequest extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... params) {
            ServerRequest request = new ServerRequest( params[ 0 ] );

            try
            {
                // NetworkFailed is turned into a null result, which onPostExecute treats as a
                // connection problem.
                return request.post( mobileRecharge );
            }catch( NetworkFailed exception ){
                return null;
           }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            if( jsonObject == null )
            {
                loader.dismiss();
                new MessageDialog( getContext(), "Vérifiez votre connexion internet.." );
                return;
            }

            try{
                // A reply carries either a top-level "error" string, shown as a toast, or a
                // "response" object with "status" and, when not successful, "message".
                if( jsonObject.has( "error" ) )
                {
                    Toast.makeText( getContext(), jsonObject.getString( "error" ),
                            Toast.LENGTH_SHORT ).show();
                }
                else
                {
                    loader.dismiss();

                    JSONObject response = jsonObject.getJSONObject("response");

                    // The status is compared ignoring case, so "SUCCESS" also counts as success.
                    if( response.getString( "status" ).equalsIgnoreCase( "success" ) )
                    {
                        new MessageDialog( getContext(), "Achat crédit effectué !" )
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        PayMobileRecharge.this.dismiss();
                                    }
                                });
                    }
                    else{
                        new MessageDialog( getContext() , response.getString( "message" ) )
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                    }
                }
            }catch( JSONException ex ){
                // A missing "response", "status" or "message" key lands here and ends in a
                // retry-later message.
                new MessageDialog( getContext(), "Veuillez réessayer plus tard..." );
            }
            // Reached on every non-null path, including the "error" branch that did not dismiss
            // the loader earlier.
            loader.dismiss();
        }
    }
}
