/*
 * Robolectric test of buying phone credit from the Menu. It picks Airtel in the recharge dialog
 * and checks that an oversized amount and a short phone number are refused. It then pays by card
 * after the method choice and password, and checks that the network name is what the test server
 * recorded.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.app.Dialog;
import android.widget.RadioButton;

import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends AppTestBase {
    @Test
    public void buysCreditAfterTheChoiceAndThePassword() throws Exception {
        UserAccount account = account();
        linkCard(account);
        linkMobileMoney(account);
        Activity menu = launch();
        click(menu, R.id.mobileRechargeBtn);
        ((RadioButton) dialog().findViewById(R.id.Airtel)).setChecked(true);
        // The recharge dialog is read after the radio button is checked, and its network label
        // follows that choice.
        Dialog recharge = dialog();
        assertEquals("Airtel", text(recharge, R.id.network));

        // An 11-digit amount is refused with the amount message before any phone number has been
        // typed.
        type(recharge, R.id.rechargeAmount, "99999999999");
        click(recharge, R.id.payMobileRechargeBtn);
        assertEquals("Le montant de la recharge.", message());
        type(recharge, R.id.rechargeAmount, "5000");
        // A 6-digit number is refused, while the 10-digit one typed next is accepted.
        type(recharge, R.id.phoneNumber, "097000");
        click(recharge, R.id.payMobileRechargeBtn);
        assertEquals("Numero de téléphone incorrect.", message());
        type(recharge, R.id.phoneNumber, "0970000000");
        click(recharge, R.id.payMobileRechargeBtn);
        assertTrue(dialog() instanceof ChoosePaymentMethod);
        click(dialog(), R.id.cardMethod);
        type(dialog(), R.id.pass1, PASSWORD);
        click(dialog(), R.id.confirmBtn);
        waitFor(() -> message().equals("Achat crédit effectué !"));
        assertEquals("Airtel", server.transactions.get(0).getString("merchant_name"));
    }
}
