/*
 * Launch screen that waits two seconds and then routes the user. With no "user_account_id" in the
 * "user_account" preferences it opens Login. Otherwise it looks for a pending bill that
 * markPendingBillAsViewed accepts and opens Pay with it, or opens Menu when none is accepted;
 * every route finishes this activity. onDestroy clears the handler, and onRestart ends the
 * process.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashScreen extends AppCompatActivity
{
    /**
     * Kept as a field so onDestroy can remove the pending runnable.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_splash_screen );

        handler.postDelayed( new Runnable() {
            @Override
            public void run()
            {
                SharedPreferences userAccountPreferences = getSharedPreferences( "user_account", MODE_PRIVATE );

                // Only the key's presence is checked, not its value.
                if( userAccountPreferences.contains( "user_account_id" ) )
                {
                    UserAccount userAccount = new UserAccount( SplashScreen.this );

                    /*
                        If there is a pending bill that was not yet viewed, then we navigate to the Pay screen,
                         otherwise we navigate to the Menu screen.
                    */
                    JSONArray pendingBills = userAccount.getBillsToPay();
                    String billReferenceNumber = null;

                    /*
                        Looping through the pending bills from the latest to the first one.
                        Just to make sure we treat the latest bill first.
                     */
                    for( int i = pendingBills.length() - 1; i >= 0; i-- )
                    {
                        try{
                            // The first bill accepted from the end is chosen; with ["A","B","C"],
                            // if C returns false and B true, Pay opens with B and A is never
                            // checked. A JSONException on one index is printed and the loop goes
                            // on.
                            if( userAccount.markPendingBillAsViewed( pendingBills.getString( i ) ) )
                            {
                                billReferenceNumber = pendingBills.getString( i );
                                break;
                            }
                        }catch( JSONException ex ){
                            ex.printStackTrace();
                        }
                    }

                    if( billReferenceNumber == null )
                    {
                        startActivity( new Intent( SplashScreen.this, Menu.class ) );
                        SplashScreen.this.finish();
                        return;
                    }

                    Intent i = new Intent( SplashScreen.this, Pay.class );
                    i.putExtra( "bill_reference", billReferenceNumber );
                    startActivity( i );
                    SplashScreen.this.finish();
                    return;
                }

                startActivity( new Intent( SplashScreen.this, Login.class ) );
                SplashScreen.this.finish();
            }
        }, 1000 * 2 );
    }

    /**
     * Leaving before the delay ends cancels the routing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this activity after it was stopped sends the task to the background and
        // ends the process, so the next launch starts a new process.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
