/*
 * Builds one page of the settings list and lets the user edit its values. The page index comes
 * from the constructor or from saved state. onActivityCreated fills the item list for that page
 * and attaches a SettingAdapter. onResume loads each item from the shared preferences file and
 * copies checkbox values into the list's checked state. A click changes an item in memory or opens
 * a dialog for the frames-per-second or language value. onPause writes every item back and asks
 * the application to reload the preferences.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers the constructor that takes an argument. When the system recreates
 * the fragment, the no-argument constructor runs and the page index is restored from saved state
 * instead.
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends ListFragment {

	private List<SettingItem> settingItems;
	private final String stateKey = "currentSetting";
	private MainApplication app = null;
	/**
	 * 0 shows version info and 1 to 3 show the editable pages built below. -1 means no page, and
	 * then onResume and onPause skip loading and saving.
	 */
	private int selectedSetting = -1;

	public SettingsFragment() {
		selectedSetting = -1;
	}

	public SettingsFragment(int selSetting) {
		selectedSetting = selSetting;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// disable selector effect
		getListView().setSelector(new StateListDrawable());
		getListView().setDivider(null);

		app = (MainApplication) getActivity().getApplication();

		settingItems = new ArrayList<SettingItem>();

		// check restored state
		if (selectedSetting == -1 && savedInstanceState != null) {
			// Applies only after the no-argument constructor, so an index passed at construction
			// wins over saved state.
			selectedSetting = savedInstanceState.getInt(stateKey, -1);
		}

		switch (selectedSetting) {
		case 0:
			settingItems.add(new SettingItem(getString(R.string.client_version), getString(R.string.label_version_text, getString(R.string.app_version))));
			break;
		case 1:
			settingItems.add(new BooleanSettingItem(getString(R.string.keepalive_pref_title), getString(R.string.keepalive_pref_summary), false, "KeepAlive"));
			// FPS is kept as text with default "8" and is checked only by the dialog opened from
			// onListItemClick.
			settingItems.add(new StringEditSettingItem(getString(R.string.fps_pref_title), getString(R.string.fps_pref_summary), "8", "FPS"));
			settingItems.add(new BooleanSettingItem(getString(R.string.bandwidth_pref_title), getString(R.string.bandwidth_pref_summary), true, "BandwidthOptimization"));
			settingItems.add(new BooleanSettingItem(getString(R.string.downsampling_pref_title), getString(R.string.downsampling_pref_summary), false, "UserInitiatedDownsampling"));
			break;
		case 2:
			settingItems.add(new BooleanSettingItem(getString(R.string.playback_autohide_pref_title), getString(R.string.playback_autohide_pref_summary), false, "Playback_AutoHide"));
			break;
		case 3:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// language setting is only offered below Android O
				settingItems.add(new StringEditSettingItem(getString(R.string.language_pref_title), getString(R.string.language_pref_summary), "auto", "Language"));
			}
			if (!app.isPushDisabled()) {
				settingItems.add(new BooleanSettingItem(getString(R.string.push_notifications_title), getString(R.string.push_notifications_summary), true, "PushNotifications"));
			}

			if (app.getResources().getBoolean(R.bool.oem_enable_demo_server)) {
				settingItems.add(new BooleanSettingItem(getString(R.string.hide_demoserver_title), getString(R.string.hide_demoserver_summary), false, "HideDemoServer"));
			}

			if (app.isConsentFormEnabled()) {
                String usageDataDesc = getString(R.string.usage_data_description).concat(" ").concat(app.getPrivacyLinkHtml());
                // The -2 passed here is replaced at once by the application's current mode.
                // onResume then overwrites it with the stored value, if AnalyticsMode exists in
                // preferences.
                ThreeValueCheckBoxItem usageItem = new ThreeValueCheckBoxItem(getString(R.string.provide_usage_data), usageDataDesc, -2, "AnalyticsMode");
                usageItem.setValue(app.getAnalyticsMode());

                settingItems.add(usageItem);
            }
			break;
		}

		// Setting list view properties
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Multiple choice mode makes the list keep a checked state per row; onListItemClick reads
		// that state and onResume sets it.
		if (getListView() != null) {
			getListView().setBackgroundResource(R.drawable.tiled_background);
		}

		setListAdapter(new SettingAdapter(getActivity(), R.id.title, settingItems));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes settingItems directly because the adapter was built over this same
		// list.
		SettingItem item = settingItems.get(position);

		// With multiple choice mode the list has already toggled the row before this runs, so
		// isItemChecked gives the new state. A three-value item then holds 1 or 0, and any earlier
		// value is replaced.
		if ((item).getType() == SettingItem.SettingType.CHK_BOX_THREEVAL) {
			((ThreeValueCheckBoxItem) item).setValue(l.isItemChecked(position) ? 1 : 0);
		} else if (item.getType() == SettingItem.SettingType.CHK_BOX) {
			((BooleanSettingItem) item).setChecked(l.isItemChecked(position));
		} else if (item.getType() == SettingItem.SettingType.EDIT_BOX) {
			// Edit rows open a dialog chosen by preference key. An edit item with any other key
			// does nothing on click.
			final String prefKey = item.getPrefKey();

			if (prefKey != null) {
				if (prefKey.equals("FPS")) {
					final StringEditSettingItem fpsItem = (StringEditSettingItem) item;

					View dialogV = LayoutInflater.from(getActivity()).inflate(R.layout.input_dialog, null);
					final EditText editText = (EditText) dialogV.findViewById(R.id.edit_text);
					// The field starts with the item's current text value.
					editText.setText(fpsItem.getValue());

					final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					AlertDialog fpsdlg = new AlertDialog.Builder(getActivity()).setTitle(item.getTitle()).setView(dialogV)
					// dlg positive button
							.setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									// Stays 0 when parsing fails, and the range check below
									// rejects 0, so unparsable input shows the error toast.
									float enteredFps = 0.0f;
									String value = editText.getText().toString();

									try {
										enteredFps = Float.parseFloat(value);
										// The keyboard is hidden here only after a successful
										// parse.
										inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
									} catch (NumberFormatException e) {
									}

									// Both ends of the range are open: 0.5 and 99.9 pass, while 0
									// and 100 show the toast. The entered text is stored, not the
									// parsed float, so "8.0" stays "8.0".
									if (enteredFps > 0.0f && enteredFps < 100.0f) {
										fpsItem.setValue(value);
									} else {
										Toast.makeText(getActivity(), R.string.invalid_fps_msg, Toast.LENGTH_SHORT).show();
									}
								}
							})
							// dlg cancel button
							.setNegativeButton(R.string.dlgCancelBtn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// Hides the keyboard however the dialog closes, using the
									// activity's root window token.
									inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
								}
							})
							// create dialog
							.create();

					// show dlg
					fpsdlg.getWindow().setLayout(MainApplication.getScreenWidthPixels(getActivity()), dpToPx(250));
					// The layout set just above makes the dialog full screen width and 250 dp high
					// before it is shown.
					fpsdlg.show();

					editText.requestFocus();
					// A keyboard shown with SHOW_FORCED stays up until it is hidden explicitly,
					// which the button and dismiss handlers do.
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				} else if (prefKey.equals("Language")) {
					final StringEditSettingItem languageItem = (StringEditSettingItem) item;
					String value = languageItem.getValue();
					final String[] languageValues = getResources().getStringArray(R.array.languages_options);

					// Linear search for the stored value among the option values. If no option
					// matches, index ends equal to the array length.
					int index = 0;
					while (index < languageValues.length) {

						if (languageValues[index].equals(value)) {
							break;
						}
						index++;
					}

					// The display labels must line up by position with languageValues. Entry 0 is
					// replaced by the localized automatic label.
					String[] items = getResources().getStringArray(R.array.language_pref_options);
					items[0] = getResources().getString(R.string.lang_automatic);
					final int currentlyChecked = index;

					new AlertDialog.Builder(getActivity()).setTitle(item.getTitle()).setSingleChoiceItems(items, currentlyChecked, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int which) {
							dialog.dismiss();
							// Choosing the option that is already checked only closes the list;
							// any other choice asks for confirmation first.
							if (currentlyChecked != which) {
								new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.language_dlg)).setCancelable(false).setPositiveButton(R.string.dlgYesBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichBtn) {
										// On yes, the item and the application both take the new
										// value. The task is then cleared and the server list
										// activity starts afresh without animation. Finishing the
										// activity runs onPause, which writes the new value to
										// preferences.
										languageItem.setValue(languageValues[which]);
										app.setLanguage(languageValues[which]);

										Intent intent = new Intent(getActivity().getApplicationContext(), ServerListActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										getActivity().finish();
										startActivity(intent);
									}
								}).setNegativeButton(R.string.dlgNoBtn, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {}
								}).show();
							}

						}
					}).show();
				}
			}
		}
	}

	/**
	 * Uses the system display density, so 250 dp at density 3.0 gives 750 px; any fraction is
	 * truncated.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the index lets a system-recreated fragment, built with the no-argument
		// constructor, rebuild the same page.
		outState.putInt(stateKey, selectedSetting);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (selectedSetting == -1) {
			return;
		}

		// Mode 0 opens the named file privately; onPause uses the same file.
		SharedPreferences preferences = app.getSharedPreferences("XProtectMobile_Preferences", 0);
		//loop through settingItems and load from persisted storage
		for (int i = 0; i < settingItems.size(); ++i) {
			SettingItem item = settingItems.get(i);
			// loadFrom uses the in-memory value as its default, so a key that was never stored
			// keeps the constructor default.
			item.loadFrom(preferences);

			// For checkbox items, the list's checked state is the only thing displayed, so it is
			// synced after each load. A three-value item shows as checked only when its value is
			// positive, so -2 and 0 both appear unchecked.
			switch (item.getType()) {
			case CHK_BOX:
				getListView().setItemChecked(i, ((BooleanSettingItem) item).isChecked());
				break;
			case CHK_BOX_THREEVAL:
				getListView().setItemChecked(i, ((ThreeValueCheckBoxItem) item).getValue() > 0);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (selectedSetting == -1) {
			return;
		}

		// Page 3 is the only page that can hold the push notification item.
		if (selectedSetting == 3) {
			applyPushNotificationState();
		}

		SharedPreferences preferences = app.getSharedPreferences("XProtectMobile_Preferences", 0);
		//loop through settingItems and save the persistent settings
		for (SettingItem item : settingItems) {
			// Every item is written, including static ones whose saveTo does nothing, and each
			// subclass commits its own edit.
			item.saveTo(preferences);
		}
		// Runs after all the writes, so the application reads the values just saved.
		app.loadPreferences(preferences);
	}

	private void applyPushNotificationState() {
		boolean isLoggedIn = app.isAutoLoginEnabled();
		boolean isPushEnabled = true;

		// Finds the push item by type and key. If the page has none, isPushEnabled stays true.
		for (SettingItem item : settingItems) {
			if (item.getType() == SettingItem.SettingType.CHK_BOX) {
				if ("PushNotifications".equals(item.getPrefKey())) {
					isPushEnabled = ((BooleanSettingItem) item).isChecked();
					break;
				}
			}
		}
	}
}
