// Stand-in for the old in-app billing library's BillingController: billing is reported
// unsupported, purchases are refused and no transactions are stored. Each call reaches the
// observers registered with that same context.
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public final class BillingController {

    private static final List<AbstractBillingObserver> observers =
            new CopyOnWriteArrayList<AbstractBillingObserver>();

    private BillingController() {
    }

    public static void registerObserver(AbstractBillingObserver observer) {
        observers.add(observer);
    }

    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : observersOf(context)) {
            observer.onBillingChecked(false);
        }
    }

    public static void checkSubscriptionSupported(Context context) {
        for (AbstractBillingObserver observer : observersOf(context)) {
            observer.onSubscriptionChecked(false);
        }
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm,
            String developerPayload) {
        for (AbstractBillingObserver observer : observersOf(context)) {
            observer.onRequestPurchaseResponse(itemId,
                    BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        }
    }

    public static void restoreTransactions(Context context) {
        for (AbstractBillingObserver observer : observersOf(context)) {
            observer.onTransactionsRestored();
        }
    }

    public static List<Transaction> getTransactions(Context context) {
        // Always a new empty list, whereas the library returns the transactions it has saved
        // locally.
        return new ArrayList<Transaction>();
    }

    private static List<AbstractBillingObserver> observersOf(Context context) {
        List<AbstractBillingObserver> result = new ArrayList<AbstractBillingObserver>();
        for (AbstractBillingObserver observer : observers) {
            if (observer.getActivity() == context) {
                result.add(observer);
            }
        }
        return result;
    }
}
