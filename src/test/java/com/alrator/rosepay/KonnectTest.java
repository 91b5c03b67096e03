/*
 * Robolectric test of the Konnect dialog from Menu. It checks the empty-field message and the
 * server's refusal of an unknown modem, then checks a known modem, pays it with the password and
 * finds the modem number in the server's transaction.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.app.Dialog;

import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KonnectTest extends AppTestBase {
    @Test
    public void paysAKnownModemAndRefusesAnUnknownOne() throws Exception {
        // With only mobile money linked, the chooser stays hidden and paying goes straight to the
        // password dialog.
        linkMobileMoney(account());
        Activity menu = launch();
        click(menu, R.id.konnectBtn);
        final Dialog konnect = dialog();
        click(konnect, R.id.checkModemBtn);
        assertEquals("Saisissez le numéro du modem !", message());

        type(konnect, R.id.modemNumber, "KN-999");
        click(konnect, R.id.checkModemBtn);
        // Sent by the stub server as a non-success reply and shown by PostRequest.
        waitFor(() -> message().equals("Modem inconnu."));

        type(konnect, R.id.modemNumber, "KN-100200");
        click(konnect, R.id.checkModemBtn);
        waitFor(() -> text(konnect, R.id.subscriber).equals("Jean Mukendi"));
        // The stub bills this modem 30 in USD, which the dialog shows as "30$".
        assertEquals("30$", text(konnect, R.id.amount));

        click(konnect, R.id.payBtn);
        // dialog() now returns the password dialog, the latest one shown.
        type(dialog(), R.id.pass1, PASSWORD);
        click(dialog(), R.id.confirmBtn);
        waitFor(() -> message().equals("Paiement Konnect effectué !"));
        // The payment posts the body filled by the check, so the recorded transaction keeps the
        // checked modem number.
        assertEquals("KN-100200", server.transactions.get(0).getString("modem_number"));
    }
}
