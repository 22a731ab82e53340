/*
 * Shows list items as checkable rows that allow several checks at once. It keeps the checked state
 * in a boolean array indexed by position rather than in the row views, so state survives rows
 * being rebuilt. Callers can mark positions ahead of time and later collect every checked item in
 * position order.
 */
package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.ListItem;

import java.util.ArrayList;
import java.util.List;

public class MusicItemAdapter extends ArrayAdapter<ListItem> {

    private Context context;
    private OnItemSelect onItemSelect;
    private int checkedIndex;
    /**
     * Sized once from the list at construction. Positions beyond that size are out of range for
     * every method that indexes it.
     */
    private boolean[] checkedItems;
    private CheckBox selectedBox;
    private List<ListItem> items;

    public MusicItemAdapter(Context context, List<ListItem> items) {
        super(context, R.layout.checkable_item, items);
        this.context = context;
        this.items = items;
        this.checkedItems = new boolean[items.size()];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is built on each call, so its checkbox state always comes from checkedItems.
        View rowView = inflater.inflate(R.layout.checkable_item, null);
        TextView tvItemText = (TextView) rowView.findViewById(R.id.tvItemText);
        tvItemText.setTextColor(Color.WHITE);
        String songName = this.items.get(position).getText();
        tvItemText.setText(songName);
        CheckBox cbItemChecked = (CheckBox) rowView.findViewById(R.id.cbItemChecked);

        // set checkbox state based on checkedItems
        if (this.checkedItems[position]) {
            // The state is restored before the listener is attached, so it does not write back
            // into the array.
            cbItemChecked.setChecked(this.checkedItems[position]);
        }

        cbItemChecked.setTag(position);
        cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rows are never recycled, so the captured position always matches this row.
                checkedItems[position] = isChecked;
            }
        });
        return rowView;
    }

    // return selected items
    public List<ListItem> getSelectedItems() {
        List<ListItem> selectedItems = new ArrayList<>();
        for (int i = 0; i < this.checkedItems.length; i++) {
            if (this.checkedItems[i]) {
                selectedItems.add(this.items.get(i));
            }
        }
        return selectedItems;
    }

    // select item by position
    public void setSelectedItem(int position) {
        // Does not redraw. A row that is already visible shows the check only after the list calls
        // getView again.
        this.checkedItems[position] = true;
    }

    public interface OnItemSelect {
        void onItemSelect(ListItem item);
    }

    public void setOnItemSelect(OnItemSelect selectInterface) {
        this.onItemSelect = selectInterface;
    }
}
