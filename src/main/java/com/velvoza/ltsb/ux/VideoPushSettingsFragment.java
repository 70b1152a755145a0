/*
 * Settings screen for video push. It builds a list of setting items that depends on camera
 * capabilities, loads them from the "VideoPushPref_" preferences in onResume and saves them all in
 * onPause. Clicking a row opens a resolution chooser, a number dialog for JPEG quality, or toggles
 * a checkbox. The resolution chooser first needs the camera permission on API 23 and later. The
 * location checkbox can only be turned on while a location provider is enabled; otherwise the user
 * is sent to the system location settings with request code 989, and the checkbox is turned on
 * when the user returns. List positions equal indexes into settingItems, and the ListView check
 * state mirrors each BooleanSettingItem.
 */
package com.velvoza.ltsb.ux;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

import java.util.ArrayList;
import java.util.List;

public class VideoPushSettingsFragment extends ListFragment {
	private static final String logTag = "am";
	private MainApplication app = null;
	private SettingAdapter settingsAdapter;
	private List<SettingItem> settingItems;
	/**
	 * Initial value given to the JPEGQuality item before preferences are loaded.
	 */
	private int defaultQuality = 67;
	/**
	 * Index in the preview-size list of the camera's current preview size, or -1 when
	 * loadPreviewSizes found none; -1 passed as the checked item leaves the choice dialog with
	 * nothing selected.
	 */
	private int defaultResolution = -1;
	/**
	 * Recomputed on every loadPreviewSizes call and then reused when packing the chosen
	 * resolution.
	 */
	private boolean useFrontCamera = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.app = (MainApplication) this.getActivity().getApplication();
		getListView().setDivider(null);
		LogHelper.logDebug(logTag, "Create settings list...");
		settingItems = new ArrayList<SettingItem>();
		// The capability value decides which rows exist: above 2 adds the front-camera toggle,
		// above 0 adds resolution. For example, 1 yields resolution, quality, QoS and location,
		// and 0 yields only the last three.
		int cameraCapabilities = VideoPushFragment.getCameraCapabilities(app);

		if(cameraCapabilities > 2) {
			settingItems.add(new BooleanSettingItem(getString(R.string.videopush_settings_front_camera), null, false, "FrontCamera"));
		}

		if(cameraCapabilities > 0) {
			settingItems.add(new IntEditSettingItem(getString(R.string.videopush_settings_resolution), 
					getString(R.string.videopush_settings_resolution_summary), -1, "CameraResolution"));
		}
		
		settingItems.add( new IntEditSettingItem(getString(R.string.videopush_settings_quality), 
					   getString(R.string.videopush_settings_quality_summary), defaultQuality, "JPEGQuality"));
		
		settingItems.add(new BooleanSettingItem(getString(R.string.videopush_settings_qos), null, false, "VideoPushQoS"));

		settingItems.add(new BooleanSettingItem(getString(R.string.videopush_settings_location), 
				getString(R.string.videopush_settings_location_summary), false, "VideoPushLocation"));

