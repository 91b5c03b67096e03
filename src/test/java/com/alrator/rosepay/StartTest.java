/*
 * Robolectric tests of launch routing. Without an account, launch gives Login, and with one it
 * gives Menu. Saved pending bills open Pay one launch at a time, the last saved first, and Menu
 * comes once none is left.
 */
package com.alrator.rosepay;

import android.app.Activity;

import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void routesANewUserToLoginAndAnAccountToMenu() throws Exception {
        assertEquals(Login.class, launch().getClass());
        account();
        assertEquals(Menu.class, launch().getClass());
    }

    @Test
    public void opensTheNewestPendingBillNotYetViewedOnce() throws Exception {
        UserAccount account = account();
        account.saveBillToPay("BILL-0001");
        account.saveBillToPay("BILL-0002");

        Activity first = launch();
        assertEquals(Pay.class, first.getClass());
        assertEquals("BILL-0002", first.getIntent().getStringExtra("bill_reference"));
        // Each bill opens only once, so the older one comes second and a third launch falls back
        // to Menu.
        assertEquals("BILL-0001", launch().getIntent().getStringExtra("bill_reference"));
        assertEquals(Menu.class, launch().getClass());
    }
}
