/*
 * Base list fragment that turns on nested scrolling for its list view once the activity exists, so
 * the list can scroll inside a scrolling parent.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setNestedScrollingEnabled(true);
    }
}
