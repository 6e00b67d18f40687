/*
 * Reads and writes the review-requested flag and the page load count in the default
 * SharedPreferences, reading them again on every call. It also tells whether analytics is
 * permitted, using the answers GdprManager keeps in its own store.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytetor.noff.clashmini.R;

import gdpr.GdprManager;

/** The app's own settings, kept in the default SharedPreferences. */
public final class AppPreferences {
    private static final String REVIEW_REQUESTED_KEY = "review_requested";
    private static final String PAGE_LOAD_COUNT_KEY = "page_load_count";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isReviewRequested(Context context) {
        // False until setReviewRequested stores true.
        return preferences(context).getBoolean(REVIEW_REQUESTED_KEY, false);
    }

    public static void setReviewRequested(Context context, boolean requested) {
        preferences(context).edit().putBoolean(REVIEW_REQUESTED_KEY, requested).apply();
    }

    public static int getPageLoadCount(Context context) {
        // Zero until a count has been stored.
        return preferences(context).getInt(PAGE_LOAD_COUNT_KEY, 0);
    }

    public static void setPageLoadCount(Context context, int count) {
        preferences(context).edit().putInt(PAGE_LOAD_COUNT_KEY, count).apply();
    }

    /** The analytics permission as GdprManager stores it. */
    public static boolean isAnalyticsPermitted(Context context) {
        // Only a stored true counts. An unanswered permission, or one read before GdprManager has
        // a store, gives false.
        return Boolean.TRUE.equals(
                GdprManager.getPermissions().get(context.getString(R.string.permission_app_analytics)));
    }
}
