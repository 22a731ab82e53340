// Stand-in for the old in-app billing library's stored transaction.
package net.robotmedia.billing.model;

public class Transaction {

    public enum PurchaseState {
        PURCHASED,
        CANCELLED,
        REFUNDED
    }

    public String productId;
    public PurchaseState purchaseState;
}
