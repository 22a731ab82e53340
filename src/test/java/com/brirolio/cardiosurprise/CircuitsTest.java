/*
 * Drives the circuit library and circuit shop through Robolectric, opening each screen from Home
 * the way a user would and checking both the views and the database the app writes. setUp resets
 * the host and keeps the billing object, which the shop tests use to set prices, owned bundles and
 * granted purchases. Each test then opens a screen with open or openShop and follows any overlay
 * it launches with Host.next or with the parcelling next. Helpers read the results back: drawn
 * asks CircuitController which circuits a workout would use, query builds a field-equals map for
 * DbUtils, and the text helpers collect view and dialog strings.
 */
package com.brirolio.cardiosurprise;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.brirolio.cardiosurprise.activity.*;
import com.brirolio.cardiosurprise.adapter.CircuitShopAdapter;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.model.*;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Circuit library and circuit shop, reached from Home. */
@RunWith(RobolectricTestRunner.class)
public class CircuitsTest {

    /**
     * Returned by Host.setUp; tests set prices, owned and granted bundles on it and read back the
     * last buy intent.
     */
    private BillingServiceStandIn billing;
    private CSApplication app;
    private DbUtils db;

    @Before
    public void setUp() throws Exception {
        billing = Host.setUp();
        app = CSApplication.getApp();
        db = app.getDbUtils();
        // The anonymous session id and anonymous user are set before any screen opens, so every
        // test here starts logged out.
        app.getPrefsUtils().setSessionId(NetworkUtils.ANONIM_SESSION_ID);
        new UserController().setUser(User.getAnonymousUser());
    }

    @Test
    public void libraryBoxesDecideWhatWorkoutsDrawAndInfoOverlayShowsCircuit() throws Exception {
        // Fetches the seeded crunch circuit and saves it with its area spelled "Core". Later
        // checks still find it under the "core" group and in the draw, so the library's area
        // matching must not depend on letter case.
        Circuit crunch = query(Circuit.class, "name", "Standard Crunch").get(0);
        crunch.setTargetArea("Core"); // an area named with a capital, as the library lists it
        db.createOrUpdate(crunch);
        CircuitLibraryActivity library = open(CircuitLibraryActivity.class);
        ExpandableListView list = library.findViewById(R.id.lvCircuits);
        // The groups are the four target areas in this order. With every box checked, the draw
        // covers 11 circuits.
        assertEquals(asList("legs", "arms", "core", "full body"), Host.names(list));
        assertEquals(11, drawn().size());

        // Unchecking an area box stores its TargetArea as unavailable, which drops that area's
        // circuits from the draw: 11 becomes 7.
        Host.box(list, "arms").performClick();
        assertFalse(Host.box(list, "arms").isChecked() || area("arms").isAvailable());
        assertEquals(7, drawn().size());

        // Clicking the group row expands it so its circuit rows exist. Unchecking Plank leaves the
        // area available because Crunch is still checked.
        Host.row(list, "core").performClick();
        Host.box(list, "Standard Plank").performClick();
        assertTrue(area("core").isAvailable() && drawn().contains("Standard Crunch"));
        assertFalse(drawn().contains("Standard Plank"));
        // Unchecking the last checked circuit of an area also unchecks the area box and stores the
        // area as unavailable.
        Host.box(list, "Standard Crunch").performClick();
        assertFalse(Host.box(list, "core").isChecked() || area("core").isAvailable());
        assertFalse(drawn().contains("Standard Crunch"));
        // Checking one circuit again makes the area available, yet only that circuit returns to
        // the draw.
        Host.box(list, "Standard Plank").performClick(); // the other one stays unchecked
        assertTrue(area("core").isAvailable() && drawn().contains("Standard Plank"));
        assertFalse(drawn().contains("Standard Crunch") || Host.box(list, "Standard Crunch").isChecked());

        // The info button on a circuit row launches the overlay; pictureShown polls until its
        // ImageView holds a drawable.
        Host.row(list, "Standard Plank").findViewById(R.id.ibInfo).performClick();
        CircuitInfoOverlayActivity info = Host.next(library, CircuitInfoOverlayActivity.class);
        pictureShown(info, R.id.ivImages);
        assertTrue(texts(info).containsAll(asList("Standard Plank",
                query(Circuit.class, "name", "Standard Plank").get(0).getQuickInstructions())));
        // Close finishes the overlay with the RESULT_CLOSE code.
        info.findViewById(R.id.ibClose).performClick();
        assertTrue(info.isFinishing());
        assertEquals(CircuitInfoOverlayActivity.RESULT_CLOSE, shadowOf(info).getResultCode());
    }

