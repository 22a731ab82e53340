package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.activity.CircuitInfoOverlayActivity;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.TargetArea;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

public class CircuitLibraryAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<TargetArea> areaItems;
	private ArrayList<Circuit> circuitItems;
	private ArrayList<TextView> textViewList = new ArrayList<TextView>();
	private static final String TAG = CircuitLibraryAdapter.class.getSimpleName();

	public CircuitLibraryAdapter(Context context, ArrayList<TargetArea> areaItems, ArrayList<Circuit> circuitItems) {
		this.context = context;
		this.areaItems = areaItems;
		this.circuitItems = circuitItems;
	}

	@Override
	public Circuit getChild(int groupPosition, int childPosition) {
		// Children are recomputed from circuitItems on every call. A circuit belongs to an area
		// when its lowercased (Locale.US) target area equals the area name. Order follows
		// circuitItems.
		TargetArea area = areaItems.get(groupPosition);
		ArrayList<Circuit> circuits = new ArrayList<Circuit>();
		for(Circuit circuit : circuitItems) {
			if(circuit.getTargetArea().toLowerCase(Locale.US).equals(area.getName())) {
				circuits.add(circuit);
			}
		}
		return circuits.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, consistent with hasStableIds() returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		TargetArea area = areaItems.get(groupPosition);
		ArrayList<Circuit> circuits = new ArrayList<Circuit>();
		for(Circuit circuit : circuitItems) {
			if(circuit.getTargetArea().toLowerCase(Locale.US).equals(area.getName())) {
				circuits.add(circuit);
			}
		}
		return circuits.size();
	}

	@Override
	public TargetArea getGroup(int groupPosition) {
		return areaItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return areaItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call, so no earlier listener is attached when the
		// checkbox state is set below.
		View view = inflater.inflate(R.layout.circuit_library_sub_item, null);
		view.setBackgroundResource(R.color.home_buttons_backgound);

		TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);
		final Circuit circuit = getChild(groupPosition, childPosition);
		tvItemName.setText(circuit.getName());
		CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbSelected);

		// show only checkbox
		if(circuit.isAvailable()) {
			cbItemChecked.setChecked(true);
		} else {
			cbItemChecked.setChecked(false);
		}
		// Attached after setChecked, so restoring the stored state does not write to the DB.
		cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// The circuit is written first. Unchecking turns the area off only when every
					// circuit in it is now unavailable. Checking any circuit turns the area on and
					// leaves the area's other circuits as they are.
					updateCircuit(circuit, isChecked);
					if(!isChecked) {
						// check if circuit group is empty
						if(checkAreaIsEmpty(groupPosition)) {
							// change check state
							updateArea(getGroup(groupPosition), isChecked);
						}
					} else {
						// check state for targeted area
						TargetArea area = getGroup(groupPosition);
						area.setAvailable(true);
						CSApplication.getApp().getDbUtils().createOrUpdate(area);
						notifyDataSetChanged();
					}

				} catch (SQLException e) {
					e.printStackTrace();
					// Redraws the boxes from the model, which a failed circuit write leaves as it was.
					notifyDataSetChanged();
				}
			}
		});
		ImageView ibInfo = (ImageView) view.findViewById(R.id.ibInfo);
		ibInfo.setTag(circuit);
		ibInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent iInfo = new Intent(context, CircuitInfoOverlayActivity.class);
				Circuit circuit = (Circuit) v.getTag();
				// The Circuit travels as an Intent extra under "extra_circuit", so it must be
				// Serializable or Parcelable.
				iInfo.putExtra("extra_circuit", circuit);
				context.startActivity(iInfo);
			}
		});
		return view;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.circuit_library_item, null);
		final TargetArea area = getGroup(groupPosition);
		// set targeted area
		TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);
		tvItemName.setText(getGroup(groupPosition).getName());
		textViewList.add(tvItemName);

		ImageView ibInfo = (ImageView) view.findViewById(R.id.ibInfo);
		ibInfo.setVisibility(View.GONE);
		CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbSelected);
		cbItemChecked.setTag(area);
		// Clearing the listener before setChecked keeps the restored state from triggering
		// updateArea.
		cbItemChecked.setOnCheckedChangeListener(null);
		cbItemChecked.setChecked(area.isAvailable());

		if(cbItemChecked.isChecked()) {
			// Yellow marks an available area, white an unavailable one.
			tvItemName.setTextColor(context.getResources().getColor(R.color.text_yellow));
		} else {
			tvItemName.setTextColor(context.getResources().getColor(R.color.text_white));
		}

		// change available status for area
		cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// update in DB state of all circuits for target group
					updateArea(area, isChecked);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		});
		// add arrow icon
		ImageView ivExpand = (ImageView) view.findViewById(R.id.ivExpand);
		if (!isExpanded) {
			ivExpand.setImageResource(R.drawable.arrow_up);
		} else {
			ivExpand.setImageResource(R.drawable.arrow_down_active);
		}

		// when target group selected expand group
		view.setClickable(true);
		// The position is stored on the view and read back on click.
		view.setTag(groupPosition);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				Log.d(TAG, String.format("Group %d", pos));
				// Requires this adapter to be attached to an ExpandableListView, otherwise the
				// cast fails.
				ExpandableListView list = (ExpandableListView) parent;
				if(list.isGroupExpanded(pos)) list.collapseGroup(pos);
				else  list.expandGroup(pos);
			}
		});
		return view;
	}

	/**
	 * checks if no circuit of targeted area is available
	 * @param groupPosition that selected
	 * @return true if all circuits in group not available else false
	 */
	private boolean checkAreaIsEmpty(int groupPosition) {
		TargetArea area = getGroup(groupPosition);
		// check if all circuits in targeted area inactive
		ArrayList<Circuit> circuitList = getAreaCircuits(area);
		int count = 0;
		for(Circuit circuit : circuitList) {
			if(!circuit.isAvailable()) count++;
		}
		// if quantity not available equals all circuit quantity return 'true'
		return count == circuitList.size();
	}

	/**
	 * update available status for targeted area and all area's circuits in db
	 * 
	 * @param area - selected targeted area
	 * @param available - new status
	 * @throws SQLException if db update not complete
	 */
	private void updateArea(TargetArea area, boolean available) throws SQLException {
		area.setAvailable(available);
		// update targeted area in db
		CSApplication.getApp().getDbUtils().createOrUpdate(area);
		Log.d(TAG, String.format("Update area: %s, set available = %b", area.getName(), available));

		// update all circuits for this group
		ArrayList<Circuit> areaCircuits = getAreaCircuits(area);
		for(Circuit circuit : areaCircuits) {
			updateCircuit(circuit, available);
		}
		// Called once after all circuits are updated, so the group and its children redraw
		// together.
		notifyDataSetChanged();
	}

	/**
	 * return all circuit for targeted area
	 * 
	 * @param area
	 *            - Targeted area
	 * @return list of circuits for group
	 */
	private ArrayList<Circuit> getAreaCircuits(TargetArea area) {
		ArrayList<Circuit> circuits = new ArrayList<Circuit>();
		for(Circuit circuit : circuitItems) {
			// Lowercased as in getChild and getChildrenCount.
			if(circuit.getTargetArea().toLowerCase(Locale.US).equals(area.getName())) {
				circuits.add(circuit);
			}
		}
		return circuits;
	}

	/**
	 * update availability state for circuit in db
	 * 
	 * @param circuit
	 *            the circuit that should be updated in db
	 * @param available
	 *            new state
	 * @throws SQLException
	 *             if error appears in db connection
	 */
	private void updateCircuit(Circuit circuit, boolean available) throws SQLException {
		// The DB is written before the in-memory flag, so a failed write leaves the model
		// unchanged.
		CSApplication.getApp().getDbUtils().updateUserCircutAvailable(circuit.getId(), available);
		circuit.setAvailable(available);
	}

	/**
	 * return available circuits
	 * 
	 * @return list of all available circuits
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	private ArrayList<Circuit> getAvailableCircutsList() throws SQLException {
		return (ArrayList<Circuit>) new CircuitController().getAvailableCircuits();
	}
}
