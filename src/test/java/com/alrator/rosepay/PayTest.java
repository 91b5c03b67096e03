/*
 * Robolectric tests of the Pay activity, reached by scanning a code from the Menu or by opening a
 * payment link. scan() answers Pay's scanner request with a code, and confirmPassword() fills and
 * confirms the password dialog. result() waits for the result dialog, checks that no loader,
 * method choice or password dialog is still showing, and presses OK. The tests cover paying a bill
 * by card and by mobile money with a coupon, paying a merchant directly, an unknown code, and the
 * result address a link payment opens in the browser.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestBase {
    /** From Menu's pay button, the scanner returns the code. */
    private Activity scan(String code) throws Exception {
        Activity menu = launch();
        click(menu, R.id.payBtn);
        Activity pay = next(menu);
        // Pay starts the scanner for a result; that intent is kept so receiveResult can answer the
        // very same request.
        Intent scanner = shadowOf(pay).getNextStartedActivityForResult().intent;
        // Robolectric also records that start in the plain started-activity queue. Taking it off
        // here means a later read of that queue finds what Pay starts afterwards, not the scanner.
        shadowOf(pay).getNextStartedActivity();
        // Answers the scanner request with RESULT_OK and the code under the scanner's result
        // extra, as a completed scan would.
        shadowOf(pay).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", code));
        return pay;
    }

    /**
     * Fails unless the shown dialog is the password prompt. The dialog is returned so a refused
     * password can be retried on the same one.
     */
    private static Dialog confirmPassword(Dialog dialog, String password) {
        assertTrue(dialog instanceof ConfirmPassword);
        type(dialog, R.id.pass1, password);
        click(dialog, R.id.confirmBtn);
        return dialog;
    }

    /** Waits for the result dialog, checks that no other dialog stays, and presses OK. */
    private Activity result(final Activity pay, String amount) throws Exception {
        // The amount in the result dialog is the number followed by the currency code with no
        // space, as in 25000CDF.
        waitFor(() -> dialog() instanceof TransactionResultDialog);
        Dialog result = dialog();
        assertEquals(amount, text(result, R.id.transactionAmount));
        // Every dialog shown so far is walked: a loader, method choice or password dialog may have
        // appeared earlier, but none may still be showing once the result is up.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            boolean step = shown instanceof Loader || shown instanceof ChoosePaymentMethod || shown instanceof ConfirmPassword;
            assertFalse(step && shown.isShowing());
        }
        click(result, R.id.okBtn);
        // After OK, the activity Pay opens next is returned; the tests expect Menu.
        return next(pay);
    }

    @Test
    public void paysABillByCardWithItsElementsAndNotTwice() throws Exception {
        linkCard(account());
        final Activity pay = scan("BILL-0001");
        waitFor(() -> pay.findViewById(R.id.payBillBtn) != null);
        assertEquals("Kin Energie", text(pay, R.id.merchantName));
        // Amounts on the Pay screen end in Fc, while the result dialog shows the currency code
        // instead.
        assertEquals("25000Fc", text(pay, R.id.billAmount));
        assertEquals("500Fc", text(pay, R.id.fee));
        assertEquals(2, ((android.widget.LinearLayout) pay.findViewById(R.id.libelles)).getChildCount());

        click(pay, R.id.payBillBtn);
        confirmPassword(dialog(), PASSWORD);
        // With only a card linked, the password leads straight to the result; no payment method is
        // ever chosen.
        assertEquals(Menu.class, result(pay, "25000CDF").getClass());

        // A second scan of the same bill gets through to the result dialog but with the
        // already-paid message, so the bill is not paid twice.
        final Activity again = scan("BILL-0001");
        waitFor(() -> again.findViewById(R.id.payBillBtn) != null);
        click(again, R.id.payBillBtn);
        confirmPassword(dialog(), PASSWORD);
        waitFor(() -> dialog() instanceof TransactionResultDialog);
        assertEquals("Cette facture est déjà payée.", text(dialog(), R.id.transactionMsg));
    }

    @Test
    public void paysByMobileMoneyWithACouponAfterTheChoiceAndThePassword() throws Exception {
        UserAccount account = account();
        linkCard(account);
        linkMobileMoney(account);
        final Activity pay = scan("BILL-0001");
        waitFor(() -> pay.findViewById(R.id.payBillBtn) != null);

        // An unknown coupon only gives a message. A known one lowers the shown amount, here from
        // 25000 to 22500, a 10 percent cut.
        type(pay, R.id.coupon, "FAKE10");
        click(pay, R.id.checkCouponBtn);
        waitFor(() -> message().equals("Coupon invalide."));
        type(pay, R.id.coupon, "ROSE10");
        click(pay, R.id.checkCouponBtn);
        waitFor(() -> text(pay, R.id.billAmount).equals("22500Fc"));

        click(pay, R.id.payBillBtn);
        // A wrong password gives a message and leaves the same dialog showing, so the right
        // password can be typed into it.
        Dialog password = confirmPassword(dialog(), "wrong");
        assertEquals("Mot de passe incorrect !", message());
        assertTrue(password.isShowing());
        confirmPassword(password, PASSWORD);
        // With both a card and mobile money linked, the method choice appears only after the
        // password is accepted.
        assertTrue(dialog() instanceof ChoosePaymentMethod);
        click(dialog(), R.id.mobileMoneyMethod);

        waitFor(() -> dialog() instanceof MobileMoneyTransactionConfirmation);
        Dialog confirmation = dialog();
        // The confirmation button starts disabled and is pressed only after 15 seconds of
        // main-looper time have been idled.
        assertFalse(confirmation.findViewById(R.id.confirmBtn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        click(confirmation, R.id.confirmBtn);
        // Idles 61 more seconds of main-looper time, so anything Pay schedules on the looper
        // within that span has run before the result is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Menu.class, result(pay, "22500CDF").getClass());
        // The first transaction the test server recorded must read success once the confirmation
        // has gone through.
        assertEquals("success", server.transactions.get(0).getString("status"));
    }

    @Test
    public void paysAMerchantDirectly() throws Exception {
        account();
        // Mobile money is linked through a fresh UserAccount on the app context rather than the
        // object account() returned.
        linkMobileMoney(new UserAccount(context()));
        final Activity pay = scan("MRC-0001");
        waitFor(() -> pay.findViewById(R.id.confirmDirectTransactionBtn) != null);
        assertEquals("Rose Market", text(pay, R.id.merchantName));

        click(pay, R.id.confirmDirectTransactionBtn);
        // The missing-amount warning is read from the latest toast directly rather than through
        // message().
        assertEquals("Inserez le montant !", ShadowToast.getTextOfLatestToast());
        type(pay, R.id.amount, "1500");
        click(pay, R.id.confirmDirectTransactionBtn);
        confirmPassword(dialog(), PASSWORD);
        assertEquals(Menu.class, result(pay, "1500CDF").getClass());
    }

    @Test
    public void showsWhyAScannedCodeIsRefused() throws Exception {
        linkCard(account());
        scan("NOPE-0000");
        // The loader may have been shown while the code was looked up, but it must not stay on
        // screen after the message.
        waitFor(() -> message().equals("Code inconnu."));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof Loader && shown.isShowing());
        }
    }

    /** Opens the payment link, presses pay and gives the password. */
    private Activity payFromLink() throws Exception {
        // The link must resolve to Pay through the app's intent filters; Pay is then built from
        // that same intent, as the browser would open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/app-pay?p=LNK-0001"));
        assertEquals(Pay.class.getName(), context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        final Activity pay = Robolectric.buildActivity(Pay.class, link).setup().get();
        waitFor(() -> pay.findViewById(R.id.payBillBtn) != null);
        click(pay, R.id.payBillBtn);
        confirmPassword(dialog(), PASSWORD);
        return pay;
    }

    /** The address that the finished payment opens in the browser. */
    private static String resultAddress(final Activity pay) throws Exception {
        // The address is read only once Pay is finishing, from the next activity start Pay
        // recorded, whose data string is the address.
        waitFor(() -> pay.isFinishing());
        return shadowOf(pay).getNextStartedActivity().getDataString();
    }

    @Test
    public void paysFromALinkAndOpensTheResultAddress() throws Exception {
        UserAccount account = account();
        linkMobileMoney(account);
        Activity pay = payFromLink();
        waitFor(() -> dialog() instanceof MobileMoneyTransactionConfirmation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        click(dialog(), R.id.confirmBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The address carries the link reference as p and the outcome as s, 111 for this confirmed
        // mobile money payment.
        assertEquals("http://shop.example/payment/result?p=LNK-0001&s=111", resultAddress(pay));
    }

    @Test
    public void paysFromALinkByCardAndTellsTheLinkOfAFailure() throws Exception {
        linkCard(account());
        // The same link is paid twice by card. Only the second address differs, with s set to 000
        // instead of 111.
        assertEquals("http://shop.example/payment/result?p=LNK-0001&s=111", resultAddress(payFromLink()));
        assertEquals("http://shop.example/payment/result?p=LNK-0001&s=000", resultAddress(payFromLink()));
    }
}
