/*
 * Called once per BillingManager.queryPurchases call, after the owned products have been recorded.
 */
package billing;

public interface PurchasesQueryListener {
    /** success is true when the store answered the query. */
    void onPurchasesQueried(boolean success);
}
