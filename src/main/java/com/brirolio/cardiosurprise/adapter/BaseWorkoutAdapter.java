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
import com.brirolio.cardiosurprise.model.NoneItem;
import com.brirolio.cardiosurprise.model.RandomItem;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter to fill list of available items to select
 *
 */
public class BaseWorkoutAdapter extends ArrayAdapter<ListItem> {
	/**
	 * The list passed in is the caller's list, and the None and surprise entries are inserted into
	 * it.
	 */
	private Context context;
	private List<ListItem> items;
	private Boolean[] selectedItems;
	private boolean isCheckable;
	
	public BaseWorkoutAdapter(Context context, List<ListItem> items, boolean isCheckable, boolean hasNone, boolean hasSurprise){
		super(context, R.layout.checkable_item, items);
		this.context=context;
		this.items=items;
		this.isCheckable = isCheckable;
		
		// activities with surprise and none option
		if(hasSurprise) items.add(0, new RandomItem(context));
		// None goes in after surprise, also at index 0. With both options, None ends at index 0
		// and surprise at index 1.
		if(hasNone) items.add(0, new NoneItem());
		// Sized after the insertions so that each flag index matches the position of its item.
		selectedItems = new Boolean[items.size()];
		resetChecked();
		// Needs at least one item. Index 0 is None when present, otherwise surprise, otherwise the
		// first regular item.
		selectedItems[0]=true; // first item is selected by default
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View rowView = inflater.inflate(R.layout.checkable_item, null);
		TextView tvItemText = (TextView) rowView.findViewById(R.id.tvItemText);
		tvItemText.setText(items.get(position).getText());
		final CheckBox cbItemChecked = (CheckBox) rowView.findViewById(R.id.cbItemChecked);
		cbItemChecked.setVisibility(isCheckable ? View.VISIBLE : View.GONE );
		if(isCheckable) {
			// show checkbox & set check
			cbItemChecked.setTag(position);
			cbItemChecked.setChecked(selectedItems[position]);
			cbItemChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int index = (Integer) buttonView.getTag();
					// the only checked item can't be deselected
					if(isChecked || !isOnlyChecked(index)) {
						// Exact class comparison, so subclasses of RandomItem or NoneItem are
						// treated as regular items.
						if(items.get(index).getClass() != RandomItem.class && items.get(index).getClass() != NoneItem.class) {
							selectedItems[index]=isChecked;
							// deselect None and surprise if a regular item is selected
							for(int i = 0; i < items.size(); i++)
								if(items.get(i).getClass() == RandomItem.class || items.get(i).getClass() == NoneItem.class) selectedItems[i]=false;
						} else {
							// surprise or none selected, deselect all others
							resetChecked();
							// None and surprise are exclusive: choosing one clears every other
							// flag, including regular items.
							selectedItems[index]=isChecked;
						}
					}
					// Redraws every row, because flags of other rows may have been cleared, and the
					// only checked item stays checked on screen too.
					notifyDataSetChanged();
				}
			});
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row tap goes through the checkbox, so the same selection rules apply.
					cbItemChecked.toggle();
				}
			});
		}
		return rowView;
	}

	/** deselect all items */
	private void resetChecked(){
		for(int i = 0; i < selectedItems.length; i++)
			selectedItems[i] = 	false;
	}
	/** return list of items names for all selected items */
	@SuppressWarnings("unused")
	private String getTextForMultipleItems(){
		String text = "";
		for(int i=0; i < selectedItems.length; i++)
			if(selectedItems[i]) text += items.get(i).getText()+",";
		// Drops the trailing comma, for example "A,B," becomes "A,B".
		return text.substring(0, text.length()-1);
	}
	/** check if only one item checked */
	private boolean isOnlyChecked(int index){
		for(int i = 0; i < selectedItems.length; i++)
			if(selectedItems[i] && i != index) return false;
		return true;
	}
	
	/** returns list of selected items */
	public ArrayList<ListItem> getSelectedItems(){
		ArrayList<ListItem> selectedList = new ArrayList<ListItem>();
		for(int i = 0; i < selectedItems.length; i++){
			if(selectedItems[i]) selectedList.add(items.get(i));
		}
		return selectedList;
	}

	/** update list of selected items */
	public void setSelectedItems(ArrayList<ListItem> selectedItems) {
		if(items != null){
			resetChecked();
			for(int i = 0; i < selectedItems.size(); i++){
				int sel = checkItemExist(selectedItems.get(i));
				// Items are matched by getId(). Ids not present in this list are ignored.
				if(sel >= 0)	this.selectedItems[sel] = true;
			}
			notifyDataSetChanged();
		}
	}

	private int checkItemExist(ListItem listItem) {
		for(int i = 0; i < items.size(); i++)
			if(items.get(i).getId() == listItem.getId()) return i;
		// not exists
		return -1;
	}
}