		// Multiple-choice mode lets each checkbox row keep its own checked state, read later
		// through isItemChecked(position).
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (getListView() != null)
			getListView().setBackgroundResource(R.drawable.tiled_background);
		settingsAdapter = new SettingAdapter(getActivity(), R.id.title, settingItems);
		setListAdapter(settingsAdapter);		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter wraps this same list, so the click position indexes it directly.
		final SettingItem item = settingItems.get(position);
		if(item.getType() == SettingItem.SettingType.EDIT_BOX) {
			final String prefKey = item.getPrefKey();
			if(prefKey != null) {
				if(prefKey.equals("CameraResolution")) {		
					// AlertDialog.show does not block, so the list is enabled again as soon as the
					// chooser or permission request has been started.
					l.setEnabled(false);
					openResolutionChooser(item);
					l.setEnabled(true);			

				}else if(prefKey.equals("JPEGQuality")) {
					final IntEditSettingItem intItem = (IntEditSettingItem) item;
					LayoutInflater inflater = LayoutInflater.from(this.getActivity());
					View textEntryView = inflater.inflate(R.layout.input_dialog, null);
					final EditText editText = (EditText) textEntryView.findViewById(R.id.edit_text);
					editText.setText(Integer.toString(intItem.getValue()));
					final InputMethodManager inputMethodManager = (InputMethodManager) 
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// After show() the dialog window is resized to the full screen width and 270
					// dp of height.
					new AlertDialog.Builder(getActivity())
					.setTitle(item.getTitle())
					.setView(textEntryView)
					.setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// value stays 0 when parsing fails, so non-numeric input fails the
							// range check and shows the toast. Only 1 to 99 is stored: "99" is
							// kept, and "100" or "0" is rejected.
							int value = 0;
							try {
								String v = editText.getText().toString();
								value = Integer.parseInt(v);
								// The keyboard is hidden here only after a successful parse; the
								// dismiss listener hides it in every case.
								inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
							}catch(NumberFormatException e) {}
							if(value > 0 && value < 100)
								intItem.setValue(value);
							else 								 
								 Toast.makeText(getActivity(), R.string.invalid_fps_msg, Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(R.string.dlgCancelBtn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 
									InputMethodManager.RESULT_UNCHANGED_SHOWN);
						}
					}).show().getWindow().setLayout(MainApplication.getScreenWidthPixels(getActivity()), SettingsFragment.dpToPx(270));
				    // Focusing the field and forcing the soft keyboard lets the user type straight
				    // away.
				    editText.requestFocus();
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}			
		} else if(item.getType() == SettingItem.SettingType.CHK_BOX) {
			final BooleanSettingItem boolItem = (BooleanSettingItem) item;
			if(boolItem.prefKey != null) {
				// Only turning location on is checked; unchecking it, like every other checkbox,
				// goes straight to setChecked below.
				if(boolItem.prefKey.equals("VideoPushLocation") && l.isItemChecked(position)){
					
					Activity activity = getActivity();
					if (!isLocationEnabled(activity)) {
						LogHelper.logDebug(logTag, "Location not enabled.");
						AlertDialog dialog = new AlertDialog.Builder(activity)
								.setTitle(R.string.dlgLocationEnable)
								.setMessage(getString(R.string.dlgLocationEnableMessage, getString(R.string.app_name_full)))
								.setPositiveButton(R.string.dlgBtnEnable, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
										startActivityForResult(myIntent, 989);
									}
								})
								.setNegativeButton(R.string.dlgCancelBtn, null)
								.setCancelable(true)
								.show();
						LogHelper.logDebug(logTag, "Un-check the location and will be checked after activity return.");
						// The row is unchecked and the method returns before setChecked, so the
						// item keeps its old value until onActivityResult finds location enabled.
						l.setItemChecked(position, false);
						return;
					}
				}
			}
			// Copies the list's new check state into the item; it is persisted on the next
			// onPause.
			boolItem.setChecked(l.isItemChecked(position));			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 989 matches the request started from the location dialog. If no provider is enabled on
		// return, nothing changes and the checkbox stays off.
		if(requestCode == 989) {
			LogHelper.logDebug(logTag, "Resumed from Location activity.");
			Activity activity = getActivity();
			boolean locationEnabled = isLocationEnabled(activity);
			if(locationEnabled) {
				for(int i = 0; i < settingItems.size(); i++) {
					SettingItem s = settingItems.get(i);
					if(s.prefKey != null) {
						if(s.prefKey.equals("VideoPushLocation")) {
							LogHelper.logDebug(logTag, "Enable Location property.");
							SharedPreferences sp = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
							BooleanSettingItem boolItem = (BooleanSettingItem) s;
							boolItem.setChecked(true);
							// onResume reloads every item from preferences, so the checked value
							// is written now to survive that reload.
							boolItem.saveTo(sp);
							getListView().setItemChecked(i, true);
						}
					}
				}
			}
		}
    }	
		
	private void openResolutionChooser(final SettingItem item) {
        // From API 23 the camera permission is checked at runtime. When it is missing, the dialog
        // is shown later from onRequestPermissionsResult if the user grants it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                   showResolutionDialog(item);
		    }
		    else {
		        requestPermissions(
		                new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA_RESOLUTION);
		    }
        }
        else {
            showResolutionDialog(item);
        }
    }

    private void showResolutionDialog(final SettingItem item) {
        LogHelper.logDebug(logTag, "Start resolution dialog...");
        // Opening the camera here also updates useFrontCamera and defaultResolution, which the
        // lines below depend on.
        final String[] previewSizes = loadPreviewSizes();
        final IntEditSettingItem intItem = (IntEditSettingItem) item;
        final int value = intItem.getValue();
        // The stored int packs more than one index, and selectResolutionHalf extracts the one for
        // the current camera. A result of 65535, or an index past the list, falls back to the
        // camera's default; for example, an index of 7 with 5 sizes picks the default.
        int checkedItem = VideoPushFragment.selectResolutionHalf(useFrontCamera,
                value);
        if(checkedItem == 65535)
            checkedItem = this.defaultResolution;
        else {
            if(previewSizes != null && checkedItem >= previewSizes.length) //Case when preferences from other cameras
                checkedItem = this.defaultResolution;
        }
        final int dlgCheckedItem = checkedItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.setTitle(item.getTitle())
                .setSingleChoiceItems(previewSizes, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // Choosing the row that was already checked just closes the dialog. A
                        // different choice is stored by packing the previous value, the camera
                        // flag and the new index.
                        if(dlgCheckedItem != item) {
                            if(previewSizes != null) {
                                LogHelper.logVerbose(logTag, "Change video resolution to " + previewSizes[item] );
                            }
                            intItem.setValue(VideoPushFragment.packResolution(useFrontCamera,
                                    value, item));
                        }
                    }
                }).show();
	}
	
    /**
     * Reports location as enabled when either the GPS or the network provider is on.
     */
    protected static boolean isLocationEnabled(Activity activity) {
		boolean isGPSEnabled = false, isNetworkEnabled = false;
		
		LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        
		// getting GPS status
       	isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
       	// getting network status
       	isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
       	
		return isGPSEnabled || isNetworkEnabled;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		
    	// Every item is reloaded. A checked location item is forced off and saved again if no
    	// provider is enabled. Only checkbox rows have their list check state synced.
    	SharedPreferences sp = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
    	LogHelper.logInfo(logTag, "s.size(): " + settingItems.size());
		for(int i = 0; i < settingItems.size(); i++) {
			SettingItem s = settingItems.get(i);
			s.loadFrom(sp);
			if(s.getType() == SettingItem.SettingType.CHK_BOX) {
				BooleanSettingItem boolItem = (BooleanSettingItem) s;
				if(s.prefKey != null && s.prefKey.equals("VideoPushLocation")) {
					if(boolItem.isChecked()) {
						boolean locationEnabled = isLocationEnabled(getActivity());
						if(!locationEnabled) {
							boolItem.setChecked(false);
							boolItem.saveTo(sp);
						}
					}
				}
				getListView().setItemChecked(i, boolItem.isChecked());
			}
		}
    }
    
	private String[] loadPreviewSizes() {
		String[] previewSizes = null;
		Camera c = null;
		try {
			// A cameraId of -1 means no front camera, so the default camera is opened. Capability
			// 2 forces the front camera, and any other value lets the FrontCamera item decide.
			useFrontCamera = false;
			int cameraId = VideoPushFragment.findFrontCameraId();
			if( cameraId != -1){
				if(VideoPushFragment.getCameraCapabilities(app) != 2) {
					//Both cameras available and will check property to know which one use.
					for(SettingItem s : settingItems) {
						if("FrontCamera".equals(s.getPrefKey())) {
							if(((BooleanSettingItem)s).isChecked())
								useFrontCamera = true;
							break;
						}
					}
				} else {
					useFrontCamera = true;
				}			
			}
			
			if(useFrontCamera)
				c = Camera.open(cameraId);
			else
				c = Camera.open();
			
			Camera.Parameters params = c.getParameters();
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			Camera.Size defSize = params.getPreviewSize();
			// Reset before the scan so a default from a previous camera does not leak into this
			// one.
			defaultResolution = -1;
			previewSizes = new String[sizes.size()];			
			for(int i = 0; i < sizes.size(); i++) {
				Camera.Size s = sizes.get(i);
				// Each size becomes "widthxheight"; its index is the value the dialog returns and
				// the value that gets packed.
				previewSizes[i] = s.width + "x" + s.height;
				if(defSize.equals(s))
					defaultResolution = i;					
			}
		}catch(Exception e) {
			LogHelper.logError(logTag, "Problem connecting to camera: " + e.getMessage() + ".");
		}finally {
			// The camera is released on every path so that it can be opened again later.
			if(c != null)
				c.release();
		}
		return previewSizes;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LogHelper.logDebug(logTag, "Save video camera settings.");
		// All items are written on every pause, whatever changed.
		SharedPreferences sp = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
		for(SettingItem s : settingItems) {
			s.saveTo(sp);
		}
	}
	
	/**
	 * Request code that links requestPermissions in openResolutionChooser to the handler below.
	 */
	private static final int PERMISSIONS_REQUEST_CAMERA_RESOLUTION = 124;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA_RESOLUTION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once the permission is granted, the dialog opens for the item keyed
                    // CameraResolution; a denial shows nothing.
                    for (SettingItem item : settingItems) {
                        if (item.getPrefKey().equals("CameraResolution")) {
                            showResolutionDialog(item);
                        }
                    }
                }
                else if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                return;
            }
        }
    }}
