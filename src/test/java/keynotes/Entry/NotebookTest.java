/*
 * Robolectric tests of NewBookActivity, which lists notebooks and adds, switches, renames and
 * deletes them. The helpers read the names shown in the list, click a book and answer its password
 * dialog, and confirm dialogs. The one test runs through the lifecycle in order, because each step
 * depends on which notebook Globals.databaseName names after the step before.
 */
package keynotes.Entry;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotebookTest extends Steps {

    /**
     * Each list row is a TextView holding the bare book name, such as "default".
     */
    static List<String> shown(NewBookActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.filelist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((TextView) row(list, i)).getText().toString());
        }
        return names;
    }

    /**
     * Sorted and joined with spaces, so the checks do not depend on list order; for example
     * "default work".
     */
    static String books(NewBookActivity screen) {
        List<String> names = shown(screen);
        Collections.sort(names);
        return String.join(" ", names);
    }

    static int position(NewBookActivity screen, String book) {
        // Returns -1 for a name that is not shown.
        return shown(screen).indexOf(book);
    }

    static boolean saveEnabled(NewBookActivity screen) {
        // Runs the looper first, so the menu state reflects the last text change.
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuSave).isEnabled();
    }

    /** Switch to a book from the list, with this password in the dialog. */
    static void switchTo(NewBookActivity screen, String book, String password) {
        ListView list = (ListView) screen.findViewById(R.id.filelist);
        int at = position(screen, book);
        // The click opens a password dialog. After OK the screen finishes whether the password was
        // right or wrong, as the "wrong" case below shows.
        list.performItemClick(row(list, at), at, at);
        AlertDialog ask = (AlertDialog) dialog();
        ((EditText) ask.findViewById(R.id.password)).setText(password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void notebooksAreAddedSwitchedRenamedAndDeleted() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread");
        // A bare "octet_keynotes" file is not listed, so only "default" is shown.
        assertTrue(list.getFileStreamPath("octet_keynotes").createNewFile());
        menu(list, R.id.menuAddBook);
        NewBookActivity screen = follow(list);
        assertEquals("default", books(screen));

        menu(screen, R.id.menuAddBook);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newbook).getVisibility());
        type(screen, R.id.backupPassword, "Work!Pass12");
        // A password alone is not enough; Save stays disabled until a name is given.
        assertFalse("Save without a name", saveEnabled(screen));
        type(screen, R.id.backupFilename, "default");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overwrite).getVisibility());
        type(screen, R.id.backupFilename, "work");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.overwrite).getVisibility());
        type(screen, R.id.backupPassword, "Work!Pass12");
        // Save is enabled only with both a name and a non-empty password, as clearing the password
        // next shows.
        assertTrue(saveEnabled(screen));
        type(screen, R.id.backupPassword, "");
        assertFalse(saveEnabled(screen));
        type(screen, R.id.backupPassword, "Work!Pass12");
        type(screen, R.id.confirmBackupPassword, "Work!Pass12");
        menu(screen, R.id.menuSave);
        awaitFinish(screen);
        // A new book is stored as "octet_keynotes." followed by its name.
        assertTrue(list.getFileStreamPath("octet_keynotes.work").exists());
        resume(list);

        menu(list, R.id.menuAddBook);
        screen = follow(list);
        assertEquals("default work", books(screen));
        switchTo(screen, "work", "wrong");
        // A wrong password leaves the current book, with its one note, in place.
        assertEquals("octet_keynotes.default", Globals.databaseName);
        assertEquals(1, Globals.noteList.size());

        menu(list, R.id.menuAddBook);
        screen = follow(list);
        switchTo(screen, "work", "Work!Pass12");
        assertEquals("octet_keynotes.work", Globals.databaseName);
        // The right password makes the new book current, and it starts empty.
        assertEquals(0, Globals.noteList.size());
        resume(list);
        assertEquals(0, list.noteList.getCount());

        menu(list, R.id.menuAddBook);
        screen = follow(list);
        contextMenu((ListView) screen.findViewById(R.id.filelist), position(screen, "work"), R.id.rename);
        editText(dialog().getWindow().getDecorView()).setText("job");
        confirm();
        // Renaming moves the file, and because "work" is the current book, databaseName follows
        // the new name.
        assertFalse(list.getFileStreamPath("octet_keynotes.work").exists());
        assertTrue(list.getFileStreamPath("octet_keynotes.job").exists());
        assertEquals("octet_keynotes.job", Globals.databaseName);

        menu(list, R.id.menuAddBook);
        screen = follow(list);
        assertEquals("default job", books(screen));
        contextMenu((ListView) screen.findViewById(R.id.filelist), position(screen, "job"), R.id.delete);
        // The current book cannot be deleted; the refusal is a toast, with no confirmation dialog.
        assertEquals(screen.getString(R.string.noCurrent), ShadowToast.getTextOfLatestToast());
        switchTo(screen, "default", PASSWORD);
        assertEquals(1, Globals.noteList.size());
        menu(list, R.id.menuAddBook);
        screen = follow(list);
        // Once another book is current, the delete is confirmed and the file removed.
        contextMenu((ListView) screen.findViewById(R.id.filelist), position(screen, "job"), R.id.delete);
        confirm();
        assertFalse(list.getFileStreamPath("octet_keynotes.job").exists());
    }

    /**
     * Depth-first search for the first EditText under a view, or null if there is none. It finds
     * the rename field inside the dialog's decor view.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
