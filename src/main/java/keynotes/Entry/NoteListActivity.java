/*
 * Shows the notes held in Globals.noteList as a scrolling list, either all of them or only the
 * hits of the last search, and routes taps, long presses and options-menu items to other screens
 * or to in-place changes. Globals.selectList is the shared filter: a search fills it with one flag
 * per note, setNoteListContent shows only flagged rows when its size equals Globals.noteCount, and
 * the back key clears it. Each shown row keeps its note's index in the global list, so
 * getCurrentSelection can turn a row position back into Globals.currentSelection before openNote
 * or removeNote acts on that note. Sorting and removal change the global list, rebuild the rows
 * and then write the database through FileIO.
 */
package keynotes.Entry;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

//==============================================================================
public class NoteListActivity extends BaseActivity {
        
//==============================================================================
    final static public String LOG_TAG          = "keynotes+.notelist";  
    /**
     * Application context, set in onCreate and used for strings, toasts, date formats and FileIO
     * writes; it is null until onCreate has run.
     */
    Context context;

    ListView noteList;
    TextView status;
    TextView notesSubTitle;
    LinearLayout window;
    RelativeLayout layoutItem;
    /**
     * One map per shown row, with keys itemLarge (title), itemNumber (index in Globals.noteList)
     * and date; rebuilt by setNoteListContent and read back by getCurrentSelection, so its order
     * must match the adapter rows.
     */
    ArrayList<HashMap<String, String>> selectionList = new ArrayList<>();
    /**
     * Copied from Globals.theme in onCreate, so it records the theme the screen was built with.
     */
    String startTheme     = "";
    private ProgressBar spinner;

//==============================================================================
//  Start of activity
//==============================================================================
    @Override protected void onCreate (Bundle savedInstanceState) {
        
        super .onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_list);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.notelist_toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_note_list));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        status          = (TextView) findViewById(R.id.status);
        notesSubTitle   = (TextView) findViewById(R.id.notesSubTitle);
        noteList        = (ListView) findViewById(R.id.noteList);
        layoutItem      = (RelativeLayout) findViewById(R.id.noteListItem);

        // Must be set before setNoteListContent runs, because that method formats dates and reads
        // strings through it.
        context         = getApplicationContext();

        noteList .setOnItemClickListener        (noteListListener);
        noteList .setItemsCanFocus              (true);
        noteList .setChoiceMode                 (ListView.CHOICE_MODE_SINGLE);
        startTheme  = Globals.theme;

        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);

        // true scrolls to the first row; the list has to be filled before the emptiness check
        // below reads getCount.
        setNoteListContent(true);
        // A long press on a row now goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(noteList);
        
        //++++++++++++++++
        if (noteList.getCount() == 0) {
        //----------------
            
            CharSequence text   = context.getString(R.string.addNewNote);
            // An empty list gets a hint to add a note; this also happens when a search found no
            // hits, since the filtered list is empty too.
            Toast toast         = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast               .show();

        //++++++++++++++++
        } else {
            // A negative selection becomes the first note so later actions have a valid index into
            // Globals.noteList.
            if (Globals.currentSelection < 0) {
                Globals.currentSelection = 0;
            }
        }
        //----------------

    } //onCreate
    
//==============================================================================
//  Called when the up button on the toolbar is pushed.
//==============================================================================
    public boolean onSupportNavigateUp() {
        // The toolbar Up arrow takes the same path as the system back action.
        this.onBackPressed();
        return true;
    }

//==============================================================================
//==============================================================================
    @Override public void onRestart() {
        // Rebuilds the rows on return from another screen, where notes may have been added, edited
        // or removed; false keeps the scroll at the current note instead of the top.
        setNoteListContent(false);
        super .onRestart();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        
        // A one-shot request: the flag is cleared before recreate so the rebuilt screen's own
        // onResume does not rebuild again; recreate needs API 11 (Honeycomb), so older systems
        // keep the current screen.
        if (Globals.restartList) {
            Globals.restartList = false;
            if (Globals.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                recreate();
            }
        }
        super .onResume();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing the filter here means the list screen underneath, which rebuilds in
            // onRestart, shows every note again.
            Globals.selectList.clear();
        }
        return super .onKeyDown(keyCode, event);
    }

