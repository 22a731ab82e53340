/*
 * Sells circuit bundles through in-app billing and records bought bundles in the local database.
 * On creation it stops with a finishing dialog when there is no network or the build product is an
 * emulator name; otherwise it sets up billing, fetches bundles, drops those already stored as
 * purchases, asks billing for their prices and lists them. A tapped row or the bundle overlay's
 * purchase result calls requestPurchase, and the purchase listener then loads the bundle's images,
 * stores it and removes it from the list. Purchase and restore look bundles up in allBundles,
 * which is set only when the fetch completes.
 */
package com.brirolio.cardiosurprise.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.CircuitShopAdapter;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.CircuitBundle;
import com.brirolio.cardiosurprise.model.Purchases;
import com.brirolio.cardiosurprise.tasks.GetBundlesTask;
import com.brirolio.cardiosurprise.tasks.LoadBundleImagesTask;
import com.brirolio.cardiosurprise.tasks.LoadBundlesImagesTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;
import com.brirolio.cardiosurprise.utils.BillingUtils;
import com.brirolio.cardiosurprise.utils.BillingUtilsV3Activity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class CircuitShopActivity extends BillingUtilsV3Activity {
	private final static String TAG = CircuitLibraryActivity.class
			.getSimpleName();
	private ExpandableListView lvCircuits;
	private CircuitShopAdapter adapter;
	/**
	 * Bundles shown in the list: those whose purchase id was not in the Purchases table when the
	 * fetch completed.
	 */
	private ArrayList<CircuitBundle> notPurchasedBundles;
	/**
	 * Every bundle the server returned, used to map a purchase id from billing back to a bundle;
	 * null until the fetch callback runs.
	 */
	private ArrayList<CircuitBundle> allBundles;
	private BillingUtils billingUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_shop);
		// Both refusal branches only show a dialog whose OK button finishes the activity, so
		// billing and the list are never set up.
		if (!CSApplication.getApp().getEnvironmentUtils().isNetworkConnected()) {
			CSAlertDialog dialog = new CSAlertDialog(this,
					"This page required internet connection!");
			dialog.setOkClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CircuitShopActivity.this.finish();
				}
			});
			dialog.show();
		} else if ("google_sdk".equals(Build.PRODUCT)
				|| "sdk_x86".equals(Build.PRODUCT)) {
			CSAlertDialog dialog = new CSAlertDialog(this,
					"This page works only on real devices!");
			dialog.setOkClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CircuitShopActivity.this.finish();
				}
			});
			dialog.show();
		} else {
			// Billing is set up and the listener registered before initControls starts the fetch
			// whose callback asks billing for prices.
			initBillingUtilsV3Activity();
			setPurchaseListener(purchaseListener);
			initControls();
		}
	}

	private void initControls() {
		lvCircuits = (ExpandableListView) findViewById(R.id.lvCircuits);
		// A transparent drawable as the group indicator hides the default expand arrow.
		Drawable drawable = getResources().getDrawable(R.color.transparent);
		lvCircuits.setGroupIndicator(drawable);
		lvCircuits.setOnGroupClickListener(lvCircuitsGroupClickListener);

		GetBundlesTask getBundlesTask = new GetBundlesTask(
				CircuitShopActivity.this, new NetworkTaskListener() {

					@Override
					public void OnTaskCompleted(NetworkResult result) {
						allBundles = result.getCircuitBundles();
						notPurchasedBundles = getNotPurchasedBundles(result
								.getCircuitBundles());
						try {
							// Prices are requested only for the unpurchased bundles' purchase ids,
							// and the map goes to the adapter with those bundles.
							HashMap<String, String> hmPrice = getItemsPrice(getBundleSkuList(notPurchasedBundles));
							adapter = new CircuitShopAdapter(
									CircuitShopActivity.this,
									notPurchasedBundles,hmPrice);
							lvCircuits.setAdapter(adapter);
						} catch (RemoteException e) {
							Log.e(TAG, e.getMessage());
							throw new RuntimeException(e);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							throw new RuntimeException(e);
						}catch(Exception e){
							
						}
						
					}
				}, null);
		getBundlesTask.execute();

	}

	/**
	 * Collects every stored purchase id, then keeps bundles whose id is absent, in their original
	 * order. For example, bundles A, B, C with B stored give A, C. If the database read fails, the
	 * error is logged and the id list stays empty, so every bundle is returned.
	 */
	private ArrayList<CircuitBundle> getNotPurchasedBundles(
			ArrayList<CircuitBundle> bundles) {
		ArrayList<CircuitBundle> result = new ArrayList<CircuitBundle>();
		ArrayList<String> myItems = new ArrayList<String>();
		try {
			List<Purchases> purchasesList = CSApplication.getApp().getDbUtils()
					.getAll(Purchases.class);
			for (Purchases p : purchasesList) {
				myItems.add(p.getPurchaseId());
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		for (CircuitBundle bundle : bundles) {
			if (!myItems.contains(bundle.getPurchaseId())) {
				result.add(bundle);
			}
		}
		return result;
	}

	/**
	 * Maps bundles to their purchase ids in the same order; duplicates are kept.
	 */
	private ArrayList<String> getBundleSkuList(
			ArrayList<CircuitBundle> bundleList) {
		ArrayList<String> skuList = new ArrayList<String>();
		for (CircuitBundle bundle : bundleList) {
			skuList.add(bundle.getPurchaseId());
		}
		return skuList;
	}

	/**
	 * Linear search returning the first bundle whose purchase id equals the given one, or null if
	 * none does. Every bundle in the list needs a non-null purchase id, since equals is called on
	 * it.
	 */
	private CircuitBundle getBundleByPurchseId(
			ArrayList<CircuitBundle> bundles, String purchseId) {
		CircuitBundle result = null;
		for (CircuitBundle bundle : bundles) {
			if (bundle.getPurchaseId().equals(purchseId)) {
				result = bundle;
				break;
			}
		}
		return result;
	}

	/**
	 * Acts only on PurchaseState.OK and treats the response as the purchase id. A response that
	 * matches no bundle in allBundles is ignored.
	 */
	private PurchaseListener purchaseListener = new PurchaseListener() {
		public void onPurchaseResponse(String response, PurchaseState state) {
			if (state == PurchaseState.OK) {
				final CircuitBundle bundle = getBundleByPurchseId(allBundles,
						response);
				if (bundle != null) {
					LoadBundleImagesTask loadImagesTask = new LoadBundleImagesTask(
							CircuitShopActivity.this, new NetworkTaskListener() {

								@Override
								public void OnTaskCompleted(NetworkResult result) {
									try {
										// Runs after the images finish loading: the bundle is
										// stored first, then removed from the shop list, and only
										// then is the success dialog shown.
										new CircuitController()
												.addBundleToDb(bundle);
									} catch (SQLException e) {
										Log.e(TAG, e.getMessage());
										throw new RuntimeException(e);
									}
									adapter.removeBundle(bundle);
									CSAlertDialog dialog = new CSAlertDialog(
											CircuitShopActivity.this,
											bundle.getName() + " successfully purchased");
									dialog.show();
								}
							}, bundle, true);
					loadImagesTask.execute();
				}
			}
		}
	};

	/**
	 * The bundle comes from the tag of the clicked row view. Returning true consumes the click, so
	 * the group never expands and each tap starts a purchase.
	 */
	private ExpandableListView.OnGroupClickListener lvCircuitsGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			CircuitBundle selectedBundle = (CircuitBundle) v.getTag();
			try {
				requestPurchase(selectedBundle.getPurchaseId());
				return true;
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
				throw new RuntimeException(e);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, e.getMessage());
				throw new RuntimeException(e);
			}
		}
	};

	public void ibBackClick(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are ignored. A bundle's RESULT_PURCHASE starts a purchase of the
		// returned bundle, its RESULT_CLOSE copies its image URL into the listed bundle, and a
		// circuit's RESULT_CLOSE copies its image URI into the listed circuit.
		if (data != null) {
			if (resultCode == BundleInfoOverlayActivity.RESULT_PURCHASE) {
				CircuitBundle bundle = (CircuitBundle) data
						.getSerializableExtra("extra_bundle");
				try {
					requestPurchase(bundle.getPurchaseId());
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage());
					throw new RuntimeException(e);
				} catch (IntentSender.SendIntentException e) {
					Log.e(TAG, e.getMessage());
					throw new RuntimeException(e);
				}
			} else if (resultCode == BundleInfoOverlayActivity.RESULT_CLOSE) {
				CircuitBundle bundle = (CircuitBundle) data
						.getSerializableExtra("extra_bundle");
				// The returned bundle is a deserialized copy, so its image URL is copied onto the
				// instance the adapter holds, found by id.
				CircuitBundle b = adapter.getGroupById(bundle.getId());
				b.setImageUrl(bundle.getImageUrl());
			} else if (resultCode == CircuitInfoOverlayActivity.RESULT_CLOSE) {
				Circuit circuit = (Circuit) data
						.getSerializableExtra("extra_circuit");
				Circuit c = adapter.getChildById(circuit.getId());
				c.setImageUri(circuit.getImageUri());
			}
		}
	}

	/**
	 * Restores items that billing reports as owned but that have no stored purchase. For example,
	 * owned X, Y with X stored restores Y. Ids with no bundle in allBundles are dropped; if none
	 * remain, the task still runs with an empty list. When nothing is missing, a
	 * nothing-to-restore dialog is shown instead.
	 */
	public void ibRestoreClick(View view) {
		try {
			List<Purchases> purchaseList = CSApplication.getApp().getDbUtils()
					.getAll(Purchases.class);
			List<String> purchaseId = new ArrayList<String>();
			for (Purchases purchase : purchaseList) {
				purchaseId.add(purchase.getPurchaseId());
			}
			List<String> myItems = getOwnedItems();
			List<String> itemsToRestore = new ArrayList<String>();
			for (String id : myItems) {
				if (!purchaseId.contains(id)) {
					itemsToRestore.add(id);
				}
			}
			if (!itemsToRestore.isEmpty()) {
				final ArrayList<CircuitBundle> bundles = new ArrayList<CircuitBundle>();
				for (String id : itemsToRestore) {
					CircuitBundle bundle = getBundleByPurchseId(allBundles, id);
					if (bundle != null) {
						bundles.add(bundle);
					}
				}
				LoadBundlesImagesTask loadBundlesTask = new LoadBundlesImagesTask(
						CircuitShopActivity.this, new NetworkTaskListener() {

							@Override
							public void OnTaskCompleted(NetworkResult result) {
								try {
									new CircuitController()
											.addBundlesToDb(bundles);
								} catch (SQLException e) {
									Log.e(TAG, e.getMessage());
									throw new RuntimeException(e);
								}
								// Each restored bundle is taken out of the shop list once it has
								// been stored.
								for (CircuitBundle bundle : bundles) {
									adapter.removeBundle(bundle);
								}
								CSAlertDialog dialog = new CSAlertDialog(
										CircuitShopActivity.this,
										getString(R.string.str_bundles_restored));
								dialog.show();
							}
						}, bundles);
				loadBundlesTask.execute();
			} else {
				CSAlertDialog dialog = new CSAlertDialog(this,
						getString(R.string.str_nothing_to_restore));
				dialog.show();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
	}
}
