/*
 * Robolectric check that the Scanner activity's first content view is a TextView reading
 * "Scanner". It also checks that exactly one receiver in the app answers the SMS_RECEIVED
 * broadcast.
 */
package com.alrator.rosepay;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @Test
    public void opensWithItsLayoutAndTheSmsReceiverIsDeclared() {
        Scanner scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        ViewGroup content = scanner.findViewById(android.R.id.content);
        assertEquals("Scanner", ((TextView) content.getChildAt(0)).getText().toString());
        // The receivers are matched against the intent's action, so a second receiver for
        // SMS_RECEIVED would break the count of 1.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).size());
    }
}