    @Test
    public void shopOffersUnboughtBundlesSellsGrantedOnesAndRestoresOwnedOnes() throws Exception {
        // Legs gets a price but is not yet granted, arms is owned on the billing side only, and
        // core already has a local Purchases row.
        billing.setPrice("bundle_legs", "$0.99");
        billing.setOwned("bundle_arms");
        Purchases bought = new Purchases();
        bought.setPurchaseId("bundle_core");
        db.createOrUpdate(bought);

        CircuitShopActivity shop = openShop();
        ExpandableListView list = shop.findViewById(R.id.lvCircuits);
        // Core is hidden because the database already records it. Arm Burner shows an empty price
        // because billing has none for it.
        assertEquals(asList("Leg Blast", "Arm Burner"), Host.names(list));
        assertEquals("$0.99", text(Host.row(list, "Leg Blast").findViewById(R.id.tvPrice)));
        assertEquals("", text(Host.row(list, "Arm Burner").findViewById(R.id.tvPrice)));

        // Before grantPurchase, tapping the bundle starts no purchase flow and stores none of its
        // circuits.
        tap(list, "Leg Blast");
        assertNull(shadowOf(shop).getLastIntentSenderRequest());
        assertTrue(query(Circuit.class, "name", "Jump Squats").isEmpty());

        // Once the purchase is granted, the tap launches the buy flow with request code 1001.
        // Feeding the buy intent back as that request's result lets the shop record the bundle.
        billing.grantPurchase("bundle_legs");
        tap(list, "Leg Blast");
        assertEquals(1001, shadowOf(shop).getLastIntentSenderRequest().requestCode);
        shadowOf(shop).callOnActivityResult(1001, Activity.RESULT_OK, billing.getLastBuyIntent());
        // The list changes only later, so the test polls until Leg Blast is gone.
        Host.waitFor(() -> !Host.names(list).contains("Leg Blast"));
        assertEquals(asList("Arm Burner"), Host.names(list));
        assertEquals("", text(Host.row(list, "Arm Burner").findViewById(R.id.tvPrice))); // in Leg Blast's row
        assertTrue(dialogTexts().contains("Leg Blast successfully purchased"));
        // A purchase stores each circuit of the bundle as owned and available, plus exactly one
        // Purchases row.
        assertOwned("Jump Squats", "Skater Hops", "Wall Sit Pulses");
        assertEquals(1, query(Purchases.class, "purchaseId", "bundle_legs").size());

        // Restore picks up arms, which is owned in billing but not stored locally, so the list
        // empties and its two circuits are added.
        shop.findViewById(R.id.ibRestore).performClick();
        Host.waitFor(() -> Host.names(list).isEmpty());
        assertTrue(dialogTexts().contains(shop.getString(R.string.str_bundles_restored)));
        assertOwned("Plank Punches", "Tricep Dip Kicks");

        // A second restore finds nothing new, and the arms Purchases row must not be duplicated.
        shop.findViewById(R.id.ibRestore).performClick();
        assertTrue(dialogTexts().contains(shop.getString(R.string.str_nothing_to_restore)));
        assertEquals(1, query(Purchases.class, "purchaseId", "bundle_arms").size());
    }

