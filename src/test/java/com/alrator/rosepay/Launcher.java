package com.alrator.rosepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: opens the manifest's launcher activity under Robolectric and prints
 * the screen that it reaches. With -Drosepay.login=PHONE:PASSWORD (an account on the server) it
 * logs in on that screen and starts the app again. Not part of the test suite: run it by name, as
 * the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Activity screen = launch();
        String login = System.getProperty("rosepay.login");
        if (login != null && screen instanceof Login) {
            ((TextView) screen.findViewById(R.id.phone)).setText(login.split(":")[0]);
            ((TextView) screen.findViewById(R.id.pass1)).setText(login.split(":")[1]);
            screen.findViewById(R.id.login).performClick();
            for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            launch();
        }
    }

    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity first = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(first).getNextStartedActivity();
        System.out.println(first.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName().substring(1));
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
