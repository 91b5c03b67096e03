/*
 * Displays the stored mobile money type and number from the "user_account" preferences. Its button
 * opens AddMobileMoney and finishes this screen, so back does not return to the old values.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alrator.rosepay.backend.UserAccount;

public class ViewMobileMoney extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_mobile_money);

        // Values are read once in onCreate, so changes made elsewhere appear only when this screen
        // is created again.
        UserAccount userAccount =
                new UserAccount( this.getSharedPreferences( "user_account", MODE_PRIVATE ) );

        ((TextView) findViewById( R.id.mobileMoneyType ))
                .setText( userAccount.getMobileMoneyType() );

        ((TextView) findViewById( R.id.displayMobileMoneyNumber ))
                .setText( userAccount.getMobileMoneyNumber() );

        ((Button) findViewById( R.id.changeMobileMoneyBtn ))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity( new Intent( ViewMobileMoney.this, AddMobileMoney.class ) );
                        ViewMobileMoney.this.finish();
                    }
                });

    }
}
