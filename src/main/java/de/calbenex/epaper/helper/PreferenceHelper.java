/*
 * Reads and writes the app's default SharedPreferences under the key constants declared here, and
 * keeps the login state. Login stores username, password and a login flag together; logout clears
 * all three and also disables every issue in the repository. isPreferenceLoggedIn treats stored
 * credentials as a login even when the flag is false, and restores the flag before it answers.
 */
package de.calbenex.epaper.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.calbenex.epaper.model.repository.AbstractRepository;

public class PreferenceHelper {

    public static final String TAG = "PreferenceHelper";

    /**
     * Keys into the default preferences; reading a key with a getter of the wrong type makes
     * SharedPreferences throw ClassCastException.
     */
    public static final String PREFERENCES_LAYOUT_COLUMNCOUNT_PORTRAIT = "layout_columncount_portrait";
    public static final String PREFERENCES_LAYOUT_COLUMNCOUNT_LANDSCAPE = "layout_columncount_landscape";

    public static final String PREFERENCES_SYNC_WIFI_ONLY = "sync_wifi_only";

    public static final String PREFERENCES_GENERAL_USERNAME = "general_username";
    public static final String PREFERENCES_GENERAL_PASSWORD = "general_password";
    public static final String PREFERENCES_GENERAL_LOGIN = "general_login";

    public static final String PREFERENCES_NOTIFICATION_ENABLE_SOUND = "notifications_new_message";
    public static final String PREFERENCES_NOTIFICATION_ENABLE_VIBRATE = "notifications_new_message_vibrate";

    /**
     * Each getter returns the given fallback when the key is not stored.
     */
    public static String getStringPreference(Context context, String key, String elseObject)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, elseObject);
    }

    public static int getIntegerPreference(Context context, String key, int elseObject)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, elseObject);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean elseObject)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, elseObject);
    }

    /**
     * Both values must be non-empty; otherwise this logs out, which also disables all issues.
     */
    public static void setPreferencesLogin(Context context, String username, String password) {
        if(!username.isEmpty() && !password.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an immediate read sees the new values.
            editor.putString(PreferenceHelper.PREFERENCES_GENERAL_USERNAME, username);
            editor.putString(PreferenceHelper.PREFERENCES_GENERAL_PASSWORD, password);
            editor.putBoolean(PreferenceHelper.PREFERENCES_GENERAL_LOGIN, true);

            // Commit our settings
            editor.apply();

        } else {
            PreferenceHelper.setPreferencesLogout(context);
        }
    }

    public static void setPreferencesLogout(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PreferenceHelper.PREFERENCES_GENERAL_USERNAME, "");
        editor.putString(PreferenceHelper.PREFERENCES_GENERAL_PASSWORD, "");
        editor.putBoolean(PreferenceHelper.PREFERENCES_GENERAL_LOGIN, false);

        // Commit our settings
        editor.apply();

        // disable all issues
        AbstractRepository repository  = new AbstractRepository(context);
        // Logout also disables every stored issue, through a repository opened and closed here.
        repository.disableAllIssues();
        repository.close();
    }

    public static boolean isPreferenceLoggedIn(Context context)
    {
        // e.g. the flag is false but a username and password are both stored: the login is written
        // again and the recursive call reads true.
        boolean loggedIn = getBooleanPreference(context, PreferenceHelper.PREFERENCES_GENERAL_LOGIN, false);
        if(!loggedIn) {
            // try to get username and password
            String userName = PreferenceHelper.getStringPreference(context, PreferenceHelper.PREFERENCES_GENERAL_USERNAME, "");
            String password = PreferenceHelper.getStringPreference(context, PreferenceHelper.PREFERENCES_GENERAL_PASSWORD, "");

            // An empty username or password leaves the result false.
            if(!userName.isEmpty() && !password.isEmpty()) {
                // re-initiate logon process
                PreferenceHelper.setPreferencesLogin(context, userName, password);
                // The recursion ends after one step: apply has already set the flag in memory, so
                // the nested call reads true and skips this branch.
                loggedIn = isPreferenceLoggedIn(context);
            }
        }
        return loggedIn;
    }
}
