/*
 * Checks the static rules directly, without driving screens. Crypto keeps one session at a time:
 * openEncrypt or openDecrypt starts it on a stream, encrypt and decrypt use it, and the matching
 * close call ends it. Password rates strength from 0 to 4 and fails before any password is set.
 * Globals.sortList orders the shared static noteList by the sort type and order fields in Globals.
 */
package keynotes.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.GeneralSecurityException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/** The rules that the jobs rest on: encryption, password strength and sorting. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Writes a session header, an encrypted string, an int length and the encrypted bytes into
     * memory. It returns a stream from the start, so openDecrypt reads the header first, in the
     * same order.
     */
    static DataInputStream encrypted(String password, int keyLength, String text, byte[] bytes) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        Crypto.openEncrypt(password, keyLength, out, 1000);
        out.writeUTF(Crypto.encrypt(text));
        byte[] cipher = Crypto.encrypt(bytes);
        // The length prefix lets the reader take exactly the encrypted bytes before decrypting
        // them as a whole.
        out.writeInt(cipher.length);
        out.write(cipher);
        Crypto.closeEncrypt();
        return new DataInputStream(new ByteArrayInputStream(file.toByteArray()));
    }

    @Test
    public void cryptoRoundTripAndRefusals() throws Exception {
        // Every accepted key length must round-trip, and "ü" checks that characters outside ASCII
        // survive.
        for (int keyLength : new int[] {128, 192, 256}) {
            DataInputStream in = encrypted("Pass#word1", keyLength, "challenge ü", new byte[] {1, 2, 3});
            // Decryption has to be opened with the same password, key length and last argument as
            // the writer used.
            Crypto.openDecrypt("Pass#word1", keyLength, in, 1000);
            assertEquals("challenge ü", Crypto.decrypt(in.readUTF()));
            byte[] cipher = new byte[in.readInt()];
            in.readFully(cipher);
            assertArrayEquals(new byte[] {1, 2, 3}, Crypto.decrypt(cipher));
            Crypto.closeDecrypt();
        }

        DataInputStream in = encrypted("Pass#word1", 128, "challenge", new byte[0]);
        // A wrong password passes if it gives either different text or a GeneralSecurityException.
        Crypto.openDecrypt("Pass#word2", 128, in, 1000);
        try {
            assertNotEquals("challenge", Crypto.decrypt(in.readUTF()));
        } catch (GeneralSecurityException expected) {
            // a wrong key mostly breaks the padding
        }
        Crypto.closeDecrypt();
        try {
            // After closeDecrypt there is no session, so decrypt must throw.
            Crypto.decrypt("00");
            fail("decrypted without an open session");
        } catch (GeneralSecurityException expected) {
        }
        try {
            // A key length other than 128, 192 or 256 is refused by openEncrypt with a
            // SecurityException.
            encrypted("Pass#word1", 100, "challenge", new byte[0]);
            fail("key length 100 accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void passwordStrengthLevels() {
        Globals.context = RuntimeEnvironment.getApplication();
        Password password = new Password();
        try {
            // Asking for strength before setPassword must throw.
            password.getPasswordStrength();
            fail("strength of a password never set");
        } catch (RuntimeException expected) {
        }
        // By length alone, 5 characters give 0, 6 to 8 give 1 and 9 give 2. "ABCDEFGHI1-" scores 2
        // but "Abcdefghi1-" scores 3, so lower-case letters count. A mix of 14 characters scores 3
        // and one of 15 scores 4.
        String[][] levels = {
                {"abcde", "0"}, {"abcdef", "1"}, {"abcdefgh", "1"}, {"abcdefghi", "2"},
                {"ABCDEFGHI1-", "2"}, {"Abcdefghi1-", "3"}, {"Abcdefghijkl1-", "3"}, {"Abcdefghijklm1-", "4"}};
        for (String[] level : levels) {
            password.setPassword(level[0]);
            // The password is the assert message, so a failure names its row.
            assertEquals(level[0], Integer.parseInt(level[1]), password.getPasswordStrength());
        }
        // The last row scored 4, which maps to the pwVeryStrong text.
        assertEquals(Globals.context.getString(R.string.pwVeryStrong), password.getPasswordStrengthText());
        // An empty password is rated at the top level, not at 0.
        password.setPassword("");
        assertEquals(Globals.VERY_STRONG, password.getPasswordStrength());
    }

    static Globals.Notes note(String title, String created, String changed) {
        Globals.Notes note = new Globals.Notes();
        note.title = title;
        note.createDate = created;
        note.changeDate = changed;
        return note;
    }

    /**
     * All three order fields get the same value, so only the type decides the result. The titles
     * are joined in their sorted order.
     */
    static String sorted(int type, int order) {
        Globals.sortType = type;
        Globals.sortOrderName = Globals.sortOrderCreate = Globals.sortOrderChanged = order;
        Globals.sortList();
        StringBuilder titles = new StringBuilder();
        for (Globals.Notes note : Globals.noteList) {
            titles.append(note.title);
        }
        return titles.toString();
    }

    @Test
    public void sortListByEachTypeAndOrder() {
        // noteList is static and shared with other tests, so it is cleared first.
        Globals.noteList.clear();
        Globals.noteList.add(note("b", "20", "100"));
        Globals.noteList.add(note("A", "3", "300"));
        Globals.noteList.add(note("c", "100", "200"));
        assertEquals("Abc", sorted(Globals.NAME, Globals.ASCENDING));
        assertEquals("cbA", sorted(Globals.NAME, Globals.DESCENDING));
        // Creation dates sort as numbers: 3, 20, 100 gives "Abc", whereas string order ("100" <
        // "20" < "3") would give "cbA".
        assertEquals("Abc", sorted(Globals.CREATE, Globals.ASCENDING));
        assertEquals("cbA", sorted(Globals.CREATE, Globals.DESCENDING));
        // Change dates 100, 200, 300 belong to b, c and A.
        assertEquals("bcA", sorted(Globals.CHANGED, Globals.ASCENDING));
        assertEquals("Acb", sorted(Globals.CHANGED, Globals.DESCENDING));
    }
}
