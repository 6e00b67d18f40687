/*
 * BillingManager.toPurchaseResult maps every store response code to one of these values.
 */
package billing;

/** The store's answer to a purchase. */
public enum PurchaseResult {
    SUCCESS, USER_CANCELLED, ALREADY_OWNED, FAILED
}
