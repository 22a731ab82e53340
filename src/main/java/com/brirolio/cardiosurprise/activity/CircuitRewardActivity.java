/*
 * Shows how many earnings are still unspent and lists the reward circuits that are not yet owned,
 * grouped under every target area. The unlocking itself happens in CircuitRewardAdapter. Its
 * EarningsListener callback makes this screen re-read the earnings count from the
 * ProgressController. A database error while building the list is logged and rethrown unchecked.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.CircuitRewardAdapter;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.TargetArea;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the earnings not yet spent and the reward circuits still locked; each unlock spends one
 * earning.
 */
public class CircuitRewardActivity extends Activity {

    private final static String TAG = CircuitRewardActivity.class.getSimpleName();

    private TextView tvEarningsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cicuit_reward);
        try {
            initControls();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void initControls() throws SQLException {
        // Must be assigned before showEarnings, which writes to this view.
        tvEarningsCount = (TextView) findViewById(R.id.tvEarningsCount);
        showEarnings();

        DbUtils dbUtils = CSApplication.getApp().getDbUtils();
        ArrayList<TargetArea> areas = new ArrayList<TargetArea>(dbUtils.getAll(TargetArea.class));
        // reward true and owned false select the reward circuits still locked. The list is built
        // once, in onCreate.
        HashMap<String, Object> locked = DbUtils.where("reward", true);
        locked.put("owned", false);
        ArrayList<Circuit> circuits = new ArrayList<Circuit>(dbUtils.query(Circuit.class, locked));

        CircuitRewardAdapter adapter = new CircuitRewardAdapter(this, areas, circuits);
        adapter.setEarningsListener(new CircuitRewardAdapter.EarningsListener() {
            @Override
            public void onEarningUnlocked() {
                showEarnings();
            }
        });
        ExpandableListView lvCircuits = (ExpandableListView) findViewById(R.id.lvCircuits);
        // A transparent drawable hides the default expand arrow of each group.
        lvCircuits.setGroupIndicator(getResources().getDrawable(R.color.transparent));
        lvCircuits.setAdapter(adapter);
    }

    private void showEarnings() {
        // Called once at start and again after each unlock.
        int earnings = CSApplication.getApp().getProgressUtils().getNotRewardedEarnings();
        tvEarningsCount.setText(TextUtils.val2txt(earnings));
    }

    public void ibBackClick(View view) {
        finish();
    }
}
