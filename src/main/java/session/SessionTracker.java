/*
 * A process-wide singleton that times web sessions. Calls with ending false only remember the URL.
 * A call with ending true logs a web_session analytics event with the milliseconds since the last
 * start, end or refresh and the last remembered URL, then restarts the clock.
 */
package session;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Times the web session and reports it to analytics when it ends. */
public class SessionTracker {
    private static SessionTracker instance;
    private final Context context;
    /**
     * elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock do not skew
     * durations.
     */
    private long startTime = SystemClock.elapsedRealtime();
    private String url;

    private SessionTracker(Context context) { this.context = context; }

    public static synchronized SessionTracker getInstance(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        if (instance == null) instance = new SessionTracker(context.getApplicationContext());
        return instance;
    }

    public void refresh() { startTime = SystemClock.elapsedRealtime(); }

    public void checkSession(String url, boolean ending, boolean force) {
        if (!ending) {
            this.url = url;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Bundle bundle = new Bundle();
        // Example: startTime 1000 and now 61000 give duration_ms 60000.
        bundle.putLong("duration_ms", now - startTime);
        bundle.putString("url", this.url);
        FirebaseAnalytics.getInstance(context).logEvent("web_session", bundle);
        // The next session is counted from this end, not from the original start.
        startTime = now;
    }
}
