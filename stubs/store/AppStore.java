package store;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid:
 * nothing is owned and a purchase is not completed. Only a test's own call to its static setters
 * changes what it owns or how it answers. Answers come on the main looper.
 */
public final class AppStore {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;

    private static final Set<String> owned = new HashSet<>();
    private static int purchaseResponse = ERROR;
    private static boolean reachable = true;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized void setOwned(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }

    public static synchronized void setPurchaseResponse(int responseCode) {
        purchaseResponse = responseCode;
    }

    public static synchronized void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    /** Answers the owned product ids, or null when the store can't be reached. */
    public void queryOwned(Consumer<Set<String>> answer) {
        Set<String> answered;
        synchronized (AppStore.class) {
            answered = reachable ? new HashSet<>(owned) : null;
        }
        handler.post(() -> answer.accept(answered));
    }

    /** Answers a response code; a completed purchase is owned from then on. */
    public void purchase(String productId, IntConsumer answer) {
        int responseCode;
        synchronized (AppStore.class) {
            responseCode = !reachable ? ERROR
                    : owned.contains(productId) ? ITEM_ALREADY_OWNED : purchaseResponse;
            if (responseCode == OK) {
                owned.add(productId);
            }
        }
        handler.post(() -> answer.accept(responseCode));
    }
}
