package unnamed;

import android.util.Log;

/** The app's error report; with no crash-report service here, it writes to the Android log. */
public final class ErrorReporter {

    public static final String TAG = "ErrorReporter";

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable throwable) {
        Log.e(TAG, "Reported error", throwable);
    }
}
