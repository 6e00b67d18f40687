/*
 * Receives the outcome of BillingManager.purchase, together with the product that was asked for.
 */
package billing;

public interface PurchaseListener {
    void onPurchaseResult(Product product, PurchaseResult result);
}
