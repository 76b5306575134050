package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and counters, kept in its SharedPreferences across launches. */
public final class PreferenceStore {

    private static SharedPreferences preferences;

    /** Called once from the app's start with the application context. */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
