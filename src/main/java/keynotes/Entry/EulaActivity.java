/*
 * Serves as the entry screen: it copies stored preferences into Globals, sets the default database
 * names, then picks one of three paths. If the stored version key matches the installed one, it
 * goes straight to LogonActivity. If the key differs, it shows a new-version notice with a single
 * Ok button. If FileIO.getVersion returns "0", it times a key derivation to choose an iteration
 * count and saves that count. Accepting stores the current version key and opens LogonActivity;
 * declining closes the screen.
 */
package keynotes.Entry;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.util.Locale;

public class EulaActivity extends BaseActivity {
    final static String LOG_TAG="keynotes+.launcher";
    Button accept;
    Button decline;
    TextView text;
    TextView title;
    String oldVersion;
    String versionKey;
    SharedPreferences prefs;
    Context context;

    /**
     * super.onCreate runs first so the theme from BaseActivity is set before the layout is
     * inflated.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        // Initialize text form etc.
        accept=(Button) findViewById(R.id.eulaAccept);
        decline=(Button) findViewById(R.id.eulaDecline);
        text=(TextView) findViewById(R.id.aboutText);
        title=(TextView) findViewById(R.id.aboutTitle);

        // Handlers for buttons
        accept.setOnClickListener(acceptListener);
        decline.setOnClickListener(declineListener);

        // Get context
        this.context = getApplicationContext();

        // ============== Preferences ===========
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Must run before the version comparison below, because it fills oldVersion from storage.
        LoadPreferences();

        // General database preferences, not dependant on logon and user
        Globals.databaseName = "octet_keynotes.default";
        Globals.bookName = "default";
        Log.i(LOG_TAG, "Database: " + Globals.databaseName);

        // Who am i running as?
        Globals.AppType = "free";

        // Set the user-preferred display language for the app
        Globals.setLanguage(this.context);

        // ============ Welcome dialog ============
        // Get old version
        PackageInfo pinfo = getPackageInfo();
        // For a versionCode of 42 this gives "KeyNotes 42". acceptListener stores it, and the next
        // launch compares it with oldVersion.
        this.versionKey = "KeyNotes "+pinfo.versionCode;

        // "0" selects the first-run branch below; any other value shows this screen only when the
        // stored version key differs.
        String version = FileIO.getVersion(context);
        if (!version.equals("0")) {
            // oldVersion stays null when no key was ever stored, so the comparison fails and the
            // notice is shown.
            if (versionKey.equals(oldVersion)) {
                // Go to logon screen
                Intent i = new Intent(EulaActivity.this, LogonActivity.class);
                startActivityForResult(i, 1);
            } else {
                // alert dialog
                decline.setVisibility(View.GONE);
                accept.setText("Ok");
                // On the dark theme the text is switched to light grey so it stays readable.
                if (Globals.theme.equals("DarkTheme")) {
                    title.setTextColor(Color.LTGRAY);
                    text.setTextColor(Color.LTGRAY);
                }
                title.setText(context.getString(R.string.newVersion));
                text.setText(context.getString(R.string.newChanges));
            }
        }
        else {
            // Stays 0 when the failure happens before the timed run, and the error message then
            // reports 0.
            float difference=0;
            try {
                // updating the keygen iteration count
                DataOutputStream fOUT = new DataOutputStream(context.openFileOutput("performance_check",MODE_PRIVATE));
                // This untimed 5000-iteration run warms up the crypto classes so that their
                // startup cost does not fall into the timed run.
                Crypto.openEncrypt("AsD4dg_geheim", 128, fOUT, 5000);   // warming up cryptography
                Crypto.closeEncrypt();

                long time=System.currentTimeMillis();
                Crypto.openEncrypt("AsD4dg_geheim", 128, fOUT, 1000);
                Crypto.closeEncrypt();
                // This is the time in milliseconds for one 128-bit derivation with 1000
                // iterations.
                difference=System.currentTimeMillis()-time;
                fOUT.close();

                // Scale the iteration count to the measured speed; a run under 1 ms counts as 1 ms
                float factor=500/(Math.max(difference,1)/1000);
                // For example, a 200 ms run gives 2500, which is raised to 5120.
                if (factor<5000) factor=5120;   // minimum iteration count
                // The cast truncates any fraction, so 10000.7 becomes 10000.
                Globals.keygenIterationsIntern=(int) factor;
                String s="1000-run: "+difference
                        +", speed factor: "+factor
                        +", calculated iterations: "+Globals.keygenIterationsIntern;
                Log.i(LOG_TAG,s);
                SharedPreferences.Editor edit=prefs.edit();
                // Stored as a string because LoadPreferences reads this key with getString and
                // Integer.valueOf.
                edit.putString("keygenIterationsInt", String.valueOf(Globals.keygenIterationsIntern));
                edit.apply();
             } catch (Exception e) {
                String s="Error calculating optimal encryption for difference: "+difference+"\n"+e.getMessage();
                Log.i(LOG_TAG,s);
                Toast toast = Toast.makeText(this.context,s,Toast.LENGTH_LONG);
                toast.show();
            }
        }
        
    }

    /**
     * Saving the current version key makes the next launch with the same versionCode go straight
     * to the logon screen.
     */
    private View.OnClickListener acceptListener
            = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences.Editor edit = EulaActivity.this.prefs.edit();
            edit.putString("versionKey", versionKey);
            // apply writes asynchronously, so the next activity starts without waiting for
            // storage.
            edit.apply();

