/*
 * Shows songs from a cursor as checkable rows and lets only one be checked at a time. Checking a
 * row unchecks the box checked before it, then passes the song name to the registered listener.
 * Names in the given selected list start checked when their row is drawn.
 */
package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends SimpleCursorAdapter {

    private Context context;
    private OnItemSelect onItemSelect;
    /**
     * Starts at 0, so a first check on row 0 never tries to uncheck another box.
     */
    private int checkedIndex;
    /**
     * Holds the checkbox view of the last checked row, so a new check can clear it directly.
     */
    private CheckBox selectedBox;
    private Cursor cursor;
    private List<String> selectedList;

    public MusicAdapter(Context context, Cursor c, String[] from, int[] to, List<String> selectedItems) {
        super(context, R.layout.checkable_item, c, from, to);
        this.context = context;
        this.cursor = c;
        if(selectedItems == null) {
            // A null selection list is treated as empty, so contains() below never needs a null
            // check.
            this.selectedList = new ArrayList<>();
        } else {
            this.selectedList = selectedItems;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // moves the current Cursor to the specified position
        this.cursor.moveToPosition(position);

        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so each row owns its
        // own checkbox and listener.
        View view = inflater.inflate(R.layout.checkable_item, null);
        TextView tvItemText = (TextView) view.findViewById(R.id.tvItemText);
        tvItemText.setTextColor(Color.WHITE);

        // column index '1' is the song name
        String songName = this.cursor.getString(1);
        tvItemText.setText(songName);
        CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbItemChecked);
        cbItemChecked.setTag(songName);
        cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // if not the last clicked box, uncheck the other
                    if (checkedIndex != position && selectedBox != null) {
                        selectedBox.setChecked(false);
                    }
                    checkedIndex = position;
                    selectedBox = (CheckBox) buttonView;

                    // notify listener
                    if (onItemSelect != null) {
                        onItemSelect.onItemSelect((String)buttonView.getTag());
                    }
                }
            }
        });
        // check if item is in the selected items list
        if (this.selectedList.contains(songName)) {
            // The listener is already attached, so pre-checking a row here runs the same code as a
            // tap. It becomes the selected box, and the listener hears about the song while the
            // row is being drawn.
            cbItemChecked.setChecked(true);
        }
        return view;
    }

    // Listener notified of the checked item
    public interface OnItemSelect {
        void onItemSelect(String songName);
    }

    public void setOnItemSelect(OnItemSelect selectInterface) {
        this.onItemSelect = selectInterface;
    }
}
