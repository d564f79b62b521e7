/*
 * Shows one note from the shared Globals note list for editing or read-only viewing, or starts a
 * blank one, and writes the whole database back when the note is saved or deleted. onCreate picks
 * the stored-note or new-note path by whether Globals.currentSelection indexes an existing note.
 * Each path installs text watchers that set isChanged and call invalidateOptionsMenu, and
 * onPrepareOptionsMenu reads that flag to enable Save, Cancel and Delete. Save and delete both
 * edit Globals.noteList in place and then call writeThread, whose background write reports through
 * a Handler that finishes the activity on success or shows the failure text. The state these steps
 * share lives in the isChanged, isSearch, isNew, threadIsRunning and textFontSize fields and in
 * Globals.
 */
package keynotes.Entry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

// Store or view a single note
public class NoteActivity extends BaseActivity {

    /**
     * Tag passed to every Log call in this class.
     */
    static final String LOG_TAG = "keynotes+.NoteActvty";

    /**
     * Application context, assigned in onCreate before newNote or existingNote run; the watchers,
     * dialogs, toasts and the write thread all read it, so it must be set before any of them.
     */
    Context context;
    TextView noteInfo;
    TextView noteDate;
    TextView noteTime;
    EditText noteTitle;
    EditText noteText;
    ImageView checkSave;
    EditText password;

    private ProgressBar spinner;

    /**
     * Note text size as a decimal string, taken from Globals.fontSize for a new note or from the
     * stored note's fontSize; the font dialog parses it with Float.valueOf, so it must hold a
     * number by the time that menu item is chosen.
     */
    String textFontSize = null;
    /**
     * Set by the watchers and by OK in the font dialog, and never reset in this class; it gates
     * Save and Cancel in the menu and decides whether Back saves or asks.
     */
    boolean isChanged = false;
    /**
     * Comes from the "activity_search" extra; with no extras it stays false and the note is
     * editable.
     */
    boolean isSearch = false;
    /**
     * True while the note has no stored entry; fixed in onCreate and used only to grey out Delete.
     */
    boolean isNew = true;

    /**
     * Raised by writeThread and cleared by the handler; onKeyDown swallows Back while it is true.
     */
    boolean threadIsRunning = false;
    /**
     * Top of the size seek bar, so the font dialog offers sizes 0 to 45.
     */
    final int FONTSTEPS = 45;


