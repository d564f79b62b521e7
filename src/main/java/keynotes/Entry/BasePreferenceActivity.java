/*
 * Applies the stored "theme" preference to preference screens in the same way BaseActivity does,
 * but does not record the chosen style.
 */
package keynotes.Entry;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class BasePreferenceActivity extends PreferenceActivity {
    static SharedPreferences prefs = null;
    protected void onCreate(final Bundle savedInstanceState) {
        // initiate the theme
        if (BasePreferenceActivity.prefs==null) {
            BasePreferenceActivity.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // As in BaseActivity, the default "hop" leaves the platform theme in place.
        String theme = prefs.getString("theme", "hop");
        if (theme.equals("AppTheme")) {
            super.setTheme(R.style.AppTheme);
        } else if (theme.equals("DarkTheme")) {
            super.setTheme(R.style.DarkTheme);
        } else if (theme.equals("HansTheme")) {
            super.setTheme(R.style.ClassicTheme);
        }
        // The theme is set before super.onCreate, so it is already in place when the preference
        // views are built.
        super.onCreate(savedInstanceState);
    }
}
