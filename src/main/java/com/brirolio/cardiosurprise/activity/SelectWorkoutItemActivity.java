/*
 * Lets the user pick target areas or equipment and hands the picks back to the caller as a result
 * code plus a parcelable list. The item type extra, a layout row id, decides which list is shown.
 * onCreate reads the type and any earlier selection, sets the header and fills one adapter from
 * the database. Target areas are listed when flagged available. Equipment is each accessory whose
 * name is the accessory of an available circuit. Leaving through the back handler or the back key
 * calls saveItems, which turns a lone random or none choice into its own result code with no data.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.BaseWorkoutAdapter;
import com.brirolio.cardiosurprise.model.Accessory;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.NoneItem;
import com.brirolio.cardiosurprise.model.RandomItem;
import com.brirolio.cardiosurprise.model.TargetArea;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectWorkoutItemActivity extends Activity {

    /**
     * Result codes given to setResult. The caller tells the outcome apart by these values, and the
     * SURPRISE and NONE codes come with no intent data.
     */
    public static final int RC_TARGET_AREA         = 10;
    public static final int RC_TARGET_AREA_SURPRISE         = 11;
    public static final int RC_EQUIPMENT           = 12;
    public static final int RC_EQUIPMENT_NONE      = 13;
    private static final String TAG = SelectWorkoutItemActivity.class.getSimpleName();
    private ArrayList<Integer> selectedId;
    private ListView lvItems;
    private BaseWorkoutAdapter mAdapter;
    /**
     * Holds R.id.trTargetArea or R.id.trEquipment. initTitle, initListView and saveItems all
     * switch on these two values only.
     */
    private int itemType;
    private ArrayList<Accessory> accessoryList;
    private ArrayList<TargetArea> areasList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_workout_item);
        Intent intent = getIntent();
        // The extra is read as a Serializable and unboxed, so the caller must put an Integer under
        // this key.
        itemType = (Integer) intent.getSerializableExtra( "extra_item_type" );

        // Earlier selections are optional. When present they are preselected in the adapter, so
        // reopening the screen shows the previous choice.
        if (intent.hasExtra("extra_equipment")) {
            accessoryList = intent.getParcelableArrayListExtra("extra_equipment");
        }
        if (intent.hasExtra("extra_target_area")) {
            areasList = intent.getParcelableArrayListExtra("extra_target_area");
        }

        initTitle(itemType);
        // SQLException is checked and onCreate cannot declare it, so it is logged and rethrown as
        // a RuntimeException.
        try {
            initListView(itemType);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void initListView(int itemType) throws SQLException {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        switch ( itemType ){
            case R.id.trTargetArea:
                for (TargetArea area : CSApplication.getApp().getDbUtils().getAll(TargetArea.class)){
                    if ( area.isAvailable() ){
                        list.add(area);
                    }
                }
                // The adapter gets different boolean flags here than in the equipment case (true,
                // false, true versus true, true, false).
                mAdapter= new BaseWorkoutAdapter( this, list, true, false, true );
                if (areasList != null) {
                    // The list is copied into an ArrayList of ListItem because Java generics are
                    // invariant, so a list of TargetArea cannot be passed where a list of ListItem
                    // is expected.
                    mAdapter.setSelectedItems(new ArrayList<ListItem>(areasList));
                }
                break;

            case R.id.trEquipment:
                // The filter map asks the database for circuits whose available column is true.
                // The accessory names of those circuits are collected below.
                HashMap<String,Object> args=new HashMap<String,Object>();
                args.put( "available",true);
                ArrayList<Circuit> circuitList = (ArrayList<Circuit>) CSApplication.getApp().getDbUtils().query(Circuit.class, args);
                ArrayList<String> circuitAccessoryList = new ArrayList<String>();
                for ( Circuit circuit : circuitList){
                    circuitAccessoryList.add(circuit.getAccessory());
                }
                // An accessory is kept only if its name matches a collected name. For example, if
                // the available circuits use Rope and Bench, only those two accessories are listed
                // even when the table holds more.
                for (Accessory accessory : CSApplication.getApp().getDbUtils().getAll(Accessory.class)) {
                    if ( circuitAccessoryList.contains(accessory.getName())){
                        list.add(accessory);
                    }

                }
                mAdapter=new BaseWorkoutAdapter( this, list, true, true, false );
                if (accessoryList != null) {
                    mAdapter.setSelectedItems(new ArrayList<ListItem>(accessoryList));
                }
                break;
        }
        // The list view is bound after the switch so both cases share the same setup.
        lvItems = (ListView) findViewById( R.id.lvItems );
        lvItems.setAdapter( mAdapter );
    }

    private void initTitle(int itemType) {
        TextView tvTitle = (TextView)findViewById( R.id.tvHeader );
        ImageView ivTitle = (ImageView) findViewById( R.id.ivHeader );
        // For any other type the header keeps the text and image from the layout.
        if ( itemType == R.id.trTargetArea ){
            tvTitle.setText( R.string.str_target_area );
            ivTitle.setImageResource( R.drawable.start_workout_exercise );
        } else if ( itemType == R.id.trEquipment ){
            tvTitle.setText( R.string.str_equipment );
            ivTitle.setImageResource( R.drawable.start_workout_equipment );
        }
    }

    public void btnBackClick( View view ){
        saveItems();
    }

    /**
     * Reads the adapter's selection and converts it into a result. For target areas, a single
     * RandomItem gives RC_TARGET_AREA_SURPRISE with no data. Two picked areas are cast to
     * TargetArea and sent under extra_target_area with RC_TARGET_AREA. Equipment follows the same
     * pattern with NoneItem and extra_equipment.
     */
    private void saveItems() {
        Intent iResult = new Intent();
        ArrayList<ListItem> selectedList = mAdapter.getSelectedItems();
        switch ( itemType ){
            case R.id.trTargetArea:
                // getClass() is compared exactly, so only a RandomItem itself counts, not a
                // subclass of it.
                if ( selectedList.size() == 1 && selectedList.get(0).getClass() == RandomItem.class ){
                    setResult( RC_TARGET_AREA_SURPRISE );
                } else {
                    ArrayList<TargetArea> result = new ArrayList<TargetArea>();
                    for ( ListItem item : selectedList ){
                        result.add( (TargetArea)item );
                    }
                    iResult.putParcelableArrayListExtra("extra_target_area", result);
                    setResult( RC_TARGET_AREA, iResult );
                }
                break;
            case R.id.trEquipment:
                if ( selectedList.size() == 1 && selectedList.get(0).getClass() == NoneItem.class ){
                    setResult( RC_EQUIPMENT_NONE );
                } else {
                    ArrayList<Accessory> result = new ArrayList<Accessory>();
                    for ( ListItem item : selectedList ){
                        result.add( (Accessory)item );
                    }
                    iResult.putParcelableArrayListExtra("extra_equipment", result);
                    setResult( RC_EQUIPMENT, iResult );
                }
                break;
        }
        // The result is set before finish, so the caller receives it when this screen closes.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling runs, so the caller gets the chosen
        // items instead of a canceled result.
        saveItems();
        super.onBackPressed();
    }
}
