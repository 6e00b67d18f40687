/*
 * Holds the owned products in one static set for the whole process, in memory only, so it is empty
 * at start until a purchases query records them. Both methods lock the class, so a read never
 * overlaps a write.
 */
package billing;

import java.util.EnumSet;
import java.util.Set;

/** What the app knows to be bought, from the store's answers. */
public final class PurchaseStore {
    private static final Set<Product> purchased = EnumSet.noneOf(Product.class);

    public static synchronized boolean isProUnlocked() {
        return purchased.contains(Product.PRO);
    }

    public static synchronized void setPurchased(Product product, boolean isPurchased) {
        if (isPurchased) {
            purchased.add(product);
        } else {
            purchased.remove(product);
        }
    }
}
