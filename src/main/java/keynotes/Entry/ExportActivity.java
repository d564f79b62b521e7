/*
 * Lets the user pick a folder, a backup file name and a password, then writes an encrypted backup
 * with FileIO.export on a worker thread. onCreate reads the folder, file and sendExport extras,
 * lists the folder's subfolders and ZIP_EXTENSION files, and attaches text watchers that set
 * passwordOk and filenameOk. onPrepareOptionsMenu enables Save only while both flags are true.
 * Tapping a folder opens another instance of this activity for that folder, and tapping a file
 * copies its name into the name field. The handler receives the export result, shows it, can offer
 * the file to a send chooser, and finishes the screen, while threadIsRunning holds Back until
 * then.
 */
package keynotes.Entry;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ExportActivity extends BaseActivity {

	final static String LOG_TAG = "keynotes+.ExportActvty";

	/**
	 * Rows shown in the list, built by checkFilePermissions; an index here equals the list
	 * position, and trailing slots can be null.
	 */
	File[] allFiles = null;
	Context context;
	/**
	 * Rating of the typed password; -1 stands for an empty field, and any value below
	 * Globals.minStrength keeps Save disabled.
	 */
	int strength = -1;
	TextView passwordStrength;
	TextView backupPathName;
	TextView textFileName;
	TextView overwrite;
	EditText backupFileName;
	EditText password;
	EditText confirmPassword;
	CheckBox useLogonPassword;
	/**
	 * Name without extension and target folder for the export; backupFile follows every edit of
	 * the name field.
	 */
	String backupFile = null;
	String backupPath = null;
	String strengthText = "-";
	ListView fileList;
	String file = null;
	String folder = null;
	private ProgressBar spinner;
	boolean sendExportByMail = false;
	/**
	 * Save is enabled only while both passwordOk and filenameOk are true; every change to either
	 * is followed by invalidateOptionsMenu.
	 */
	boolean passwordOk = false;
	boolean filenameOk = false;
	boolean threadIsRunning = false;
	FilelistAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "Export Activity started");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		// The click listener and the handler use context to load strings and show toasts.
		context = this;
		Bundle extras = getIntent().getExtras();
		folder = extras.getString("folder");
		file = extras.getString("file");
		sendExportByMail = extras.getBoolean("sendExport");
		backupPath = folder;
		backupFile = file;

		overwrite = (TextView)findViewById(R.id.overwrite);
		overwrite.setVisibility(View.INVISIBLE);
		fileList = (ListView)findViewById(R.id.filelist);
		password = (EditText)findViewById(R.id.backupPassword);
		confirmPassword = (EditText)findViewById(R.id.confirmBackupPassword);
		passwordStrength = (TextView)findViewById(R.id.passwordStrength);
		textFileName = (TextView)findViewById(R.id.textFileName);
		backupPathName = (TextView)findViewById(R.id.backupPathname);
		backupFileName = (EditText)findViewById(R.id.backupFilename);
		useLogonPassword = (CheckBox)findViewById(R.id.useLogonPassword);
		spinner = (ProgressBar)findViewById(R.id.progressBar1);
		fileList.setOnItemClickListener(itemListener);
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fileList.requestFocus();

		passwordOk = false;
		// Starts true because the name field is pre-filled from the file extra; the name watcher
		// recomputes it at once.
		filenameOk = true;
		invalidateOptionsMenu();

		// User may use the password he uses for logon to the app
		if (Globals.password.getPasswordStrength() > Globals.MEDIUM) {
			useLogonPassword.setVisibility(View.VISIBLE);
			useLogonPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Clearing the fields fires passwordWatcher, which sets passwordOk to
						// false, so the flag has to be set to true after these calls.
						password.setText("");
						confirmPassword.setText("");
						password.setEnabled(false);
						confirmPassword.setEnabled(false);
						passwordStrength.setText(R.string.logonPassword);
						passwordOk = true;
						invalidateOptionsMenu();
					} else {
						// The fields are still empty here, so Save stays disabled until a strong
						// enough password is typed.
						password.setEnabled(true);
						confirmPassword.setEnabled(true);
						passwordStrength.setText("");
						passwordOk = false;
						invalidateOptionsMenu();
					}
				}
			});
		} else {
			useLogonPassword.setVisibility(View.INVISIBLE);
		}
		// The watchers are attached before the name is set, so the setText below already runs
		// backupFileNameWatcher and sets filenameOk and the overwrite notice for the initial name.
		password.addTextChangedListener(passwordWatcher);
		confirmPassword.addTextChangedListener(confirmPasswordWatcher);
		backupFileName.addTextChangedListener(backupFileNameWatcher);
		backupFileName.setText(backupFile);
		// Runs after the watcher wrote its own label, so this text stays until the name is next
		// edited.
		backupPathName.setText(" (" + backupPath + File.separator + backupFile + ".knb)");

	        // Get file list from folder
	        File listFromFolder = new File(folder);
	        // File.listFiles returns null when the folder cannot be listed; the filter keeps only
	        // folders and ZIP_EXTENSION files.
	        File[] listFiles = listFromFolder.listFiles(filenameFilter);
	        // Check for read/write permission
	        allFiles = checkFilePermissions(listFiles);
	        if (allFiles != null) {
				mAdapter = new FilelistAdapter(getApplicationContext(), R.layout.importlist_item, allFiles);
		        fileList.setAdapter(mAdapter);
	        }
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu) {
	   	getMenuInflater().inflate(R.menu.menu_options_export, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		// A disabled Save icon is drawn at alpha 70 of 255 so it looks dimmed.
		if (passwordOk && filenameOk) {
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

	/**
	 * Handle the selected action item in the menu
	 * @param item selected item
	 * @return true or false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean hasConsumed = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
			// Password fields are cleared before leaving through the Up button.
			password.setText("");
			confirmPassword.setText("");
			onBackPressed();
			hasConsumed = true;
	    	break;
		case R.id.menuSave:
			saveExport();
			hasConsumed = true;
			break;
		default:
			hasConsumed = super.onOptionsItemSelected(item);
	    }
	    return hasConsumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While an export runs, Back is consumed and ignored, because the handler still has to
			// restore the window and finish the activity.
			if (threadIsRunning) {
				return true;
			} else {
				password.setText("");
				confirmPassword.setText("");
			}
		}
	    return super.onKeyDown(keyCode, event);
	}

	// Click listener of the list's items (folder/file).
	// This is used to select an item from the list
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()  {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long itemID) {
			// getItem returns a File whose toString is its path, so newFolder is a full path, or
			// ".." for the parent row; itemID equals the position because
			// FilelistAdapter.getItemId returns it.
			CharSequence newFolder = ((ListView)parent).getAdapter().getItem((int) itemID).toString();
			if (allFiles[(int) itemID].isDirectory()) {
				Intent myIntent = new Intent(ExportActivity.this, ExportActivity.class);
				if (newFolder.equals("..")) {
					// The parent is everything before the last slash: "/sdcard/Backup" gives
					// "/sdcard", and "/sdcard" gives "", which becomes "/".
					newFolder = folder.substring(0, folder.lastIndexOf("/"));
					if (newFolder.equals("")) {
						newFolder = "/";
					}
				}
				// The new instance gets the folder and the current name but no sendExport extra,
				// so getBoolean gives false there; this instance stays open underneath.
				myIntent.putExtra("folder", newFolder);
				myIntent.putExtra("file", backupFile);
				startActivity(myIntent);
			} else {
				// Globals.selectedFile is what FilelistAdapter compares against to draw the check
				// icon on this row.
				Globals.selectedFile = allFiles[(int) itemID];
				String name = Globals.selectedFile.getName();
				if (name.toLowerCase().endsWith(Globals.ZIP_EXTENSION)) {
					// The four-character extension is cut so that backupFileNameWatcher, which
					// appends ZIP_EXTENSION again, targets this same file and shows the overwrite
					// notice.
					name = name.substring(0, name.length() - 4);
				}
				backupFileName.setText(name);
				// Redraws the rows so the check icon moves to the new selection.
				mAdapter.refreshEvents();
			}
		}
	};

	/**
	 * Requests storage permission when it is missing, then builds the list array and disables the
	 * name and password fields when the folder cannot be listed or written.
	 */
	File[] checkFilePermissions(File[] listFiles) {
		boolean permissionGranted = false;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
		}
		if(!permissionGranted) {
			// The request is asynchronous; the listing below runs with whatever access the app has
			// at this moment.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					112);

		}
		File[] allFiles;
		int cnt = 0;
		if (listFiles == null) {
			// An unlistable folder gets only a ".." row, so the user can still move up; the
			// overwrite view shows the access-denied text instead.
			allFiles = new File[] {new File("..")};
			textFileName.setVisibility(View.INVISIBLE);
			backupFileName.setText("");
			backupFileName.setEnabled(false);
			password.setEnabled(false);
			confirmPassword.setEnabled(false);
			overwrite.setText(context.getString(R.string.accessDenied));
			overwrite.setVisibility(View.VISIBLE);
		} else {
			// Check whether target folder is writable
			try{
				// Writability is tested by creating and deleting a probe file in the target
				// folder; an exception from createNewFile is treated the same as a file that did
				// not appear.
				File test = new File(backupPath + File.separator + "probe");
				test.createNewFile();
				if(!test.exists())  {
					textFileName.setVisibility(View.INVISIBLE);
					backupFileName.setText("");
					backupFileName.setEnabled(false);
					password.setEnabled(false);
					confirmPassword.setEnabled(false);
					overwrite.setText(context.getString(R.string.accessReadonly));
					overwrite.setVisibility(View.VISIBLE);
				}
				test.delete();
			} catch (Exception e){
					textFileName.setVisibility(View.INVISIBLE);
					backupFileName.setText("");
					backupFileName.setEnabled(false);
					password.setEnabled(false);
					confirmPassword.setEnabled(false);
					overwrite.setText(context.getString(R.string.accessReadonly));
					overwrite.setVisibility(View.VISIBLE);
			}
			// Sorted by name ignoring case, so "b.zip" comes before "C".
			Arrays.sort(listFiles, new Comparator<File>(){
				public int compare(File n1, File n2){
					return n1.getName().compareToIgnoreCase(n2.getName());
				}
			});
			// One extra slot is reserved for "..". At the root, or when names starting with "."
			// are skipped, the trailing slots stay null; for example, three entries at "/" with
			// one hidden give length 4 with two filled, and FilelistAdapter.getCount stops at the
			// first null.
			allFiles = new File[listFiles.length + 1];
			if (!folder.equals("/")) {
				allFiles[cnt++] = new File("..");
			}
			for (int i=0; i < listFiles.length; i++) {
				if (!listFiles[i].getName().startsWith(".")) {
					allFiles[cnt++] = listFiles[i];
				}
			}
		}
		return allFiles;
	}

	FilenameFilter filenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File file = new File(dir + File.separator + filename);
			boolean isBackup = false;
			// The extension test ignores case, so "NOTES" followed by an upper-case extension also
			// counts as a backup.
			if (file.isDirectory() || filename.toLowerCase().endsWith(Globals.ZIP_EXTENSION)) {
				isBackup = true;
			}
			return isBackup;
		}
	};

	/**
	 * With the checkbox set, the logon password is used; otherwise both fields must be exactly
	 * equal. Touch input is blocked and the spinner shown before the thread starts, and the
	 * handler undoes both.
	 */
	private void saveExport() {

		String concernedPw;

		if (useLogonPassword.isChecked()) {
			concernedPw = Globals.password.getLogonPassword();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			spinner.setVisibility(View.VISIBLE);
			writeThread(concernedPw);
		} else if (password.getText().toString().equals(confirmPassword.getText().toString())) {
			concernedPw = password.getText().toString();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			spinner.setVisibility(View.VISIBLE);
			writeThread(concernedPw);
		} else {
			String msg = context.getString(R.string.pwDontMatch);
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		}

	}

	/**
	 * Recomputes filenameOk on every edit and shows the overwrite notice when the target file
	 * already exists.
	 */
	TextWatcher backupFileNameWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			backupFile = backupFileName.getText().toString();
			backupPathName.setText(backupPath + File.separator + backupFile + Globals.ZIP_EXTENSION);
			if (backupFile.length() > 0) {
				filenameOk = true;
				invalidateOptionsMenu();
			} else {
				filenameOk = false;
				invalidateOptionsMenu();
			}
			File file = new File(backupPath + File.separator + backupFile + Globals.ZIP_EXTENSION);
			if (file.exists()) {
				overwrite.setVisibility(View.VISIBLE);
			} else {
				overwrite.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
		}

	};

	/**
	 * Text change listener of password edit text.
	 * It will check the strength of the password and show it to the user
	 */
	TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Each change builds a fresh Password just to rate the text; an empty field gives
			// strength -1 and the text "-".
			String c = s.toString();
			if (c.length() > 0) {
				Password checkPassword = new Password();
				checkPassword.setPassword(c);
				strength = checkPassword.getPasswordStrength();
				strengthText = checkPassword.getPasswordStrengthText();
			} else {
				strength = -1;
				strengthText = "-";
			}
			if (strength < Globals.minStrength) {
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
		public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
		}

	};

	/**
	 * Text change listener of confirmPassword edit text.
	 */
	TextWatcher confirmPasswordWatcher = new TextWatcher() {

		/**
		 * If the confirmed password matches the start of the password the text turns green,
		 * else it turns red.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// For example, with password "abc12", the confirmation "abc" turns green and "abd"
			// turns red. Only the colour changes; saveExport checks for full equality.
			String c = s.toString();
			String first = password.getText().toString();
			if (c.length() > 0 && first.length() > 0) {
				if (first.startsWith(c)) {
					confirmPassword.setTextColor(Globals.themeDependentGreen);
				} else {
					confirmPassword.setTextColor(Globals.themeDependentRed);
				}
			} else {
				confirmPassword.setTextColor(Globals.themeDependentRed);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
		}

	};

	/**
	 * Export the file in a thread
	 * @param concernedPassword the password for encryption
	 */
	private void writeThread(final String concernedPassword) {
		// FileIO.export runs off the UI thread. Its result text goes back through the handler,
		// which runs on the thread that created it.
		// Set before the worker starts, so Back is blocked from the first moment.
		threadIsRunning = true;
		// A new Message has arg1 0, so only a successful export sets it to 1; the handler checks
		// that value before offering to send.
		final Runnable exportTask = new Runnable() {
			@Override
			public void run() {
				Message myMessage = new Message();
				if (FileIO.export(context, backupFile, backupPath, concernedPassword, Globals.aesLength)) {
					myMessage.obj = context.getString(R.string.backupMade) + "\n" +  backupPath + File.separator + backupFile + Globals.ZIP_EXTENSION;
					myMessage.arg1 = 1;
				} else {
					myMessage.obj = context.getString(R.string.backupFailed) + "\n" +  backupPath + File.separator + backupFile + Globals.ZIP_EXTENSION;
				}
				handler.sendMessage(myMessage);
			}
		};
		new Thread(exportTask).start();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String result = (String) msg.obj;
			Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
			toast.show();
			spinner.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			threadIsRunning = false;
			// A successful export started from Send is handed on to a send app.
			if (sendExportByMail && msg.arg1 == 1) {
				// The backup is offered as application/octet-stream with a file Uri built from the
				// same folder and name that were exported.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("application/octet-stream");
				i.putExtra(Intent.EXTRA_SUBJECT, backupFile + Globals.ZIP_EXTENSION);
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(backupPath, backupFile + Globals.ZIP_EXTENSION)));
				try {
					startActivity(Intent.createChooser(i, "Send backup..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
			// finish runs after the chooser is started, so the chooser still appears.
			finish();

		}

	};

}
