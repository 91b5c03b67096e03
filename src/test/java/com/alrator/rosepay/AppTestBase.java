/*
 * Base for the app tests: each test gets its own stub server, loaded from the test data file, and
 * its address is set in the rosepay.server system property. Helpers register and link accounts
 * directly through ServerRequest, launch the splash screen and follow the activities it starts,
 * run the main looper until a condition holds or the background requests are done, and read, type
 * into and click views in activities or dialogs.
 */
package com.alrator.rosepay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrator.rosepay.backend.ServerApis;
import com.alrator.rosepay.backend.ServerRequest;
import com.alrator.rosepay.backend.UserAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server on a free port with the test data, and walks the app like a user. */
public abstract class AppTestBase {
    static final String PHONE = "0812345678";
    static final String PASSWORD = "secret";
    StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; the test data is read anew for each test, so no server
        // state carries over.
        server = StubServer.start(0, new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/test/resources/data.json")), "UTF-8")));
        // Cleared again in stopServer, so no test sees an address left by another.
        System.setProperty("rosepay.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("rosepay.server");
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers PHONE on the server and stores the account as Register does. */
    UserAccount account() throws Exception {
        JSONObject form = new JSONObject().put("email", "a@b.cd").put("fullname", "Ada Kabila").put("phone", PHONE).put("pass", PASSWORD);
        JSONObject response = new ServerRequest(ServerApis.registerAccount).post(form).getJSONObject("response");
        UserAccount account = new UserAccount(context());
        // The reply carries the id as a string, so it is parsed before being saved as an int.
        account.saveUserAccountId(Integer.parseInt(response.getString("user_account_id")));
        account.saveUserReferenceNumber(response.getString("user_reference_number"));
        account.savePassowrd(PASSWORD);
        return account;
    }

    void linkCard(UserAccount account) throws Exception {
        JSONObject card = new JSONObject().put("user_reference_number", account.getUserReferenceNumber())
                .put("card_number", "1234567890123456").put("expiry", "12/29").put("cvv", "123");
        // Only the reply's "card" object is stored, as AddCard does.
        account.new Card().saveCard(new ServerRequest(ServerApis.newCard).post(card).getJSONObject("response").getJSONObject("card"));
    }

    void linkMobileMoney(UserAccount account) throws Exception {
        new ServerRequest(ServerApis.linkMobileMoney).post(new JSONObject().put("user_reference_number", account.getUserReferenceNumber())
                .put("mobile_money_type", "Airtel").put("mobile_money_number", "0970000000"));
        // Stores the posted values, not values from the reply, as AddMobileMoney does.
        account.saveMobileMoneyType("Airtel");
        account.saveMobileMoneyNumber("0970000000");
    }

    /** Opens the launcher activity and follows its routing. */
    Activity launch() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Runs two seconds of queued main-looper work, so the splash screen's delayed routing
        // starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(splash);
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    Activity next(Activity from) {
        // Takes the last started intent off the shadow's queue, so each started activity can be
        // followed once; with none started, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Built with the intent, so the new activity sees its extras, such as bill_reference.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's requests go on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in total; each pass runs the main looper, then sleeps 5 ms so background
        // threads can get on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the requests started so far have answered and their replies are handled. */
    static void finishRequests() throws Exception {
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // AsyncTask's serial executor runs tasks one at a time in order, so this marker runs only
        // after every task queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // One more idle runs the onPostExecute callbacks that the finished tasks posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        return text(dialog(), R.id.message);
    }

    /** The view with that id in an activity or a dialog. */
    static View view(Object holder, int id) {
        return holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
    }

    /** The text of that view, or "" where there is no such view. */
    static String text(Object holder, int id) {
        TextView view = (TextView) view(holder, id);
        // A missing view gives "" instead of throwing, so waitFor conditions can be checked before
        // a dialog has its content.
        return view == null ? "" : view.getText().toString();
    }

    static void type(Object holder, int id, String text) {
        ((TextView) view(holder, id)).setText(text);
    }

    static void click(Object holder, int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails the test; the idle then runs the work the click queued on the main looper.
        assertTrue(view(holder, id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
