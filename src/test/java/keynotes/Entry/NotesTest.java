/*
 * Robolectric tests of NoteActivity and the note list against the stored notebook. Most checks
 * call FileIO.read after an action, so they test what reached the encrypted file rather than only
 * what is in memory. The tests cover save, edit and delete, a save refused for lack of storage,
 * opening and removing from the list context menu, Back with unsaved changes under both Back
 * settings, the font dialog, and sending a note to another app.
 */
package keynotes.Entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest extends Steps {

    /**
     * Reads the title from the large text view of a row in the note list.
     */
    static String rowTitle(NoteListActivity list, int position) {
        return ((TextView) row(list.noteList, position).findViewById(R.id.noteListItemLarge)).getText().toString();
    }

    /**
     * Clicks a row and returns the NoteActivity that the click starts.
     */
    static NoteActivity open(Steps steps, NoteListActivity list, int position) {
        list.noteList.performItemClick(row(list.noteList, position), position, position);
        return steps.follow(list);
    }

    @Test
    public void noteIsSavedEditedAndDeleted() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread");
        assertEquals(1, list.noteList.getCount());
        assertEquals("Groceries", rowTitle(list, 0));
        assertFalse(((TextView) row(list.noteList, 0).findViewById(R.id.noteListDate)).getText().toString().isEmpty());
        File file = list.getFileStreamPath("octet_keynotes.default");
        // Decoding as ISO-8859-1 maps every byte to one char, so the absence of "milk" shows the
        // note text is not stored in clear.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("milk"));

        NoteActivity note = open(this, list, 0);
        assertEquals("milk and bread", ((EditText) note.findViewById(R.id.noteText)).getText().toString());
        type(note, R.id.noteText, "milk, bread and tea");
        menu(note, R.id.menuSave);
        awaitFinish(note);
        resume(list);
        // Reloading replaces Globals.noteList from the file, so the next check sees the saved
        // text.
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        assertEquals("milk, bread and tea", Globals.noteList.get(0).text);

        note = open(this, list, 0);
        menu(note, R.id.menuDelete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitFinish(note);
        resume(list);
        assertEquals(0, list.noteList.getCount());
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        // After the delete, the reloaded notebook counts no notes.
        assertEquals(0, Globals.noteCount);
    }

    @Test
    public void failedSaveKeepsTheNoteOpenAndTheSavedNotes() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk");
        menu(list, R.id.menuAddNote);
        NoteActivity note = follow(list);
        type(note, R.id.noteTitle, "Books");
        // Registers /data with 100 blocks and none free or available, so the save finds no room.
        ShadowStatFs.registerStats("/data", 100, 0, 0);
        menu(note, R.id.menuSave);
        // Waits up to 500 × 20 ms = 10 s while the progress bar is showing, letting the background
        // save end.
        for (int i = 0; i < 500 && note.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(note.isFinishing());
        // The failed save leaves the note open with its text and shows "failed" followed by the
        // storage message.
        assertEquals("failed\n" + note.getString(R.string.noStorage), ShadowToast.getTextOfLatestToast());
        // With room registered again, the same save goes through.
        ShadowStatFs.registerStats("/data", 100000, 100000, 100000);
        menu(note, R.id.menuSave);
        awaitFinish(note);

        // an error partway through a write leaves the saved notes as they were
        Globals.Notes broken = new Globals.Notes();
        broken.title = "Draft";
        broken.text = "no dates";
        Globals.noteList.add(broken);
        // The added note has a title and text but none of its other fields set, and the write
        // returns false. The reload then gives the two notes saved earlier, Groceries and Books,
        // without the draft.
        assertFalse(FileIO.write(list, "octet_keynotes.default"));
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        assertEquals(2, Globals.noteList.size());
    }

    @Test
    public void listContextMenuOpensAndRemoves() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk", "Books", "a novel");
        // The context menu's Open on row 1 shows the second note, "Books".
        contextMenu(list.noteList, 1, R.id.open);
        NoteActivity note = follow(list);
        assertEquals("Books", ((EditText) note.findViewById(R.id.noteTitle)).getText().toString());
        pressBack(note);
        assertTrue(note.isFinishing());
        resume(list);

        contextMenu(list.noteList, 0, R.id.remove);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.noteList.getCount());
        assertEquals("Books", rowTitle(list, 0));
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        assertEquals(1, Globals.noteList.size());
    }

    @Test
    public void untitledNoteAndBackWithUnsavedChanges() throws Exception {
        NoteListActivity list = notebookWith("", "no title here");
        // A note saved without a title gets a generated title beginning with "NoteActivity-".
        assertTrue(Globals.noteList.get(0).title.startsWith("NoteActivity-"));

        NoteActivity note = open(this, list, 0);
        type(note, R.id.noteText, "changed");
        pressBack(note);
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(ask.isShowing());
        assertFalse(note.isFinishing());
        // Confirming the dialog discards the change and closes the note, so the stored text stays
        // as before.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(note.isFinishing());
        assertEquals("no title here", Globals.noteList.get(0).text);

        // with the Back-key setting "save", Back saves the changes
        android.preference.PreferenceManager.getDefaultSharedPreferences(list).edit().putString("backKey", "save").commit();
        // A fresh launch and logon are needed for the new Back setting to be read.
        list = logon(follow(launch()), PASSWORD);
        note = open(this, list, 0);
        type(note, R.id.noteText, "changed");
        pressBack(note);
        awaitFinish(note);
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        assertEquals("changed", Globals.noteList.get(0).text);
    }

    @Test
    public void fontChosenInTheDialogIsSavedWithTheNote() throws Exception {
        NoteListActivity list = notebookWith("Poem", "roses are red");
        NoteActivity note = open(this, list, 0);
        menu(note, R.id.menuFont);
        Dialog font = dialog();
        ((RadioButton) font.findViewById(R.id.fontSerif)).setChecked(true);
        ((SeekBar) font.findViewById(R.id.fontSize)).setProgress(22);
        assertEquals("22", ((TextView) font.findViewById(R.id.fontValue)).getText().toString());
        font.findViewById(R.id.buttonOK).performClick();
        EditText text = (EditText) note.findViewById(R.id.noteText);
        assertEquals(Typeface.SERIF, text.getTypeface());
        assertEquals(22 * note.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);

        menu(note, R.id.menuSave);
        awaitFinish(note);
        assertTrue(FileIO.read(list, "octet_keynotes.default", PASSWORD));
        // The font choice is saved with the note as the strings "SERIF" and "22".
        assertEquals("SERIF", Globals.noteList.get(0).typeFace);
        assertEquals("22", Globals.noteList.get(0).fontSize);
    }

    @Test
    public void exportSendsTheNoteAfterTheWarning() throws Exception {
        NoteListActivity list = notebookWith("Poem", "roses are red");
        NoteActivity note = open(this, list, 0);
        menu(note, R.id.menuExport);
        AlertDialog warning = (AlertDialog) dialog();
        assertEquals(note.getString(R.string.unsafeMail), shadowOf(warning).getMessage().toString());
        // The send starts only after the warning is accepted, as a chooser wrapping ACTION_SEND
        // with the title as subject and the text as body.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent chooser = shadowOf(note).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Poem", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("roses are red", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
