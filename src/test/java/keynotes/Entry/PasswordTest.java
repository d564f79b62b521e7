/*
 * Drives the password screen as a user would, through the helpers in Steps. A first password is
 * accepted only when it is confirmed and strong enough, and saving it writes an empty notebook in
 * version "3.0" that the logon screen then opens. A mismatch or a weak password brings up a toast
 * and leaves the screen open without writing. A password changed from the note list replaces the
 * old one for the next logon, and the notes are kept.
 */
package keynotes.Entry;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends Steps {

    @Test
    public void firstPasswordMakesAnEmptyNotebookThatOpens() {
        EulaActivity eula = launch();
        tap(eula, R.id.eulaAccept);
        LogonActivity logon = follow(eula);
        PasswordActivity screen = follow(logon);
        // With no notebook yet, the screen reached from logon creates the first one.
        assertTrue(screen.isNew);

        type(screen, R.id.password, PASSWORD);
        // The strength label updates as the field is typed, before any save.
        assertEquals(screen.getString(R.string.pwStrong), ((TextView) screen.findViewById(R.id.passwordStrength)).getText().toString());
        type(screen, R.id.confirmPassword, PASSWORD);
        type(screen, R.id.hint, "the usual one");
        menu(screen, R.id.menuSave);
        // The screen finishes only when the save was accepted.
        assertTrue(screen.isFinishing());
        assertTrue(screen.getFileStreamPath("octet_keynotes.default").exists());
        assertEquals("3.0", FileIO.getVersion(screen));

        // The password screen has closed above logon, so logon must be resumed before it is used.
        resume(logon);
        NoteListActivity list = logon(logon, PASSWORD);
        assertEquals(0, list.noteList.getCount());
        // The hint is stored with the notebook and comes back on logon.
        assertEquals("the usual one", Globals.hint);
    }

    @Test
    public void mismatchAndWeakPasswordsAreRefused() {
        EulaActivity eula = launch();
        tap(eula, R.id.eulaAccept);
        PasswordActivity screen = follow(follow(eula));

        type(screen, R.id.password, PASSWORD);
        type(screen, R.id.confirmPassword, PASSWORD + "x");
        menu(screen, R.id.menuSave);
        assertEquals(screen.getString(R.string.pwDontMatch), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.password, "abc");
        type(screen, R.id.confirmPassword, "abc");
        // "abc" is shorter than six characters, which RulesTest shows as level 0. That is below
        // the minStrength of 1 set in Steps, so the save is refused with pwTooWeak.
        assertEquals(screen.getString(R.string.pwVeryWeak), ((TextView) screen.findViewById(R.id.passwordStrength)).getText().toString());
        menu(screen, R.id.menuSave);
        assertEquals(screen.getString(R.string.pwTooWeak), ShadowToast.getTextOfLatestToast());

        assertFalse(screen.isFinishing());
        assertFalse(screen.getFileStreamPath("octet_keynotes.default").exists());
    }

    @Test
    public void changedPasswordIsTheNextLogon() throws InterruptedException {
        NoteListActivity list = notebookWith("Groceries", "milk and bread");
        menu(list, R.id.menuPassword);
        PasswordActivity screen = follow(list);
        // Opened from the note list, the screen changes an existing password instead of making a
        // new one.
        assertFalse(screen.isNew);
        type(screen, R.id.password, "Other$Pass99");
        type(screen, R.id.confirmPassword, "Other$Pass99");
        menu(screen, R.id.menuSave);
        assertTrue(screen.isFinishing());

        LogonActivity logon = follow(launch());
        type(logon, R.id.password, PASSWORD);
        tap(logon, R.id.open);
        // The old password now counts as one failed attempt.
        assertEquals(1, Globals.attempts);
        NoteListActivity reopened = logon(logon, "Other$Pass99");
        assertEquals(1, reopened.noteList.getCount());
        assertEquals("milk and bread", Globals.noteList.get(0).text);
    }
}
