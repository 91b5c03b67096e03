/*
 * Broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.alrator.rosepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
