/*
 * Screen that checks the three card fields, posts them with the stored user reference number to
 * the new-card endpoint through PostRequest, and on a success reply saves the returned card
 * locally, opens Menu and closes itself. Nothing is sent while a field is empty, and a failed or
 * refused request leaves the form open for another try.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a card: its number, expiry and CVV are posted, and the card that the server returns is
 * stored before Menu opens.
 */
public class AddCard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    private void addCard() {
        EditText cardNumberField = (EditText) findViewById(R.id.cardNumber);
        EditText expiryField = (EditText) findViewById(R.id.expiry);
        EditText cvvField = (EditText) findViewById(R.id.cvv);

        // Fields are checked in screen order and only the first empty one is reported, so each
        // click shows at most one message.
        if (cardNumberField.getText().length() < 1) {
            new MessageDialog(this, "Saisissez le numéro de la carte !");
            return;
        } else if (expiryField.getText().length() < 1) {
            new MessageDialog(this, "Saisissez la date d'expiration !");
            return;
        } else if (cvvField.getText().length() < 1) {
            new MessageDialog(this, "Saisissez le CVV !");
            return;
        }

        // The reference number comes from the stored account, so the user must have registered or
        // logged in before this screen can link a card.
        final UserAccount userAccount = new UserAccount(this);
        JSONObject card = new JSONObject();
        try {
            card.put("user_reference_number", userAccount.getUserReferenceNumber());
            card.put("card_number", cardNumberField.getText().toString());
            card.put("expiry", expiryField.getText().toString());
            card.put("cvv", cvvField.getText().toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // PostRequest shows its own Loader and calls onSuccess only when the reply's status is
        // success; every other reply becomes a dialog.
        new PostRequest(this, card) {
            @Override
            void onSuccess(JSONObject response) throws JSONException {
                // Only the reply's "card" object is stored, not the typed fields; if it is
                // missing, the JSONException is caught and printed by PostRequest and Menu does
                // not open.
                userAccount.new Card().saveCard(response.getJSONObject("card"));
                startActivity(new Intent(AddCard.this, Menu.class));
                // Finishing removes the form, so Back from Menu does not return to a card that is
                // already linked.
                finish();
            }
        }.execute(ServerApis.newCard);
    }
}
