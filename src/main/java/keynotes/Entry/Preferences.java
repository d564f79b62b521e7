package keynotes.Entry;

import android.os.Bundle;

/**
 * The settings screen; EulaActivity reads the stored values at the next start.
 */
public class Preferences extends BasePreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated, so the warning is kept quiet here.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
