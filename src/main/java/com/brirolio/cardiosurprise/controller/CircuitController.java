/*
 * Selects and stores exercise circuits through DbUtils. Only available circuits are considered;
 * they are narrowed to the requested target areas, then to circuits that need no accessory or one
 * the user has, and one match can be picked at random. Circuits are stored one at a time or in
 * purchased bundles. Rewarded circuits are stored unsent, and a background task reports every
 * unsent reward to the server, marking them sent only after a successful reply.
 */
package com.brirolio.cardiosurprise.controller;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.Accessory;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.CircuitBundle;
import com.brirolio.cardiosurprise.model.Purchases;
import com.brirolio.cardiosurprise.model.TargetArea;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class CircuitController {
    /**
     * Returns null when no circuit matches. Otherwise each match is equally likely to be picked.
     */
    public Circuit getRandomCircuit(List<TargetArea> areaList,List<Accessory> accessoryList) throws SQLException {

        List<Circuit> circuits = getUserCircuitForAreasAndAccessories(areaList,accessoryList);
        Circuit result = null;

        if (circuits != null && circuits.size() != 0) {
            Random rand = new Random();
            result = circuits.get(rand.nextInt(circuits.size()));
        }

        return result;
    }

    public List<Circuit> getAvailableCircuits() throws SQLException {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("available", true);
         return CSApplication.getApp().getDbUtils().query(Circuit.class, args);
    }

    public List<Circuit> getUserCircuitForAreasAndAccessories(List<TargetArea> areaList, List<Accessory> accessoryList) throws SQLException {

        // Null here means the area list was null or empty, which yields an empty result below.
        List<Circuit> circuitsList = getUserCircuitsForAreas(areaList);
        List<Circuit> result = new ArrayList<Circuit>();

        List<String> accessoryNamesList = new ArrayList<String>();
        if (accessoryList != null && !accessoryList.isEmpty()) {
            for (Accessory accessory : accessoryList) {
                accessoryNamesList.add(accessory.getName());
            }
        }else{
            // With no accessories, the null and empty entries stand for "no accessory". Only
            // circuits whose accessory is null or empty pass, and the isEmpty check below already
            // lets those through.
            accessoryNamesList.add(null);
            accessoryNamesList.add("");
        }

        // no target areas given: no circuits to filter
        if (circuitsList == null) {
            return result;
        }

        for (Circuit circuit : circuitsList) {
            // For example, with accessories "rope" and "mat", circuits needing "rope", "" or null
            // pass and one needing "bench" is dropped.
            if (TextUtils.isEmpty(circuit.getAccessory())
                || accessoryNamesList.contains(circuit.getAccessory())){
                result.add(circuit);
            }
        }

        return result;
    }

    public List<Circuit> getUserCircuitsForAreas(List<TargetArea> areaList) throws SQLException {
        List<Circuit> result = null;

        // A null or empty area list returns null rather than an empty list.
        if (areaList != null && !areaList.isEmpty()) {

            List<Circuit> allAvailableCircuits = getAvailableCircuits();
            List<String> areaNamesList = new ArrayList<String>();
            for (TargetArea area : areaList) {
                areaNamesList.add(area.getName());
            }
            result = new ArrayList<Circuit>();
            for (Circuit circuit: allAvailableCircuits){
                // Only the circuit's area is lowercased, so only lowercase target area names can
                // match.
                if (areaNamesList.contains(circuit.getTargetArea().toLowerCase())) result.add(circuit);
            }
        }

        return result;
    }

    public void addCircuitToDb(Circuit circuit) throws SQLException {
        // The reward flag is cleared, so circuits added here never match the unsent-reward query
        // in sendRewardsToServer.
        circuit.setId(0);//new each time
        circuit.setAvailable(true);
        circuit.setReward(false);
        circuit.setOwned(true);
        CSApplication.getApp().getDbUtils().create(circuit);
    }


    public void addRewardedCircuitToDb(Circuit circuit) throws SQLException {
        // Sent is cleared so the report below picks this circuit up. The query also needs the
        // reward flag, which this method does not set.
        circuit.setSent(false);
        circuit.setOwned(true);
        circuit.setAvailable(true);
        CSApplication.getApp().getDbUtils().createOrUpdate(circuit);
        sendRewardsToServer();
    }

    public void sendRewardsToServer() {
        // Skipped entirely for isAnonimUser, so those rewards stay unsent.
        if (!CSApplication.getApp().isAnonimUser()) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    String sessionId = CSApplication.getApp().getPrefsUtils()
                            .getSessionId();

                    DbUtils dbUtils = CSApplication.getApp().getDbUtils();
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("reward", true);
                    args.put("owned", true);
                    args.put("sent", false);

                    String circuitNames = "";
                    List<Circuit> circuits;
                    try {
                        circuits = dbUtils.query(Circuit.class, args);
                        if (!circuits.isEmpty()) {
                            for (Circuit circuit : circuits) {
                                // Names are joined with commas; for example, circuits "Alpha" and
                                // "Beta" give "Alpha,Beta".
                                if (circuitNames.length() > 0) circuitNames += ",";
                                circuitNames += circuit.getName();
                            }
                            NetworkUtils netUtils = new NetworkUtils();
                            NetworkResult result = netUtils.postUnlockedCircuit(sessionId,
                                    circuitNames);

                            // On a failed reply the circuits keep sent false, so the next call
                            // sends them again with any newer rewards.
                            if (result.isOk()) {
                                for (Circuit circuit : circuits) {
                                    circuit.setSent(true);
                                }
                                // The updated list is passed to fillObject.
                                dbUtils.fillObject(circuits, Circuit.class);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            task.execute();
        }
    }

    public void addBundlesToDb(List<CircuitBundle> bundles) throws SQLException {

        // Bundles are stored in list order; an SQLException stops the loop and leaves earlier
        // bundles stored.
        for (CircuitBundle bundle : bundles) {
            addBundleToDb(bundle);
        }
    }

    public void addBundleToDb(CircuitBundle bundle) throws SQLException {
        Purchases purchase = new Purchases();
        // The purchase is recorded before its circuits, so a failure partway through leaves the
        // purchase without all of its circuits.
        purchase.setPurchaseId(bundle.getPurchaseId());
        CSApplication.getApp().getDbUtils().createOrUpdate(purchase);

        for (Circuit circuit : bundle.getCircuitList()) {
            addCircuitToDb(circuit);
        }
    }
}
