/*
 * Logs a Firebase "screen_view" event whose bundle carries the given screen name and class under
 * screen_name and screen_class.
 */
package jp.gartador.kurokawa.common.method;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {
    public static void sendScreenView(FirebaseAnalytics fa, String screenName, String className) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", className);
        fa.logEvent("screen_view", bundle);
    }
}
