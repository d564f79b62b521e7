/*
 * Holds the app-wide state as static fields: the current context, logon attempt counters, font and
 * theme settings, key-derivation iteration counts, sort settings, the in-memory note list and the
 * shared Password object. Activities such as LogonActivity fill many of these fields at startup,
 * and the helpers here read them back. sortList orders noteList by sortType and the matching
 * per-type order flag. setLanguage picks a locale from the user setting or the device. The save
 * methods write single values to the default SharedPreferences, and freeSpace reports the free
 * bytes on a filesystem path.
 */
package keynotes.Entry;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Global data
 */
public class Globals {
    /**
     * Set by LogonActivity.onCreate to the application context, so it is null until the logon
     * screen has been created.
     */
    static Context context = null;

    // needed for password management
    static long timeLocked = 0 ;
    /**
     * Failed-logon counter; LogonActivity compares it with maxPasswords to work out how many tries
     * remain, but this file never changes it.
     */
    static int  attempts   = 0;

    /**
     * Default font settings; typeFaceName holds one of the three name constants below, and
     * typeFace is the matching Typeface object.
     */
    static int          fontSize = 15;
    static String       typeFaceName = "MONOSPACE";
    static Typeface     typeFace = Typeface.MONOSPACE;
    static boolean      resetFont = false;
    final static String MONOSPACE = "MONOSPACE";
    final static String SANS_SERIF = "SANS_SERIF";
    final static String SERIF = "SERIF";

    static int sdkVersion = 0;

    static String cryptoProvider = "BC";

    /**
     * Overwritten with 3 and "3.0" by LogonActivity.onCreate, so these initial values only hold
     * before the logon screen runs.
     */
    public static int version       = 1;
    static  String AppType      = "--";

    public static String stringVersion = "1.0";

    // colors taken from the current theme
    @ColorInt
    static int themeDependentGreen = 0xFF00FF00;
    /**
     * These opaque green and red values are used until LogonActivity.onCreate replaces both with
     * colours resolved from the current theme attributes.
     */
    @ColorInt
    static int themeDependentRed = 0xFFFF0000;

    // password strength levels
    final static int MEDIUM = 2;
    final static int STRONG = 3;
    final static int VERY_STRONG = 4;

    /**
     * The strength scale runs from VERY_WEAK (0) to VERY_STRONG (4); the default minStrength of 1
     * equals WEAK.
     */
    final static int VERY_WEAK = 0;
    final static int WEAK = 1;

    // memory
    static int noteSize = 9999;
    static int noteCount = 0;

    // key generation
    static int keygenIterationsIntern = 10000;      // the iterate value for generating keys for internal use
    /**
     * LogonActivity.onCreate replaces both values at startup: intern becomes ITERATIONS_INTERN
     * (1000) and extern becomes ITERATIONS_EXTERN / 2 (5000).
     */
    static int keygenIterationsExtern = 50000;      // the iterate value for generating keys for external use
    public static final int ITERATIONS_INTERN = 1000;
    public static final int ITERATIONS_EXTERN = 10000;


    final static String  LOG_TAG = "keynotes+.global";

    /**
     * CREATE, CHANGED and NAME are the sortType values tested in sortList, so the default sortType
     * of 2 sorts by change date.
     */
    static final int CREATE = 1;
    static final int CHANGED = 2;
    static final int NAME = 0;
    // sorting
    final static int ASCENDING = 0;
    final static int DESCENDING = 1;
    public static int aesLength = 128;

    static boolean multiNotebooks = true;   // indicates if we can work with multiple notebooks.
    static boolean logonNotebooks = false;  // show the notebook field on the logon screen


    final static String DATA_FILENAME = "keynotes.data";
    final static String SHA1_FILENAME = "keynotes.sha1";
    final static String ZIP_EXTENSION = ".knb";
    final static String DATA_LEGACY_FILENAME = "keynotes.data";
    final static String SHA1_LEGACY_FILENAME = "keynotes.sha1";
    final static String ZIP_LEGACY_EXTENSION = ".knb";

    final static String CHECKLOCK = "octet_keynotes_checklock";
    public static final String KEYNOTES = "octet_keynotes";

    public static Password password = new Password();
    static String hint        = null;
    static String challenge   = null;
    static String databaseName = null;
    static String bookName    = "default";
    static String logReason   = null;

    static long endTime = 0;

    static int autoUnlock     =   1;               // 0 = offer reset when locked, otherwise close application
    static int minStrength    =   1;
    /**
     * Number of failed logons allowed; LogonActivity treats the value 99 as never locking the
     * notes.
     */
    static int maxPasswords   =  5;

    static boolean fingerprint       = false;
    static boolean enableFingerprint = false;       // initially 'off'
    static boolean enableFingerprintIcon = false;   // Display the 'fingerprint' setting

    static String reserved0 = "reserved";
    static String reserved1 = "reserved";
    static String reserved2 = "reserved";
    static String reserved3 = "reserved";
    static String reserved4 = "reserved";
    static String reserved5 = "reserved";
    static String reserved6 = "reserved";
    static String reserved7 = "reserved";

