/*
 * Robolectric tests of EulaActivity, the launch screen. On a first start it shows the licence:
 * accepting stores the version and opens LogonActivity, declining finishes with nothing started.
 * An older stored version shows the new-version notice with a single Ok button, and a current one
 * leads to logon.
 */
package keynotes.Entry;

import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Steps {

    @Test
    public void licenceOnFirstStart() {
        EulaActivity eula = launch();
        assertEquals(eula.getString(R.string.licenceTitle), ((TextView) eula.findViewById(R.id.aboutTitle)).getText().toString());
        assertEquals(eula.getString(R.string.licenceText), ((TextView) eula.findViewById(R.id.aboutText)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(eula);
        // The iteration count is stored as text, is at least 5120, and is already present before
        // the licence is accepted, while versionKey is written only on accept.
        assertTrue(Integer.parseInt(prefs.getString("keygenIterationsInt", "0")) >= 5120);
        assertFalse(prefs.contains("versionKey"));

        tap(eula, R.id.eulaAccept);
        // Accepting stores the current version string, which later launches compare against.
        assertEquals("KeyNotes 30", prefs.getString("versionKey", null));
        assertEquals(LogonActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());

        EulaActivity declined = launch();
        tap(declined, R.id.eulaDecline);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
    }

    @Test
    public void newVersionNoticeThenDirectLogon() {
        LogonActivity logon = firstRun(PASSWORD);
        // An older stored version makes the next launch show the notice instead of the licence.
        PreferenceManager.getDefaultSharedPreferences(logon).edit().putString("versionKey", "KeyNotes 29").commit();

        EulaActivity upgraded = launch();
        assertEquals(upgraded.getString(R.string.newVersion), ((TextView) upgraded.findViewById(R.id.aboutTitle)).getText().toString());
        assertEquals(upgraded.getString(R.string.newChanges), ((TextView) upgraded.findViewById(R.id.aboutText)).getText().toString());
        assertEquals(View.GONE, upgraded.findViewById(R.id.eulaDecline).getVisibility());
        assertEquals("Ok", ((Button) upgraded.findViewById(R.id.eulaAccept)).getText().toString());
        tap(upgraded, R.id.eulaAccept);
        assertTrue(follow(upgraded) instanceof LogonActivity);

        EulaActivity again = launch();
        // After Ok the stored version is current, so a further launch still leads to logon.
        assertTrue(follow(again) instanceof LogonActivity);
    }
}