    public NoteActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Note Activity started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.note_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // With no extras, isSearch keeps its default false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isSearch = b.getBoolean("activity_search");
        }

        noteInfo = (TextView) findViewById(R.id.noteInfo);
        noteDate = (TextView) findViewById(R.id.noteDate);
        noteTime = (TextView) findViewById(R.id.noteTime);
        noteTitle = (EditText) findViewById(R.id.noteTitle);
        noteText = (EditText) findViewById(R.id.noteText);
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);

        // UI tuning
        noteInfo.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        noteInfo.setText(getString(R.string.lastChanged));
        noteTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Caps the note body at Globals.noteSize characters; the body watchers warn once the
        // length reaches that cap.
        noteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Globals.noteSize)});

        // Search results can be opened for viewing
        // Note is locked in search mode for edits and text selection
        if (isSearch){
            noteText.setFocusable(false);
            noteText.setLongClickable(false);
            noteTitle.setFocusable(false);
        }

        // Needed before the path choice below, because both paths read strings and formats through
        // this context.
        context = getApplicationContext();

        // List interface
        if (Globals.currentSelection >= 0 && Globals.currentSelection < Globals.noteCount){
            isNew = false;
            existingNote();
        } else {
            isNew = true;
            newNote();
        }
    }


    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Ignore Back key when thread writes stream
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (threadIsRunning) {
                return true;
            }
            // Unsaved changes either save, which finishes the activity through the handler, or ask
            // before discarding. In both cases the key is consumed here.
            if (isChanged){
                checkChanged();
                return true;
            }
        }
        // Other keys, and Back with nothing unsaved and no write running, get the default
        // handling, which closes the activity for Back.
        return super.onKeyDown(keyCode, event);
    }


    // Create popup menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_note, menu);
        // Icons in the overflow menu show only through this MenuBuilder setting; menus of another
        // class are left as they are.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return true;
    }


    // Set enabled/disabled items before menu opens
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disable save button in search mode
        if (isSearch){
            // Alpha 70 of 255 dims the icon to match the disabled state, and 255 restores it.
            MenuItem item = menu.findItem(R.id.menuSave);
            item.setEnabled(false);
            item.getIcon().setAlpha(70);
        } else {
            MenuItem item = menu.findItem(R.id.menuSave);
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        }

        // Grey out undo and save, when there are no changes
        if (isChanged) {
            // Save ends up enabled only when there are changes and the note is not a search
            // result. Example: isSearch true and isChanged true gives Cancel enabled and Save
            // disabled.
            MenuItem item = menu.findItem(R.id.menuCancel);
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
            // Save stays disabled in search mode
            item = menu.findItem(R.id.menuSave);
            item.setEnabled(!isSearch);
            item.getIcon().setAlpha(isSearch ? 70 : 255);
        } else {
            MenuItem item = menu.findItem(R.id.menuCancel);
            item.setEnabled(false);
            item.getIcon().setAlpha(70);
            item = menu.findItem(R.id.menuSave);
            item.setEnabled(false);
            item.getIcon().setAlpha(70);
        }
        // Disable delete menu, when new note is being created
        if (isNew){
            // Nothing in this method enables Delete again, so for a stored note it keeps the state
            // given by the menu resource.
            MenuItem item = menu.findItem(R.id.menuDelete);
            item.setEnabled(false);
            item.getIcon().setAlpha(70);
        }
        return true;
    }


    // Handle button/menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Save note to database, exit activity once the write has succeeded
            case R.id.menuSave:
                // saveNote sorts and writes even when nothing changed, so Save always ends in a
                // write.
                saveNote();
                return true;

            case  R.id.menuDelete:
                removeNote();
                return true;

            // Font dialog
            case  R.id.menuFont:
                // Custom Dialog
                final Dialog dialog = new Dialog(this, BaseActivity.getCurrentTheme());
                dialog.setContentView(R.layout.activity_font);
                dialog.setTitle(context.getString(R.string.selectFont));

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText loremIpsum = (EditText) dialog.findViewById(R.id.loremIpsum);
                final RadioGroup fontGroup = (RadioGroup) dialog.findViewById(R.id.typefaces);
                final RadioButton fontMono = (RadioButton) dialog.findViewById(R.id.fontMono);
                final RadioButton fontSerif = (RadioButton) dialog.findViewById(R.id.fontSerif);
                final RadioButton fontSansSerif = (RadioButton) dialog.findViewById(R.id.fontSansSerif);
                final SeekBar fontSize = (SeekBar) dialog.findViewById(R.id.fontSize);
                final TextView fontValue = (TextView) dialog.findViewById(R.id.fontValue);
                Button okButton = (Button) dialog.findViewById(R.id.buttonOK);
                Button cancelButton = (Button) dialog.findViewById(R.id.buttonCancel);

                fontSize.setMax(FONTSTEPS);
                // A fractional size is kept for the preview but truncated for the bar and label;
                // for example "14.5" previews at 14.5 and shows 14.
                float grootte = Float.valueOf(textFontSize);
                loremIpsum.setTextSize(grootte);
                int position = (int) grootte;
                fontSize.setProgress(position);
                fontValue.setText(Integer.toString(position));

                // Adjust checked fonttype
                if (noteText.getTypeface() == Typeface.MONOSPACE) {
                    loremIpsum.setTypeface(Typeface.MONOSPACE);
                    fontMono.setChecked(true);
                } else if (noteText.getTypeface() == Typeface.SERIF) {
                    loremIpsum.setTypeface(Typeface.SERIF);
                    fontSerif.setChecked(true);
                } else if (noteText.getTypeface() == Typeface.SANS_SERIF) {
                    loremIpsum.setTypeface(Typeface.SANS_SERIF);
                    fontSansSerif.setChecked(true);
                }

                // Listen to seek bar changes
                fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // setTextSize with one float argument uses scaled pixels, so the bar value
                        // maps directly to an sp size, and 0 gives invisible preview text.
                        loremIpsum.setTextSize(progress);
                        fontValue.setText(Integer.toString(progress));
                    }
                });

                // React on radio button changes
                fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // When selected, set new font
                        if (fontMono.isChecked()) {
                            loremIpsum.setTypeface(Typeface.MONOSPACE);
                        } else if (fontSerif.isChecked()) {
                            loremIpsum.setTypeface(Typeface.SERIF);
                        } else if (fontSansSerif.isChecked()) {
                            loremIpsum.setTypeface(Typeface.SANS_SERIF);
                        }
                    }
                });

                // Save settings when OK button is pushed
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no button is checked, this chain does nothing and only the size below
                        // is applied.
                        if (fontMono.isChecked()) {
                            noteText.setTypeface(Typeface.MONOSPACE);
                            Globals.typeFace = Typeface.MONOSPACE;
                            Globals.typeFaceName = Globals.MONOSPACE;
                        } else if (fontSerif.isChecked()) {
                            noteText.setTypeface(Typeface.SERIF);
                            Globals.typeFace = Typeface.SERIF;
                            Globals.typeFaceName = Globals.SERIF;
                        } else if (fontSansSerif.isChecked()) {
                            noteText.setTypeface(Typeface.SANS_SERIF);
                            Globals.typeFace = Typeface.SANS_SERIF;
                            Globals.typeFaceName = Globals.SANS_SERIF;
                        }

                        // OK also writes the size and typeface into Globals and persists the size,
                        // so later new notes use them; this note is saved with the chosen size.
                        // Setting isChanged makes Save available for the font change alone.
                        int grootte = fontSize.getProgress();
                        noteText.setTextSize(grootte);
                        textFontSize = String.valueOf(grootte);
                        Globals.fontSize = grootte;
                        // Stores the chosen size beyond this screen; typeface and typeFaceName are
                        // updated in Globals only in memory here.
                        Globals.saveFontSize(context);
                        // Global font settings have changed
                        isChanged = true;
                        invalidateOptionsMenu();

                        // Marks the info line with the changed text ahead of the last-changed
                        // label, as the watchers do.
                        noteInfo.setText(context.getString(R.string.text_changed) + context.getString(R.string.lastChanged));
                        dialog.dismiss();
                    }
                });

                // Cancel button
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
                return true;

            case R.id.menuExport:
                // After the warning, OK hands the title as subject and the body as text to any app
                // that accepts ACTION_SEND with the message/rfc822 type, through a chooser; if no
                // such app exists, a toast reports it.
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
                myAlertDialog.setTitle(R.string.warning);
                myAlertDialog.setMessage(context.getString(R.string.unsafeMail));
                myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_SUBJECT, noteTitle.getText().toString());
                        i.putExtra(Intent.EXTRA_TEXT, noteText.getText().toString());
                        try {
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                myAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "Send note cancelled.", Toast.LENGTH_SHORT).show();
                    }
                });
                myAlertDialog.show();
                return true;

            // Cancel any changes, exit activity
            case R.id.menuCancel:
                // onBackPressed is called directly, which skips onKeyDown, so unsaved edits are
                // dropped without the save-or-ask step of checkChanged.
                onBackPressed();
                return true;

            case R.id.menuPassword:
                // PasswordActivity is started with isNew false under request code 0.
                Intent myIntent = new Intent(this, PasswordActivity.class);
                myIntent.putExtra("isNew", false);
                startActivityForResult(myIntent, 0);
                return true;

            case android.R.id.home:
                // The Up arrow follows the same save-or-ask rule as the Back key.
                if (isChanged){
                    checkChanged();
                } else {
                    onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Note has been changed: save it, or ask before discarding the changes
    private void checkChanged(){
        // When Globals.backKey is "save", edits are written without asking; any other value shows
        // a dialog whose OK finishes without writing, while Cancel only closes the dialog and
        // keeps the edits on screen.
        if (Globals.backKey.equals("save")){
            saveNote();
        } else {
            // Note changed, ask user action
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(context.getString(R.string.looseChanges));
            alertDialog.setMessage(context.getString(R.string.looseChangesText));
            alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }
    }


    // Create a new note
    private void newNote(){
        // The body takes the typeface from Globals; textFontSize only seeds the font dialog here,
        // because the body's text size is left as the layout sets it.
        noteInfo.setText(context.getString(R.string.newNote));
        noteText.setTypeface(Globals.typeFace);
        noteTitle.requestFocus();
        textFontSize = String.valueOf(Globals.fontSize);

        // When title is changed, flag change and set menu focus
        noteTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The title flags a change only while it is not empty, so clearing the title alone
                // does not enable Save, while any body edit does.
                if (noteTitle.length() > 0){
                    isChanged = true;
                    invalidateOptionsMenu();
                    noteInfo.setText(context.getString(R.string.text_changed) + context.getString(R.string.lastChanged));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Check if maxSize is reached, issue warning
                if (noteText.length() >= Globals.noteSize){
                    // The toast repeats on every edit that leaves the body at the cap. Example:
                    // with noteSize 1000, each keystroke at 1000 characters shows it again.
                    Toast toast = Toast.makeText(context, context.getString(R.string.maxSizeReached), Toast.LENGTH_LONG);
                    toast.show();
                }
                isChanged = true;
                invalidateOptionsMenu();
                noteInfo.setText(context.getString(R.string.text_changed) + context.getString(R.string.lastChanged));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }


    // Display an existing note in edit mode
    private void existingNote(){
        // changeDate must hold epoch milliseconds as a decimal string; it is shown as separate
        // time and date in the device's own formats.
        long millis = Long.valueOf(Globals.noteList.get(Globals.currentSelection).changeDate);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        String dateTime = tf.format(cal.getTime());
        noteTime.setText(dateTime);
        dateTime = df.format(cal.getTime());
        noteDate.setText(dateTime);

        Globals.Notes note = Globals.noteList.get(Globals.currentSelection);
        // The text is loaded before any watcher is added below, so filling the fields does not set
        // isChanged.
        noteTitle.setText(note.title);
        noteText.setText(note.text);

        // Manage font and text sizes
        try {
            String typeFace = note.typeFace;
            textFontSize = note.fontSize;

            // A typeface name that is set but not recognised keeps the layout typeface, and the
            // stored size is still applied.
            if (typeFace.equals(Globals.MONOSPACE)) {
                noteText.setTypeface(Typeface.MONOSPACE);
            } else if (typeFace.equals(Globals.SERIF)) {
                noteText.setTypeface(Typeface.SERIF);
            } else if (typeFace.equals(Globals.SANS_SERIF)) {
                noteText.setTypeface(Typeface.SANS_SERIF);
            }
            // The stored size is read as scaled pixels. If the typeface or size field is missing
            // or unparsable, the catch switches the note to MONOSPACE, and the text size is not set.
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(textFontSize));

        } catch (Exception e) {
            noteText.setTypeface(Typeface.MONOSPACE);
        }

        // Unlike the new-note title watcher, this one flags any title edit, including clearing it.
        noteTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
                noteInfo.setText(context.getString(R.string.text_changed) + context.getString(R.string.lastChanged));
                invalidateOptionsMenu();
            }
        });


        // Flag text changes that are not caused by an orientation change
        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (noteText.length() >= Globals.noteSize){
                    Toast toast = Toast.makeText(context, context.getString(R.string.maxSizeReached), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check if change was triggered by screen orientation change
                if (start == 0 && before == count){
                    // Nothing to do when screen orientation changes
                    int orientation = getResources().getConfiguration().orientation;
                    if (orientation != Globals.orientation) {
                        // Orientation changed, remember new orientation
                        Globals.orientation = orientation;
                        return;
                    }
                }
                // Flag info field for changes
                noteInfo.setText(context.getString(R.string.text_changed) + context.getString(R.string.lastChanged));
                isChanged = true;
                invalidateOptionsMenu();
            }
        });
    }


    // Save note to database, after change
    private void saveNote(){
        // With no changes, the list is left as it is, but it is still sorted and written, and the
        // activity closes on success.
        if (isChanged) {
            // Only a selection exactly one past the last note appends a new entry; any other
            // selection updates that index.
            if (Globals.currentSelection == Globals.noteCount){
                Globals.Notes note = new Globals.Notes();
                // noteCount is raised together with the add below, so it stays equal to the list
                // size.
                Globals.noteCount++;
                Calendar cal = Calendar.getInstance();
                note.createDate = Long.toString(cal.getTimeInMillis());
                note.changeDate = note.createDate;
                if (noteTitle.getText().toString().length() > 0) {
                    note.title = noteTitle.getText().toString();
                } else {
                    // An empty title is replaced by a fixed prefix plus the creation time in
                    // milliseconds, so the note still gets a non-empty title.
                    note.title = "NoteActivity-" + note.createDate;
                }
                note.text = noteText.getText().toString();
                note.reserved1 = "reserved";
                note.reserved2 = "reserved";
                // Any typeface other than SERIF or SANS_SERIF, including the default one, is
                // stored as MONOSPACE.
                if (noteText.getTypeface() == Typeface.SERIF) {
                    note.typeFace = Globals.SERIF;
                } else if (noteText.getTypeface() == Typeface.SANS_SERIF) {
                    note.typeFace = Globals.SANS_SERIF;
                } else {
                    note.typeFace = Globals.MONOSPACE;
                }
                // A new note stores the global size; a stored note keeps textFontSize, and after
                // OK in the font dialog both hold the same value.
                note.fontSize = String.valueOf(Globals.fontSize);
                note.extra = "";
                Globals.noteList.add(note);
            } else {
                // The stored object is changed in place; set then writes the same object back at
                // its index.
                Globals.Notes note = Globals.noteList.get(Globals.currentSelection);
                note.title = noteTitle.getText().toString();
                note.text = noteText.getText().toString();
                Calendar cal = Calendar.getInstance();
                note.changeDate = Long.toString(cal.getTimeInMillis());
                if (noteText.getTypeface() == Typeface.SERIF){
                    note.typeFace = Globals.SERIF;
                } else if (noteText.getTypeface() == Typeface.SANS_SERIF) {
                    note.typeFace = Globals.SANS_SERIF;
                } else {
                    note.typeFace = Globals.MONOSPACE;
                }
                note.fontSize = textFontSize;
                Globals.noteList.set(Globals.currentSelection, note);
            }
        }
        // The spinner is shown before the write starts, and the handler hides it again.
        Globals.sortList();
        spinner.setVisibility(View.VISIBLE);
        writeThread();
    }


    // Write database in separate thread
    // Use separate handler/thread to avoid MainThread blocking
    private void writeThread(){

        // Both saveNote and removeNote end here, and the handler finishes the activity only when
        // the write succeeds.
        // While threadIsRunning is true, onKeyDown swallows Back and the window ignores
        // touches. The handler clears both, so every path through the thread must end by
        // sending a message. Both are set here, on the UI thread, before the thread starts.
        threadIsRunning = true;
        // FLAG_NOT_TOUCHABLE stops touch input, so the menu and note cannot be used while the
        // write runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Thread(new Runnable(){
            @Override
            public void run(){
                // The message carries a String in obj, which the handler casts and compares with
                // "success".
                Message myMessage = new Message();

                // Writes the whole database under Globals.databaseName off the UI thread; on
                // failure, Globals.logReason is added after a newline.
                if (FileIO.write(context, Globals.databaseName)) {
                    myMessage.obj = "success";
                } else {
                    myMessage.obj = "failed" + "\n" + Globals.logReason;
                }
                handler.sendMessage(myMessage);
            }
        }
        ).start();
    }


    // Process Handler message and
    // inform the UI thread when process ends
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            spinner.setVisibility(View.GONE);
            // The guards are cleared on both outcomes, so after a failure the user can edit again
            // and retry.
            threadIsRunning = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            if (result.equals("success")) {
                finish();
            } else {
                // The failed text, with its reason on the second line, is shown as a long toast,
                // and the activity stays open.
                Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    // Delete selected note from database, after change
    private void removeNote() {
        // Only when there is something to delete
        if (Globals.currentSelection >= 0 && Globals.currentSelection < Globals.noteList.size() && Globals.noteList.get(Globals.currentSelection).title != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(context.getString(R.string.removeNote));
            alertDialog.setMessage(context.getString(R.string.removeNoteText1) + Globals.noteList.get(Globals.currentSelection).title + context.getString(R.string.removeNoteText2));
            alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Globals.noteCount > 0) {
                        // a search filter keeps one flag per note
                        if (Globals.selectList.size() == Globals.noteCount) Globals.selectList.remove(Globals.currentSelection);
                        Globals.noteList.remove(Globals.currentSelection);
                        Globals.noteCount--;
                        // Keeps the selection in range after removal. Example: deleting index 2 of
                        // 3 notes leaves noteCount 2 and moves the selection to 1; deleting index
                        // 0 keeps 0; deleting the only note sets it to -1.
                        if (Globals.currentSelection >= Globals.noteCount) {
                            Globals.currentSelection = Globals.noteCount - 1;
                        }
                    }

                    // The write and the closing on success happen after every confirmed delete,
                    // even when noteCount was already 0.
                    spinner.setVisibility(View.VISIBLE);
                    writeThread();
                }
            });

            alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }


    // Return free space on storage
    private String freeSpace() {
        // Free bytes are available blocks times block size on the /data filesystem, computed in
        // long, then formatted by the platform Formatter into units such as MB.
        StatFs stat = new StatFs("/data");
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }


    // Make big numbers presentable
    public static String readableByteCount(long bytes, boolean si) {
        // si selects decimal units of 1000; otherwise binary units of 1024 with an "i" suffix are
        // used.
        int unit = si ? 1000 : 1024;
        // Sizes below one unit are shown unscaled, for example "999 B" with si.
        if (bytes < unit) return bytes + " B";
        // exp is the whole power of the unit that fits. Example: 1536 bytes with si false gives
        // exp 1, prefix "Ki" and "1.5 KiB"; with si true it gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator follows the device
        // setting.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