//==============================================================================
//  Menu creation
//==============================================================================
@Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_options_notelist, menu);
    // Returning true makes the inflated menu visible.
    return true;
}

//  Add these lines to show the icons in the toolbar
@Override
protected boolean onPrepareOptionsPanel(View view, Menu menu) {
    // Only the appcompat MenuBuilder is handled; its non-public setOptionalIconsVisible is called
    // by reflection so overflow items show their icons, and any failure is only logged, leaving
    // the menu without icons.
    if (menu != null && menu.getClass().equals(MenuBuilder.class)) {
        try {
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "onPrepareOptionsPanel...unable to set icons for settings menu", e);
        }
    }

    return super .onPrepareOptionsPanel(view, menu);
}

//==============================================================================
//  Menu items selected from the options menu
//==============================================================================
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean sendExportByMail = false;
        // sendExportByMail stays false in every case except menuSend, so the backup case passes
        // false to the export screen.
        switch (item.getItemId()) {
            case R.id.menuSend: {
                
                sendExportByMail = true;
                // Same folder the backup case uses, on external storage; mkdirs creates it when
                // absent.
                String path = Environment.getExternalStorageDirectory().getPath() + "/octet";
                // the export folder, as Backup makes it
                new File(path).mkdirs();
                //*** Choose export app and send/save
                Intent myIntent = new Intent(this, ExportActivity.class);
                myIntent.putExtra("folder", path);
                myIntent.putExtra("file", "Safenotes_export");
                myIntent.putExtra("sendExport", sendExportByMail);
                // Request code 0 is used for every screen this activity starts for a result.
                startActivityForResult(myIntent, 0);
                //------------------------------
                return true;
            }

            case R.id.menuAddBook:
                // addNotebook reports true in all outcomes, marking the item as handled.
                return addNotebook();

            case R.id.menuAddNote:
                addNote();
                return true;


//==============================================================================
//  Search
//==============================================================================
    case R.id.menuSearch: {
        // The search dialog is built afresh each time; the text box starts with the previous
        // query, fully selected so typing replaces it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_search);
        dialog.setTitle(context.getString(R.string.selSearch));
        // Setting the window width attribute to MATCH_PARENT makes the dialog span the screen.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        final Button  okButton      = (Button)dialog.findViewById(R.id.buttonOK);
        final  Button cancelButton  = (Button)dialog.findViewById(R.id.buttonCancel);

        final RadioButton searchTitle = (RadioButton) dialog.findViewById(R.id.searchTitle);
        final RadioButton searchText  = (RadioButton) dialog.findViewById(R.id.searchText);
        final RadioButton searchBoth  = (RadioButton) dialog.findViewById(R.id.searchBoth);

        final EditText textToSearch   = (EditText) dialog.findViewById(R.id.textToSearch);
        textToSearch.setText(Globals.searchFor);
        textToSearch.selectAll();

        //  Show soft keyboard when the edit text box is selected.
        InputMethodManager im = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once so the query can be typed without tapping the
        // box.
        im.showSoftInput(textToSearch, InputMethodManager.SHOW_FORCED);

        // Text-only search is the scope each time the dialog opens, whatever was chosen last time.
        searchText.setChecked(true);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Every note gets exactly one true or false entry in order, so selectList.size()
                // equals noteCount after a search; setNoteListContent relies on that to treat the
                // list as a filter.
                int selectCount = 0;
                int found = -1;
                Globals.selectList.clear();
                // The query is trimmed; a blank query skips the search and only closes the dialog,
                // with selectList already cleared so no filter remains.
                Globals.searchFor = textToSearch.getText().toString().trim();
                if (Globals.searchFor.length() > 0) {
                    for (int i = 0; i < Globals.noteList.size(); i++) {
                        // Matching is a case-insensitive substring test, e.g. the query "Shop"
                        // matches the title "weekly shopping"; only the checked scope's branch can
                        // add true, so each note adds exactly one flag.
                        if (searchTitle.isChecked() && Globals.noteList.get(i).title.toLowerCase()
                                .contains(Globals.searchFor.toLowerCase())) {
                            Globals.selectList.add(true);
                            selectCount++;
                            found = i;
                        } else if (searchText.isChecked() && Globals.noteList.get(i).text.toLowerCase()
                                .contains(Globals.searchFor.toLowerCase())) {
                            Globals.selectList.add(true);
                            selectCount++;
                            found = i;
                        } else if (searchBoth.isChecked() && (Globals.noteList.get(i).title.toLowerCase()
                                .contains(Globals.searchFor.toLowerCase()) ||
                                Globals.noteList.get(i).text.toLowerCase()
                                        .contains(Globals.searchFor.toLowerCase()))) {
                            Globals.selectList.add(true);
                            selectCount++;
                            found = i;
                        } else {
                            Globals.selectList.add(false);
                        }
                    }
                    // A single hit opens that note directly and clears the hits; zero or several
                    // hits open another note list, which shows just the hits of the multi-entry
                    // selectList.
                    if (selectCount == 1) {
                        Globals.selectList.clear();
                        // found holds the index of the last hit, which with one hit is that note.
                        Globals.currentSelection = found;
                        Intent myIntent = new Intent(NoteListActivity.this, NoteActivity.class);
                        // Passes activity_search as true, unlike openNote and addNote, which pass
                        // false.
                        myIntent.putExtra("activity_search", true);
                        startActivity(myIntent);
                    } else {
                        // A new instance of this screen is stacked on top; its onCreate sees
                        // selectList sized to noteCount and shows only the hits, an empty list
                        // when there were none.
                        Intent myIntent = new Intent(NoteListActivity.this, NoteListActivity.class);
                        startActivity(myIntent);
                    }
                }
                // The dialog closes in every outcome, after any screen has been started.
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }

//==============================================================================
//  Sort
//==============================================================================
case R.id.sortTitle:
    // Choosing the sort that is already active flips its direction; choosing
    // another sort switches to it and keeps that sort's last direction.
    if (Globals.sortType == Globals.NAME) {
        if (Globals.sortOrderName == Globals.DESCENDING)
            Globals.sortOrderName = Globals.ASCENDING;
        else
            Globals.sortOrderName = Globals.DESCENDING;
    } else
        Globals.sortType = Globals.NAME;

    // The global list is reordered in place, the rows are rebuilt from the top and the database is
    // written through FileIO.
    Globals.sortList();
    setNoteListContent(true);
    FileIO.write(context, Globals.databaseName);
    return true;

case R.id.sortCreate:
    // Same toggle as the title sort, applied to the creation-date order.
    if (Globals.sortType == Globals.CREATE) {
        if (Globals.sortOrderCreate == Globals.DESCENDING)
            Globals.sortOrderCreate = Globals.ASCENDING;
        else
            Globals.sortOrderCreate = Globals.DESCENDING;
    } else
        Globals.sortType = Globals.CREATE;

    Globals.sortList();
    setNoteListContent(true);
    FileIO.write(context, Globals.databaseName);
    return true;

case R.id.sortChanged:
    // Same toggle again, applied to the last-change order.
    if (Globals.sortType == Globals.CHANGED) {
        if (Globals.sortOrderChanged == Globals.DESCENDING)
            Globals.sortOrderChanged = Globals.ASCENDING;
        else
            Globals.sortOrderChanged = Globals.DESCENDING;
    } else
        Globals.sortType = Globals.CHANGED;

    Globals.sortList();
    setNoteListContent(true);
    FileIO.write(context, Globals.databaseName);
    return true;

//==============================================================================
//  Backup/restore
//==============================================================================
case R.id.menuBackup:
    try {
        //*** Create export folder
        String path = Environment.getExternalStorageDirectory().getPath() + "/octet";
        File file = new File(path);
        // Unlike menuSend, a folder that is absent and cannot be created stops here with a toast,
        // and the export screen is not opened.
        if (!file.exists() && !file.mkdirs()) {
            CharSequence text = context.getString(R.string.noDirectoryMade) + "'/octet'";
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
            return true;
        }
        Intent myIntent = new Intent(this, ExportActivity.class);
        myIntent.putExtra("folder", path);
        myIntent.putExtra("file", "Safenotes_export");
        // sendExport is false here, the one extra the menuSend case sets differently.
        myIntent.putExtra("sendExport", sendExportByMail);
        startActivityForResult(myIntent, 0);

    } catch (Exception e) {
        // Any exception is logged and its message shown; the item is still reported as handled.
        Log.e(LOG_TAG,"notelist", e);
        Toast toast =
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
        toast.show();
    }
    return true;

//==============================================================================
//  Password
//==============================================================================

case R.id.menuPassword: {
    Intent myIntent = new Intent(this, PasswordActivity.class);
    // Starts the password screen with its isNew extra set to false.
    myIntent.putExtra("isNew", false);
    startActivityForResult(myIntent, 0);
    return true;
}

//==============================================================================
//  Settings
//==============================================================================
case R.id.menuPreferences: {
    Intent prefIntent = new Intent(this, Preferences.class);
    startActivity(prefIntent);
    // recreate runs right after the settings screen is started, not when it closes; below API 11
    // (Honeycomb) this screen is not rebuilt.
    if (Globals.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
        recreate();
    }
    return true;
}

default:
    // Ids not matched above, such as the Up arrow, go to the base class.
    return super .onOptionsItemSelected(item);
}

}


