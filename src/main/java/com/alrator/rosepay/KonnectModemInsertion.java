/*
 * Dialog that works in two requests that share one JSONObject body. The check posts the user
 * reference number and modem number, stores the returned amount in the body, fills in the
 * subscriber and the amount, and shows the pay button. Paying adds the chosen method, waits for
 * the right password, closes this dialog and posts the same body to the payment endpoint. The pay
 * button is meant to become visible only after a successful check, so a payment always carries the
 * modem number and amount of the most recent successful check.
 */
package com.alrator.rosepay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that checks a Konnect modem number, shows its subscriber and the amount due, then pays
 * that amount after a payment method is chosen and the password dialog is dismissed.
 */
public class KonnectModemInsertion extends Dialog
{
    /**
     * Request body filled in step by step: the check sets the modem number, its reply the amount,
     * and the payment the method.
     */
    private final JSONObject konnectPayment;

    public KonnectModemInsertion( Context context )
    {
        super( context );
        konnectPayment = new JSONObject();

        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.konnect_modem_insertion );

        // Shown before the listeners are set; no click can reach the buttons until the constructor
        // has returned.
        show();

        findViewById( R.id.checkModemBtn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkModem();
            }
        });

        findViewById( R.id.payBtn ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payKonnect();
            }
        });
    }

    private void checkModem()
    {
        EditText modemNumberEditText = (EditText) findViewById( R.id.modemNumber );

        if( modemNumberEditText.getText().length() < 1 )
        {
            new MessageDialog( getContext(), "Saisissez le numéro du modem !" );
            return;
        }

        // The account is built straight from the "user_account" preferences instead of from the
        // context as the other screens do.
        UserAccount userAccount = new UserAccount( getContext().getSharedPreferences( "user_account", Context.MODE_PRIVATE ) );

        try
        {
            konnectPayment.put( "user_reference_number", userAccount.getUserReferenceNumber() );
            konnectPayment.put( "modem_number", modemNumberEditText.getText().toString() );
        }catch( JSONException ex ){
            ex.printStackTrace();
        }

        // The shared body is posted as it stands; a later check overwrites modem_number and amount
        // in the same object.
        new PostRequest( getContext(), konnectPayment ) {
            @Override
            void onSuccess( JSONObject response ) throws JSONException {
                // The amount is kept in the body as the reply's string so that the payment request
                // sends it back unchanged.
                konnectPayment.put( "amount", response.getString( "amount" ) );

                // Only "USD", in any case, becomes "$"; every other currency shows as "Fc". For
                // example, amount "30" in USD shows as "30$".
                String currency = response.getString( "currency" ).equalsIgnoreCase( "USD" ) ? "$" : "Fc";
                ((TextView) findViewById( R.id.subscriber )).setText( response.getString( "subscriber" ) );
                ((TextView) findViewById( R.id.amount )).setText( response.getString( "amount" ) + currency );
                findViewById( R.id.payBtn ).setVisibility( View.VISIBLE );
            }
        }.execute( ServerApis.checkKonnectModem );
    }

    private void payKonnect()
    {
        // When only one method is linked, the chooser never shows and its number is already set: 1
        // if a card is linked, otherwise 2.
        final ChoosePaymentMethod paymentMethod = new ChoosePaymentMethod( getContext() );

        // With several methods, the choice is only known once the chooser closes.
        if( paymentMethod.multipleMethods() )
        {
            paymentMethod.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    confirmPayment( paymentMethod.getPaymentMethodNumber() );
                }
            });
        }
        else
        {
            confirmPayment( paymentMethod.getPaymentMethodNumber() );
        }
    }

    private void confirmPayment( int paymentMethodNumber )
    {
        try
        {
            // Written into the shared body, so a second payment attempt replaces the earlier
            // method.
            konnectPayment.put( "payment_method", paymentMethodNumber );
        }catch( JSONException ex ){
            ex.printStackTrace();
        }

        // ConfirmPassword shows itself in its constructor and dismisses itself only on the stored
        // password, so this listener runs only after a correct entry.
        new ConfirmPassword( getContext() )
                .setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss( DialogInterface dialog ) {
                        // The insertion dialog closes before the payment is posted, so the
                        // confirmation message appears on the screen underneath.
                        KonnectModemInsertion.this.dismiss();

                        new PostRequest( getContext(), konnectPayment ) {
                            @Override
                            void onSuccess( JSONObject response ) {
                                new MessageDialog( getContext(), "Paiement Konnect effectué !" );
                            }
                        }.execute( ServerApis.konnectSavePayment );
                    }
                });
    }
}
