/*
 * Builds the circuit library from two database queries plus the full target-area list and hands
 * all three to CircuitLibraryAdapter. The result is every circuit with reward false, followed by
 * the reward circuits that are also owned. A database error is logged and rethrown as a
 * RuntimeException, so the screen fails to open instead of showing a partial list.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.CircuitLibraryAdapter;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.TargetArea;
import com.brirolio.cardiosurprise.utils.DbUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the user's circuits by target area: every non-reward circuit plus the reward circuits
 * already unlocked.
 */
public class CircuitLibraryActivity extends Activity {

    private final static String TAG = CircuitLibraryActivity.class.getSimpleName();

    private ExpandableListView lvCircuits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_library);
        lvCircuits = (ExpandableListView) findViewById(R.id.lvCircuits);
        // A transparent color drawable replaces the default group indicator, hiding the expand
        // arrow.
        lvCircuits.setGroupIndicator(getResources().getDrawable(R.color.transparent));
        try {
            DbUtils dbUtils = CSApplication.getApp().getDbUtils();
            ArrayList<TargetArea> areas = new ArrayList<TargetArea>(dbUtils.getAll(TargetArea.class));
            ArrayList<Circuit> circuits = new ArrayList<Circuit>(
                    dbUtils.query(Circuit.class, DbUtils.where("reward", false)));
            // where returns a mutable map, so a second condition can be added. Together, reward
            // true and owned true select the unlocked reward circuits.
            HashMap<String, Object> unlocked = DbUtils.where("reward", true);
            unlocked.put("owned", true);
            // The unlocked reward circuits are appended after the non-reward ones; the adapter
            // sorts them into groups by area.
            circuits.addAll(dbUtils.query(Circuit.class, unlocked));
            lvCircuits.setAdapter(new CircuitLibraryAdapter(this, areas, circuits));
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void ibBackClick(View view) {
        finish();
    }
}
