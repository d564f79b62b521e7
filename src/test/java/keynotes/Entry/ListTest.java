/*
 * Robolectric tests of sorting and searching in NoteListActivity. The sort test checks that each
 * sort key reverses on a second tap and that the chosen key and both directions survive a new
 * logon. The search test covers text, title and combined searches: two or more hits, and a search
 * with no hits, open a second filtered list with a subtitle; a single hit opens that note
 * directly.
 */
package keynotes.Entry;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends Steps {

    /**
     * Joins the visible row titles with commas and no trailing comma, so an empty list gives "".
     */
    static String titles(NoteListActivity list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.noteList.getCount(); i++) {
            shown.append(NotesTest.rowTitle(list, i)).append(i + 1 < list.noteList.getCount() ? "," : "");
        }
        return shown.toString();
    }

    @Test
    public void sortReordersReversesAndIsSaved() throws Exception {
        NoteListActivity list = notebookWith("b", "2", "A", "1", "c", "3");
        // Before any sort the notes show in the order they were created.
        assertEquals("b,A,c", titles(list));
        menu(list, R.id.sortTitle);
        assertEquals("A,b,c", titles(list));
        // A second tap on the same key reverses it, here from A,b,c to c,b,A.
        menu(list, R.id.sortTitle);
        assertEquals("c,b,A", titles(list));
        menu(list, R.id.sortCreate);
        assertEquals("b,A,c", titles(list));
        // The creation sort also flips on a repeat tap, from b,A,c to c,A,b.
        menu(list, R.id.sortCreate);
        assertEquals("c,A,b", titles(list));
        menu(list, R.id.sortChanged);
        assertEquals("b,A,c", titles(list));

        // After a relaunch and logon, the last key (changed) and the reversed state of both other
        // keys are restored.
        NoteListActivity reopened = logon(follow(launch()), PASSWORD);
        assertEquals(Globals.CHANGED, Globals.sortType);
        assertEquals(Globals.DESCENDING, Globals.sortOrderCreate);
        assertEquals(Globals.DESCENDING, Globals.sortOrderName);
        assertEquals("b,A,c", titles(reopened));
    }

    /**
     * Opens the search dialog, enters the text, picks one of the searchText, searchTitle or
     * searchBoth radio buttons, confirms, and lets the main looper run.
     */
    Dialog search(NoteListActivity list, String text, int where) {
        menu(list, R.id.menuSearch);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.textToSearch)).setText(text);
        ((RadioButton) dialog.findViewById(where)).setChecked(true);
        dialog.findViewById(R.id.buttonOK).performClick();
        idle();
        return dialog;
    }

    @Test
    public void searchShowsHitsOrOpensTheOnlyOne() throws Exception {
        NoteListActivity list = notebookWith("Groceries", "milk and bread", "Recipes", "Bread with MILK", "Books", "a novel");

        // "milk" also matches "Bread with MILK", so text search ignores case. Two hits open a new
        // filtered list.
        search(list, "milk", R.id.searchText);
        NoteListActivity hits = follow(list);
        assertEquals("Groceries,Recipes", titles(hits));
        TextView subTitle = (TextView) hits.findViewById(R.id.notesSubTitle);
        assertEquals(View.VISIBLE, subTitle.getVisibility());
        assertEquals(hits.getString(R.string.notesSubTitle) + "\"milk\"", subTitle.getText().toString());
        pressBack(hits);
        assertTrue(hits.isFinishing());
        resume(list);
        // Back from the hit list leaves the original list unfiltered and without a subtitle.
        assertEquals("Groceries,Recipes,Books", titles(list));
        assertEquals(View.GONE, list.findViewById(R.id.notesSubTitle).getVisibility());

        // A single hit opens the note directly, with its text not focusable.
        search(list, "NOVEL", R.id.searchText);
        NoteActivity note = follow(list);
        assertEquals("Books", ((EditText) note.findViewById(R.id.noteTitle)).getText().toString());
        assertFalse(note.findViewById(R.id.noteText).isFocusable());
        pressBack(note);
        resume(list);

        // A title search with no hits still opens an empty filtered list that shows the subtitle.
        search(list, "milk", R.id.searchTitle);
        hits = follow(list);
        assertEquals("", titles(hits));
        assertEquals(View.VISIBLE, hits.findViewById(R.id.notesSubTitle).getVisibility());
        pressBack(hits);
        // "ES" matches "Groceries" and "Recipes" in their titles despite the different case.
        search(list, "ES", R.id.searchTitle);
        assertEquals("Groceries,Recipes", titles(follow(list)));
        search(list, "bread", R.id.searchBoth);
        assertEquals("Groceries,Recipes", titles(follow(list)));
        search(list, "ok", R.id.searchBoth);
        assertEquals("Books", ((EditText) ((NoteActivity) follow(list)).findViewById(R.id.noteTitle)).getText().toString());
    }
}
