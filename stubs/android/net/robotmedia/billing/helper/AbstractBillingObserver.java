// Stand-in for the old in-app billing library's observer base class.
package net.robotmedia.billing.helper;

import android.app.Activity;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

public abstract class AbstractBillingObserver {

    protected final Activity activity;
    private boolean transactionsRestored;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onSubscriptionChecked(boolean supported);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    public Activity getActivity() {
        return activity;
    }

    public void onTransactionsRestored() {
        // The flag lives only in this object, whereas the library's observer saves it in shared
        // preferences.
        transactionsRestored = true;
    }

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }
}
