/*
 * Robolectric tests for the backup and send paths, which start from the note list and go through
 * ExportActivity. notesIn opens a written .knb zip and checks its SHA-1 entry against the data
 * entry. It then decrypts the data stream with Crypto, using the external key-derivation iteration
 * count, and walks the fields in their fixed order, so any change in field count or order breaks
 * it. The two tests share the external "octet" folder, and the storage permission must be granted
 * before the export runs.
 */
package keynotes.Entry;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Steps {

    /** The user allows the app to write the backup folder. */
    static void allowStorage() {
        // Grants WRITE_EXTERNAL_STORAGE to the Robolectric application, as the user would at the
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "octet");
    }

    static byte[] entry(ZipFile zip, String name) throws Exception {
        // Copies one named zip entry into memory. read returns -1 at the end, which ends the loop.
        InputStream in = zip.getInputStream(zip.getEntry(name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** The notes in a backup, read back with its password: "title=text" each. */
    static String notesIn(File backup, String password) throws Exception {
        ZipFile zip = new ZipFile(backup);
        byte[] data = entry(zip, "keynotes.data");
        // The checksum entry holds one DataOutput UTF string with the lowercase hex SHA-1 of the
        // data entry. A mismatch fails the test before any decryption.
        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(data);
        String sum = new DataInputStream(new ByteArrayInputStream(entry(zip, "keynotes.sha1"))).readUTF();
        assertEquals(Crypto.toHex(sha1).toLowerCase(), sum);
        zip.close();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The data stream starts with the format version "3.0", then the key length as decimal
        // text.
        assertEquals("3.0", in.readUTF());
        int keyLength = Integer.parseInt(in.readUTF());
        // openDecrypt starts the cipher session that every following Crypto.decrypt call uses,
        // until closeDecrypt below. The backup is keyed with keygenIterationsExtern, not the logon
        // count.
        Crypto.openDecrypt(password, keyLength, in, Globals.keygenIterationsExtern);
        // The first encrypted field must decrypt to "challenge", so a wrong password fails here.
        assertEquals("challenge", Crypto.decrypt(in.readUTF()));
        // Six UTF fields are skipped without checking their values. The count must match the
        // writer, or the note count below is read from the wrong field.
        in.readUTF();
        in.readUTF();
        for (int i = 0; i < 4; i++) {
            in.readUTF();
        }
        StringBuilder notes = new StringBuilder();
        // The note count is decimal text. Each note is an encrypted title (UTF), the byte length
        // of its text as decimal text, that many raw encrypted bytes, then seven more UTF fields.
        // Two notes give for example "Groceries=milk and bread;Books=a novel;".
        for (int n = Integer.parseInt(in.readUTF()); n > 0; n--) {
            notes.append(Crypto.decrypt(in.readUTF())).append('=');
            byte[] text = new byte[Integer.parseInt(in.readUTF())];
            in.readFully(text);
            notes.append(new String(Crypto.decrypt(text), "UTF-8")).append(';');
            for (int i = 0; i < 7; i++) {
                in.readUTF();
            }
        }
        // Ends the session opened at 280, after every note field has been decrypted.
        Crypto.closeDecrypt();
        return notes.toString();
    }

    @Test
    public void backupWritesAnEncryptedZipWithItsChecksum() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread", "Books", "a novel");
        allowStorage();
        // A subfolder, an old backup and a .txt file are set up. Only the first two appear in the
        // list, after the ".." parent entry and in name order.
        assertTrue(new File(folder(), "older").mkdirs());
        assertTrue(new File(folder(), "old.knb").createNewFile());
        assertTrue(new File(folder(), "notes.txt").createNewFile());

        menu(list, R.id.menuBackup);
        ExportActivity export = follow(list);
        ListView files = (ListView) export.findViewById(R.id.filelist);
        assertEquals(3, files.getCount());
        assertEquals("..", ((File) files.getItemAtPosition(0)).getName());
        assertEquals("old.knb", ((File) files.getItemAtPosition(1)).getName());
        assertEquals("older", ((File) files.getItemAtPosition(2)).getName());

        type(export, R.id.backupFilename, "old");
        // Typing the name of an existing backup without ".knb" is enough to show the overwrite
        // warning.
        assertEquals(View.VISIBLE, export.findViewById(R.id.overwrite).getVisibility());
        type(export, R.id.backupFilename, "mybackup");
        assertEquals(View.INVISIBLE, export.findViewById(R.id.overwrite).getVisibility());
        type(export, R.id.backupPassword, "Backup&Key77");
        type(export, R.id.confirmBackupPassword, "Backup&Key78");
        menu(export, R.id.menuSave);
        // A mismatched confirmation is refused with a toast, and the screen stays open for
        // correction.
        assertEquals(export.getString(R.string.pwDontMatch), ShadowToast.getTextOfLatestToast());
        assertFalse(export.isFinishing());

        type(export, R.id.confirmBackupPassword, "Backup&Key77");
        menu(export, R.id.menuSave);
        awaitFinish(export);
        File backup = new File(folder(), "mybackup.knb");
        assertEquals("Groceries=milk and bread;Books=a novel;", notesIn(backup, "Backup&Key77"));
        // The intermediate data file is not left in the backup folder once it has been zipped.
        assertFalse(new File(folder(), "keynotes.data").exists());
        // A plain backup starts no other activity, unlike a send.
        assertEquals(null, shadowOf(export).getNextStartedActivity());
    }

    @Test
    public void sendHandsTheBackupToASendApp() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread");
        allowStorage();
        menu(list, R.id.menuSend);
        ExportActivity export = follow(list);
        ((CheckBox) export.findViewById(R.id.useLogonPassword)).setChecked(true);
        menu(export, R.id.menuSave);
        awaitFinish(export);

        // A send always writes this fixed file name in the same folder.
        File backup = new File(folder(), "Safenotes_export.knb");
        assertEquals("Groceries=milk and bread;", notesIn(backup, PASSWORD));
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent carries a file URI of the very backup that was just written.
        assertEquals(Uri.fromFile(backup), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