    @Test
    public void bundleAndCircuitInfoOverlaysFromShop() throws Exception {
        // Arm Burner is priced and granted, so its overlay shows a price and its purchase button
        // can start the buy flow.
        billing.setPrice("bundle_arms", "$1.99");
        billing.grantPurchase("bundle_arms");
        CircuitShopActivity shop = openShop();
        ExpandableListView list = shop.findViewById(R.id.lvCircuits);
        CircuitShopAdapter adapter = (CircuitShopAdapter) list.getExpandableListAdapter();

        Host.row(list, "Arm Burner").findViewById(R.id.ibInfo).performClick();
        BundleInfoOverlayActivity closed = next(shop, BundleInfoOverlayActivity.class);
        pictureShown(closed, R.id.ivBundleImage);
        assertTrue(texts(closed).containsAll(
                asList("Arm Burner", "$1.99", "Plank Punches", "Tricep Dip Kicks")));
        closed.findViewById(R.id.ibClose).performClick();
        returnResult(shop, closed);
        assertTrue(adapter.getGroup(1).getImageUrl().startsWith("file://"));
        assertNull(shadowOf(shop).getLastIntentSenderRequest());

        Host.row(list, "Arm Burner").findViewById(R.id.ibInfo).performClick();
        BundleInfoOverlayActivity info = next(shop, BundleInfoOverlayActivity.class);
        // The purchase button's result makes the shop start the buy flow, and the buy intent names
        // bundle_arms.
        info.findViewById(R.id.btnPurchase).performClick();
        returnResult(shop, info);
        assertNotNull(shadowOf(shop).getLastIntentSenderRequest());
        assertTrue(billing.getLastBuyIntent().getStringExtra("INAPP_PURCHASE_DATA").contains("bundle_arms"));

        Host.row(list, "Arm Burner").findViewById(R.id.ivExpand).performClick();
        Host.row(list, "Plank Punches").findViewById(R.id.ibInfo).performClick();
        CircuitInfoOverlayActivity circuit = next(shop, CircuitInfoOverlayActivity.class);
        pictureShown(circuit, R.id.ivImages);
        assertTrue(texts(circuit).contains("Plank Punches"));
        circuit.findViewById(R.id.ibClose).performClick();
        returnResult(shop, circuit);
        assertTrue(adapter.getChild(1, 0).getImageUri().startsWith("file://"));

        // A picture the app holds, and one the server doesn't have: both kept as they are named.
        String missing = System.getProperty("cardiosurprise.server").replace("/app/service", "/images/none.png");
        // Parsed from JSON rather than read from the database. On close, the overlay returns the
        // circuit with both photo entries joined by ";" in order, neither rewritten to a file URL.
        Circuit served = com.brirolio.cardiosurprise.utils.JsonParser.unmarshall("{\"name\":\"Calf Raises\","
                + "\"photo\":[\"circuits/calf_raises_1.png\",\"" + missing + "\"]}", Circuit.class);
        CircuitInfoOverlayActivity overlay = Host.open(CircuitInfoOverlayActivity.class, new Intent(app,
                CircuitInfoOverlayActivity.class).putExtra(CircuitInfoOverlayActivity.EXTRA_CIRCUIT, served));
        pictureShown(overlay, R.id.ivImages);
        overlay.findViewById(R.id.ibClose).performClick();
        assertEquals("circuits/calf_raises_1.png;" + missing, ((Circuit) shadowOf(overlay).getResultIntent()
                .getSerializableExtra(CircuitInfoOverlayActivity.EXTRA_CIRCUIT)).getImageUri());
    }

