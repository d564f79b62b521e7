/*
 * Runs the logon screen. onCreate sets global defaults (iteration counts, version, theme colours,
 * SDK level), shows or hides the notebook field, and starts PasswordActivity when FileIO reports
 * no stored data. The open button copies the typed text into Globals.password, clears the field
 * and calls logonWithPassword. That method picks a reader by the stored database version. On
 * success it starts NoteListActivity; on failure it shows how many tries remain, or, once they run
 * out, points the open button at a reset or close action chosen by Globals.autoUnlock.
 */
package keynotes.Entry;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

/*
 * Entry point for Keynotes+.
 */
public class LogonActivity extends BaseActivity
{
    final          static String    LOG_TAG = "keynotes+.LogonActvty";
    // buttons
    Button    open;

    TextView    status;
    TextView    hint;
    TextView    splash;
    TextView    notebookText;
    TextView    copyHans;

    // password field
    EditText    password;
    EditText    notebook;

    Context context;
    private ProgressBar spinner;


    private View.OnClickListener openButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // With an empty field the error is shown on the field and no read is attempted.
            if (password.length() < 1) {
                password.setError(context.getString(R.string.enterPassword));
            } else {
                spinner.setVisibility(View.VISIBLE);
                Globals.password.setPassword(password.getText().toString());
                // The field is cleared once the text has been copied into Globals.password; logon
                // then works from the value held there.
                password.setText("");
                logonWithPassword(Globals.password.getLogonPassword());
                spinner.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Attached only after the tries run out while autoUnlock is 0; it deletes all notes through
     * FileIO.reset and then closes the screen.
     */
    private View.OnClickListener resetAllListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // reset all
            FileIO.reset(context);
            Toast toast = Toast.makeText(context, context.getString(R.string.notesDeleted), Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    };

    /**
     * Attached instead of the reset action when the tries run out and autoUnlock is not 0.
     */
    private View.OnClickListener closeListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // close the application
            Toast toast = Toast.makeText(context, context.getString(R.string.goodbye), Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }
    };
    /*****
     * called when we create the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.activity_logon);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.keynotes48);
        Log.i(LOG_TAG, "Logon Activity started");

        // get handle to password fields
        password = (EditText) findViewById(R.id.password);
        notebook = (EditText) findViewById(R.id.notebook);

        // get handle to push button and action
        open = (Button) findViewById(R.id.open);


        status = (TextView) findViewById(R.id.status);
        hint = (TextView) findViewById(R.id.hint);

        splash = (TextView) findViewById(R.id.splash);
        notebookText  = (TextView) findViewById(R.id.textnotebook);
        copyHans = (TextView) findViewById(R.id.copyHans);

        // The application context is stored in Globals so other classes can use it after this
        // activity is gone.
        context = getApplicationContext();
        Globals.context = context;

        spinner = (ProgressBar)findViewById(R.id.progressBar1);
        spinner.setVisibility(View.INVISIBLE);


        // Overrides the defaults in Globals: 1000 iterations for internal keys and 10000 / 2 =
        // 5000 for external keys.
        Globals.keygenIterationsIntern = Globals.ITERATIONS_INTERN;                     // need fast logon, speed up key generation
        Globals.keygenIterationsExtern = Globals.ITERATIONS_EXTERN / 2;         // longer producing the key

        if (Globals.logonNotebooks) {
            notebookText.setVisibility(View.VISIBLE);
            notebook.setVisibility(View.VISIBLE);
            Log.i(LOG_TAG, "Multiple notebooks supported");
        } else {
            notebookText.setVisibility(View.GONE);
            notebook.setVisibility(View.GONE);
            Log.i(LOG_TAG, "Single notebook support");
        }

        Globals.version = 3;
        Globals.stringVersion = "3.0";

        // get color from current theme
        TypedValue typedValue =new TypedValue();
        Resources.Theme theme = getTheme();
        // With resolveRefs set to true the resolved colour ends up in typedValue.data. The same
        // TypedValue is reused, so each value is copied out before the next call.
        theme.resolveAttribute(R.attr.theme_dependent_GREEN, typedValue, true);
        Globals.themeDependentGreen = typedValue.data;
        theme.resolveAttribute(R.attr.theme_dependent_RED, typedValue, true);
        Globals.themeDependentRed = typedValue.data;

        // Sets Globals.sdkVersion, which Globals.setLanguage tests, so language setup that runs
        // after this point takes the API-specific path.
        Globals.sdkVersion = getSdkVersion();

        // bind action to open button
        open.setOnClickListener(openButtonListener);


        // Version "0" means no stored data, so PasswordActivity is started with isNew set to true,
        // and this screen stays underneath it.
        if (FileIO.getVersion(context).equals("0")) {

            // no previous app, start with creating password
            Log.i(LOG_TAG, "New Logon, establishing password");

            Intent myIntent = new Intent(this, PasswordActivity.class);
            myIntent.putExtra("isNew", true);
            startActivity(myIntent);
        }

    }

    /*****
     * handle key while we are in the process of starting another activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back clears the typed password before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.password.setText("");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onRestart
     */
    @Override
    protected void onRestart() {
        password.setText("");
        status.setText("");
        hint.setText("");
        splash.setVisibility(View.VISIBLE);
        copyHans.setVisibility(View.VISIBLE);
        // If the shared Password object has been cleared, the logon screen closes rather than
        // showing again.
        if (Globals.password == null) {
            finish();
        }
        super.onRestart();
    }

