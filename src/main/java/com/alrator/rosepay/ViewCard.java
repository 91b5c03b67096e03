/*
 * Shows the linked card's number masked, or redirects to Menu and finishes when no card is linked.
 * The change button opens AddCard and finishes this screen.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;

public class ViewCard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_view_card );

        UserAccount userAccount = new UserAccount( this );
        // Card is an inner class of UserAccount, so it must be created through this instance.
        UserAccount.Card card = userAccount.new Card();

        if( card.hasLinkedCard() == false )
        {
            startActivity( new Intent( this, Menu.class ) );
            finish();
            return;
        }

        // Stays empty if "card_number" is missing, and the text view then shows nothing.
        String displayCardNumber = "";

        try
        {
            String cardNumber = card.getSavedCard().getString( "card_number" );

            for( int i = 0; i < cardNumber.length(); i++ )
            {
                char c = cardNumber.charAt( i );

                // The first three and last two characters stay visible; "1234567890123456" becomes
                // "123" followed by eleven asterisks and "56".
                if( i < 3 || i > cardNumber.length() - 3 )
                {
                    displayCardNumber += c;
                }
                else{
                    displayCardNumber += "*";
                }
            }

        }catch( JSONException ex ){
            ex.printStackTrace();
        }

        ((TextView) findViewById( R.id.displayCardNumber )).setText( displayCardNumber );

        ((Button) findViewById( R.id.changeCardBtn ))
                .setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity( new Intent( ViewCard.this, AddCard.class ) );
                        finish();
                    }
                });

    }
}
