/*
 * Activity that fetches the user's bills to pay when created and lists each one as a row with a
 * pay button. onCreate creates a Loader and starts CheckBillsToPay, which posts the user reference
 * number in the background. Its onPostExecute dismisses the loader and, when the reply has no
 * "error", draws the "bills_to_pay" array through content and records each bill reference in
 * UserAccount. A row's pay button opens Pay with that bill's reference and finishes this activity.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrator.rosepay.backend.NetworkFailed;
import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.ServerRequest;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingBills extends AppCompatActivity {

    /**
     * Created in onCreate and dismissed on every result, including a null one.
     */
    private Loader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_bills);

        loader = new Loader( this );
        new CheckBillsToPay().execute( ServerApis.checkBillsToPay );
    }

    private class CheckBillsToPay extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            // The request body holds only user_reference_number, read from the "user_account"
            // preferences.
            UserAccount userAccount = new UserAccount( getSharedPreferences( "user_account", MODE_PRIVATE ) );

            try
            {
                jsonObject.put( "user_reference_number", userAccount.getUserReferenceNumber() );

                ServerRequest request = new ServerRequest( params[ 0 ] );
                return request.post( jsonObject );
            }catch( JSONException ex )
            {
                ex.printStackTrace();
            }catch( NetworkFailed failed ){
                failed.printStackTrace();
            }
            // Both a JSON error and a network failure return null, which onPostExecute handles by
            // dismissing the loader and showing nothing.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            UserAccount userAccount = new UserAccount( PendingBills.this );
            loader.dismiss();

            // A null reply, one with "error", or an empty array leaves the list empty without any
            // message.
            if( jsonObject != null && jsonObject.has( "error" ) == false )
            {
                try
                {
                    JSONArray jsonArray = jsonObject.getJSONArray( "bills_to_pay" );

                    if( jsonArray.length() > 0 )
                    {
                        content( jsonArray );

                        // A JSONException on one bill ends this loop, so later bills are not
                        // saved; the rows were already drawn by content, which catches errors per
                        // row.
                        for( int i = 0; i < jsonArray.length(); i++ )
                        {
                            JSONObject bill = jsonArray.getJSONObject( i  );

                            // The object is stored only when saveBillToPay returns true; it takes
                            // the bill reference from the reply but fixed merchant, amount,
                            // currency and date values.
                            if( userAccount.saveBillToPay( bill.getString( "bill_reference" ) ) )
                            {
                                userAccount.saveBillToPayObject( new PendingBillObject( bill.getString( "bill_reference" ),
                                        "Demo Store", "100", "Fc", "25/02" ) );
                            }
                        }
                    }
                }catch( JSONException ex ){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each bill needs merchant_name, amount, currency, sentOn and bill_reference; a bill missing
     * one of the first four is skipped by the catch without stopping the others.
     */
    private void content( JSONArray pendingBills )
    {
        LinearLayout contentLayout = (LinearLayout) findViewById( R.id.content );

        for( int i = 0; i < pendingBills.length(); i++ )
        {
            try{
                final JSONObject bill = pendingBills.getJSONObject( i );

                LinearLayout pendingLayout = (LinearLayout) LayoutInflater.from( this )
                        .inflate( R.layout.pending_bill, null, true );

                // The amount text joins amount and currency with no space, so "100" and "Fc"
                // display as "100Fc".
                RelativeLayout singlePending = (RelativeLayout) pendingLayout.findViewById( R.id.singlePendingBill );

                ((TextView) singlePending.findViewById( R.id.merchantName ))
                        .setText( bill.getString( "merchant_name" ) );

                ((TextView) singlePending.findViewById( R.id.amount ))
                        .setText( bill.getString( "amount" ) + bill.getString( "currency" ) );

                ((TextView) singlePending.findViewById( R.id.sentOn ))
                        .setText( bill.getString( "sentOn" ) );

                ((Button) singlePending.findViewById( R.id.payBtn ))
                        .setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    Intent i = new Intent( PendingBills.this, Pay.class );
                                    // bill_reference is read at click time from the captured JSON
                                    // object; if it is missing, the stack trace is printed and the
                                    // screen stays open.
                                    i.putExtra( "bill_reference", bill.getString( "bill_reference" ) );
                                    startActivity( i );
                                    // Finishing removes the list from the back stack, so leaving
                                    // Pay does not return to it.
                                    PendingBills.this.finish();

                                }catch( JSONException ex ){
                                    ex.printStackTrace();
                                }
                            }
                        });

                // With a null root the inflater's attach flag has no effect, so the row is
                // attached here explicitly.
                contentLayout.addView( pendingLayout );

            }catch( JSONException ex ){
                ex.printStackTrace();
            }
        }
    }
}
