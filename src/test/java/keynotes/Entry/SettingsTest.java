/*
 * Opens the settings screen from the note list and checks that every expected key is there and
 * what the theme and password limit start as. It then sets a dark theme and a limit of 3. A screen
 * opened afterwards uses the dark theme, and a relaunch reads the new limit.
 */
package keynotes.Entry;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Steps {

    /**
     * Resolves a colour that depends on the theme, so two screens' themes can be compared by
     * value.
     */
    static int green(android.app.Activity screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.theme_dependent_GREEN, value, true);
        return value.data;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsChangeTheThemeAndTheNumbersReadAtStart() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread");
        menu(list, R.id.menuPreferences);
        Preferences settings = follow(list);
        for (String key : new String[] {"theme", "fontsize", "backKey", "maxPasswords", "autoUnlock",
                "minStrength", "aesLength", "noteSize", "language"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertEquals("AppTheme", ((ListPreference) settings.findPreference("theme")).getValue());
        assertEquals("5", ((EditTextPreference) settings.findPreference("maxPasswords")).getText());

        // The colour is taken before the change, because a screen takes its theme when it is
        // created.
        int light = green(list);
        ((ListPreference) settings.findPreference("theme")).setValue("DarkTheme");
        ((EditTextPreference) settings.findPreference("maxPasswords")).setText("3");
        menu(list, R.id.menuAddNote);
        NoteActivity note = follow(list);
        assertEquals(R.style.DarkTheme, BaseActivity.getCurrentTheme());
        assertTrue(light != green(note));

        LogonActivity logon = follow(launch());
        // After one wrong try at a limit of 3, the status shows "(2 ".
        assertEquals(3, Globals.maxPasswords);
        type(logon, R.id.password, "wrong");
        tap(logon, R.id.open);
        assertTrue(LogonTest.text(logon, R.id.status).contains("(2 "));
    }
}
