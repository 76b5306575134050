package unnamed;

import android.content.Context;
import android.util.Log;

/** Usage tracking; with no analytics service here, its start is written to the Android log. */
public final class Analytics {

    public static final String TAG = "Analytics";

    private static Context context;

    /** Keeps the context the first time; later calls change nothing. */
    public static void init(Context appContext) {
        if (context == null) {
            context = appContext;
            Log.i(TAG, "Tracking started");
        }
    }
}