    /**
     * Try to open the notebook with the given password.
     * @param password The password
     */
    private void logonWithPassword(String password) {

        // determine orientation
        Globals.orientation = getResources().getConfiguration().orientation;

        boolean ok = false;
        String versie = FileIO.getVersion(context);

        // Stored version "1" uses legacyOldRead, "2" uses legacyRead, and "3.0" uses read with
        // Globals.databaseName; the shown code passes none of these readers the password argument.
        if (versie.equals("1")) {
            ok = FileIO.legacyOldRead(context);
        } else if (versie.equals("2")) {
            ok = FileIO.legacyRead(context);
        } else if (versie.equals("3.0")) {
            ok = FileIO.read(context, Globals.databaseName);
        } else {
            // unsupported version
            Toast toast = Toast.makeText(context, "Invalid version (" + versie + "), can't read database", Toast.LENGTH_LONG);
            toast.show();
            finish();
        }

        // test for valid logon password, otherwise increase counter and exit
        if (!ok) {
            // Example: with maxPasswords 5 and attempts 5, 5 - 5 = 0, so the notes are locked. A
            // maxPasswords of 99 never reaches this branch.
            if ((Globals.maxPasswords - Globals.attempts <= 0) && (Globals.maxPasswords != 99) ) {
                // locked for ever
                clearAdds();
                status.setText(    this.context.getString(R.string.notesLocked) + ".\n" +
                        this.context.getString(R.string.deleteNotes2) + ".\n");
                // autoUnlock 0 turns the open button into a red reset button; any other value
                // turns it into a close button.
                if (Globals.autoUnlock == 0) {
                    hint.setText(this.context.getString(R.string.resetNotesWarning));
                    open.setText(this.context.getString(R.string.resetNotes));
                    open.setTextColor(Globals.themeDependentRed);
                    open.setOnClickListener(resetAllListener);
                } else {
                    open.setText(this.context.getString(R.string.closeNotes));
                    open.setTextColor(Globals.themeDependentRed);
                    open.setOnClickListener(closeListener);
                }
            } else {
                clearAdds();

                // Example: with maxPasswords 5 and attempts 3 the text starts "(2 ", and the
                // attempts-left wording and ")." are appended below.
                String attempts = "(" + Integer.toString(Globals.maxPasswords - Globals.attempts) + " ";
                Log.i(LOG_TAG, "Logon error " + Globals.logReason);
                String notify;
                notify = this.context.getString(R.string.errorLogin) + " (" + Globals.logReason + ").\n\n";
                // When exactly one try remains, the "last attempt" wording replaces the "try
                // again" wording.
                if ((Globals.maxPasswords - Globals.attempts) == 1) {
                    // notify user that this was his last attempt
                    attempts += (this.context.getString(R.string.oneAttemptLeft) + ").");
                    notify += this.context.getString(R.string.lastAttempt);
                } else {
                    attempts += (this.context.getString(R.string.attemptsLeft) + ").");
                    notify += this.context.getString(R.string.tryAgain);
                }
                notify += "\n" + attempts + "\n";
                status.setText(notify);
                // The stored password hint appears from the second counted failure onward.
                if (Globals.attempts >= 2) {
                    hint.setText(this.context.getString(R.string.hint) + "\r\n" + Globals.hint);
                } else {
                    hint.setText("");
                }
            }
            // The reason text is shown as a toast on every failure, including the locked case.
            Toast toast = Toast.makeText(context, Globals.logReason, Toast.LENGTH_SHORT);
            toast.show();
        } else {

            // Marks the password as the logon password, then opens the note list on top of this
            // screen.
            Globals.password.setThisAsLogonPassword();
            Globals.AppType = "free";


            // load main activity
            Log.i(LOG_TAG, "Logon ok, starting notelist ");

            Intent myIntent = new Intent(this, NoteListActivity.class);
            startActivity(myIntent);

        }


    }

    /**
     * Hides the splash and copyHans views while status text is shown; onRestart makes them visible
     * again.
     */
    private void clearAdds() {
        splash.setVisibility(View.INVISIBLE);
        copyHans.setVisibility(View.INVISIBLE);
    }

    /**
     * Get the current SDK version
     * @return The SDK version
     */
    int getSdkVersion() {

        // Scans the public static fields of Build.VERSION_CODES by reflection and returns the
        // value equal to Build.VERSION.SDK_INT, or 0 if none matches. getInt ignores its object
        // argument for static fields. A field that throws leaves fieldValue at -1, which never
        // equals SDK_INT.
        int sdkVersion = 0;
        final StringBuilder builder = new StringBuilder();
        builder.append("android : ").append(Build.VERSION.RELEASE);

        final Field[] fields = Build.VERSION_CODES.class.getFields();
        for (final Field field : fields) {
            final String fieldName = field.getName();
            int fieldValue=-1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
                sdkVersion = fieldValue;
            }
        }

        return sdkVersion;
    }

}
