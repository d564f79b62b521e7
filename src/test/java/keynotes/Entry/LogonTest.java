/*
 * Robolectric tests of LogonActivity's attempt counting and locking. Each wrong password lowers
 * the attempts shown in the status line, and the hint appears after the second failure. The fifth
 * wrong password locks the notes, and while locked even the right password is refused. The lock
 * can then only be closed, or reset when autoUnlock is "0". The lock opens once its stored time is
 * older than the autoUnlock wait, and maxPasswords "99" turns locking off. Settings are changed in
 * the shared preferences and take effect on the next launch.
 */
package keynotes.Entry;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogonTest extends Steps {

    static String text(LogonActivity logon, int id) {
        return ((TextView) logon.findViewById(id)).getText().toString();
    }

    /**
     * Each try uses a different wrong password, "wrong0", "wrong1" and so on.
     */
    void wrongPasswords(LogonActivity logon, int times) {
        for (int i = 0; i < times; i++) {
            type(logon, R.id.password, "wrong" + i);
            tap(logon, R.id.open);
        }
    }

    /** The launcher after a new setting, as the user starts the app again. */
    LogonActivity restartWith(String key, String value) {
        // One launch supplies a context for the preferences. commit writes synchronously, so the
        // second launch already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(launch()).edit().putString(key, value).commit();
        return follow(launch());
    }

    @Test
    public void logonOpensTheNotesOrSaysWhy() throws InterruptedException {
        notebookWith("Groceries", "milk and bread");
        LogonActivity logon = follow(launch());

        tap(logon, R.id.open);
        // An empty field only shows an error on the field and uses no attempt, since the first
        // wrong password still leaves 4.
        assertEquals(logon.getString(R.string.enterPassword), ((EditText) logon.findViewById(R.id.password)).getError().toString());

        wrongPasswords(logon, 1);
        assertTrue(text(logon, R.id.status), text(logon, R.id.status).contains("(4 " + logon.getString(R.string.attemptsLeft)));
        // No hint after one failure; it shows after the second.
        assertEquals("", text(logon, R.id.hint));
        wrongPasswords(logon, 1);
        assertTrue(text(logon, R.id.status).contains("(3 "));
        assertTrue(text(logon, R.id.hint).contains("the usual one"));

        NoteListActivity list = logon(logon, PASSWORD);
        assertEquals(1, list.noteList.getCount());
        assertEquals("Groceries", Globals.noteList.get(0).title);
        // A successful logon resets the attempt counter to 0.
        assertEquals(0, Globals.attempts);
    }

    @Test
    public void lockedAfterMaxPasswordsOffersCloseOrReset() {
        LogonActivity logon = firstRun(PASSWORD);
        wrongPasswords(logon, 4);
        // With the default limit, the fourth failure warns of the last attempt and the fifth
        // locks.
        assertTrue(text(logon, R.id.status).contains(logon.getString(R.string.lastAttempt)));
        wrongPasswords(logon, 1);
        assertTrue(text(logon, R.id.status).startsWith(logon.getString(R.string.notesLocked)));
        assertEquals(logon.getString(R.string.closeNotes), ((Button) logon.findViewById(R.id.open)).getText().toString());
        tap(logon, R.id.open);
        assertTrue(logon.isFinishing());

        // still locked with the right password; autoUnlock 0 offers the reset instead
        LogonActivity again = restartWith("autoUnlock", "0");
        type(again, R.id.password, PASSWORD);
        tap(again, R.id.open);
        assertEquals(again.getString(R.string.resetNotes), ((Button) again.findViewById(R.id.open)).getText().toString());
        assertEquals(again.getString(R.string.resetNotesWarning), text(again, R.id.hint));
        tap(again, R.id.open);
        assertTrue(again.isFinishing());
        // The reset deletes the notebook and the lock file, and afterwards the stored version
        // reads "0".
        assertFalse(again.getFileStreamPath("octet_keynotes.default").exists());
        assertFalse(again.getFileStreamPath("octet_keynotes_checklock").exists());
        assertEquals("0", FileIO.getVersion(again));
    }

    @Test
    public void maxPasswords99NeverLocks() {
        firstRun(PASSWORD);
        LogonActivity logon = restartWith("maxPasswords", "99");
        // Six failures are counted, but with a limit of 99 the status never shows the lock.
        wrongPasswords(logon, 6);
        assertEquals(6, Globals.attempts);
        assertFalse(text(logon, R.id.status).startsWith(logon.getString(R.string.notesLocked)));
        assertTrue(logon(logon, PASSWORD) instanceof NoteListActivity);
    }

    @Test
    public void lockOpensAfterTheAutoUnlockWait() throws Exception {
        LogonActivity logon = firstRun(PASSWORD);
        wrongPasswords(logon, 5);
        type(logon, R.id.password, PASSWORD);
        // While locked, even the correct password does not read the notebook.
        assertFalse(FileIO.read(logon, Globals.databaseName, PASSWORD));

        // the lock as it stands two minutes later (autoUnlock is 1 minute)
        DataOutputStream lock = new DataOutputStream(logon.openFileOutput("octet_keynotes_checklock", 0));
        // The lock file holds three UTF strings in this order: the attempt count, the hint, and
        // the time of locking in milliseconds as decimal text.
        lock.writeUTF("5");
        lock.writeUTF("the usual one");
        lock.writeUTF(Long.toString(System.currentTimeMillis() - 120000));
        lock.close();
        assertTrue(logon(follow(launch()), PASSWORD) instanceof NoteListActivity);
    }
}
