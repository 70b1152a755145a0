/*
 * Shows the application's event categories as check boxes, ticked according to the current event
 * filter. The category list is sorted in place, and each named category gets a check box whose
 * view id is its index in that sorted list. Cancel closes the dialog without touching the filter.
 * Done reads each check box back through that id, updates and saves the filter, and then notifies
 * the target fragment.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velvoza.ltsb.EventFilter;
import com.velvoza.ltsb.ItemList;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.Collections;
import java.util.Comparator;

/**
 * A dialog for choosing which event categories the event filter allows
 */
public class EventFilterDialog extends DialogFragment {

    /**
     * Set in onCreateView from the hosting activity and used there to fetch the category list.
     */
    private MainApplication app;

    /**
     * The arguments bundle is always empty; the caller must set a target fragment before showing,
     * because Done reports to it.
     */
    static EventFilterDialog newInstance() {
        EventFilterDialog f = new EventFilterDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.events_filter_dialog, container, false);
        // The Done listener updates this same filter object.
        final EventFilter filter = EventFilter.getCurrent();

        this.app = (MainApplication)this.getActivity().getApplication();
        final ItemList items = this.app.getEventCategories();

        final LinearLayout eventsList = (LinearLayout)v.findViewById(R.id.events_list);
        if(items.items != null) {

            // Sorts by category name, with the user-defined events category first
            Collections.sort(items.items, new Comparator() {
                public int compare(Object object1, Object object2) {
                    return compareCategories((CameraInfo) object1, (CameraInfo) object2);
                }

                public int compareCategories(CameraInfo object1, CameraInfo object2) {
                    // A null category, or one without a name property, counts as unnamed and sorts
                    // last. For example, unnamed against named returns 1, and two unnamed return
                    // 0.
                    boolean noName1 = object1 == null || object1.getProperty("AccessControlEventCategoryName") == null;
                    boolean noName2 = object2 == null || object2.getProperty("AccessControlEventCategoryName") == null;
                    if(noName1 || noName2)
                        return noName1 == noName2 ? 0 : (noName1 ? 1 : -1);
                    // The category with this fixed id sorts ahead of every other named category.
                    if(object1.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf")) {
                        return -1;
                    } else if(object2.getId().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf")) {
                        return 1;
                    }
                    return object1.getProperty("AccessControlEventCategoryName").compareToIgnoreCase(object2.getProperty("AccessControlEventCategoryName"));
                }
            });
            // The index i is into the sorted list, so it can later serve as a lookup key.
            for (int i = 0; i < items.items.size(); i++) {
                CameraInfo item = items.items.get(i);
                String value = item.getProperty("AccessControlEventCategoryName");

                // Nameless categories get no check box, so Done leaves their allowed state
                // unchanged.
                if(value == null || value.isEmpty())
                    continue;
                addCategoryCheckBox(eventsList, i, value, filter.isAllowed(item.getId()));
            }
        }

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing has been written to the filter yet, so cancelling discards the user's
                // ticks.
                getDialog().cancel();
            }
        });

        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CheckBox children are read, so any other views in the layout are ignored.
                int count = eventsList.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = eventsList.getChildAt(i);

                    if (child instanceof CheckBox) {
                        CheckBox category = (CheckBox) child;
                        // The check box id is the sorted-list index, so the list must keep the
                        // same order and size from onCreateView until Done is pressed.
                        filter.setAllowed(items.items.get(category.getId()).getId(), category.isChecked());
                    }
                }
                filter.save(getActivity());
                // Request code 10 with RESULT_OK tells the target fragment that the filter
                // changed; a null target fragment would throw here.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);
                getDialog().dismiss();
            }
        });
        getDialog().setTitle(R.string.events_filters_dialog_title);

        return v;
    }

    private void addCategoryCheckBox(LinearLayout layout, int index, String label, boolean selected) {
        CheckBox checkBox = new CheckBox(this.getActivity());
        // The id doubles as the category's position in the sorted list.
        checkBox.setId(index);
        checkBox.setText(label);
        checkBox.setChecked(selected);

        Resources r = getResources();
        float pixel = r.getDimension(R.dimen.text_size_big);

        // getDimension returns pixels; dividing by density gives dp, which is then applied as sp.
        // For example, 24 px at density 2 gives 12, truncated by the int cast.
        int dp = (int)(pixel / r.getDisplayMetrics().density);

        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin alone spaces consecutive check boxes apart.
        params.setMargins(0, 0, 0, r.getDimensionPixelSize(R.dimen.alarm_filter_dialog_list_item_margin));
        checkBox.setLayoutParams(params);

        layout.addView(checkBox);
    }
}
