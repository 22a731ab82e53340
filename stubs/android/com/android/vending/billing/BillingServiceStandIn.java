// Stand-in for the Play billing v3 service: nothing is owned, priced or sold unless a test
// calls setOwned, setPrice or grantPurchase. A granted buy intent wraps an Intent carrying the
// purchase result extras (see getLastBuyIntent).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Set<String> owned = new LinkedHashSet<String>();
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    private final Set<String> granted = new HashSet<String>();
    private Intent lastBuyIntent;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public synchronized void setOwned(String sku) {
        owned.add(sku);
    }

    public synchronized void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public synchronized void grantPurchase(String sku) {
        granted.add(sku);
    }

    public synchronized Intent getLastBuyIntent() {
        return lastBuyIntent;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (prices.containsKey(sku)) {
                    // Each entry holds only productId and price, whereas Play's SKU details also
                    // carry fields such as type, title and description.
                    details.add(json("productId", sku, "price", prices.get(sku)));
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        if (owned.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        if (!granted.contains(sku)) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        Intent intent = new Intent(ACTION_PURCHASE, Uri.fromParts("sku", sku, null));
        // The buy intent is aimed at this app's own package, whereas the Play service's intent
        // opens Play's purchase screen.
        intent.setPackage(context.getPackageName());
        intent.putExtra("RESPONSE_CODE", RESULT_OK);
        // Purchase data here holds only productId and packageName; Play's also carries fields such
        // as orderId, purchaseToken, purchaseTime and purchaseState.
        intent.putExtra("INAPP_PURCHASE_DATA", json("productId", sku, "packageName", packageName));
        // The signature is left empty, whereas Play signs the purchase data.
        intent.putExtra("INAPP_DATA_SIGNATURE", "");
        lastBuyIntent = intent;
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(owned);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : items) {
            data.add(json("productId", sku, "packageName", packageName));
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String key1, String value1, String key2, String value2) {
        try {
            return new JSONObject().put(key1, value1).put(key2, value2).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
