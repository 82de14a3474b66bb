/*
 * Checks that the app's launch path ends on the login screen and that this screen fills its fields
 * from the pin saved beforehand and from the app's version name.
 */
package com.valtavo.app;

import android.app.Activity;
import android.widget.TextView;

import com.valtavo.app.DB.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsStoredPinWithoutPrefixAndVersion() throws Exception {
        new DBHelper(org.robolectric.RuntimeEnvironment.getApplication()).updatePin("3751234567890123");
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof LoginActivity);
        // The saved 16-character pin is shown as its last 13 characters, with its first three
        // dropped.
        assertEquals("1234567890123", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("1.1", ((TextView) activity.findViewById(R.id.versoion)).getText().toString());
    }
}
