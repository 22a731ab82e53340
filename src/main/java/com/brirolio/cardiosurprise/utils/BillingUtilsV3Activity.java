/*
 * Gives an Activity in-app billing through version 3 of the billing service in the
 * com.android.vending package. initBillingUtilsV3Activity binds to the service, and once it
 * connects the SKUs the user owns are cached in ownedItems. getItemsPrice and requestPurchase use
 * the bound service directly, so they need the connection to be up first. A purchase started by
 * requestPurchase comes back in onActivityResult, which updates ownedItems and tells the
 * PurchaseListener. onDestroy unbinds the connection that initBillingUtilsV3Activity created.
 */
package com.brirolio.cardiosurprise.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtilsV3Activity extends Activity {

    /**
     * Outcome given to the listener: OK when the returned purchase JSON yields a productId, ERROR
     * when that JSON cannot be parsed.
     */
    public enum PurchaseState {
        OK,
        ERROR
    }

    /**
     * Only onActivityResult calls this, and in the ERROR case sku is the empty string.
     */
    public interface PurchaseListener {
        public void onPurchaseResponse(String sku, PurchaseState state);
    }

    /**
     * Kept so that onDestroy can unbind the same connection object that was bound.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Null until onServiceConnected runs and null again after a disconnect; getItemsPrice and
     * requestPurchase call it without a null check.
     */
    private IInAppBillingService mService;

    /**
     * Optional; while it is null, purchase results only update ownedItems.
     */
    private PurchaseListener purchaseListener;

    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;

    private static final String TAG = BillingUtilsV3Activity.class.getSimpleName();

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Item type sent with each call; the v3 API uses "inapp" for one-time products and "subs" for
     * subscriptions.
     */
    private static final String BILLING_TYPE = "inapp";

    private static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    /**
     * Null until the service first connects, then it holds the SKUs from getPurchases plus any
     * bought in this session.
     */
    private ArrayList<String> ownedItems;

    /**
     * Nothing is bound here; binding waits until initBillingUtilsV3Activity is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binding is asynchronous: the service becomes usable only when onServiceConnected runs later,
     * not when this method returns.
     */
    public void initBillingUtilsV3Activity() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The owned list is reloaded on every (re)connection; ServiceConnection callbacks
                // cannot throw checked exceptions, so failures are rethrown unchecked.
                try {
                    updateOwnedItems();
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage());
                    throw new RuntimeException(e);
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit; Android 5.0 and later reject implicit
        // intents passed to bindService.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * ownedItems is reset to an empty list first, so a non-OK response leaves it empty rather than
     * stale or null. Only the first page is read: the continuation token is passed as null and no
     * returned token is followed.
     */
    private void updateOwnedItems() throws RemoteException, SQLException {
        Log.d(TAG, "Load owned items from DB");
        ownedItems = new ArrayList<String>();
        Log.d(TAG, "DB is empty, loading owned items from google service");
        Bundle ownedItemsBundle = mService.getPurchases(API_VERSION, this.getPackageName(), BILLING_TYPE, null);
        int response = ownedItemsBundle.getInt(RESPONSE_CODE);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ownedItems = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
    }

    /**
     * Maps each productId to its price string. For example, skuList ["gold"] with a DETAILS_LIST
     * entry {"productId":"gold","price":"$1.99"} gives {gold=$1.99}. A non-OK response gives an
     * empty map, and an entry without productId or price throws JSONException.
     */
    public HashMap<String, String> getItemsPrice(ArrayList<String> skuList) throws RemoteException, JSONException {
        HashMap<String, String> hmResult = new HashMap<String, String>();
        Bundle bSku = new Bundle();
        bSku.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, this.getPackageName(), BILLING_TYPE, bSku);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");
                hmResult.put(sku, price);
            }
            return hmResult;
        }
        return hmResult;
    }

    /**
     * Asks the service for a buy intent. On any non-OK code, showError decides whether a dialog
     * appears. Otherwise the store's purchase UI is launched with request code 1001, and its
     * result arrives later in onActivityResult.
     */
    public void requestPurchase(String sku) throws RemoteException, IntentSender.SendIntentException {
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, this.getPackageName(),
                sku, BILLING_TYPE, null);
        int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            showError(responseCode);
        } else {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The empty fill-in Intent and the zero flag mask and values leave the store's intent
            // unchanged.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 must match the request code used in requestPurchase.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK is handled; a cancelled or failed result gives no listener callback.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // The check keeps a SKU from being listed twice. ownedItems is non-null only
                    // after the service has connected.
                    if (!ownedItems.contains(sku)) {
                        ownedItems.add(sku);
                    }
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseResponse(sku, PurchaseState.OK);
                    }
                } catch (JSONException e) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseResponse("", PurchaseState.ERROR);
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a dialog only for codes 4, 5 and 7. Any other code, such as 1 (user canceled), 3 or 6,
     * leaves message empty, so nothing is shown.
     */
    private void showError(int code) {
        String message = "";
        switch (code) {
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                message = "Item unavailable";
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                message = "Developer error";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                message = "Item already owned";
                break;
        }
        if (!message.equals("")) {
            CSAlertDialog dialog = new CSAlertDialog(this, message);
            dialog.show();
        }
    }

    /**
     * Returns the live list that onActivityResult changes, not a copy; it is null before the
     * service connects.
     */
    public ArrayList<String> getOwnedItems() {
        return ownedItems;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * Unbinds before the Activity is torn down, so the service connection does not outlive it.
     */
    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }
}
