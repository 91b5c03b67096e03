/*
 * Main menu screen that loads the stored user account, asks for camera permission, starts the
 * background service and shows the pending-bill count. Its buttons open the bills, pay, card,
 * mobile money, about, mobile recharge and Konnect screens or dialogs. Paying, recharge and
 * Konnect first need a linked card or a linked mobile money account; otherwise a message dialog is
 * shown instead. The card and mobile money checks run on every button press, so a card linked in
 * another screen affects the next press.
 */
package com.alrator.rosepay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alrator.rosepay.backend.BackgroundService;
import com.alrator.rosepay.backend.UserAccount;

public class Menu extends AppCompatActivity {
    /**
     * Built once in onCreate from the "user_account" preferences; the mobile money checks in the
     * click handlers read through this instance.
     */
    private UserAccount userAccount;

    private boolean cardLinked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Must come before the handlers and the bill count below, which all read this account.
        userAccount = new UserAccount(getSharedPreferences("user_account", MODE_PRIVATE));

        // The permission request is asynchronous, so the service starts without waiting for the
        // user's answer.
        permission();
        startService(new Intent(this, BackgroundService.class));

        TextView totalPendingBills = findViewById(R.id.totalPendingBills);
        // The label shows the number of entries in the bills-to-pay object, e.g. 3 pending bills
        // shows "3". It is set only in onCreate, so coming back from PendingBills does not refresh
        // it.
        totalPendingBills.setText(String.valueOf(userAccount.getBillsToPayObject().length()));

        RelativeLayout notifications = (RelativeLayout)findViewById(R.id.notifications);
        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Menu.this, PendingBills.class));
            }
        });

        /* Set onClickListener for Pay button */

        RelativeLayout payBtn = (RelativeLayout)findViewById(R.id.payBtn);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount userAccount = new UserAccount(Menu.this);
                boolean hasLinkedCard = userAccount.new Card().hasLinkedCard();
                boolean hasLinkedMobileMoney = Menu.this.userAccount.hasLinkedMobileMoney();

                // Payment needs at least one linked method; with neither a card nor mobile money
                // linked, only the message dialog is shown.
                if (!hasLinkedCard && !hasLinkedMobileMoney)
                    new MessageDialog(Menu.this, "Pas de Carte ou Mobile money !"); /* Displays a dialog telling the user that no card or mobile money account is linked */
                else // Either linked card or linked mobile money account
                    startActivity(new Intent(Menu.this, Pay.class)); /* Start Pay Activity */
            }
        });

        /* Set onClickListener for add card button */

        RelativeLayout addCardBtn = (RelativeLayout)findViewById(R.id.addCardBtn);
        addCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAccount userAccount = new UserAccount(Menu.this);
                boolean hasLinkedCard = userAccount.new Card().hasLinkedCard();

                // The same button leads to viewing an existing card or adding a new one, depending
                // on whether a card is linked at press time.
                if (hasLinkedCard)
                    startActivity(new Intent(Menu.this, ViewCard.class)); /* Starts the ViewCard activity */
                else
                    startActivity(new Intent(Menu.this, AddCard.class)); /* Starts the AddCard activity */
            }
        });

        /* Set onClickListener for view/add mobile money button */

        RelativeLayout mobileMoneyBtn = (RelativeLayout)findViewById(R.id.mobileMoney);
        mobileMoneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses between viewing and adding, just as the card button does.
                boolean hasLinkedMobileMoneyAccount =  userAccount.hasLinkedMobileMoney();

                if (hasLinkedMobileMoneyAccount)
                    startActivity(new Intent(Menu.this, ViewMobileMoney.class)); /* Start the ViewMobileMoney activity */
                else
                    startActivity(new Intent(Menu.this, AddMobileMoney.class)); /* Start the AddMobileMoney activity */
            }
        });

        /* Set onClickListener for the about button */

        ImageButton aboutBtn = findViewById(R.id.aboutBtn);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Menu.this, About.class)); /* Start the About activity */
            }
        });

        /* Set onClickListener for Mobile Recharge Button */

        CardView mobileRecharge = (CardView)findViewById(R.id.mobileRechargeBtn);
        mobileRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check reads the card from the "card" preferences file, which differs from
                // the Card inner-class check used by the pay and Konnect buttons.
                boolean hasLinkedCard = userAccount.hasLinkedCard(getSharedPreferences("card", MODE_PRIVATE));
                boolean hasLinkedMobileMoney = userAccount.hasLinkedMobileMoney();

                if (!hasLinkedCard && !hasLinkedMobileMoney)
                    new MessageDialog(Menu.this, "Pas de Carte ou Mobile money !"); /* Displays a dialog telling the user that no card or mobile money account is linked */
                else
                    new PickMobileNetworks(Menu.this); /* Show a dialog to pick a mobile network */
            }
        });

        /* Set onClickListener for Konnect Button */

        CardView konnect = (CardView)findViewById(R.id.konnectBtn);
        konnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same two-part check as the pay button: a fresh account for the card, the field
                // for mobile money.
                UserAccount userAccount = new UserAccount(Menu.this);
                boolean hasLinkedCard = userAccount.new Card().hasLinkedCard();
                boolean hasLinkedMobileMoney = Menu.this.userAccount.hasLinkedMobileMoney();

                if (!hasLinkedCard && !hasLinkedMobileMoney)
                    new MessageDialog(Menu.this, "Pas de Carte ou Mobile money !"); /* Displays a dialog telling the user that no card or mobile money account is linked */
                else // Either linked card or linked mobile money account
                    new KonnectModemInsertion(Menu.this); /* Show the Konnect modem dialog */
            }
        });
    }

    /**
     * Asks only for the camera, with request code 100; this class does not override the result
     * callback, so the answer is not acted on here.
     */
    private void permission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},100);
    }



    /**
     * Reports the location state in toasts: whether the GPS and network providers are on, and
     * whether a last GPS fix exists.
     */
    private void gps(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both fine and coarse permission must be granted; if either is missing, only the "not
        // allowed" toast is shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(Menu.this, "GPS enabled.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Menu.this, "GPS not enabled.", Toast.LENGTH_LONG).show();
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(Menu.this, "GPS network provider enabled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Menu.this, "GPS network provider not enabled", Toast.LENGTH_LONG).show();
            }


            // getLastKnownLocation returns only a cached fix, so it can be null even when GPS is
            // enabled, e.g. when no app has requested a fix since boot.
            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                Toast.makeText(Menu.this, "GPS position Not obtained..", Toast.LENGTH_LONG).show();
            } else{
                Toast.makeText(Menu.this, "Obtained..", Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(Menu.this, "Gps not allowed(Permission not granted)", Toast.LENGTH_SHORT).show();
        }
    }

    private void gps2(){
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(Menu.this);
        // Unlike gps(), either fine or coarse permission is enough; with neither, nothing is
        // requested and no toast appears.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {

            // The listener is tied to this activity, so it is removed when the activity stops and
            // cannot show a toast after that.
            client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The fused provider reports success with a null location when it has no
                    // recent fix.
                    if(location==null)
                        Toast.makeText(Menu.this, "Location is null", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(Menu.this, "Longitude:" + location.getLongitude(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }
}
