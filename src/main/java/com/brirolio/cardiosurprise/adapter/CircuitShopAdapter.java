/*
 * Backs an expandable shop list in which each group row is a circuit bundle and each child row is
 * one of that bundle's circuits, with the bundle and circuit lists read straight from the list
 * given to the constructor. Group rows show the bundle's price once it appears in the price map,
 * and the name of the map's key is the bundle's purchase id. Each row's info icon opens an overlay
 * activity for the bundle or circuit it is tagged with. Tapping a group's arrow expands or
 * collapses it, and removing a bundle matches it by purchase id, then redraws the list.
 */
package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.activity.BundleInfoOverlayActivity;
import com.brirolio.cardiosurprise.activity.CircuitInfoOverlayActivity;
import com.brirolio.cardiosurprise.activity.CircuitShopActivity;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.CircuitBundle;

import java.util.ArrayList;
import java.util.HashMap;

public class CircuitShopAdapter extends BaseExpandableListAdapter {

    private static final String TAG = CircuitShopAdapter.class.getSimpleName();

    /**
     * Must be a CircuitShopActivity, because both info listeners cast it to start overlays for a
     * result.
     */
    private Context context;
    private ArrayList<CircuitBundle> bundleItems;
    /**
     * Maps purchase id to a display price. Bundles with no entry show an empty price.
     */
    private HashMap<String, String> itemsPrice;

    public CircuitShopAdapter(Context context, ArrayList<CircuitBundle> bundleItems, HashMap<String, String> itemsPrice) {
        this.context = context;
        this.bundleItems = bundleItems;
        this.itemsPrice = itemsPrice;
    }

    @Override
    public Circuit getChild(int groupPosition, int childPosititon) {
        return this.bundleItems.get(groupPosition).getCircuitList().get(childPosititon);
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.bundleItems.get(groupPosition).getCircuitList().size();
    }

    @Override
    public CircuitBundle getGroup(int groupPosition) {
        return this.bundleItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return this.bundleItems.size();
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
        return true;
    }

    // get bundle by bundle id
    public CircuitBundle getGroupById(int id) {
        CircuitBundle groupItem = null;
        for (CircuitBundle bundle : this.bundleItems) {
            if (bundle.getId() == id) {
                groupItem = bundle;
                break;
            }
        }
        return groupItem;
    }

    // get the first circuit with the given circuit id
    public Circuit getChildById(int id) {
        for (CircuitBundle bundle : this.bundleItems) {
            for (Circuit circuit : bundle.getCircuitList()) {
                if (circuit.getId() == id) {
                    return circuit;
                }
            }
        }
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             final ViewGroup parent) {
        // Inflates only when the list offers no recycled row; a recycled row is rebound field by
        // field below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.circuit_shop_item, null);
        }

        CircuitBundle bundle = getGroup(groupPosition);
        TextView tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
        tvItemName.setText(getGroup(groupPosition).getName());
        TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);

        // set bundle price, if it is known
        if (itemsPrice.containsKey(bundle.getPurchaseId())) {
            bundle.setPrice(itemsPrice.get(bundle.getPurchaseId()));
            tvPrice.setText(bundle.getPrice());
        } else {
            tvPrice.setText("");
        }

        // set bundle info listener
        ImageView ibInfo = (ImageView) convertView.findViewById(R.id.ibInfo);
        // The bundle is stored on the icon so the shared listener reads the bundle of the row's
        // current position, not one captured when the row was first built.
        ibInfo.setTag(bundle);
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CircuitBundle bundle = (CircuitBundle)view.getTag();
                Intent iInfo = new Intent(context, BundleInfoOverlayActivity.class);
                iInfo.putExtra("extra_bundle", bundle);
                ((CircuitShopActivity)context).startActivityForResult(iInfo, 300);
            }
        });

        // change group icon on expand
        ImageView ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);
        // A collapsed group shows arrow_up with white text. An expanded one shows
        // arrow_down_active with blue text.
        if (!isExpanded) {
            ivExpand.setImageResource(R.drawable.arrow_up);
            tvItemName.setTextColor(context.getResources().getColor(R.color.text_white));
        } else {
            tvItemName.setTextColor(context.getResources().getColor(R.color.text_blue));
            ivExpand.setImageResource(R.drawable.arrow_down_active);
        }

        ivExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is assumed to be the ExpandableListView hosting this adapter.
                // Toggling through it makes the list call getGroupView again with the new
                // isExpanded value.
                ExpandableListView list = (ExpandableListView)parent;
                if (list.isGroupExpanded(groupPosition)) {
                    list.collapseGroup(groupPosition);
                } else {
                    list.expandGroup(groupPosition);
                }
            }
        });
        convertView.setTag(bundle);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Children use the same row layout as groups and hide the parts that only apply to
            // bundles.
            convertView = infalInflater.inflate(R.layout.circuit_shop_item, null);
        }

        TextView tvItem = (TextView) convertView.findViewById(R.id.tvItemName);
        Circuit circuit = getChild(groupPosition, childPosition);
        tvItem.setText(circuit.getName());

        // hide price and expand icon
        TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
        tvPrice.setVisibility(View.GONE);
        ImageView ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);
        ivExpand.setVisibility(View.GONE);

        // set circuit info listener
        ImageView ibInfo = (ImageView) convertView.findViewById(R.id.ibInfo);
        ibInfo.setTag(circuit);
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Circuit circuit = (Circuit)view.getTag();
                Intent iInfo = new Intent(context, CircuitInfoOverlayActivity.class);
                iInfo.putExtra("extra_circuit", circuit);
                ((CircuitShopActivity)context).startActivityForResult(iInfo, 400);
            }
        });
        return convertView;
    }

    // remove bundle from items
    public void removeBundle(CircuitBundle item) {
        // find the bundle with the same purchase id
        for (int i = 0; i < this.bundleItems.size(); i++) {
            if (this.bundleItems.get(i).getPurchaseId().equals(item.getPurchaseId())) {
                // This removes from the same list the caller passed in, so the caller's list
                // shrinks too.
                this.bundleItems.remove(i);
            }
        }
        // notify the change
        this.notifyDataSetChanged();
    }
}
