/*
 * Adapter that mixes two kinds of rows: disabled title rows for items that are not views, and view
 * rows whose layout depends on filter mode, with a checkbox in filter mode and without one
 * otherwise. getView reuses a recycled row only if it matches the needed kind and checkbox
 * presence, and otherwise inflates a new one. isEnabled makes only view rows clickable.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvoza.ltsb.R;

import java.util.List;

public class ViewListAdapter extends ArrayAdapter<ViewDataItem> {
	private List<ViewDataItem> items;
	private Context context;
	/**
	 * When true, view rows use the filter layout, which the reuse check expects to contain
	 * R.id.checkbox.
	 */
	private boolean filterMode;

	public ViewListAdapter(Context context, int textViewResourceId, List<ViewDataItem> objects, boolean filterMode) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		this.filterMode = filterMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewDataItem i = items.get(position);
		boolean isViewRow = i.isView();
		boolean isTitleRow = !isViewRow;
		if (v != null) {
		    // A title row is recognised by the id of its root view, so a recycled row of the wrong
		    // kind is thrown away.
		    if (isTitleRow != isTitleRow(v)) {
		        v = null;
		    }
		    if (!isTitleRow && (v != null)) {
		        // If we need check box and don't have it - get a new row.
		        // If we don't need it and have it, also get a new row.
		        boolean rowHasCheckBox = v.findViewById(R.id.checkbox) != null;
		        // For example, with filterMode true a recycled row lacking a checkbox is discarded
		        // and the filter layout is inflated instead.
		        if (rowHasCheckBox != filterMode) {
		            v = null;
                }
            }
        }
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (i.isView()) {
				if (filterMode)
					v = vi.inflate(R.layout.view_filter_row, null);
				else
					v = vi.inflate(R.layout.view_name_row, null);
			} else {
			    v = vi.inflate(R.layout.view_title_row, null);
			    // Title rows are disabled so that they act as headings rather than selectable
			    // entries.
			    v.setEnabled(false);
            }
		}
		if (i != null) {
			TextView tv = (TextView)v.findViewById(R.id.title);
			if (tv != null) {
				tv.setText(i.getTitle());
			}
			// Only view rows show a subtitle in their description field.
			if (!isTitleRow) {
			    tv = (TextView)v.findViewById(R.id.description);
			    if (tv != null) {
			        tv.setText(i.getSubtitle());
			    }
			}
		}
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Matches the row kinds: title rows report disabled, so the ListView ignores clicks on
		// them.
		return items.get(position).isView();
	}

	public static boolean isTitleRow(View v) {
		return v.getId() == R.id.title_row;
	}
}
