/*
 * Builds a BillingManager on a new AppStore on each call, so two managers never share a store
 * object.
 */
package billing;

import store.AppStore;

public final class BillingManagerFactory {
    public static BillingManager create() {
        return new BillingManager(new AppStore());
    }
}
