/*
 * Applies the theme chosen under the "theme" preference to each subclass activity and keeps the
 * matching style resource in static state, where getCurrentTheme reads it. One preferences handle
 * is created on first use and shared by every instance.
 */
package keynotes.Entry;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    static int stijl;
    static String theme;
    static SharedPreferences prefs = null;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initiate the theme
        if (BaseActivity.prefs==null) {
            BaseActivity.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The default "hop" matches no branch below, so when no theme is stored neither the
        // activity theme nor stijl changes.
        BaseActivity.theme = prefs.getString("theme", "hop");
        if (BaseActivity.theme.equals("AppTheme")) {
            stijl = R.style.AppTheme;
            super.setTheme(R.style.AppTheme);
        } else if (BaseActivity.theme.equals("DarkTheme")) {
            stijl = R.style.DarkTheme;
            super.setTheme(R.style.DarkTheme);
        } else if (BaseActivity.theme.equals("HansTheme")) {
            stijl = R.style.ClassicTheme;
            super.setTheme(R.style.ClassicTheme);
        }
    }

    /**
     * Returns 0 until some onCreate has matched one of the three theme names.
     */
    public static int getCurrentTheme() {
        return stijl;
    }
}
