/*
 * Robolectric tests that run the account screens against the stub server. One walks from Login to
 * Register, checks the form's phone and password errors, then registers and expects Menu and a
 * stored account. The other logs in with a wrong password, then with the right one, and expects
 * the server's error, then Menu and the stored password, and then Menu directly on the next
 * launch.
 */
package com.alrator.rosepay;

import android.app.Activity;

import com.alrator.rosepay.backend.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
    /**
     * Fills every Register field, with PASSWORD as the first password, and submits; tests vary
     * only the phone and the confirmation.
     */
    private void fillRegister(Activity register, String phone, String pass2) {
        type(register, R.id.email, "ada@rose.cd");
        type(register, R.id.fullname, "Ada Kabila");
        type(register, R.id.phone, phone);
        type(register, R.id.pass1, PASSWORD);
        type(register, R.id.pass2, pass2);
        click(register, R.id.register);
    }

    @Test
    public void registersFromLoginChecksTheFormAndOpensMenu() throws Exception {
        Activity login = launch();
        click(login, R.id.register);
        final Activity register = next(login);
        assertEquals(Register.class, register.getClass());

        // Nine digits, so the 10-character phone check refuses the form before any request.
        fillRegister(register, "081234567", PASSWORD);
        assertEquals("Numéro de téléphone 10 chiffres !", message());
        fillRegister(register, PHONE, "other");
        assertEquals("Vos mots de passe ne correspondent pas !", message());

        fillRegister(register, PHONE, PASSWORD);
        // The request runs in the background; finishing is the sign that the reply was handled and
        // Menu was started.
        waitFor(() -> register.isFinishing());
        assertEquals(Menu.class, next(register).getClass());
        UserAccount account = new UserAccount(context());
        // A fresh stub server is started for each test, so the first registered account gets id 1.
        assertEquals(1, account.getUserAccountId());
        assertNotNull(account.getUserReferenceNumber());
        assertEquals(PASSWORD, account.getPassword());

        click(register, R.id.login);
        assertEquals(Login.class, next(register).getClass());
    }

    @Test
    public void logsInWithTheServersAccountAndShowsItsErrorOtherwise() throws Exception {
        account();
        // The account exists on the server but not on the device, so the launch routes to Login.
        context().getSharedPreferences("user_account", 0).edit().clear().commit();
        final Activity login = launch();
        assertEquals(Login.class, login.getClass());

        type(login, R.id.phone, PHONE);
        type(login, R.id.pass1, "wrong");
        click(login, R.id.login);
        // The text comes from the server's error reply, shown by Register's request handling.
        waitFor(() -> message().equals("Numéro de téléphone ou mot de passe incorrect."));
        assertFalse(login.isFinishing());

        type(login, R.id.pass1, PASSWORD);
        click(login, R.id.login);
        waitFor(() -> login.isFinishing());
        assertEquals(Menu.class, next(login).getClass());
        assertEquals(PASSWORD, new UserAccount(context()).getPassword());
        // With the account now stored, a new launch skips Login and goes straight to Menu.
        assertEquals(Menu.class, launch().getClass());
    }
}