//****************************************************************************
//  Context menu
//****************************************************************************
@Override public void onCreateContextMenu (ContextMenu menu,
                                           View v,
                                           ContextMenuInfo menuInfo) {
    
    AdapterContextMenuInfo info;

    //  Removes the items from the menu by the ids.
    menu .removeItem(android.R.id.switchInputMethod);
    // These platform text-editing entries are dropped from the menu before the note entries are
    // added.
    menu .removeItem(android.R.id.selectAll);
    menu .removeItem(android.R.id.startSelectingText);
    menu .removeItem(android.R.id.stopSelectingText);
    menu .removeItem(android.R.id.copy);
    menu .removeItem(android.R.id.addToDictionary);

    MenuInflater inflater = getMenuInflater();

    //++++++++++++++++++++++++
    if (Globals.noteCount > 0) {
    //------------------------
        inflater.inflate (R.menu.menu_popup_note, menu);
    //++++++++++++++++++++++++
    } else {
    //------------------------
        inflater.inflate (R.menu.menu_note_empty, menu);
    //++++++++++++++++++++++++
    }
    //------------------------

    //Get the view that invoked this menu
    if (v.getId() == R.id.noteList) {
        // The long-pressed row is mapped to its note index now, because open and remove act on
        // Globals.currentSelection when an item is picked later.
        info = (AdapterContextMenuInfo)menuInfo;
        Globals.currentSelection = getCurrentSelection(info.position);
    }

    super.onCreateContextMenu(menu, v, menuInfo);
}