    @Test
    public void shopWithoutNetworkShowsAlertWhoseOkClosesScreen() {
        // With no active network, the shop shows its no-connection dialog instead of loading
        // bundles. OK finishes the screen, and no list adapter is set.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        CircuitShopActivity shop = open(CircuitShopActivity.class);
        assertTrue(dialogTexts().contains("This page required internet connection!"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(shop.isFinishing());
        assertNull(((ExpandableListView) shop.findViewById(R.id.lvCircuits)).getExpandableListAdapter());
    }

    /** Opens Home and taps the screen's button. */
    private <T extends Activity> T open(Class<T> cls) {
        HomeActivity home = Host.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The button is found by its visible label; performClick returns true only if a click
        // listener ran, and a missing label throws on null.
        assertTrue(byText(home.getWindow().getDecorView(), home.getString(cls == CircuitShopActivity.class
                ? R.string.str_circuit_shop : R.string.str_circuit_library)).performClick());
        return Host.next(home, cls);
    }

    private CircuitShopActivity openShop() {
        CircuitShopActivity shop = open(CircuitShopActivity.class);
        ExpandableListView list = shop.findViewById(R.id.lvCircuits);
        // The shop sets its list adapter only after loading, so without this wait later row
        // lookups would find nothing.
        Host.waitFor(() -> list.getExpandableListAdapter() != null);
        return shop;
    }

    /** Host.next with the Intent parcelled as the system passes it: the overlay gets its own copy. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Writing the Intent to a Parcel and reading it back serializes its Serializable extras.
        // The overlay therefore works on its own copies, and changes reach the shop only through
        // the result Intent.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        return Host.open(cls, Intent.CREATOR.createFromParcel(parcel));
    }

    private static void returnResult(Activity to, Activity from) {
        // Passing the starting intent lets the shadow match the original request code, then
        // delivers the overlay's result code and data to the shop's onActivityResult.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    /** Names of the circuits a workout over every area and accessory draws from, as WorkoutTimer asks. */
    private List<String> drawn() throws Exception {
        List<String> names = new ArrayList<String>();
        // Passing every area and accessory leaves the stored availability flags as the only filter
        // on the result.
        for (Circuit circuit : new CircuitController().getUserCircuitForAreasAndAccessories(
                db.getAll(TargetArea.class), db.getAll(Accessory.class))) {
            names.add(circuit.getName());
        }
        return names;
    }

    private TargetArea area(String name) throws Exception {
        // Exact name match; throws IndexOutOfBoundsException if no area has that name.
        return query(TargetArea.class, "name", name).get(0);
    }

    private void assertOwned(String... names) throws Exception {
        // Each name must match exactly one circuit that is both owned and available; the name
        // serves as the failure message.
        for (String name : names) {
            assertEquals(name, 1,
                    query(Circuit.class, "name", name, "owned", true, "available", true).size());
        }
    }

    private <T> List<T> query(Class<T> cls, Object... pairs) throws Exception {
        Map<String, Object> where = new HashMap<String, Object>();
        // Arguments alternate field and value: ("name", "Jump Squats", "owned", true) gives
        // {name=Jump Squats, owned=true}. An odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            where.put((String) pairs[i], pairs[i + 1]);
        }
        return db.query(cls, where);
    }

    private static void pictureShown(Activity overlay, int id) {
        Host.waitFor(() -> ((ImageView) overlay.findViewById(id)).getDrawable() != null);
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private static List<String> dialogTexts() {
        // Idles first so that a dialog shown by a posted task exists; if no dialog was ever shown,
        // getLatestDialog returns null and this throws.
        Host.idle();
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
    /** Taps a shop row as the list does: its group click. */
    private static void tap(ExpandableListView list, String name) {
        View row = Host.row(list, name);
        // Goes through the list's item-click handling with row id 0, so group expansion or the
        // adapter's group-click logic runs rather than a listener on the row view.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.idle();
    }

    private static View byText(View view, String text) {
        // Depth-first search for the first TextView whose text equals the label; returns null when
        // none matches.
        if (view instanceof TextView && text.equals(text(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
