/*
 * Lists the notebook files kept in the app's files directory and lets the user switch to, rename
 * or delete one, or create a new encrypted notebook. onCreate wires the views, and three text
 * watchers keep passwordOk and filenameOk current. Each change calls invalidateOptionsMenu, so
 * onPrepareOptionsMenu enables Save only when both flags are true. Save runs saveNotebook, then
 * writeThread, which calls FileIO.write on a worker thread; the handler gets the result back on
 * the main thread, clears the busy state and finishes the activity. Switching decrypts the chosen
 * book with FileIO.read and on success repoints the shared Globals at it.
 */
package keynotes.Entry;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class NewBookActivity extends BaseActivity {
	static final String LOG_TAG = "keynotes+.NwBookActvty";

	Context context;
	/**
	 * Lowercased text of the name field, set by notebookFileNameWatcher and used by saveNotebook
	 * to build the file name; filenameOk stays false until it is non-empty.
	 */
	String newNotebookName;
	
	/**
	 * Filtered listing taken in onCreate; File.listFiles returns null when the directory cannot be
	 * read, and onCreate checks for that.
	 */
	File[] allFiles = null;

	EditText notebookFileName, password, confirmPassword;
	TextView notebookPathName, overwrite, passwordStrength, textNewBook;
	ListView fileList;
	LinearLayout newBook;
	private ProgressBar spinner;
	CheckBox useLogonPassword;

	/**
	 * -1 and "-" stand for an empty password field; passwordWatcher compares strength against
	 * Globals.minStrength to set passwordOk.
	 */
	int strength = -1;
	String strengthText = "-";

	/**
	 * passwordOk and filenameOk together gate the Save menu item, and threadIsRunning makes
	 * onKeyDown swallow Back while a notebook is being written.
	 */
	boolean passwordOk = false;
	boolean filenameOk = false;
	boolean threadIsRunning = false;

	enum Action {NEW, OPEN};
	/**
	 * Starts as OPEN; the Add Book menu item sets it to NEW when it reveals the new-book form.
	 */
	Action action = Action.OPEN;

	FilelistAdapter mAdapter = null;

	// allow only filenames, starting with "octet_keynotes."
	FilenameFilter filenameFilter = 
			new FilenameFilter() {
		// Lowercases the name before comparing, so for example a file named Globals.KEYNOTES +
		// ".work" is listed while any other file in the directory is skipped.
		public boolean accept( File checkFile, String name ) {
			boolean isValidBook = false;

			if ( name.toLowerCase().startsWith(Globals.KEYNOTES + ".")) {
				isValidBook = true;
			} else {
				isValidBook = false;
			}
			return isValidBook;
		}
	};

	private AdapterView.OnItemClickListener itemListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,  View view, int position, long itemID) {
			// ArrayAdapter reports each row's position as its id, so the cast id picks the same
			// row; the row text is the book name without its prefix, which switchToBook expects.
			String bookName = fileList.getItemAtPosition((int) itemID).toString();
			switchToBook( bookName );
			return;
		}
	}; // itemListener

	/**
	 * Last lowercased text written back by a lowercasing watcher; the new-book field and the
	 * rename dialog share it, and comparing against it stops the watcher's own setText from
	 * looping.
	 */
	String oldNotebookName = "";
	
	TextWatcher notebookFileNameWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// check if filename exists
			newNotebookName = notebookFileName.getText().toString().toLowerCase();
			// Each branch calls invalidateOptionsMenu so that onPrepareOptionsMenu runs again and
			// the Save item follows filenameOk.
			if ( newNotebookName.length() > 0 ) {
				filenameOk = true;
				invalidateOptionsMenu();
			} else {
				filenameOk = false;				
				invalidateOptionsMenu();
			}

			// The warning only informs and does not block Save; typing "work" checks for
			// <filesDir>/Globals.KEYNOTES.work.
			File file = new File( getFullBookName( newNotebookName ) );
			if ( file.exists() ) {
				overwrite.setVisibility(View.VISIBLE);
			} else {
				overwrite.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Forces lowercase while typing: "Work" becomes "work", which differs from
			// oldNotebookName, so the text is rewritten; setText fires this method again with
			// "work", now equal, and that second pass stops.
			String notebookName = s.toString().toLowerCase();
			
			if (!notebookName.equals(oldNotebookName)) {
				oldNotebookName = notebookName;
				// The cursor is read before setText, which resets it, and then put back so typing
				// continues where it was.
				int position = notebookFileName.getSelectionStart();
				notebookFileName.setText(oldNotebookName);
				notebookFileName.setSelection(position);
			}
		}
	}; // notebookFileNameWatcher

	TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String c = s.toString();

			// An empty field skips the Password check and falls to -1, so passwordOk goes false
			// below.
			if (c.length() > 0) {
				Password checkPassword = new Password();
				checkPassword.setPassword(c);
				strength = checkPassword.getPasswordStrength();
				strengthText = checkPassword.getPasswordStrengthText();
			} else {
				strength = -1;
				strengthText = "-";
			}

			// Strength at or above Globals.minStrength sets passwordOk and shows the text in
			// green; anything lower shows it in red and keeps Save disabled.
			if ( strength < Globals.minStrength ) {
				passwordOk = false;
				invalidateOptionsMenu();
				passwordStrength.setText(strengthText);
				passwordStrength.setTextColor(Globals.themeDependentRed);
			} else {
				passwordOk = true;
				invalidateOptionsMenu();
				passwordStrength.setText(strengthText);
				passwordStrength.setTextColor(Globals.themeDependentGreen);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}; // passwordWatcher

	TextWatcher confirmPasswordWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String c = s.toString();
			String first = password.getText().toString();
			// Green while the confirmation is a prefix of the first password: with "secret" typed
			// first, "sec" is green and "sex" is red. This only colours the field; saveNotebook
			// checks for full equality.
			if (c.length() > 0 && first.length() > 0) {
				if ( first.startsWith(c)) {
					confirmPassword.setTextColor(Globals.themeDependentGreen);
				} else {
					confirmPassword.setTextColor(Globals.themeDependentRed);
				}
			} else {
				confirmPassword.setTextColor(Globals.themeDependentRed);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}; // confirmPasswordWatcher

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main thread's looper and handleMessage may touch views; msg.obj carries the result string
	 * from writeThread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String)msg.obj;

			Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
			toast.show();

			// Update processing icon on a main thread
			spinner.setVisibility(View.GONE);
			// Undoes the FLAG_NOT_TOUCHABLE set in saveNotebook before the activity closes.
			NewBookActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

			// The activity closes whether the write succeeded or failed; the toast above reports
			// which.
			threadIsRunning = false;
			finish(); 
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.i(LOG_TAG, "New Notebook Activity started");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_newbook);
		// Inflate the Toolbar and switch to it
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.title_activity_newbook));
		// The subtitle shows the book currently open, taken from Globals.bookName.
		toolbar.setSubtitle(getResources().getString(R.string.title_activity_currentbook) + " " + Globals.bookName);
		setSupportActionBar( toolbar );

		// add the back arrow to the toolbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// Kept so the watchers, dialogs and the worker thread can reach the activity for strings
		// and toasts.
		this.context = this;

		overwrite = (TextView) NewBookActivity.this.findViewById(R.id.overwrite);
		overwrite.setVisibility(View.INVISIBLE);

		fileList = (ListView) this.findViewById(R.id.filelist);

		password = (EditText) this.findViewById(R.id.backupPassword);
		confirmPassword = (EditText) this.findViewById(R.id.confirmBackupPassword);
		passwordStrength = (TextView) this.findViewById(R.id.passwordStrength);
		textNewBook = (TextView) this.findViewById(R.id.textNewBook);

		notebookPathName = (TextView) this.findViewById(R.id.backupPathname);

		notebookFileName = (EditText) this.findViewById(R.id.backupFilename);
		useLogonPassword = (CheckBox) this.findViewById(R.id.useLogonPassword);
		newBook = (LinearLayout) this.findViewById(R.id.newbook);

		spinner = (ProgressBar) this.findViewById(R.id.progressBar1);

		// Register the context menu for the filelist
		registerForContextMenu(fileList);

		// Assign handler to list items
		fileList.setOnItemClickListener(itemListener);

		// Sets the initial choice mode
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Both flags start false and the menu is invalidated, so Save begins disabled.
		passwordOk = false;
		// filenameOk starts false, so Save needs a name typed in the name field.
		filenameOk = false;
		invalidateOptionsMenu();

		// Reusing the logon password is offered only when that password rates at least
		// Globals.MEDIUM.
		if (Globals.password.getPasswordStrength() >= Globals.MEDIUM) {
			useLogonPassword.setVisibility(View.VISIBLE);

			useLogonPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ( isChecked ) {
						// Clearing the field fires passwordWatcher, which sets passwordOk false
						// and the text to "-"; the lines below run after it and overwrite both, so
						// this order must stay.
						password.setText("");
						confirmPassword.setText("");
						password.setEnabled(false);
						confirmPassword.setEnabled(false);
						passwordStrength.setText(R.string.logonPassword);
						passwordOk = true;
						invalidateOptionsMenu();
					} else {
						password.setEnabled(true);
						confirmPassword.setEnabled(true);
						passwordStrength.setText("");
						// The fields were cleared when the box was checked, so an empty password
						// correctly leaves Save disabled.
						passwordOk = false;
						invalidateOptionsMenu();
					}						
				}
			});
		} else {
			useLogonPassword.setVisibility(View.INVISIBLE);
		}
		
		// Watchers are attached only after the views are found and the flags set.
		password.addTextChangedListener(passwordWatcher);
		confirmPassword.addTextChangedListener(confirmPasswordWatcher);
		notebookFileName.addTextChangedListener(notebookFileNameWatcher);
		
		// When the activity starts, find all notebook files in the files directory.
		File dir = getFilesDir();
		allFiles = dir.listFiles(filenameFilter);

		// Start with an empty array of names.
		ArrayList<String> listItems = new ArrayList<String>();

		// Add the filenames 
		if ( allFiles != null) {
			// The loop runs only when listFiles returned an array; otherwise the list is left
			// without an adapter and shows nothing.
			for ( File file : allFiles ) {
				String name;

				// Rather than show the complete filename, only show what is after the prefix and its dot
				if ( file.getName().startsWith(Globals.KEYNOTES)) {
					// Cut off the prefix and the dot after it
					name = file.getName().substring(Globals.KEYNOTES.length() +1);
				} else {
					// Reached when the name passed the case-insensitive filter but does not start
					// with the prefix in its exact case, so the full name is shown.
					name = file.getName();
				}

				if ( Globals.databaseName.equals(file.getName()) ) {
					listItems.add(name);
				} else {
					listItems.add(name);
				}
			}
		}

		// Setup a new ArrayAdapter
		if (allFiles != null) {
			// Rows use the simplelist_item layout, and each row's text is the book name used by
			// the click and context-menu handlers.
			ArrayAdapter<String> mAdapter = new ArrayAdapter<String>
			(this, R.layout.simplelist_item,R.id.simpleListItem, listItems);
			fileList.setAdapter(mAdapter);
		}

	}

	// This is called once, the first time the options are requested.
	// The returned options will be retained by the system object
	// and modifications thus become permanent.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_options_notebook, menu);

		// Icons in overflow menus are hidden by default; setOptionalIconsVisible on the support
		// MenuBuilder shows them.
		if ( menu instanceof MenuBuilder ) { 
			MenuBuilder m = (MenuBuilder) menu; 
			// Enable icon visibility 
			m.setOptionalIconsVisible(true); 
		}

		return true;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Alpha 255 is fully opaque; 70 of 255 greys the icon so the disabled Save item also looks
		// disabled.
		if ( passwordOk && filenameOk ) {
			MenuItem item = menu.findItem(R.id.menuSave);
			item.setEnabled(true);
			item.getIcon().setAlpha(255);	
		} else {
			MenuItem item = menu.findItem(R.id.menuSave);
			item.setEnabled(false);
			item.getIcon().setAlpha(70);	
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean anyItem = false;
		switch (item.getItemId()) {
		// The password fields are emptied before leaving through the Up arrow.
		case android.R.id.home:
			password.setText("");
			confirmPassword.setText("");
			onBackPressed();
			anyItem = true;
			break;
		case R.id.menuSave:
			saveNotebook();
			anyItem = true;
			break;
		// Swaps the file list for the new-book form in place, without starting another screen.
		case R.id.menuAddBook:
			newBook.setVisibility(View.VISIBLE);
			fileList.setVisibility(View.GONE);
			action = Action.NEW;			
			anyItem = true;
			break;
		}

		// Items not handled here fall through to the superclass.
		if ( anyItem ) {
			return anyItem;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back, so the activity cannot close before the handler
			// finishes it after the write.
			if (threadIsRunning) {
				return true;
			} else {
				password.setText("");
				confirmPassword.setText("");
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// context menu for the filelist
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Get the filename that was pressed
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The book shown as "default" gets its own popup menu; every other book gets the new-book
		// popup.
		String bookName = fileList.getItemAtPosition(info.position).toString();

		// Menu.removeItem does nothing for an id that is not present, so these calls are harmless
		// when the entries are missing.
		menu.removeItem(android.R.id.switchInputMethod);
		menu.removeItem(android.R.id.selectAll);
		menu.removeItem(android.R.id.startSelectingText);
		menu.removeItem(android.R.id.stopSelectingText);
		menu.removeItem(android.R.id.addToDictionary);

		MenuInflater inflater = getMenuInflater();

		if ( bookName.equals("default") ) {
			inflater.inflate(R.menu.menu_popup_defaultbook, menu);			
		} else {
			inflater.inflate(R.menu.menu_popup_newbook, menu);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	// Context menu (File list)
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean anyItem = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row's position maps back to its displayed book name, the same form the
		// click listener passes on.
		String bookName = fileList.getItemAtPosition(info.position).toString();

		switch (item.getItemId()) {
		case R.id.switchTo:
			switchToBook( bookName );
			anyItem = true;
			break;

		case R.id.rename:			
			renameBook( bookName );
			anyItem = true;
			break;

		case R.id.delete:
			deleteBook( bookName );
			anyItem = true;
			break;
		}

		if ( anyItem ) {
			return anyItem;
		} else {
			return super.onContextItemSelected(item);
		}

			
	}

	private void saveNotebook() {
		// With the box checked the logon password is used and the two fields are ignored;
		// otherwise both entries must match exactly. A typing "work" gives the file name
		// Globals.KEYNOTES + ".work".
		if ( useLogonPassword.isChecked() ) {
			// Block touches while creating
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ,
					              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			spinner.setVisibility(View.VISIBLE);

			writeThread(Globals.password.getLogonPassword(), Globals.KEYNOTES + "." + newNotebookName);

		} else {			
			// compare password1 and password2
			if ( password.getText().toString().equals(confirmPassword.getText().toString()) ) {
				// Block touches while creating
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ,
						              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				spinner.setVisibility(View.VISIBLE);

				writeThread(password.getText().toString(), Globals.KEYNOTES + "." + newNotebookName);

			} else {
				// On a mismatch nothing is blocked and no thread starts, so the form stays usable.
				Toast toast = Toast.makeText(context, context.getString(R.string.pwDontMatch), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	private void writeThread(final String password, final String newBookName) {
		// Set before the worker starts, so Back is blocked from the first moment.
		threadIsRunning = true;
		// FileIO.write runs off the main thread, and the screen stays untouchable with the spinner
		// showing until the handler resets both.
		new Thread(new Runnable() {
			public void run() {

				Message myMessage =  new Message();

				// The toast text is chosen from FileIO.write's boolean result.
				if ( FileIO.write( context, newBookName, password, true )) {
					myMessage.obj = context.getString(R.string.notebookMade);
				} else {
					myMessage.obj = context.getString(R.string.notebookFailed);
				}

				// Views cannot be touched from this thread, so the result goes through the handler
				// to the main thread.
				handler.sendMessage(myMessage);
			}
		}).start();

	}

	/**
	 * recreate() needs API 11; the call below is guarded at runtime by Globals.sdkVersion.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void renameBook(final String oldName) {
		final EditText edittext = new EditText(context);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(context.getString(R.string.notebookNewname));
		alert.setTitle(context.getString(R.string.notebookRename) + " " + oldName);

		alert.setView(edittext);
		
		// The field starts empty, whatever was typed in the new-book field.
		oldNotebookName = "";
		TextWatcher renameNotebookWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same lowercasing loop as notebookFileNameWatcher, aimed at the dialog's own
				// field.
				String notebookName = s.toString().toLowerCase();
				
				// Shares oldNotebookName with the new-book field; it is reset when the dialog opens.
				if (!notebookName.equals(oldNotebookName)) {
					oldNotebookName = notebookName;
					int position = edittext.getSelectionStart();
					edittext.setText(oldNotebookName);
					edittext.setSelection(position);
				}

			}
		}; // renameNotebookWatcher
		
		edittext.addTextChangedListener(renameNotebookWatcher);
		
		alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// The text is already lowercase because of the watcher, and it is used as the bare
				// book name without a prefix.
				String newFileName = edittext.getText().toString();

				File oldFile = new File( getFullBookName(oldName)); 
				File newFile = new File( getFullBookName( newFileName ));
				// An existing target is refused with a toast and the dialog closes with nothing
				// renamed.
				if ( newFile.exists() ) {
					Toast toast = Toast.makeText(context, context.getString(R.string.notebookExists), Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// File.renameTo reports failure through its result rather than throwing.
				boolean renameOk= oldFile.renameTo(newFile);

				// Recreating rebuilds the activity so the list shows the new name; it happens
				// before the toast whether or not the rename worked.
				if ( Globals.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
					recreate();
				}

				if ( renameOk ) {
					// When the current book is renamed, point the globals at the new name.
					// If you rename some other book, just do the rename, the current filename has not changed.
					if ( getDatabaseName(oldName).equals(Globals.databaseName) ) {
						Globals.databaseName = getDatabaseName( newFileName ) ;
						Globals.bookName = newFileName;
					}

					Toast toast = Toast.makeText(context, context.getString(R.string.notebookRenamed) + " " + newFileName, Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(context, context.getString(R.string.notebookRenameFail) + " " + oldName, Toast.LENGTH_LONG);
					toast.show();
				} 
			}
		});

		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				return;
			}
		});

		alert.show();


	}

	// Deletes the book
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void deleteBook(final String bookName) {			
		// The book that is currently open cannot be deleted; a toast explains this and no dialog
		// appears.
		if ( getDatabaseName(bookName).equals(Globals.databaseName) ) {
			Toast toast = Toast.makeText(context, context.getString(R.string.noCurrent), Toast.LENGTH_LONG);
			toast.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setMessage(context.getString(R.string.notebookDeleteOK) + " " + bookName);
			alert.setTitle(context.getString(R.string.notebookDelete) + " " + bookName);

			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					File file = new File(getFullBookName(bookName)); 
					// File.delete reports failure through its result; afterwards the recreate
					// below refreshes the list either way.
					boolean deleteOk = file.delete();

					if ( Globals.sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
						recreate();
					}

					if ( deleteOk ) {
						Toast toast = Toast.makeText(context, context.getString(R.string.notebookDeleted) + " " + bookName, Toast.LENGTH_LONG);
						toast.show();						
					} else {
						Toast toast = Toast.makeText(context, context.getString(R.string.notebookDeleteFail) + " " + bookName, Toast.LENGTH_LONG);
						toast.show();						
					}
				}}); 

			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}}); 

			alert.show();
		}
	}

	// Switches to the new book.
	//
	// Logic
	// - if new = current then abort
	// - user enters password for new book
	// - if new file does not exist then abort
	// - read/decrypt the book
	// - on success the new book becomes the current one
	private void switchToBook(final String newBook) {
		// Compares prefixed names, the form Globals.databaseName holds.
		if ( Globals.databaseName.equals(getDatabaseName(newBook) )) {
			// This book is already open
			Toast toast = Toast.makeText(context, context.getString(R.string.notebookAlready) + " " + newBook, Toast.LENGTH_LONG);
			toast.show();
		} else {
			// ask for password, then load file
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(context.getString(R.string.notebookSwitchTo));
			alert.setMessage(context.getString(R.string.notebookSwitchTo) + " " + newBook);

			// Inflated with no parent because the dialog owns the view.
			View passwordView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_password, null);
			final EditText passwordtext = (EditText) passwordView.findViewById(R.id.password);
			
			CheckBox logonPw = (CheckBox) passwordView.findViewById(R.id.logonPassword);
			// Checking the box fills in the logon password; unchecking leaves the text as it is.
			logonPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ( isChecked ) {
						passwordtext.setText(Globals.password.getLogonPassword());
						return;
					}
				}
			});
			
			alert.setView(passwordView);

			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newDatabaseName = "";
					try {
						// newDatabaseName is set before the path is built, so if building the path
						// throws, the error is logged and reading still goes ahead with that name.
						newDatabaseName = getDatabaseName(newBook);
						
						File newFile = new File(getFullBookName(newBook));
						// A missing file returns silently and leaves the activity open.
						if (!(newFile.exists())) {
							return;
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, e.getMessage());
					}

					String newPassword = passwordtext.getText().toString();

					// The read runs on the main thread while the dialog button is handled.
					boolean loadOk = FileIO.read(context, newDatabaseName, newPassword );

					// Only a successful read repoints Globals and sets restartList; a failed one
					// leaves the current book open.
					if ( loadOk ) {
						Globals.databaseName = newDatabaseName;
						Globals.bookName = newBook;
						Globals.password.setPassword(newPassword);
						Globals.restartList = true;

						Toast toast = Toast.makeText(context, getString(R.string.notebookSwitchOk) + " " + newBook, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Toast toast = Toast.makeText(context, getString(R.string.notebookSwitchFail) + " " + newBook, Toast.LENGTH_LONG);
						toast.show();
					}

					// The activity closes after both a successful and a failed read.
					NewBookActivity.this.finish();
				}}); 

			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}}); 

			alert.show();
		}

	}

	/**
	 * Builds "<canonical filesDir>/" + Globals.KEYNOTES + "." + bookName, so "work" becomes a file
	 * named Globals.KEYNOTES.work there. If resolving the path throws IOException, it shows a
	 * toast, logs the error and returns null.
	 */
	private String getFullBookName(String bookName) {
		String fileName = null;

		try {
			File dir = getFilesDir();
			fileName = dir.getCanonicalPath() + File.separator + Globals.KEYNOTES + "." + bookName;

		} catch (IOException e) {
			Toast toast = Toast.makeText(context, "Problem fetching directory: " + e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
			Log.e(LOG_TAG,"getFullBookName: Problem fetching directory: " + e.getMessage());
		}

		return fileName;
	}

	/**
	 * The prefixed name with no directory, the same form as Globals.databaseName. It is used to
	 * compare books and is passed to FileIO.read.
	 */
	private String getDatabaseName(String bookName ) {
		return Globals.KEYNOTES + "." + bookName;
	}
}
