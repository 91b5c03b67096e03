/*
 * Non-cancelable dialog that reports one transaction from a JSON object. A status of "failed", in
 * any case, selects the failed layout with an icon and the "message" text. Any other status
 * selects the success layout with merchant name, amount plus currency, and transaction_date. An OK
 * button dismisses it.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionResultDialog extends Dialog
{
    private final Context context;

    public TransactionResultDialog( Context context, JSONObject transactionDetails )
    {
        super( context );

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.context = context;

        show();
        setCancelable( false );

        try
        {
            // A JSONException here is only printed, and the OK button wiring below still runs.
            if( transactionDetails.getString( "status" ).equalsIgnoreCase( "failed" ) )
            {
                setContentView( R.layout.failed_transaction );

                ((ImageView) findViewById( R.id.transactionResultIcon ))
                        .setImageResource( R.drawable.close_32dp );

                String message = transactionDetails.getString( "message" );
                ((TextView) findViewById( R.id.transactionMsg ))
                        .setText( message );

            }else{
                setContentView( R.layout.successfull_transaction );

                ((TextView) findViewById( R.id.merchantName )).setText( transactionDetails.getString( "merchant_name" ) );
                ((TextView) findViewById( R.id.transactionAmount ))
                        .setText( transactionDetails.getString( "amount" ) + transactionDetails.getString( "currency" ) );
                ((TextView) findViewById( R.id.transactionDate ))
                        .setText( transactionDetails.getString( "transaction_date" ) );
            }

        }catch( JSONException ex ){
            ex.printStackTrace();
        }

        ((Button) findViewById( R.id.okBtn )).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
