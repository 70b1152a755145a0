/*
 * Dialog that edits the current alarm filter through one checkbox per cached alarm state and
 * priority. onCreateView builds the checkboxes from the application's cached lists, each
 * pre-checked from the filter. Done writes every checkbox back into the filter, saves it and
 * reports request code 10 with RESULT_OK to the target fragment. Cancel closes the dialog without
 * touching the filter.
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

import com.velvoza.ltsb.AlarmFilter;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.alarm.Alarm;

import java.util.List;
import java.util.Map;

public class AlarmsFilterDialogFragment extends DialogFragment {
    private MainApplication app;
    private List<Alarm> states = null;
    private List<Alarm> priorities = null;

    /**
     * Arguments are an empty bundle, and all data is read from the application cache at view
     * creation.
     */
    static AlarmsFilterDialogFragment newInstance() {
        AlarmsFilterDialogFragment f = new AlarmsFilterDialogFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarms_filter_dialog, container, false);
        app = (MainApplication) getActivity().getApplication();
        final AlarmFilter filter = AlarmFilter.getCurrent();

        Map<String, List<Alarm>> all = app.getCachedAlarmStates();
        if(all != null && all.size() > 0) {
            states = all.get("States");
            priorities = all.get("Priorities");
        }

        //State labels
        final LinearLayout stateList = (LinearLayout) v.findViewById(R.id.state_list);
        // A null list leaves its section with no checkboxes. Each checkbox id is the item's index,
        // which the Done handler uses to look the item up again.
        if (states != null)
        {
            for (int i = 0; i < states.size(); i++)
            {
                Alarm item = states.get(i);
                addFilterCheckBox(stateList, i, item.getState(), filter.isStateAllowed(item.getUuid()));
            }
        }

        //Priority labels
        final LinearLayout priorityList = (LinearLayout) v.findViewById(R.id.priority_list);
        if (priorities != null)
        {
            for (int j = 0; j < priorities.size(); j++)
            {
                Alarm priorityItem = priorities.get(j);
                addFilterCheckBox(priorityList, j, priorityItem.getState(), filter.isPriorityAllowed(priorityItem.getUuid()));
            }
        }

        // Watch for button clicks.
        Button button = (Button) v.findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        // Done requires a target fragment, since onActivityResult is called on it directly.
        // Non-checkbox children of the lists are skipped.
        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int stateCount = stateList.getChildCount();
                for (int i = 0; i < stateCount; i++) {
                    View child = stateList.getChildAt(i);
                    if (child instanceof CheckBox) {
                        CheckBox cb = (CheckBox) child;
                        filter.setStateAllowed(states.get(cb.getId()).getUuid(), cb.isChecked());
                    }
                }

                int priorityCount = priorityList.getChildCount();
                for (int i = 0; i < priorityCount; i++)
                {
                    View child = priorityList.getChildAt(i);
                    if (child instanceof CheckBox) {
                        CheckBox cb = (CheckBox) child;
                        filter.setPriorityAllowed(priorities.get(cb.getId()).getUuid(), cb.isChecked());
                    }
                }
                filter.save(getActivity());
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);
                getDialog().dismiss();
            }
        });

        getDialog().setTitle(R.string.filters_dialog_title);

        return v;
    }

    /**
     * Both lists reuse the ids 0, 1, 2 and so on, so saving view state is turned off to stop the
     * restored checked states from colliding between the lists.
     */
    private void addFilterCheckBox(LinearLayout list, int id, String labelText, boolean isChecked)
    {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setId(id);
        checkBox.setSaveEnabled(false);
        checkBox.setText(labelText);
        checkBox.setChecked(isChecked);

        Resources res = getResources();
        float scaleFactor = res.getDisplayMetrics().density;
        // getDimension returns pixels, and dividing by density gives the value applied as sp. For
        // example, 36px at density 2.0 gives 18sp, with any fraction truncated by the cast.
        int labelSize = (int) (res.getDimension(R.dimen.text_size_big) / scaleFactor);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSize);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomMargin = res.getDimensionPixelSize(R.dimen.alarm_filter_dialog_list_item_margin);
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        checkBox.setLayoutParams(layoutParams);
        list.addView(checkBox);
    }
}
