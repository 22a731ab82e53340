/*
 * Single-choice list over items, with an optional RandomItem placed at position 0 ahead of them.
 * Exactly one position is marked in a boolean array. setSelectedItem rebuilds that array around
 * the chosen item's index and redraws, so checking any row clears the others. Tapping anywhere on
 * a row toggles its checkbox, and a check selects that row's item.
 */
package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.RandomItem;

import java.util.ArrayList;
import java.util.List;

public class SurpriseAdapter<T extends ListItem> extends ArrayAdapter<T> {

    private T mSelectedItem;
    private Context mContext;
    /**
     * Own copy of the items, possibly with RandomItem first, which is why getCount and getView
     * read this list rather than the one passed to super.
     */
    private List<T> mItems;
    private CheckBox selectedCheckBox;
    private List<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * Rebuilt by reset() on every selection, so at most one entry is true.
     */
    private boolean[] selectedItems;

    public SurpriseAdapter(Context context, List<T> objects, boolean showSurprise, T selectedItem) {
        super(context, R.layout.checkable_item, objects);

        this.mContext = context;
        this.mItems = new ArrayList<>();

        if (showSurprise) {
            this.mItems.add((T) new RandomItem(context));
        }

        this.mItems.addAll(objects);

        // if selectedItem is null, select the first item, position 0
        if (selectedItem == null) {
            // Position 0 is the RandomItem when showSurprise is set, so that becomes the default.
            // With no items and no surprise, get(0) fails, so the list must not be empty.
            this.setSelectedItem(this.mItems.get(0));
        } else {
            this.setSelectedItem(selectedItem);
        }
    }

    private void reset() {
        this.selectedItems = new boolean[this.mItems.size()];
    }

    @Override
    public int getCount() {
        // Counts the prepended RandomItem. For example, three objects with showSurprise give 4
        // rows.
        return this.mItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.checkable_item, null);

        TextView tvItemText = (TextView) view.findViewById(R.id.tvItemText);
        tvItemText.setText(this.mItems.get(position).getText());
        final CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbItemChecked);
        // Set before the listener is attached, so drawing the row does not trigger a selection.
        cbItemChecked.setChecked(this.selectedItems[position]);

        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbItemChecked.setChecked(!cbItemChecked.isChecked());
            }
        });

        cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the selected row does not clear the selection. Only a check changes
                // it.
                if (isChecked) {
                    // This redraws every row from the rebuilt array, which unchecks the row that
                    // was selected before.
                    setSelectedItem(mItems.get(position));
                }
            }
        });
        return view;
    }

    public T getSelectedItem() {
        return this.mSelectedItem;
    }

    public void setSelectedItem(T item) {
        this.mSelectedItem = item;
        this.reset();
        // The index is looked up by id, so an item that is equal by id but a different object
        // still marks the right row.
        this.selectedItems[this.getSelectedItemIndex(item)] = true;
        this.notifyDataSetChanged();
    }

    private int getSelectedItemIndex(T selectedItem) {
        int index = 0;
        for (int i = 0; i < this.mItems.size(); i++) {
            // Ids are compared with ==. When no item matches, the index stays at 0, so the first
            // row is marked, while mSelectedItem still holds the item passed in.
            if (this.mItems.get(i).getId() == selectedItem.getId()) {
                index = i;
                break;
            }
        }
        return index;
    }
}
