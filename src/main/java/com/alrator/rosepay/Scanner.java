/*
 * Activity that only sets the scanner layout; onCreate adds nothing beyond it.
 */
package com.alrator.rosepay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Scanner extends AppCompatActivity
{
    @Override
    protected void onCreate( Bundle savedInstance )
    {
        super.onCreate( savedInstance );
        setContentView( R.layout.activity_scanner );

    }
}
