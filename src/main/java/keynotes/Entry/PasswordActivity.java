/*
 * Lets the user set the logon password and a hint, either for a new, empty notebook (the "isNew"
 * extra, defaulting to true) or by rewriting the open notebook under the new password. onCreate
 * reads the extra and attaches passwordWatcher. On every edit the watcher scores the text into the
 * shared field strength. savePassword later reads that field, so the password field must change at
 * least once before a save can pass the strength check. A save stores the hint, writes the
 * notebook through FileIO.write, and only on success replaces Globals.password and finishes.
 */
package keynotes.Entry;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sets the logon password. With "isNew" an empty notebook is created under it (first run),
 * otherwise the open notebook is rewritten with the new password.
 */
public class PasswordActivity extends BaseActivity {

    static final String LOG_TAG = "keynotes+.PasswordActvty";

    Context context;
    EditText password;
    EditText confirmPassword;
    EditText hint;
    TextView passwordStrength;
    /**
     * Stays true when the intent has no extras at all, so a plain start is treated as a first run.
     */
    boolean isNew = true;
    /**
     * -1 stands for "no password typed". Only passwordWatcher changes it and only savePassword
     * reads it, so it stays -1 until the password field is edited.
     */
    int strength = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Password Activity started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        context = getApplicationContext();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isNew = b.getBoolean("isNew", true);
        }

        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirmPassword);
        hint = (EditText) findViewById(R.id.hint);
        passwordStrength = (TextView) findViewById(R.id.passwordStrength);
        password.addTextChangedListener(passwordWatcher);
        // When an existing notebook is changed, the current hint is filled in, so saving without
        // touching the field keeps it. On a first run the field starts empty.
        if (!isNew && Globals.hint != null) {
            hint.setText(Globals.hint);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The export screen's menu is reused, and its menuSave item triggers savePassword.
        getMenuInflater().inflate(R.menu.menu_options_export, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up works like Back and leaves the screen without saving anything.
                onBackPressed();
                return true;
            case R.id.menuSave:
                savePassword();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Refused when the fields differ or the password is below the minimum strength
    private void savePassword() {
        String newPassword = password.getText().toString();
        // The comparison is exact and case-sensitive. Two empty fields pass it and are then
        // stopped by the strength check, because strength is still -1.
        if (!newPassword.equals(confirmPassword.getText().toString())) {
            Toast.makeText(context, context.getString(R.string.pwDontMatch), Toast.LENGTH_LONG).show();
            return;
        }
        if (strength < Globals.minStrength) {
            Toast.makeText(context, context.getString(R.string.pwTooWeak), Toast.LENGTH_LONG).show();
            return;
        }
        // The lock file that FileIO.write rewrites holds the hint
        Globals.setHint(hint.getText().toString());
        // The in-memory password and logon password change only after the write succeeds, so a
        // failed write leaves Globals.password as it was.
        if (FileIO.write(context, Globals.databaseName, newPassword, isNew)) {
            Globals.password.setPassword(newPassword);
            Globals.password.setThisAsLogonPassword();
            Toast.makeText(context, context.getString(R.string.passwordChanged), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // On failure the screen stays open with the typed values and shows the reason text
            // held in Globals.logReason.
            Toast.makeText(context, Globals.logReason, Toast.LENGTH_LONG).show();
        }
    }

    // Shows the strength while typing, as ExportActivity does
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String strengthText = "-";
            // Reset on every change, so an emptied field counts as no password instead of keeping
            // the last score.
            strength = -1;
            if (s.length() > 0) {
                // A separate Password object does the scoring, so typing never touches the shared
                // Globals.password.
                Password checkPassword = new Password();
                checkPassword.setPassword(s.toString());
                strength = checkPassword.getPasswordStrength();
                strengthText = checkPassword.getPasswordStrengthText();
            }
            passwordStrength.setText(strengthText);
            // The colour uses the same threshold as savePassword, so green means the strength
            // check will pass.
            passwordStrength.setTextColor(strength < Globals.minStrength ? Globals.themeDependentRed : Globals.themeDependentGreen);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
}
