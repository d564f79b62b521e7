package keynotes.Entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does with the app, for the tests: start it from the launcher, follow each screen it
 * opens, type, tap and go back. Each test starts as a fresh install.
 */
abstract class Steps {

    static final String PASSWORD = "Secret#2024";

    /**
     * Each screen's controller is kept so that resume can later drive the lifecycle of a screen
     * started earlier.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void freshInstall() {
        // the device's free space, which StatFs reports as 0 under Robolectric until registered
        ShadowStatFs.registerStats("/data", 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the app's static state lives as long as its process: a fresh install starts without it
        BaseActivity.prefs = null;
        BasePreferenceActivity.prefs = null;
        Globals.password = new Password();
        Globals.noteList = new ArrayList<>();
        Globals.selectList.clear();
        Globals.noteCount = 0;
        Globals.currentSelection = -1;
        Globals.attempts = 0;
        Globals.timeLocked = 0;
        Globals.hint = null;
        Globals.searchFor = "";
        Globals.restartList = false;
        Globals.sortType = 2;
        Globals.sortOrderName = Globals.sortOrderCreate = Globals.sortOrderChanged = 0;
        // Tests that count the attempts left rely on 5 here.
        Globals.maxPasswords = 5;
        Globals.autoUnlock = 1;
        Globals.minStrength = 1;
        Globals.aesLength = 128;
        Globals.noteSize = 9999;
        Globals.fontSize = 15;
        Globals.typeFace = Typeface.MONOSPACE;
        Globals.theme = "AppTheme";
        Globals.backKey = "cancel";
        Globals.selectedFile = null;
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, so it is shown and ready for
        // input.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    EulaActivity launch() {
        return start(EulaActivity.class, null);
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        try {
            // The screen's class comes from the intent's component, and the same intent is passed
            // on so its extras reach the screen.
            return (T) start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Comes back to a screen after the one above it closed. */
    void resume(Activity screen) {
        // Replays what happens to a screen that was covered and then uncovered.
        screens.get(screen).pause().stop().restart().resume();
        idle();
    }

    static void idle() {
        // Runs the work posted to the main thread, so the results of a tap or menu item are
        // visible at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a screen that writes in the background to close: its spinner shows from the start
     * of the write until the result has been handled.
     */
    static void awaitFinish(Activity screen) throws InterruptedException {
        View spinner = screen.findViewById(R.id.progressBar1);
        // Waits up to 500 × 20 ms = 10 s. The write needs real time, and the main looper is idled
        // each round so its result is delivered.
        for (int i = 0; i < 500 && (!screen.isFinishing() || spinner.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(20);
            idle();
        }
        // The latest toast is put into the message to show why the screen stayed open.
        assertTrue(screen.getClass().getSimpleName() + " did not close: " + ShadowToast.getTextOfLatestToast(),
                screen.isFinishing() && spinner.getVisibility() != View.VISIBLE);
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void tap(Activity screen, int button) {
        screen.findViewById(button).performClick();
        idle();
    }

    static void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    static void pressBack(Activity screen) {
        // Activity acts on back only at the key-up, so both events are sent.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** A row of a list as it is shown. */
    static View row(ListView view, int position) {
        // A list has child rows only after measure and layout. getChildAt counts shown rows, so
        // the position must fit on 800 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position);
    }

    /** Long press on a row, then an item of the context menu. */
    static void contextMenu(ListView list, int position, int item) {
        assertTrue(list.showContextMenuForChild(row(list, position)));
        idle();
        // The context menu shows as a list dialog. Every row whose item id matches is clicked.
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Licence accepted, the first password made: back on the logon screen. */
    LogonActivity firstRun(String password) {
        EulaActivity eula = launch();
        tap(eula, R.id.eulaAccept);
        LogonActivity logon = follow(eula);
        PasswordActivity passwordScreen = follow(logon);
        type(passwordScreen, R.id.password, password);
        type(passwordScreen, R.id.confirmPassword, password);
        type(passwordScreen, R.id.hint, "the usual one");
        menu(passwordScreen, R.id.menuSave);
        // The password screen closes as soon as it saves, unlike a note, which needs awaitFinish.
        assertTrue(passwordScreen.isFinishing());
        resume(logon);
        return logon;
    }

    NoteListActivity logon(LogonActivity logon, String password) {
        type(logon, R.id.password, password);
        tap(logon, R.id.open);
        return follow(logon);
    }

    /** A new install with these notes (title, text, title, text, ...), shown in the list. */
    NoteListActivity notebookWith(String... titlesAndTexts) throws InterruptedException {
        NoteListActivity list = logon(firstRun(PASSWORD), PASSWORD);
        // Taken in pairs; an odd count throws on the last title.
        for (int i = 0; i < titlesAndTexts.length; i += 2) {
            addNote(list, titlesAndTexts[i], titlesAndTexts[i + 1]);
        }
        return list;
    }

    void addNote(NoteListActivity list, String title, String text) throws InterruptedException {
        menu(list, R.id.menuAddNote);
        NoteActivity note = follow(list);
        type(note, R.id.noteTitle, title);
        type(note, R.id.noteText, text);
        menu(note, R.id.menuSave);
        awaitFinish(note);
        // The list is resumed so it shows the saved note.
        resume(list);
    }
}
