/*
 * Fetches, on each start command, the bills the server lists as pending for the stored user
 * reference, and raises a notification for each bill reference not stored before. The start path
 * launches CheckBillsToPay, builds a UserAccount over the "user_account" preferences and asks it
 * to log the app version. The task's result handler then records new bills through that account
 * and calls billNotification. Tapping a notification opens Pay with the bill reference as an
 * extra, and destruction sends a broadcast with a fixed action.
 */
package com.alrator.rosepay.backend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alrator.rosepay.Pay;
import com.alrator.rosepay.PendingBillObject;
import com.alrator.rosepay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {
    /**
     * Assigned in onStartCommand after the task is launched. The task reads it only in
     * onPostExecute, which runs on the main thread after onStartCommand returns, so it is set by
     * then.
     */
    private UserAccount userAccount;

    public int onStartCommand(Intent intent, int flags, int startId) {
        new CheckBillsToPay().execute(new String[]{ServerApis.checkBillsToPay});
        this.userAccount = new UserAccount(getSharedPreferences("user_account", Context.MODE_PRIVATE));
        this.userAccount.logAppVersion();
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent("com.alrator.rosepay.background_service_destroyal");
        sendBroadcast(intent);
    }

    /**
     * index is both the PendingIntent request code and the notification id. Each list position
     * keeps its own tap target, and a later bill at the same position replaces the earlier
     * notification and, through FLAG_UPDATE_CURRENT, its extras.
     */
    private void billNotification(int index, String billReference, String itemDescription) {
        Intent intent = new Intent(this, Pay.class);
        intent.putExtra("bill_reference", billReference);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "rosePAY_channel");
        builder.setSmallIcon(R.drawable.approve_invoice);
        builder.setContentTitle("Facture");
        // itemDescription arrives as amount and currency joined without a space, e.g. "100" and
        // "Fc" give "Montant : 100Fc".
        builder.setContentText("Montant : " + itemDescription);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        builder.setContentIntent(PendingIntent.getActivity(this, index, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and creating one that already exists leaves it as it
        // is, so this repeats on every notification without effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("rosePAY_channel", "Factures", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(index, builder.build());
    }

    private class CheckBillsToPay extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs off the main thread, which post's blocking call needs. Yields null when the body
         * cannot be built or the server answers with a non-success status.
         */
        protected JSONObject doInBackground(String... url) {
            JSONObject json = new JSONObject();
            UserAccount userAccount = new UserAccount(BackgroundService.this.getSharedPreferences("user_account", MODE_PRIVATE));
            try {
                json.put("user_reference_number", userAccount.getUserReferenceNumber());
                ServerRequest request = new ServerRequest(url[0]);
                return request.post(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NetworkFailed networkFailed) {
                networkFailed.printStackTrace();
            }

            return null;
        }

        /**
         * Skips a null result or any reply with an "error" key. A missing "bills_to_pay" array or
         * a malformed entry ends the loop there through the JSONException.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if (jsonObject != null) {
                if (!jsonObject.has("error")) {
                    try {
                        JSONArray array = jsonObject.getJSONArray("bills_to_pay");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Only bills not stored yet raise a notification
                                if (userAccount.saveBillToPay(object.getString("bill_reference"))) {
                                    PendingBillObject pendingBillObject = new PendingBillObject(object.getString("bill_reference"), "Demo Store", "100", "Fc", "25/02");
                                    userAccount.saveBillToPayObject(pendingBillObject);
                                    // Ids start at 1: the first array entry uses 1, the third uses
                                    // 3.
                                    billNotification(i + 1, object.getString("bill_reference"), object.getString("amount") + object.getString("currency"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
