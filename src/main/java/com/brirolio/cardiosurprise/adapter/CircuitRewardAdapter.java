/*
 * Fills an expandable list with target areas as groups and their circuits as children, so the user
 * can spend unrewarded earnings to unlock circuits. Each group's children are found by scanning
 * circuitItems for circuits whose target area equals the area name, and this scan is redone on
 * every call. Checking a child opens a confirmation dialog. On yes, the circuit is stored as
 * rewarded, removed from circuitItems so it leaves its group, and the EarningsListener is told.
 * setEarningsListener has to be called before any circuit is confirmed, because the yes handler
 * calls the listener directly.
 */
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
import com.brirolio.cardiosurprise.controller.ProgressController;
import com.brirolio.cardiosurprise.dialogs.UnlockDialog;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.TargetArea;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * this class extent BaseExpandableListAdapter to fill ExpandableListView with the
 * data
 */
public class CircuitRewardAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<TargetArea> areaItems;
	private ArrayList<Circuit> circuitItems;
	/**
	 * Shared progress source, queried on every child bind to decide whether unlocking is possible.
	 */
	private ProgressController progressUtils;
	private static final String TAG = CircuitRewardAdapter.class.getSimpleName();


	public CircuitRewardAdapter(Context context, ArrayList<TargetArea> areaItems, ArrayList<Circuit> circuitItems) {
		this.context = context;
		this.areaItems = areaItems;
		this.circuitItems = circuitItems;
		progressUtils = CSApplication.getApp().getProgressUtils();
	}

	@Override
	public Circuit getChild(int groupPosition, int childPosition) {
		TargetArea area = areaItems.get(groupPosition);
		ArrayList<Circuit> circuits = new ArrayList<Circuit>();
		for(Circuit circuit : circuitItems) {
			// The match is exact and case-sensitive: an area named "legs" takes circuits whose
			// target area is "legs", but not "Legs".
			if(circuit.getTargetArea().equals(area.getName())) {
				circuits.add(circuit);
			}
		}
		// childPosition must be below getChildrenCount for the same group, or ArrayList.get throws
		// IndexOutOfBoundsException.
		return circuits.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which fits hasStableIds returning false, because rows shift
		// when a circuit is removed.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		TargetArea area = areaItems.get(groupPosition);
		ArrayList<Circuit> circuits = new ArrayList<Circuit>();
		for(Circuit circuit : circuitItems) {
			if(circuit.getTargetArea().equals(area.getName())) {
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
		View view;
		// Recycles a row when the list offers one; every field below is set again, so no state
		// from the previous circuit remains.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.circuit_library_sub_item, null);
		} else {
			view = convertView;
		}

		TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);
		final Circuit circuit = getChild(groupPosition, childPosition);
		tvItemName.setText(circuit.getName());
		final CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbSelected);
		// Unlocking is allowed only while unrewarded earnings are non-zero: with 0 the box is
		// disabled, with 2 it is enabled.
		cbItemChecked.setEnabled(progressUtils.getNotRewardedEarnings() != 0);
		cbItemChecked.setTag(circuit);
		// The listener is replaced on every bind, so a recycled box acts on the circuit it now
		// shows.
		cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a check starts the unlock; unchecking, including the resets below, does
				// nothing here.
				if(isChecked) {
					// unlock circuit
					final UnlockDialog dialog = new UnlockDialog(context);
					dialog.setCircuitName(circuit.getName());
					dialog.setNoClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Unchecking fires this listener again with false, which the isChecked
							// test ignores.
							cbItemChecked.setChecked(false);
						}
					});
					dialog.setYesClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// add to DB user as rewarded
							try {
								// The database write comes first. If it throws, the circuit stays
								// in the list and the listener is not called.
								new CircuitController().addRewardedCircuitToDb(circuit);
								// Removing the circuit from the shared list shrinks its group's
								// count and child list on the next refresh.
								circuitItems.remove(circuit);
								// refresh list
								notifyDataSetChanged();
								// notify listener about unlocked earning
								earningsListener.onEarningUnlocked();
								// Clears the box so a recycled row does not show a stale check.
								cbItemChecked.setChecked(false);
							} catch (SQLException e) {
								Log.e(TAG, e.getMessage());
								throw new RuntimeException(e);
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		ImageView ibInfo = (ImageView) view.findViewById(R.id.ibInfo);
		ibInfo.setTag(circuit);
		ibInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent iInfo = new Intent(context, CircuitInfoOverlayActivity.class);
				// Reads the circuit from the tag set on this bind instead of from the captured
				// variable.
				Circuit circuit = (Circuit) v.getTag();
				iInfo.putExtra("extra_circuit", circuit);
				context.startActivity(iInfo);
			}
		});
		return view;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.circuit_library_item, null);
		} else {
			view = convertView;
		}
		// set targeted area
		TextView tvItemName = (TextView) view.findViewById(R.id.tvItemName);
		tvItemName.setText(getGroup(groupPosition).getName());

		ImageView ibInfo = (ImageView) view.findViewById(R.id.ibInfo);
		// hide info view
		ibInfo.setVisibility(View.GONE);
		CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbSelected);
		// hide checkbox
		cbItemChecked.setVisibility(View.GONE);
		// add arrow icon
		ImageView ivExpand = (ImageView) view.findViewById(R.id.ivExpand);
		// A collapsed group shows white text and an up arrow, and an expanded group shows blue
		// text and the active down arrow.
		if (!isExpanded) {
			ivExpand.setImageResource(R.drawable.arrow_up);
			tvItemName.setTextColor(context.getResources().getColor(R.color.text_white));
		} else {
			tvItemName.setTextColor(context.getResources().getColor(R.color.text_blue));
			ivExpand.setImageResource(R.drawable.arrow_down_active);
		}

		// when target group selected expand group
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpandableListView list = (ExpandableListView) parent;
				// Uses the groupPosition captured when the row was bound; the listener is set
				// again on every bind.
				if(list.isGroupExpanded(groupPosition)) list.collapseGroup(groupPosition);
				else  list.expandGroup(groupPosition);
			}
		});
		return view;
	}

	// listener notified when an earning is unlocked
	private EarningsListener earningsListener;

	public void setEarningsListener(EarningsListener earningsListener) {
		this.earningsListener = earningsListener;
	}

	/**
	 * Implemented by the host to react after a circuit is unlocked and the list has been
	 * refreshed.
	 */
	public interface EarningsListener {
		public void onEarningUnlocked();
	}
}
