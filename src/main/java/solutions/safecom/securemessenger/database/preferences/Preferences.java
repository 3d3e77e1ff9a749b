/*
 * Wraps the application's default SharedPreferences; each getPreferences(app) call makes a new
 * wrapper, but every wrapper reaches the same preference store for that application.
 */
package solutions.safecom.securemessenger.database.preferences;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences.
 */
public class Preferences {

    private final SharedPreferences preferences;

    private Preferences(Application app) {
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    public static Preferences getPreferences(Application app) {
        return new Preferences(app);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
