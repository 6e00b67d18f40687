/*
 * Wraps AppStore for the app's products. queryPurchases asks which products are owned and marks
 * each one in the shared PurchaseStore, while purchase turns the store's response code into a
 * PurchaseResult. Both answer only through listeners set beforehand, and a listener that is null
 * when the store calls back misses that answer, which onDestroy relies on. The activity-result and
 * lifecycle methods do nothing, since the store reports only through callbacks.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import store.AppStore;

/**
 * Buys and restores the app's products through the store, and records what the store says is
 * owned in PurchaseStore.
 */
public class BillingManager {
    private final AppStore store;
    private PurchasesQueryListener purchasesQueryListener;
    private PurchaseListener purchaseListener;

    public BillingManager(AppStore store) {
        this.store = store;
    }

    public void setPurchasesQueryListener(PurchasesQueryListener listener) {
        purchasesQueryListener = listener;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    /** Records each owned product, then tells the query listener whether the store answered. */
    public void queryPurchases(Activity activity) {
        // A null set means the store gave no answer: nothing is recorded and the listener hears
        // false. Products missing from the set are never marked unowned here, so an earlier true
        // stays in PurchaseStore.
        store.queryOwned(owned -> {
            if (owned != null) {
                for (Product product : Product.values()) {
                    if (owned.contains(product.getId())) {
                        PurchaseStore.setPurchased(product, true);
                    }
                }
            }
            if (purchasesQueryListener != null) {
                purchasesQueryListener.onPurchasesQueried(owned != null);
            }
        });
    }

    public void purchase(Product product) {
        // The answer goes to whichever listener is set when the store calls back, not the one set
        // when purchase was called.
        store.purchase(product.getId(), responseCode -> {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(product, toPurchaseResult(responseCode));
            }
        });
    }

    /**
     * Any code other than the three named ones, such as AppStore.ERROR, becomes FAILED.
     */
    static PurchaseResult toPurchaseResult(int responseCode) {
        switch (responseCode) {
            case AppStore.OK:
                return PurchaseResult.SUCCESS;
            case AppStore.USER_CANCELED:
                return PurchaseResult.USER_CANCELLED;
            case AppStore.ITEM_ALREADY_OWNED:
                return PurchaseResult.ALREADY_OWNED;
            default:
                return PurchaseResult.FAILED;
        }
    }

    /** The store answers through callbacks, so no activity result is its. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The store keeps no connection open, so there is nothing to resume or pause. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** Answers that come after the screen is gone reach no listener. */
    public void onDestroy() {
        purchasesQueryListener = null;
        purchaseListener = null;
    }
}
