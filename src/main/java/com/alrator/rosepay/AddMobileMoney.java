/*
 * Screen that asks for a mobile money operator and number, posts both with the user reference
 * number to the link endpoint, and on a success reply stores the same two values locally before
 * opening Menu. The operator must be chosen before the number is checked, and an empty field stops
 * the request.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a mobile money account: the operator and the number are posted, then stored before Menu
 * opens.
 */
public class AddMobileMoney extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mobile_money);

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMobileMoney();
            }
        });
    }

    private void addMobileMoney() {
        RadioGroup mobileNetworks = (RadioGroup) findViewById(R.id.mobileNetworks);
        EditText numberField = (EditText) findViewById(R.id.phoneNumber);

        // -1 means no radio button in the group is checked.
        if (mobileNetworks.getCheckedRadioButtonId() == -1) {
            new MessageDialog(this, "Choisissez votre opérateur !");
            return;
        } else if (numberField.getText().length() < 1) {
            new MessageDialog(this, "Saisissez votre numéro mobile money !");
            return;
        }

        // The operator sent is the checked button's label text, so changing a label in the layout
        // changes the value the server receives.
        final String type = ((RadioButton) findViewById(mobileNetworks.getCheckedRadioButtonId())).getText().toString();
        // Both values are final because the anonymous onSuccess below reads them after the request
        // returns.
        final String number = numberField.getText().toString();
        final UserAccount userAccount = new UserAccount(this);
        JSONObject mobileMoney = new JSONObject();
        try {
            mobileMoney.put("user_reference_number", userAccount.getUserReferenceNumber());
            mobileMoney.put("mobile_money_type", type);
            mobileMoney.put("mobile_money_number", number);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        new PostRequest(this, mobileMoney) {
            @Override
            void onSuccess(JSONObject response) {
                // The values saved are the ones typed and posted, not values from the reply, so
                // nothing is stored unless the server answers with success.
                userAccount.saveMobileMoneyType(type);
                userAccount.saveMobileMoneyNumber(number);
                startActivity(new Intent(AddMobileMoney.this, Menu.class));
                // Finishing keeps Back from returning to this form.
                finish();
            }
        }.execute(ServerApis.linkMobileMoney);
    }
}
