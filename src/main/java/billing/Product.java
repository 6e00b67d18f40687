/*
 * Lists the products on sale with their store ids; PRO is sold under the id "remove_ads".
 */
package billing;

/** The products that the app sells. */
public enum Product {
    PRO("remove_ads");

    private final String id;

    Product(String id) {
        this.id = id;
    }

    /** The product's id in the store. */
    public String getId() {
        return id;
    }
}
