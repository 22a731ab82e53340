/*
 * Adapts a list of ResultHowToSection objects for an ExpandableListView. Each section is one group
 * with exactly one child. The group row shows the section title and an arrow that reflects whether
 * the group is expanded. The child row shows the section text. Both views reuse convertView when
 * the list offers one and set their content again on every call.
 */
package com.brirolio.cardiosurprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.marshall.ResultHowToSection;

import java.util.ArrayList;

/**
 * One group per section, titled with the section's title; its only child is the section's text.
 */
public class HowItWorksAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<ResultHowToSection> sections;

    public HowItWorksAdapter(Context context, ArrayList<ResultHowToSection> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).getText();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is always 0. That is unique only within a group, which is
        // allowed because hasStableIds reports false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public ResultHowToSection getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are list positions, so they change whenever the sections list changes. That is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so tapping the text does nothing. Only group taps expand or
        // collapse.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's layout_ parameters in the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.how_it_works_title, null);
        }
        // A recycled row may carry another section's title and arrow, so both are set on every
        // call.
        TextView tfText = (TextView) convertView.findViewById(R.id.tfText);
        tfText.setText(getGroup(groupPosition).getTitle());
        ImageView ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
        // Expanded shows arrow_down_active; collapsed shows arrow_up.
        ivArrow.setImageResource(isExpanded ? R.drawable.arrow_down_active : R.drawable.arrow_up);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.how_it_works_item, null);
        }
        TextView tfText = (TextView) convertView.findViewById(R.id.tfText);
        tfText.setText(getChild(groupPosition, childPosition));
        return convertView;
    }
}
