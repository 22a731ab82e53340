/*
 * Connects an activity to in-app billing in two ways. A BillingController observer relays
 * subscription, purchase-response and purchase-state events to three optional listeners, and a
 * direct binding to the Play billing service is used for price lookup. Once billing is reported as
 * supported, past transactions are restored unless the observer marks them as already restored.
 * Owned product ids are read from stored transactions when the object is built. The service
 * binding is asynchronous, so getItemsPrice works only after onServiceConnected has set mService,
 * and onDestroy unbinds it.
 */
package com.brirolio.cardiosurprise.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {

    private static final String TAG = BillingUtils.class.getSimpleName();

    public interface OnSubscriptionChecked{
        public void onSubscriptionChecked(boolean supported);
    }

    public interface OnRequestPurchaseResponse{
        public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode code);
    }

    public interface OnPurchaseStateChanged{
        public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);
    }

    private OnSubscriptionChecked onSubscriptionChecked;
    private OnRequestPurchaseResponse onRequestPurchaseResponse;
    private OnPurchaseStateChanged onPurchaseStateChanged;


    private AbstractBillingObserver mAbstractBillingObserver;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;
    private Activity activity;
    /**
     * Holds the product ids of purchased transactions; it is filled once in the constructor and
     * not refreshed by later purchase events.
     */
    private List<String> ownedItems;

    public BillingUtils(Activity activity){
        this.activity = activity;
        ownedItems = new ArrayList<String>();

        // Each callback forwards only if its listener has been set, so events that arrive before a
        // setter is called are dropped.
        mAbstractBillingObserver = new AbstractBillingObserver(activity) {
            @Override
            public void onSubscriptionChecked(boolean supported) {
                if(onSubscriptionChecked != null){
                    onSubscriptionChecked.onSubscriptionChecked(supported);
                }

            }

            @Override
            public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
                if(onRequestPurchaseResponse != null){
                    onRequestPurchaseResponse.onRequestPurchaseResponse(itemId, response);
                }

            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
                if(onPurchaseStateChanged != null){
                    onPurchaseStateChanged.onPurchaseStateChanged(itemId, state);
                }
            }

            @Override
            public void onBillingChecked(boolean supported) {
                // Confirmation that billing is supported is the trigger for restoring earlier
                // purchases.
                if(supported){
                    restoreTransactions();
                }
            }
        };

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Until this runs, and again after a disconnect, mService is null.
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        activity.bindService(serviceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);

        // The observer is registered before the support checks so that their answers reach it.
        BillingController.registerObserver(mAbstractBillingObserver);
        BillingController.checkBillingSupported(activity);
        BillingController.checkSubscriptionSupported(activity);

        updateOwnedItems();
    }

    //send request to purchase item
    public void purchase(String itemId){
        // The outcome arrives through the observer's purchase callbacks, not through a return
        // value.
        BillingController.requestPurchase(activity, itemId, true, null);
    }

    private void restoreTransactions(){
        // Restore transactions made by this user
        if (!mAbstractBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(activity);
            Log.d(TAG, "Transactions restored");
        }
    }

    /**
     * Returns the live list, so callers both see and can change this object's state.
     */
    public List<String> getOwnedItems() {
        return ownedItems;
    }

    private void updateOwnedItems(){
        List<Transaction> transactions = BillingController.getTransactions(activity);
       for(Transaction tr : transactions){
           // Only purchased transactions count, and a product with several such transactions is
           // added once per transaction.
           if(tr.purchaseState == Transaction.PurchaseState.PURCHASED){
               ownedItems.add(tr.productId);
           }
       }
    }

    public void setOnSubscriptionChecked(OnSubscriptionChecked onSubscriptionChecked){
        this.onSubscriptionChecked = onSubscriptionChecked;
    }

    public void setOnRequestPurchaseResponse(OnRequestPurchaseResponse onRequestPurchaseResponse) {
        this.onRequestPurchaseResponse = onRequestPurchaseResponse;
    }

    public void setOnPurchaseStateChanged(OnPurchaseStateChanged onPurchaseStateChanged) {
        this.onPurchaseStateChanged = onPurchaseStateChanged;
    }
    //request item's price from play, return map of sku to price
    public HashMap<String,String> getItemsPrice(ArrayList<String> skuList) throws RemoteException, JSONException {
        String sku;
        String price;
        HashMap<String,String> hmResult = new HashMap<String, String>();
        int response;

        Bundle bSku = new Bundle();
        bSku.putStringArrayList("ITEM_ID_LIST", skuList);

        // Asks billing API version 3 for one-time products. A RESPONSE_CODE of 0 means success;
        // any other code leaves the map empty.
        Bundle skuDetails = mService.getSkuDetails(3,
                activity.getPackageName(), "inapp", bSku);
        response = skuDetails.getInt("RESPONSE_CODE");

        if (response == 0) {
            ArrayList<String> responseList
                    = skuDetails.getStringArrayList("DETAILS_LIST");

            // Each entry is a JSON string. A missing productId or price field throws
            // JSONException, and a repeated sku keeps the last price seen.
            for (String hResponse : responseList) {
                JSONObject object = new JSONObject(hResponse);
                sku = object.getString("productId");
                price = object.getString("price");
                hmResult.put(sku, price);
            }
        }
        return hmResult;
    }

    public void onDestroy() {
        // Releases the service binding made in the constructor.
        activity.unbindService(mServiceConnection);
    }
}
