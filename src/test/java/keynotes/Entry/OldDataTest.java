/*
 * Builds the data file "octet_keynotes" in two legacy layouts and checks that the app opens each
 * one and rewrites it in the current format. Both layouts share one body, written by oldFile
 * through a Field that decides how each value is encrypted. SESSION encrypts inside a Crypto
 * session that the caller opens before writing and closes after. EACH encrypts every value on its
 * own with AES under a key taken from the password. The two read tests end in
 * readsAndSavesAsCurrent, and the wrong-password test checks that a failed logon converts nothing.
 */
package keynotes.Entry;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Notes left by older versions in the file "octet_keynotes": format "2" (one cipher session after a
 * header) and the oldest format "1" (each field encrypted on its own with the password).
 */
@RunWith(RobolectricTestRunner.class)
public class OldDataTest extends Steps {

    /**
     * Both legacy files are encrypted under this password, and each logon in the tests uses it.
     */
    static final String OLD_PASSWORD = "Old&Notes42";

    /**
     * Lets one writer produce both layouts: text gives a string field and bytes gives the note
     * body.
     */
    interface Field {
        String text(String clear) throws Exception;
        byte[] bytes(byte[] clear) throws Exception;
    }

    /** Writes the file the way the old versions did; the note fields follow the legacy order. */
    static void oldFile(Field field, DataOutputStream out) throws Exception {
        // Nine header fields: i from 0 to 7 writes "reserved", and i = 8 writes "0" as the install
        // date.
        for (int i = 0; i < 9; i++) {
            out.writeUTF(field.text(i < 8 ? "reserved" : "0"));   // reserved0..7, installDate
        }
        // The sort type and the note count are written in clear, not through field.
        out.writeUTF("21");                                         // sort on change date
        // The count must match the two rows of notes below.
        out.writeUTF("2");
        String[][] notes = {{"Old one", "written long ago", "1000"}, {"Old two", "and still there", "2000"}};
        for (String[] note : notes) {
            out.writeUTF(field.text(note[0]));
            // The body is encrypted as raw bytes, and its length goes first as a decimal string so
            // a reader knows how many bytes to take.
            byte[] text = field.bytes(note[1].getBytes("UTF-8"));
            out.writeUTF(Integer.toString(text.length));
            out.write(text);
            // The created and changed dates are the same value, so the order by change date
            // matches the order of the rows.
            out.writeUTF(field.text(note[2]));      // created
            out.writeUTF(field.text("reserved"));
            out.writeUTF(field.text(note[2]));      // changed
            out.writeUTF(field.text("reserved"));
            // The test later expects typeFace "SERIF", the part before the semicolon.
            out.writeUTF(field.text("SERIF;12"));   // font
            out.writeUTF(field.text(""));           // extra
        }
        out.close();
    }

    /**
     * MODE_PRIVATE replaces any existing file in the app's private files, so each test starts with
     * only the file it writes.
     */
    static DataOutputStream file() throws Exception {
        return new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("octet_keynotes", Context.MODE_PRIVATE));
    }

    /**
     * In format 1 the encrypted challenge comes before the clear version marker "1".
     */
    static void oldestFile() throws Exception {
        DataOutputStream out = file();
        out.writeUTF(EACH.text("challenge"));
        out.writeUTF("1");
        oldFile(EACH, out);
    }

    /**
     * These calls only work while a Crypto encrypt session is open, as the version 2 test opens
     * one before oldFile.
     */
    static final Field SESSION = new Field() {
        public String text(String clear) throws Exception {
            return Crypto.encrypt(clear);
        }
        public byte[] bytes(byte[] clear) throws Exception {
            return Crypto.encrypt(clear);
        }
    };

    /**
     * The key is the first 16 bytes of the SHA-256 of OLD_PASSWORD, so this is AES-128. With PKCS5
     * padding, "reserved" (8 bytes) becomes one 16-byte block, which is 32 hex characters, and the
     * 16-byte "written long ago" gains a full padding block and becomes 32 bytes.
     */
    static final Field EACH = new Field() {
        public String text(String clear) throws Exception {
            return Crypto.toHex(bytes(clear.getBytes("UTF-8")));
        }
        public byte[] bytes(byte[] clear) throws Exception {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(OLD_PASSWORD.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(clear);
        }
    };

    /** Logon as an updated install finds it; the first save makes the current notebook. */
    void readsAndSavesAsCurrent(String version) throws Exception {
        EulaActivity eula = launch();
        // An existing data file makes the licence screen show the newVersion title.
        assertEquals(eula.getString(R.string.newVersion), ((android.widget.TextView) eula.findViewById(R.id.aboutTitle)).getText().toString());
        tap(eula, R.id.eulaAccept);
        LogonActivity logon = follow(eula);
        // Before logon the app reports the legacy version it found in the file.
        assertEquals(version, FileIO.getVersion(logon));
        NoteListActivity list = logon(logon, OLD_PASSWORD);
        assertEquals("Old one", NotesTest.rowTitle(list, 0));
        assertEquals("Old two", NotesTest.rowTitle(list, 1));
        assertEquals("written long ago", Globals.noteList.get(0).text);
        assertEquals("SERIF", Globals.noteList.get(0).typeFace);
        assertEquals(Globals.CHANGED, Globals.sortType);

        // Changing the sort saves the notebook, which writes octet_keynotes.default as version
        // "3.0".
        menu(list, R.id.sortTitle);
        assertTrue(list.getFileStreamPath("octet_keynotes.default").exists());
        assertEquals("3.0", FileIO.getVersion(list));
        // A relaunch reads the new file: the sort by name has been kept, and so has the second
        // note.
        list = logon(follow(launch()), OLD_PASSWORD);
        assertEquals(Globals.NAME, Globals.sortType);
        assertEquals("Old two", NotesTest.rowTitle(list, 1));
        assertEquals("and still there", Globals.noteList.get(1).text);
    }

    @Test
    public void version2NotesAreReadAndSavedAsCurrent() throws Exception {
        DataOutputStream out = file();
        out.writeUTF("2");
        // The session header goes right after the clear "2", and the challenge and body are then
        // encrypted inside it.
        Crypto.openEncrypt(OLD_PASSWORD, 128, out, 1000);
        out.writeUTF(Crypto.encrypt("challenge"));
        oldFile(SESSION, out);
        Crypto.closeEncrypt();
        readsAndSavesAsCurrent("2");
    }

    @Test
    public void version1NotesAreReadAndSavedAsCurrent() throws Exception {
        oldestFile();
        readsAndSavesAsCurrent("1");
    }

    @Test
    public void wrongPasswordOnAnOldFileIsAFailedAttempt() throws Exception {
        oldestFile();
        EulaActivity eula = launch();
        tap(eula, R.id.eulaAccept);
        LogonActivity logon = follow(eula);
        type(logon, R.id.password, "Not&The1");
        tap(logon, R.id.open);
        // With maxPasswords set to 5 in Steps, one failed try leaves 4, which the status shows as
        // "(4 ".
        assertEquals(1, Globals.attempts);
        assertTrue(LogonTest.text(logon, R.id.status).contains("(4 "));
        // A failed logon does not write the current file.
        assertFalse(logon.getFileStreamPath("octet_keynotes.default").exists());
    }
}
