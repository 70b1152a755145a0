/*
 * Gives fragments two ways to show a screen title. When the fragment's layout has a menu button
 * and the activity has a drawer, the title goes into the fragment's own bar and the button opens
 * the drawer. Otherwise the fragment's bar view is removed and the title goes to the activity's
 * support action bar. On activity creation, an application that needs a reset is restarted, and
 * this fragment and its activity are closed.
 */
package com.velvoza.ltsb.ux;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

public class BaseFragment extends Fragment {

    public void setTitle2(String title) {

        if(title != null){
            title.equals("");
        }

        // The drawer branch needs both views: the button in this fragment's layout and the drawer
        // in the activity's layout.
        if( (getView().findViewById(R.id.burg_menu) != null)
                && getActivity().findViewById(R.id.drawer_layout) != null){
            if (getView().findViewById(R.id.screen_title) != null){
                TextView burg_title =   ((TextView)getView().findViewById(R.id.screen_title));
                burg_title.setText(title);
            }
            ImageButton burg_menu = ((ImageButton) getView().findViewById(R.id.burg_menu));
            burg_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout))
                            .openDrawer(Gravity.START);
                }
            });
        }else {
            // Removing the fragment's own bar from its parent leaves only the activity's action
            // bar on screen.
            View actionBar = getView().findViewById(R.id.action_bar_fragment);

            if (actionBar != null){
                ((ViewGroup)actionBar.getParent()).removeView(actionBar);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    public LinearLayout getActionBarLayout(){
        LinearLayout bar = (LinearLayout) getView().findViewById(R.id.action_bar_fragment);
        if (bar != null){
            return bar;
        }else {
            return null;
        }
    }

    /**
     * check if the application needs a reset and, if so, restart it and close this screen
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainApplication app = (MainApplication)getContext().getApplicationContext();

        if (app != null && app.needsReset()){
            app.restartApp(getContext());
            // The fragment is removed before the activity finishes. The return only ends this
            // method, so subclass overrides that call super still run their own steps afterwards.
            getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            getActivity().finish();
            return;
        }
    }
}
