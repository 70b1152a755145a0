/*
 * Shows a dialog of radio buttons for the PTZ control mode, with the button for the application's
 * current mode already checked. Picking a button stores that mode's enum ordinal in shared
 * preferences, makes the application reload its preferences, closes the dialog and passes the
 * mode's display label to the listener. The listener must be set before the user picks a mode,
 * because the change handler calls it directly.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/** Helper class to show and edit preferences for PTZ mode.*/
public class PtzModeDialog {

	public interface ModeListener {
		void onModeSelected(String mode);
	}

	/**
	 * Set in show and then used by restoreSelection and saveMode, so both depend on show having
	 * run first.
	 */
	private MainApplication application = null;

	private ModeListener listener;

	/**
	 * Returns this so the call can be chained with show.
	 */
	public PtzModeDialog setListener(ModeListener listener) {
		this.listener = listener;

		return this;
	}

	public void show(final Activity activity) {
		application = (MainApplication) activity.getApplicationContext();
		final SharedPreferences prefs = activity.getSharedPreferences("XProtectMobile_Preferences", MainApplication.MODE_PRIVATE);
		View v = LayoutInflater.from(activity).inflate(R.layout.dialogptzmode, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		((TextView) v.findViewById(R.id.dlgHint)).setText(activity.getResources().getString(R.string.dlgPtzModeNote));
		builder.setView(v);
		builder.setNegativeButton(R.string.cancel_menu_item, null);
		final AlertDialog dialog = builder.show();

		// Done after builder.show(), once the dialog window exists; the width becomes the screen
		// width the application reports and the height follows the content.
		dialog.getWindow().setLayout(MainApplication.getScreenWidthPixels(activity), LinearLayout.LayoutParams.WRAP_CONTENT);

		final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radioModesGroup);

		// The saved choice is checked before the change listener is attached, so restoring it does
		// not save the mode, dismiss the dialog or notify the listener.
		restoreSelection(radioGroup);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// BUTTONS and an empty label are kept if the checked id matches none of the three
				// known buttons.
				MainApplication.PtzControlMode selectedId = MainApplication.PtzControlMode.BUTTONS;
				String mode="";
				if (radioGroup.getCheckedRadioButtonId() != -1) {
					if (radioGroup.getCheckedRadioButtonId() == R.id.radioPtzButtons){
						selectedId = MainApplication.PtzControlMode.BUTTONS;
						mode = activity.getString(R.string.dlgPtzModeArrowsButton);
					}
					if (radioGroup.getCheckedRadioButtonId() == R.id.radioSwipe){
						selectedId = MainApplication.PtzControlMode.SWIPE;
						mode =  activity.getString(R.string.dlgPtzModeSwipeButton);
					}
					if (radioGroup.getCheckedRadioButtonId() == R.id.radioTapAndHold){
						selectedId = MainApplication.PtzControlMode.TAP_AND_HOLD;
						mode = activity.getString(R.string.dlgPtzModeTapAndHoldButton);
					}
					// Stored as the ordinal, which restoreSelection compares against the same
					// enum's ordinals, so reordering the enum changes what saved values mean.
					saveMode(prefs, selectedId.ordinal());
					dialog.dismiss();
					listener.onModeSelected(mode);
				}
			}
		});
	}

	/** Restore selection of PTZ mode from application preferences. */
	private void restoreSelection(RadioGroup radioGroup) {
		// A stored value that matches none of the three ordinals falls back to checking the
		// arrow-buttons option.
		int selection = application.getPtzControlMode();
		if (selection==MainApplication.PtzControlMode.BUTTONS.ordinal()){
			radioGroup.check(R.id.radioPtzButtons);
		}else  if (selection==MainApplication.PtzControlMode.SWIPE.ordinal()){
			radioGroup.check(R.id.radioSwipe);
		}else if (selection==MainApplication.PtzControlMode.TAP_AND_HOLD.ordinal()){
			radioGroup.check(R.id.radioTapAndHold);
		}else {
			radioGroup.check(R.id.radioPtzButtons);
		}
	}

	/** Save PTZ mode to application preferences. */
	private void saveMode(SharedPreferences prefs, int mode) {
		// save to application preferences
		prefs.edit().putInt("PTZControlMode", mode).commit();
		// and reload app preferences
		application.loadPreferences(prefs);
	}
}
