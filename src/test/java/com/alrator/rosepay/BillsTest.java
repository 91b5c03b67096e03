/*
 * Robolectric tests for pending bills. One opens the bills screen from Menu, waits for the two
 * stubbed bills and checks that Pay gets the second one's reference. The other runs the launch's
 * background service twice and expects one notification per new bill on the first run only, with
 * the version logged to the server just once.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrator.rosepay.backend.BackgroundService;
import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillsTest extends AppTestBase {
    @Test
    public void listsThePendingBillsAndPaysOne() throws Exception {
        account();
        Activity menu = launch();
        click(menu, R.id.notifications);
        final Activity bills = next(menu);
        final LinearLayout content = bills.findViewById(R.id.content);
        // The rows are filled after a background request, so the test waits for both stub bills.
        waitFor(() -> content.getChildCount() == 2);
        assertEquals("Kin Energie", ((TextView) content.getChildAt(0).findViewById(R.id.merchantName)).getText().toString());
        // The amount and currency code are joined with no space.
        assertEquals("40USD", ((TextView) content.getChildAt(1).findViewById(R.id.amount)).getText().toString());

        // The second row's button sends that row's bill reference to Pay.
        content.getChildAt(1).findViewById(R.id.payBtn).performClick();
        Activity pay = next(bills);
        assertEquals(Pay.class, pay.getClass());
        assertEquals("BILL-0002", pay.getIntent().getStringExtra("bill_reference"));
    }

    @Test
    public void notifiesNewBillsOnceAndLogsTheVersionOnceADay() throws Exception {
        account();
        // Launching Menu starts the background service; its intent is reused for both runs below.
        Intent start = shadowOf(launch()).getNextStartedService();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Start id 1; finishRequests waits for the service's requests and their handlers.
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        finishRequests();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        // The notification's channel must exist, or the notification would not show on newer
        // Android versions.
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId()));
        assertEquals("BILL-0001", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("bill_reference"));
        assertEquals("BILL-0002", shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("bill_reference"));

        // Cleared so that any notification from the second run would be counted.
        notifications.cancelAll();
        // A second start of the same service, now with start id 2.
        Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 2);
        finishRequests();
        // The two bills are still stored; they are only known already, so none is notified again.
        assertEquals(2, new UserAccount(context()).getBillsToPay().length());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Two runs on the same day, but only one version log reaches the server.
        assertEquals(1, server.versionLogs.size());
    }
}
