/*
 * Sends one Firebase Analytics event named by the category, carrying the action and label as the
 * string parameters "action" and "label".
 */
package util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {
    /** Logs an event named by its category, with the action and label as its parameters. */
    public static void logEvent(Context context, String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent(category, params);
    }
}