            Intent i = new Intent(EulaActivity.this, LogonActivity.class);
            startActivityForResult(i, 1);
        }
    };

    /**
     * No version key is stored, so this screen appears again on the next launch.
     */
    private View.OnClickListener declineListener
            = new View.OnClickListener() {
        public void onClick(View v) {
            // Close this activity
            EulaActivity.this.finish();
        }
    };

    /**
     * Returns null when the package lookup fails. GET_ACTIVITIES adds activity details, but only
     * versionCode is read here.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Replaces the locale in this activity's resource configuration; strings fetched afterwards
     * use it, while views already showing text keep it.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    // Preferences (as they are application-wide)
    private void LoadPreferences() {
        // Each key is copied into Globals only when it is present, so absent keys leave Globals'
        // values untouched and the getString defaults are never used. Numbers are stored as
        // strings, and a non-numeric value would throw NumberFormatException. The instance field
        // prefs set here shadows BaseActivity's static prefs.
        Log.i(LOG_TAG, "Loading preferences");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Log.i(LOG_TAG, "========= Enabled preferences ========");
        // User settings
        if (prefs.contains("versionKey")) {
            // onCreate sets versionKey only after this method returns, so it is still null here;
            // the default is unused anyway because of the contains check.
            oldVersion = prefs.getString("versionKey",this.versionKey);
            Log.i(LOG_TAG, "versionKey " + oldVersion);
        }
        if (prefs.contains("maxPasswords")) {
            Globals.maxPasswords = Integer.valueOf(prefs.getString("maxPasswords", "2"));
            Log.i(LOG_TAG, "maxPasswords " + Globals.maxPasswords);
        }
        if (prefs.contains("autoUnlock")) {
            Globals.autoUnlock = Integer.valueOf(prefs.getString("autoUnlock", "0"));
            Log.i(LOG_TAG, "autoUnlock " + Globals.autoUnlock);
        }
        if (prefs.contains("enableFingerprints")) {
            Globals.enableFingerprint = prefs.getBoolean("enableFingerprints", false);
            Log.i(LOG_TAG, "enableFingerprints " + Globals.enableFingerprint);
        }
        if (prefs.contains("enableFingerIcon")) {
            Globals.enableFingerprintIcon = prefs.getBoolean("enableFingerIcon", false);
            Log.i(LOG_TAG, "enableFingerIcon " + Globals.enableFingerprintIcon);
        }
        if (prefs.contains("minStrength")) {
            Globals.minStrength = Integer.valueOf(prefs.getString("minStrength", "2"));
            Log.i(LOG_TAG, "minStrength " + Globals.minStrength);
        }
        if (prefs.contains("aesLength")) {
            Globals.aesLength = Integer.valueOf(prefs.getString("aesLength", "128"));
            Log.i(LOG_TAG, "aesLength " + Globals.aesLength);
        }
        if (prefs.contains("theme")) {
            // onCreate compares this value with "DarkTheme" to choose the text colours.
            Globals.theme = prefs.getString("theme", "AppTheme");
            Log.i(LOG_TAG, "theme " + Globals.theme);
        }
        if (prefs.contains("fontsize")) {
            Globals.fontSize = Integer.valueOf(prefs.getString("fontsize", "15"));
            Log.i(LOG_TAG, "fontsize " + Globals.fontSize);
        }
        if (prefs.contains("backKey")) {
            Globals.backKey = prefs.getString("backKey", "cancel");
            Log.i(LOG_TAG, "backKey " + Globals.backKey);
        }
        if (prefs.contains("enableNotebooks")) {
            Globals.multiNotebooks = prefs.getBoolean("enableNotebooks", true);
            Log.i(LOG_TAG, "multiNotebooks " + Globals.multiNotebooks);
        }
        if (prefs.contains("logonNotebooks")) {
            Globals.logonNotebooks = prefs.getBoolean("logonNotebooks", false);
            Log.i(LOG_TAG, "logonNotebooks " + Globals.logonNotebooks);
        }
        if (prefs.contains("noteSize")) {
            Globals.noteSize = Integer.valueOf(prefs.getString("noteSize", "5000"));
            Log.i(LOG_TAG, "noteSize " + Globals.noteSize);
        }
        if (prefs.contains("fingerprint")) {
            Globals.fingerprint = prefs.getBoolean("fingerprint", false);
            Log.i(LOG_TAG, "Fingerprint " + Globals.fingerprint);
        }
        if (prefs.contains("keygenIterationsInt")) {
            // This key is written by the first-run timing branch in onCreate.
            Globals.keygenIterationsIntern = Integer.valueOf(prefs.getString("keygenIterationsInt", "1000"));
            Log.i(LOG_TAG, "keygenIterationsInt " + Globals.keygenIterationsIntern);
        }
        if (prefs.contains("keygenIterationsExt")) {
            Globals.keygenIterationsExtern = Integer.valueOf(prefs.getString("keygenIterationsExt", "5000"));
            Log.i(LOG_TAG, "keygenIterationsExt " + Globals.keygenIterationsExtern);
        }
        if (prefs.contains("language")) {
            Globals.language = prefs.getString("language", "default");
            Log.i(LOG_TAG, "language " + Globals.language);
        }
    }
}