//==============================================================================
//  Context menu items selected
//==============================================================================
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Both actions depend on Globals.currentSelection set in onCreateContextMenu; any other id
        // goes to the base class.
        switch(item.getItemId()) {
        case R.id.open:
            openNote();
            break;
        
        case R.id.remove:
            removeNote();
            break;
        
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

//==============================================================================
//  Delete the current note from the screen and database
//==============================================================================
    private void deleteCurrentNote() {
        
        // Removes only the in-memory note; callers rebuild the rows and write the database
        // afterwards.
        if (Globals.noteCount>0) {
            // currentSelection must be a valid index into noteList; after removal it is clamped to
            // the new last note, becoming -1 when the list empties. A search filter keeps one flag
            // per note.
            if (Globals.selectList.size() == Globals.noteCount) Globals.selectList.remove(Globals.currentSelection);
            Globals.noteList .remove(Globals.currentSelection);
            Globals.noteCount--;
            // Example: with 3 notes and selection 2, removal leaves 2 notes, so the selection
            // moves back to 1; with selection 0 it stays 0.
            if (Globals.currentSelection >= Globals.noteCount) {
                Globals.currentSelection = Globals.noteCount-1;
            }
        }
    }

//============================================================================
//  Fill the note list, limited to the search hits if a search selection exists
//==============================================================================
    private void setNoteListContent (boolean onTop) throws IndexOutOfBoundsException {
    boolean selectionPresent;

    // Rows from the previous build are dropped so the list reflects the current notes and filter.
    selectionList.clear();
    // Size equality is the only filter test: a search leaves one flag per note, while a cleared
    // list has size 0, which equals noteCount only when there are no notes.
    selectionPresent = (Globals.selectList.size() == Globals.noteCount);

    for (int i=0; i<Globals.noteCount; i++) {

        // changeDate is a string of epoch milliseconds; Long.valueOf throws NumberFormatException
        // for anything that is not a whole number.
        long millis = Long.valueOf(Globals.noteList.get(i).changeDate);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // The device's locale date pattern is used, so the row shows the day of the last change
        // without a time.
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        String date = df.format(cal.getTime());

        HashMap<String, String> map = new HashMap<String, String>();

        if (selectionPresent) {
            if (Globals.selectList.get(i)) {
                map.put("itemLarge", Globals.noteList.get(i).title);
                // itemNumber keeps the note's global index, so after filtering row 0 may map to
                // note 4; getCurrentSelection reads it back.
                map.put("itemNumber", String.valueOf(i));
            } else
                continue;  // current note not selected, so don't add
        } else {
            map.put("itemLarge", Globals.noteList.get(i).title);
            map.put("itemNumber", String.valueOf(i));
        }
        map.put("date", date);
        selectionList.add(map);  // add the row to the list
    } // add all notes to the list

    //  list, resource, from  (s=a string stored here for each row), to resource_id
    //  (should be same number of items in to as in from)
    SimpleAdapter adapter = new SimpleAdapter(
            this,
            selectionList,
            R.layout.notelist_item,
            new String[] {"itemLarge", "date"},
            new int[] {R.id.noteListItemLarge, R.id.noteListDate}
    );

    // A new adapter is set on every build; only title and date are bound to row views, while
    // itemNumber stays in the map for lookups.
    noteList.setAdapter(adapter);
    // A selection outside 0..noteCount-1 scrolls to the top. With a filter, the row is the
    // number of hits before the selected note.
    if (onTop || Globals.currentSelection < 0 || Globals.currentSelection >= Globals.noteCount) {
        noteList.setSelection(0);
    } else {
        // Example: selectList [true, false, true, true] with currentSelection 3 counts 2 hits
        // before index 3, so row 2, which holds note 3, is scrolled to.
        noteList.setSelection(selectionPresent ? Collections.frequency(Globals.selectList.subList(0, Globals.currentSelection), true) : Globals.currentSelection);
    }

    if (selectionPresent) {
        notesSubTitle.setVisibility(View.VISIBLE);
        // The subtitle shows the query in quotes while a filter is active.
        notesSubTitle.setText(context.getString(R.string.notesSubTitle) + "\"" + Globals.searchFor + "\"");
    } else
        notesSubTitle.setVisibility(View.GONE);

    adapter.notifyDataSetChanged();
}

//============================================================================
//  Start addNote activity
//==============================================================================
    private void addNote() {
        
        // NoteActivity is started with currentSelection one past the last note, an index no
        // existing note has.
        Globals.currentSelection=Globals.noteCount;
        Intent myIntent = new Intent(this, NoteActivity.class);
        myIntent.putExtra("activity_search", false);
        startActivityForResult(myIntent, 0);
    }

//============================================================================
//  Start addNotebook activity
//==============================================================================
    private boolean addNotebook() {

        try {
            // The app's private files directory is created if missing before the new-notebook
            // screen opens; if that fails only a toast is shown.
            String path = getFilesDir().getPath();
            File file = new File(path);
            if (!file.exists() && !file.mkdirs()) {
                CharSequence text = context.getString(R.string.noDirectoryMade)+ "'/octet'";
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
            } else {
                Intent myIntent = new Intent(this, NewBookActivity.class);
                startActivityForResult(myIntent, 0);

            }
        } catch (Exception e) {
            // Any exception is logged and its message shown; the method still returns true.
            Log.e(LOG_TAG,"Problem writing to private storage ", e);
            Toast toast =
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
        return true;
    }

//****************************************************************************
//  Open the selection noteList note
//****************************************************************************
    private void openNote() {

        // Opens whatever note Globals.currentSelection indexes; callers set it first, from a tap
        // or a long press, through getCurrentSelection.
        Intent myIntent = new Intent(this, NoteActivity.class);
        myIntent.putExtra("activity_search", false);
        startActivityForResult(myIntent, 0);
    }

//****************************************************************************
//  Delete the selection noteList note
//****************************************************************************
    
    private void removeNote() {
        
        // Globals.currentSelection must index an existing note or get throws; a note with a null
        // title gets no dialog, so nothing is removed.
        if (Globals.noteList.get(Globals.currentSelection).title != null) {
            
            AlertDialog.Builder alertDialog=new AlertDialog.Builder (this);
            alertDialog .setTitle   (context.getString (R.string.removeNote));
            alertDialog .setMessage (context.getString (R.string.removeNoteText1) + " " +
                    Globals.noteList.get(Globals.currentSelection).title + " " +
                    context.getString (R.string.removeNoteText2));
            alertDialog .setPositiveButton(context.getString(R.string.ok), 
                    
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            // OK deletes in memory, rebuilds the rows from the top and then writes
                            // the database.
                            deleteCurrentNote();
                            setNoteListContent(true);
                            Context context = getApplicationContext();
                            FileIO.write(context, Globals.databaseName);
                        }
                    });
            
            alertDialog .setNegativeButton(context.getString(R.string.cancel), 
                    
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            // Cancel rebuilds the rows keeping the scroll at the current note.
                            setNoteListContent(false);
                        }
                    });
            
            alertDialog.show();
        }
    } // removeNote

    
