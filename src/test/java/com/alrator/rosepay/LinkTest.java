/*
 * Robolectric tests of linking a payment card and a mobile money account from the Menu. Each flow
 * first saves with a field missing and checks the French message. It then saves valid input and
 * waits for the form to finish. Finally it presses the same Menu button again to see the linked
 * details and checks that the change button leads back to the form. A third test checks that a
 * two-digit card number ends with the message "Carte invalide."
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTestBase {
    @Test
    public void linksACardShowsItMaskedAndChangesIt() throws Exception {
        account();
        // With no card linked yet, a ViewCard built on its own is expected to start a Menu as its
        // next activity.
        assertEquals(Menu.class, next(Robolectric.buildActivity(ViewCard.class).setup().get()).getClass());
        Activity menu = launch();
        click(menu, R.id.addCardBtn);
        final Activity addCard = next(menu);
        assertEquals(AddCard.class, addCard.getClass());

        type(addCard, R.id.cardNumber, "1234567890123456");
        type(addCard, R.id.expiry, "12/29");
        click(addCard, R.id.saveBtn);
        assertEquals("Saisissez le CVV !", message());
        type(addCard, R.id.cvv, "123");
        click(addCard, R.id.saveBtn);
        // waitFor polls until AddCard is finishing, so the Menu read next is the one it goes back
        // to after the save.
        waitFor(() -> addCard.isFinishing());

        menu = next(addCard);
        click(menu, R.id.addCardBtn);
        Activity viewCard = next(menu);
        // Once a card is linked, the same addCardBtn opens the card view instead of AddCard. The
        // 16-digit number shows its first three and last two digits with the 11 between masked.
        assertEquals("123***********56", text(viewCard, R.id.displayCardNumber));
        click(viewCard, R.id.changeCardBtn);
        assertEquals(AddCard.class, next(viewCard).getClass());
    }

    @Test
    public void linksMobileMoneyAndShowsIt() throws Exception {
        account();
        Activity menu = launch();
        click(menu, R.id.mobileMoney);
        final Activity add = next(menu);
        assertEquals(AddMobileMoney.class, add.getClass());

        ((RadioButton) add.findViewById(R.id.Vodacom)).setChecked(true);
        // A network picked but an empty number is refused with its own message.
        click(add, R.id.saveBtn);
        assertEquals("Saisissez votre numéro mobile money !", message());
        type(add, R.id.phoneNumber, "0810000000");
        click(add, R.id.saveBtn);
        waitFor(() -> add.isFinishing());

        menu = next(add);
        click(menu, R.id.mobileMoney);
        Activity view = next(menu);
        // The view reads back the label of the chosen network and the number exactly as typed,
        // without the masking the card number gets.
        assertEquals("Vodacom", text(view, R.id.mobileMoneyType));
        assertEquals("0810000000", text(view, R.id.displayMobileMoneyNumber));
        click(view, R.id.changeMobileMoneyBtn);
        assertEquals(AddMobileMoney.class, next(view).getClass());
    }

    @Test
    public void showsTheServersRefusal() throws Exception {
        account();
        Activity menu = launch();
        click(menu, R.id.addCardBtn);
        Activity addCard = next(menu);
        type(addCard, R.id.cardNumber, "12");
        type(addCard, R.id.expiry, "12/29");
        type(addCard, R.id.cvv, "123");
        click(addCard, R.id.saveBtn);
        // Expiry and CVV are valid here, so only the two-digit number can be refused; the test
        // ends once that message appears.
        waitFor(() -> message().equals("Carte invalide."));
    }
}
