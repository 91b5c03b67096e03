/*
 * Robolectric tests of the Menu screen. The first saves one pending bill and checks that launching
 * shows a count of 1, starts BackgroundService, and opens the About and PendingBills screens. The
 * second checks that pay, recharge and Konnect are refused while nothing is linked, then open
 * their dialog or the Pay activity.
 */
package com.alrator.rosepay;

import android.app.Activity;

import com.alrator.rosepay.backend.BackgroundService;
import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {
    @Test
    public void showsPendingBillsStartsTheCheckAndOpensItsScreens() throws Exception {
        UserAccount account = account();
        account.saveBillToPayObject(new PendingBillObject("BILL-0001", "Kin Energie", "25000", "CDF", "15/12"));
        Activity menu = launch();
        assertEquals("1", text(menu, R.id.totalPendingBills));
        assertEquals(BackgroundService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());

        click(menu, R.id.aboutBtn);
        assertEquals(About.class, next(menu).getClass());
        click(menu, R.id.notifications);
        assertEquals(PendingBills.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void needsALinkedCardOrMobileMoneyToPayRechargeOrKonnect() throws Exception {
        UserAccount account = account();
        Activity menu = launch();
        // Each of the three buttons must give the same message while no card or mobile money is
        // linked.
        for (int button : new int[]{R.id.payBtn, R.id.mobileRechargeBtn, R.id.konnectBtn}) {
            click(menu, button);
            assertEquals("Pas de Carte ou Mobile money !", message());
        }

        // The card is linked after the Menu was launched, and the same Menu instance now lets all
        // three buttons through. So the check follows the account at click time, and one linked
        // card is enough for all three.
        linkCard(account);
        click(menu, R.id.mobileRechargeBtn);
        assertTrue(dialog() instanceof PickMobileNetworks);
        click(menu, R.id.konnectBtn);
        assertTrue(dialog() instanceof KonnectModemInsertion);
        click(menu, R.id.payBtn);
        assertEquals(Pay.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