    // data fields
    static String    installDate = "0";
    static String       theme      = "AppTheme";
    static String       backKey    = "cancel";
    static String       language   = "default";
    static boolean      showExportFirst = true;
    static int sortType = 2;                    // 0 = name, 1 = created, 2 = changed
    static int sortOrderCreate = 0;             // 0 = ascending, 1=descending
    static int sortOrderChanged = 0;            // 0 = ascending, 1=descending
    static int sortOrderName = 0;               // 0 = ascending, 1=descending
    static int legacySortOrder = 0;
    static String sortTypeAndOrder = "00";

    static ArrayList<Notes> noteList       = new ArrayList<Notes>();
    static ArrayList<Boolean> selectList   = new ArrayList<Boolean>();
    /**
     * An index into the note list; -1 lies outside any valid index.
     */
    static int       currentSelection = -1;
    static public int       orientation;
    static File selectedFile = null;
    static boolean restartList = false;

    static String searchFor = "";


    static void setHint(String newHint) {
        hint = newHint;
    }

    /**
     * Sort the notelist on the selected sort type
     */
    static void sortList() {
        // Each branch sorts noteList in place with Collections.sort, which is stable, so equal
        // keys keep their relative order. A sortType other than 0, 1 or 2 leaves the list
        // unchanged, but the log line still runs.
        if (sortType == NAME) {
            Collections.sort(noteList, new Comparator<Notes>() {
                @Override
                public int compare(Notes note1, Notes note2)
                {

                    if (sortOrderName == DESCENDING) {
                        // Swapping the two arguments reverses the order, giving a case-insensitive
                        // Z-to-A sort; a null title would throw here.
                        return note2.title.compareToIgnoreCase(note1.title);
                    } else {
                        return note1.title.compareToIgnoreCase(note2.title);
                    }

                }
            });
        } else if (sortType == CREATE) {
            Collections.sort(noteList, new Comparator<Notes>() {
                @Override
                public int compare(Notes note1, Notes note2)
                {

                    if (sortOrderCreate == DESCENDING) {
                        // Dates are stored as strings and parsed with Long.valueOf, so a note
                        // whose date is not a plain number makes the sort throw
                        // NumberFormatException.
                        return Long.valueOf(note2.createDate).compareTo(Long.valueOf(note1.createDate));
                    } else {
                        return Long.valueOf(note1.createDate).compareTo(Long.valueOf(note2.createDate));
                    }
                }
            });
        } else if (sortType == CHANGED) {
            Collections.sort(noteList, new Comparator<Notes>() {
                @Override
                public int compare(Notes note1, Notes note2)
                {

                    if (sortOrderChanged == DESCENDING) {
                        return Long.valueOf(note2.changeDate).compareTo(Long.valueOf(note1.changeDate));
                    } else {
                        return Long.valueOf(note1.changeDate).compareTo(Long.valueOf(note2.changeDate));
                    }
                }
            });
        }
        Log.i(LOG_TAG, "list sorted");
    }

    /**
     * set the language requested by the user, or as detected by the device
     */
    @TargetApi(24)
    static void setLanguage(Context context) {
        String taal;
        // Reads Globals.sdkVersion, which LogonActivity sets; before that it is 0, so the older
        // Configuration.locale path is taken.
        if (sdkVersion >= 24) {
            taal = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
        } else {
            taal = Resources.getSystem().getConfiguration().locale.toString();
        }

        if (language.equals("default")) {
            // user selected 'default' language
            if (taal.contains("_")) {
                // Keeps only the language part of the device locale, e.g. "en_US" becomes "en".
                taal = taal.substring(0, taal.indexOf("_"));
            }
        } else {
            // A language chosen by the user is passed to Locale unchanged.
            taal = language;
        }

        Locale locale = new Locale(taal);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        // Both branches update the resources of the context that is passed in; only the way the
        // locale is stored on the Configuration differs by API level.
        if (sdkVersion >= 17) {
            config.setLocale(locale);
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } else {
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }
    /**
     * Save the fontsize
     *
     * @param context The context of this application
     */
    static void saveFontSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The size is stored as a string under "fontsize", so any reader must parse it back to an
        // int.
        editor.putString("fontsize", String.valueOf(fontSize));
        editor.apply();
    }

    /**
     * Save fingerprint enabled/disabled
     *
     * @param context The context of this application
     */
    static void saveFingerprint(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("fingerprint", value);
        editor.apply();
        // The in-memory flag is updated right after apply(), which writes to disk in the
        // background, so reads in this process see the new value at once.
        fingerprint = value;
    }

    /**
     * returns the free space in bytes
     * @param path The path to get the free space from
     * @return free space in bytes
     */
    static long freeSpace(String path) {
        StatFs stat = new StatFs(path);

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Both factors are long, so large volumes do not overflow: 4096-byte blocks times
        // 1,000,000 free blocks gives 4,096,000,000, which is beyond the int range.
        return availableBlocks * blockSize;
    }

    /**
     * A plain record for one note. All fields are strings; createDate and changeDate must hold
     * numeric text, because sortList parses them as longs.
     */
    static class Notes {
        String  text;
        String  title;
        String  createDate;
        String  changeDate;
        String  fontSize;
        String  typeFace;
        String  extra;
        String  reserved1;
        String  reserved2;

    }
}
