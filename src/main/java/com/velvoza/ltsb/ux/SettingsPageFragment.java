/*
 * Lists the settings categories as title and description rows and opens the matching detail screen
 * when one is tapped. Five entries are built with fixed ids 1 to 5. The misc description depends
 * on the Android version, and the PTZ entry's description shows the stored PTZ control mode.
 * Tapping id 5 opens a PtzModeDialog in place and rewrites that row with the chosen mode, while
 * other ids launch SettingsDetailsActivity. The selected row position survives recreation through
 * the saved instance state.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.ltsb.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPageFragment extends ListFragment 
{
	final private String positionKey = "settingPosition";

	/**
	 * Plain row data; the fields carry no access modifier, so the mode dialog callback can
	 * overwrite description directly.
	 */
	public class SettingItem 
	{
		String title = null;
		String description = null;	
		int settingId = -1;
		
		public SettingItem(String title, int settingId, String description){
			this.title = title;
			this.description = description;
			this.settingId = settingId;
		}
		
		public String getTitle() {	return title;	}
		public String getDescription() { return description; }
		public int getSettingId() { return settingId; }
	}
	
	public class SettingItemAdapter extends ArrayAdapter<SettingItem>
    {
		private Context context;

        public SettingItemAdapter(Context context, int textViewResourceId, List<SettingItem> objects) 
        {
            super(context, textViewResourceId, objects);
            
            this.context =  context;
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SettingItem item = getItem(position);

			// A recycled row view is reused when given and setting_title is inflated only
			// otherwise; both text views are then refilled for the current item, so no stale text
			// remains.
			if(convertView == null)
		    {
		        LayoutInflater inflater = LayoutInflater.from(context);
		        convertView = inflater.inflate(R.layout.setting_title, null);
		    }
		    
			TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
			TextView txtDescription = (TextView) convertView.findViewById(R.id.description);
		
			txtTitle.setText(item.getTitle());
			txtDescription.setText(item.getDescription());
			
		    return convertView;
		   
		}
		
		/**
		 * Linear search over the adapter's rows that returns the first row with that id, or -1 if
		 * none has it. With the five rows built in onActivityCreated, id 4 gives 3.
		 */
		public int indexOfSettingId(int settingId)
		{
			for(int i=0; i<getCount(); i++)
			{
				if(getItem(i).getSettingId() == settingId)
					return i;
			}
			
			return -1;
		}

    }
	
	private SettingItemAdapter adapter;
	private List<SettingItem> items;
	/**
	 * Row index of the last chosen setting, saved under positionKey.
	 */
	private int selectedPosition = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	
		getListView().setDivider(null);
		
		items = new ArrayList<SettingItem>();
		items.add(new SettingItem(getString(R.string.lbl_img_settings), 1, getString(R.string.lbl_img_explanation)));
		items.add(new SettingItem(getString(R.string.lbl_autohide_settings), 2, getString(R.string.lbl_autohide_explanation)));

		// From Android O on, the misc entry uses a different description string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			items.add(new SettingItem(getString(R.string.lbl_misc_settings), 3, getString(R.string.lbl_misc_explanation_no_language)));
		else
			items.add(new SettingItem(getString(R.string.lbl_misc_settings), 3, getString(R.string.lbl_misc_explanation)));

		items.add(new SettingItem(getString(R.string.videopush_settings), 4, getString(R.string.lbl_camera_explanation)));
		// Instead of a fixed explanation, this row's description is the label of the current mode
		// read from preferences.
		items.add(new SettingItem(getString(R.string.lblPtzDefaultLabelSettings), 5, getPtzModeLabel()));

		adapter = new SettingItemAdapter(getActivity(),R.id.title,items);
		setListAdapter(adapter);
		
		// When launched with a SettingsId, the matching row becomes the selection; for example, id
		// 3 gives index 2.
		int settingId = getActivity().getIntent().getIntExtra("SettingsId", -1); 
		
		if(settingId != -1)
			selectedPosition = adapter.indexOfSettingId(settingId);
		
		// A saved position overrides that lookup, falling back to -1 if the key is missing.
		if (savedInstanceState != null){
			selectedPosition = savedInstanceState.getInt(positionKey, -1);
		}
		
		// The detail screen opens directly only on first creation, so a recreated fragment does
		// not launch it again.
		if(savedInstanceState == null && settingId != -1)
			openSettingDetails(items.get(selectedPosition));
	}
	
	private String getPtzModeLabel()
    {
        // Retrieve the stored PTZ control mode.
        SharedPreferences preferences = getContext().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // Mode 0, a missing value and any unknown value all map to the arrows label; 1 maps to
        // swipe and 2 to tap-and-hold.
        int ptzControlMode = preferences.getInt("PTZControlMode", 0);
        switch(ptzControlMode) {
            case 0:
                return getString(R.string.dlgPtzModeArrowsButton);
            case 1:
                return getString(R.string.dlgPtzModeSwipeButton);
            case 2:
                return getString(R.string.dlgPtzModeTapAndHoldButton);
            default:
                return getString(R.string.dlgPtzModeArrowsButton);
        }
    }

	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
	{
        SettingItem item = items.get(position);

	    if(item.getSettingId() == 5) {

	        // PtzControlModeSetting will be changed in this case.
	        selectedPosition = position;
	        PtzModeDialog dlg = new PtzModeDialog();
            dlg.setListener(new PtzModeDialog.ModeListener() {
                @Override
                public void onModeSelected(String mode) {

                    // The adapter wraps the same items list, so items.set swaps the row the
                    // adapter shows, and notifyDataSetChanged redraws it with the new mode label.
                    adapter.getItem(position).description = mode;
                    items.set(position,
                            new SettingItem(getString(R.string.lblPtzDefaultLabelSettings), 5, mode));
                    adapter.notifyDataSetChanged();
                }
            });
            dlg.show(getActivity());
        }
        else {
            getListView().setItemChecked(position, true);
            openSettingDetails(item);
            selectedPosition = position;
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt(positionKey, selectedPosition);
	}

    private void openSettingDetails(SettingItem item)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingsDetailsActivity.class);
		// With SINGLE_TOP, a SettingsDetailsActivity already on top of the task receives this
		// intent rather than a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// SettingsDetailsActivity reads these two extras to pick its fragment and set its title.
		intent.putExtra("SettingsId", item.getSettingId());
		intent.putExtra("SettingsTitle", item.getTitle());
		startActivity(intent);
	}
}