//****************************************************************************
//  Listener for selection of a noteList item
//****************************************************************************

    
    private OnItemClickListener noteListListener=new OnItemClickListener() {
        
        @Override
        public void onItemClick (AdapterView<?> parent, 
                                 View v, 
                                 int position,
                                 long id) {

            // The tapped row position is turned into the note's global index before the note
            // opens.
            Globals.currentSelection = getCurrentSelection(position);
            openNote();
        }
    };
    
//****************************************************************************
//  Button listeners
//****************************************************************************
    private OnClickListener openButtonListener=new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            openNote();
        }
    };
    
    
    private OnClickListener removeButtonListener=new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            removeNote();
        }
    };
  
    private OnClickListener cancelButtonListener=new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            finish();
        }
    };


//****************************************************************************
//  Map a position in the shown list to the index in the global note list
//****************************************************************************
    private int getCurrentSelection (int listItem) {
    // With rows built, the row's itemNumber gives the global index, e.g. filtered rows for notes 1
    // and 4 turn position 1 into 4; with no rows, the position passes through unchanged.
    int cs = listItem;


    if (selectionList.size() > 0) {
        String globalsNumber = selectionList.get(listItem).get("itemNumber");
        cs = Integer.parseInt(globalsNumber);
    }
    return (cs);
}

//==============================================================================
//  Popup boxes
//==============================================================================
    Dialog dialog = null;

    //------------------------
    private void showProDialogx() {
    //------------------------
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.upgrade);

        TextView textView = (TextView) dialog.findViewById (R.id.upgrade_link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(ok_button_click_listener);
        dialog.show();
    }

    private OnClickListener ok_button_click_listener = new OnClickListener(){
        public void onClick(View v) {
            dialog.dismiss();
        }
    };
}
