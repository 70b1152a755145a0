/*
 * Shows the details of one investigation and lets the user delete it or one of its export
 * packages. onViewCreated lays out the package sections and, while connected to the server, starts
 * worker threads that reload the investigation and each export's size. Those threads, and the
 * delete threads, post results to handler, which runs on the fragment's looper and updates the
 * views. A message code ties each worker to its handler branch: 201 for details, 202 for an export
 * size, 205 for deleting the investigation, and 301 to 303 for deleting a DB, AVI or MKV export.
 * The exports map is read in two shapes, chosen by whether the session hasInvestigations:
 * export-type keys mapped to ids, or PackageType and PackageSize entries.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.connection.Command;
import com.velvoza.ltsb.connection.InvestigationErrors;
import com.velvoza.ltsb.transfer.DownloadThread;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.xpmobilesdk.communication.Investigation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The host must supply the Investigation as the serializable "investigation" argument, which
 * onViewCreated reads before any other use.
 */
public class InvestigationDetailsFragment extends BaseFragment
{
	private MainApplication app 									= null;
	private Investigation investigation 							= null;
	private ConnectionBannerController connectionBanner 			= null;
	private ProgressDialog loadingDialog							= null;
	/**
	 * Static, so all instances share it; each onViewCreated sets it to "0 " plus the metric_bytes
	 * text. It is shown before a size arrives and after an export is deleted.
	 */
	static String zeroSizeText										= null;
	/**
	 * String-resource names indexed by how many times formatSize divided by 1024, from bytes at
	 * index 0 to TB at index 4.
	 */
	private static String[] metricUnitNames							=
		{
			"metric_bytes",
			"metric_KB",
			"metric_MB",
			"metric_GB",
			"metric_TB"
		};
	/**
	 * True only for an old package whose type is a JPEG or PNG export. It picks the snapshot time
	 * over start, end and duration in refreshDetails, and it is passed to the preview.
	 */
	private boolean isSnapshot;
	/**
	 * Exact-case match on state "Old", unlike the case-insensitive state checks elsewhere. It
	 * selects the single old-package section over the DB, AVI and MKV sections.
	 */
	private boolean isOldPackage;
	/**
	 * The three delete buttons are assigned only in the non-old branch of onViewCreated. The
	 * handler touches them only in its non-old paths and in the 301 to 303 cases, which are
	 * reached only by clicking them.
	 */
	private Button dbDeleteButton;
	private Button aviDeleteButton;
	private Button mkvDeleteButton;

	/**
	 * Divides by 1024 until the value is under 1024 and names the unit from a string resource. For
	 * example, 3758096384 bytes becomes 3.5 at index 3 and prints as "3.50" plus the metric_GB
	 * text. Returns null if the unit resource is missing.
	 */
	private String formatSize(long bytes)
	{
		double dSize = bytes;
		int sizeIndex = 0;
		while ((dSize >= 1024.0) && (sizeIndex < 5))
		{
			dSize /= 1024.0;
			sizeIndex++;
		}

		String unit = null;
		String unitName = metricUnitNames[sizeIndex];
		// getIdentifier returns 0 when no resource has that name, which leaves unit null.
		int metricUnitNameId = getResources().getIdentifier(unitName, "string", getActivity().getPackageName());
		if (metricUnitNameId != 0)
			unit = getString(metricUnitNameId);

		if (unit != null)
		{
			// GB and TB keep two decimals; bytes, KB and MB are rounded to a whole number, so 1536
			// bytes (1.5 KB) prints as "2" plus the KB text.
			String format = (sizeIndex > 2) ? "%.2f %s" : "%.0f %s";
			return String.format(format, dSize, unit);
		}

		return null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		String contentTitle = getString(R.string.please_wait_msg);
		String contentText = getString(R.string.retrieving_data_views_msg);
		// Indeterminate loading dialog, only while connected, as onViewCreated loads only then.
		// refreshDetails dismisses it, and so does the load-error OK button when the host is
		// MainSpinnerActivity.
		if (connectionBanner.isConnectedToServer())
			loadingDialog = ProgressDialog.show(getActivity(), contentTitle, contentText, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.investigation_details_form, container, false);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * worker results are applied there, where view changes are allowed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 202:
				{
					// A null item means the export list was empty or null, and the size keeps
					// zeroSizeText.
					if (msg.obj != null)
					{
						Command.ExportItem exportItem = (Command.ExportItem)msg.obj;
						if (isOldPackage)
						{
							TextView lblSize = (TextView)getActivity().findViewById(R.id.investigationOldPackageSize);
							lblSize.setText(formatSize(exportItem.getSize()));
						}
						else
						{
							// Finds the export key whose id matches the item id, ignoring case, to
							// learn which section the size belongs to.
							for (String exportKey : investigation.getExports().keySet())
							{
								String exportId = investigation.getExports().get(exportKey);
								if (exportId.equalsIgnoreCase(exportItem.getId()))
								{
									if (exportKey.equalsIgnoreCase("DbExportId"))
									{
										TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationDbSize);
										txtSize.setText(formatSize(exportItem.getSize()));
										dbDeleteButton.setVisibility(View.VISIBLE);
									}
									else if (exportKey.equalsIgnoreCase("AviExportId"))
									{
										TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationAviSize);
										txtSize.setText(formatSize(exportItem.getSize()));
										aviDeleteButton.setVisibility(View.VISIBLE);
									}
									else if (exportKey.equalsIgnoreCase("MkvExportId"))
									{
										TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationMkvSize);
										txtSize.setText(formatSize(exportItem.getSize()));
										mkvDeleteButton.setVisibility(View.VISIBLE);
									}

									// Stops at the first matching id; a matching key other than
									// Db, Avi or Mkv updates nothing.
									break;
								}
							}
						}
					}
					break;
				}
	
				case 201:
				{
					// obj is the reloaded Investigation from the worker thread, and null means the
					// load failed.
					if (msg.obj == null)
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.investigation_error)
							.setMessage(R.string.investigation_loadErrorMessage)
							.setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// getActivity() returns null once the fragment is
										// detached, so a late OK click then does nothing.
										if(getActivity()!=null)
										{
											if(getActivity() instanceof MainSpinnerActivity)
											{
												DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
												// Open the drawer when user presses OK
												mDrawerLayout.openDrawer(Gravity.LEFT);
												if (loadingDialog != null && loadingDialog.isShowing())
													loadingDialog.dismiss();
												
											}
											else
											{
												getActivity().finish();
											}
										}
									}
								})
							.show();
					else
					{
						// The load thread can finish after the fragment is removed; refreshDetails
						// runs only while it is still added.
						if (isAdded())
						{
							// refreshDetails and formatDateTime both read
							// app.getCurrentActivity(), so it is set here first if empty.
							if(app.getCurrentActivity() == null)
								app.setCurrentActivity(getActivity());
							refreshDetails();
						}
					}
					break;
				}
					
				case 205:
				{
					// obj is the OperationResult from deleteInvestigation, and a null result is
					// treated as success.
					if (msg.obj == null)
					{
						// A drawer_layout in the host means the details sit beside the
						// investigation list rather than in their own activity.
						if (getActivity().findViewById(R.id.drawer_layout) != null)
						{
							if(getActivity() instanceof MainSpinnerActivity)
							{
								DrawerLayout drawer = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
								drawer.openDrawer(Gravity.LEFT);
								// Reloads the first InvestigationListFragment found, so the
								// deleted investigation leaves the list.
								int fragmentsLength = getFragmentManager().getFragments().size();
								for (int i = 0; i < fragmentsLength; i++)
								{
									if(getFragmentManager().getFragments().get(i) instanceof InvestigationListFragment)
									{
										InvestigationListFragment fragment = (InvestigationListFragment)getFragmentManager().getFragments().get(i);
										fragment.loadInvestigations();
										break;
									}
								}
							}
								// Runs for any host that has drawer_layout, not only
								// MainSpinnerActivity, and removes this fragment from the screen.
								getActivity().getSupportFragmentManager().beginTransaction().remove(InvestigationDetailsFragment.this).commit();
						}
						else
						{
							getActivity().finish();
						}
					}
					else
					{
						new AlertDialog.Builder(getActivity())
							.setTitle(investigation.getName())
							.setMessage(R.string.investigation_deleteErrorMessage)
							.setPositiveButton(R.string.dlgOKBtn, null)
							.show();
					}
					break;
				}
				
				case 301:
				{
					// A successful DB export delete resets the size to zeroSizeText and hides the
					// delete button again until a size is loaded.
					if (msg.obj == null)
					{
						TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationDbSize);
						txtSize.setText(zeroSizeText);
						dbDeleteButton.setVisibility(View.INVISIBLE);
					}
					else
						showDeleteExportError((OperationResult)msg.obj);
					break;
				}

				// Same as 301, for the AVI section.
				case 302:
				{
					if (msg.obj == null)
					{
						TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationAviSize);
						txtSize.setText(zeroSizeText);
						aviDeleteButton.setVisibility(View.INVISIBLE);
					}
					else
						showDeleteExportError((OperationResult)msg.obj);
					break;
				}
				
				// Same as 301, for the MKV section.
				case 303:
				{
					if (msg.obj == null)
					{
						TextView txtSize = (TextView)getActivity().findViewById(R.id.investigationMkvSize);
						txtSize.setText(zeroSizeText);
						mkvDeleteButton.setVisibility(View.INVISIBLE);
					}
					else
						showDeleteExportError((OperationResult)msg.obj);
					break;
				}
				
				default:
					break;
			}
		}
	};
	
	/**
	 * Called from the 201 branch after the investigation field holds the reloaded data. It finds
	 * views through app.getCurrentActivity() rather than getActivity(), and it first dismisses the
	 * loading dialog.
	 */
	private void refreshDetails()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		if(app != null)
		{
			Activity activity = app.getCurrentActivity();
			boolean isImported = "Imported".equalsIgnoreCase(investigation.getState());
			
			// Title
			TextView titleView = (TextView)activity.findViewById(R.id.investigationName);
			titleView.setText(investigation.getName());
			
			// State and modified
			TextView stateText = (TextView)activity.findViewById(R.id.investigationState);
			// Only the InProgress state gets the tint colour; every other state uses descrcolor.
			stateText.setTextColor(
					(investigation.getState().equalsIgnoreCase("InProgress")) ? 
							activity.getResources().getColor(R.color.tint_color) : 
								activity.getResources().getColor(R.color.descrcolor));
			// The state name doubles as a string-resource name; when no such resource exists, the
			// label keeps its layout text.
			int stateId = activity.getResources().getIdentifier(investigation.getState(), "string", activity.getPackageName());
			if (stateId != 0)
				stateText.setText(activity.getString(stateId));
			
			// This formatter is used only for the snapshot time; the other times go through
			// formatDateTime.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			dateFormat.setTimeZone(TimeZone.getDefault());
			TextView modifiedText = (TextView)activity.findViewById(R.id.investigationModifiedAt);
			modifiedText.setText(formatDateTime(investigation.getModifiedTime()));
			
			TextView authorText = (TextView)activity.findViewById(R.id.investigationCreatedBy);
			authorText.setText(investigation.getCreatedBy());
			
			if (isSnapshot)
			{
				TextView snapshotTimestamp = (TextView)activity.findViewById(R.id.investigationSnapshotTime);
				snapshotTimestamp.setText(dateFormat.format(new Date(investigation.getStartTime())));
			}
			else
			{
				// Start Time
				TextView startText = (TextView)activity.findViewById(R.id.investigationStartTime);
				startText.setText(formatDateTime(investigation.getStartTime()));
				
				if (isImported)
				{
					// Hide end time and duration labels
					activity.findViewById(R.id.investigationEnd).setVisibility(View.GONE);
					activity.findViewById(R.id.investigationDuration).setVisibility(View.GONE);
					
					// Hide all package types and their labels
					activity.findViewById(R.id.investigationOldPackage).setVisibility(View.GONE);
					activity.findViewById(R.id.investigationDbPackage).setVisibility(View.GONE);
					activity.findViewById(R.id.investigationAviPackage).setVisibility(View.GONE);
					activity.findViewById(R.id.investigationMkvPackage).setVisibility(View.GONE);
					
					// Display imported package details
					activity.findViewById(R.id.investigationImportedPackage).setVisibility(View.VISIBLE);
					TextView importedSize = (TextView)activity.findViewById(R.id.investigationImportedSize);
					List<CameraInfo> importedCameras = investigation.getImportedCameras();
					// The shown size is the "Size" property of the first imported camera, parsed
					// as a long; with no camera list it shows zeroSizeText.
					importedSize.setText(importedCameras == null ? zeroSizeText : formatSize(Long.valueOf(importedCameras.get(0).getProperty("Size")).longValue()));
				}
				else
				{
					// End Time
					TextView endText = (TextView)activity.findViewById(R.id.investigationEndTime);
					endText.setText(formatDateTime(investigation.getEndTime()));
					
					// Duration
					TextView durationText = (TextView)activity.findViewById(R.id.investigationDurationText);
					// Hours are not wrapped at 24. For example, 3725000 ms prints 01:02:05 and
					// 90000000 ms prints 25:00:00.
					Long duration = investigation.getEndTime() - investigation.getStartTime();
					durationText.setText(String.format(activity.getResources().getConfiguration().locale, "%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(duration),
							TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
							TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)));
				}
			}
			
			// Without session investigations, the exports map carries the package size as a string
			// under "PackageSize".
			if (!app.getSession().hasInvestigations())
			{
				TextView oldSize = (TextView)activity.findViewById(R.id.investigationOldPackageSize);
				oldSize.setText(formatSize(Long.parseLong((String)investigation.getExports().get("PackageSize"))));
			}
			
			Button camerasButton = (Button)activity.findViewById(R.id.camerasButton);
			if (isImported)
			{
				camerasButton.setText(getString(R.string.lbl_download));
				camerasButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							startDownload();
						}
					});
			}
			else
			{
				// A count above one uses the plural label with the count filled in; one or zero
				// cameras uses the singular label.
				String camBtnText = (investigation.getCameras().size() > 1) ? activity.getString(R.string.btn_see_cameras, investigation.getCameras().size()) :
						activity.getString(R.string.btn_see_camera);
				camerasButton.setText(camBtnText);
				camerasButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							openCameras();
						}
					});
			}
			
			// Only negative error codes count as errors; they show the mapped message and hide the
			// cameras button.
			int investigationError = investigation.getErrorCode();
			if(investigationError < 0 ){
				TextView txtError = (TextView)activity.findViewById(R.id.investigationError);
				txtError.setVisibility(View.VISIBLE);
				txtError.setText(activity.getString(InvestigationErrors.getMessageResId(investigationError)));
				camerasButton.setVisibility(View.GONE);
			}
			else{
				activity.findViewById(R.id.investigationError).setVisibility(View.GONE);
				camerasButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Formats as day/month/year and a 12-hour clock with the locale's AM/PM marker, in the default
	 * time zone. Calendar.HOUR runs 0 to 11, so 12:30:00 prints as 00:30:00 with the PM marker. It
	 * needs app.getCurrentActivity() to be non-null for the locale.
	 */
	private String formatDateTime(long dateTime)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime);
		Locale locale = app.getCurrentActivity().getResources().getConfiguration().locale;
		String meridode = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, locale);
		return String.format(locale,
			"%02d/%02d/%04d %02d:%02d:%02d %s",
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.HOUR),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND),
			meridode);
	}
	
	/**
	 * Opens the preview for the first camera over the investigation's time span, with recordings
	 * shown.
	 */
	private void openCameraPreview()
	{
		String cameraId = investigation.getCameras().get(0).getId().toString();
		
		Intent intent = new Intent(getActivity(), InvestigationCameraPreviewActivity.class);
		intent.putExtra("InvestigationId", investigation.getId().toString());
		intent.putExtra("CameraName", investigation.getName());
		intent.putExtra("CameraId", cameraId);
		intent.putExtra("CameraStartTime", investigation.getStartTime());
		intent.putExtra("CameraEndTime", investigation.getEndTime());
		intent.putExtra("CameraSnapshot", isSnapshot);
		intent.putExtra("CameraShowRecords", true);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
	
	
	/**
	 * Several cameras go to the multi-camera screen; otherwise the single-camera preview opens.
	 */
	private void openCameras()
	{
		if (investigation.getCameras().size() > 1)
		{
			Intent intent = new Intent(getActivity(), MultiCameraActivity.class);
			intent.putExtra("MultiCameraFragmentType", MultiCameraActivity.MultiCameraFragmentType.MultiCameraFragment_Investigations);
			intent.putExtra("MultiCameraTitle", investigation.getName());
			intent.putExtra("InvestigationId", investigation.getId().toString());
			intent.putExtra("CameraName", investigation.getName());
			
			Bundle bundleArgs = new Bundle();
			// Copies the cameras into an ArrayList, which is Serializable, so putSerializable
			// accepts it. The list travels nested in a Bundle under "RelatedCameras".
			ArrayList<CameraInfo> cameras = new ArrayList<>(investigation.getCameras());
			bundleArgs.putSerializable("RelatedCameras", cameras);
			intent.putExtra("RelatedCameras", bundleArgs);
			intent.putExtra("CameraStartTime", investigation.getStartTime());
			intent.putExtra("CameraEndTime", investigation.getEndTime());
			intent.putExtra("CameraShowRecords", true);
			intent.putExtra("CameraShowLivePiP", false);
			startActivity(intent);
		}
		else
		{
			openCameraPreview();
		}
	}
	
	/**
	 * Downloads only the first imported camera on its own thread, and does nothing when there is
	 * no camera list.
	 */
	private void startDownload()
	{
		List<CameraInfo> importedCameras = investigation.getImportedCameras();
		if (importedCameras != null)
		{
			CameraInfo cameraInfo = importedCameras.get(0);
			Thread download = new DownloadThread(getActivity(), cameraInfo);
			download.start();
		}
	}
	
	/**
	 * Fragments are recreated by the framework through a public no-argument constructor, so state
	 * comes from arguments, not constructor parameters.
	 */
	public InvestigationDetailsFragment()
	{
	}
	
	/**
	 * Fetches the items for one export off the main thread and posts only the first one, or null,
	 * under messageWhat.
	 */
	private void loadExportDetails(final String exportId, final int messageWhat)
	{
		Thread thread = new Thread("Load investigation export details")
			{
				@Override
				public void run()
				{
					Message msg = new Message();
					msg.what = messageWhat;
					List<Command.ExportItem> items = app.getExportItems(exportId);
					msg.obj = ((items != null) && (items.size() > 0)) ? items.get(0) : null;
					handler.sendMessage(msg);
				}
			};
		thread.start();
	}
	
	/**
	 * Maps the clicked delete button to its export type and result code: Db to 301, Avi to 302,
	 * Mkv to 303. Any other view returns with no dialog.
	 */
	private void confirmDeleteExport(View view)
	{
		final String exportType;
		final int messageWhat;
		String packageText = null;
		if (view.equals(dbDeleteButton))
		{
			exportType = "Db";
			messageWhat = 301;
			packageText = getString(R.string.lbl_database_package);
		}
		else if (view.equals(aviDeleteButton))
		{
			exportType = "Avi";
			messageWhat = 302;
			packageText = getString(R.string.lbl_avi_package);
		}
		else if (view.equals(mkvDeleteButton))
		{
			exportType = "Mkv";
			messageWhat = 303;
			packageText = getString(R.string.lbl_mkv_package);
		}
		else
			return;
		
		// One listener serves both buttons; only the positive button starts the delete thread.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int result)
				{
					if (result == DialogInterface.BUTTON_POSITIVE)
					{
						Thread thread = new Thread("Delete investigation export")
							{
								@Override
								public void run()
								{
									OperationResult mr = app.deleteInvestigationExport(investigation.getId().toString(), exportType);
									Message msg = new Message();
									msg.what = messageWhat;
									msg.obj = mr;
									handler.sendMessage(msg);
								}
							};
						thread.start();
					}
				}
			};

		new AlertDialog.Builder(getActivity())
			.setTitle(packageText)
			.setMessage(R.string.investigation_deleteExportMessage)
			.setPositiveButton(R.string.dlgDeleteBtn, listener)
			.setNegativeButton(R.string.dlgCancelBtn, listener)
			.show();
	}
	
	/**
	 * Shows one fixed message titled with the investigation name, whatever the result holds.
	 */
	private void showDeleteExportError(OperationResult opResult)
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(investigation.getName())
			.setMessage(R.string.investigation_deleteExportErrorMessage)
			.setPositiveButton(R.string.dlgOKBtn, null)
			.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().finish();
				break;
			case R.id.item_delete:
				confirmDelete();
				break;				
			case R.id.item_milestone:
				app.openHelpLink();
				break;
		}

		// Returns true for every item, so the event is consumed even for ids not listed in the
		// switch.
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, the fragment would not receive onCreateOptionsMenu or
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds no menu items of its own.
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The banner controller is stopped while the fragment is paused and started on resume.
		connectionBanner.stop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restarts the banner that onPause stopped.
		connectionBanner.start();
	}
	
	/**
	 * Sets up the views from the investigation argument, then, only when connected, loads fresh
	 * details and export sizes. This runs before onActivityCreated, so connectionBanner already
	 * exists when that method reads it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// app must be set before the later steps, which read its session.
		app = (MainApplication)getActivity().getApplication();

		setTitle2(getString(R.string.investigations_list_title));

		// The delete icon is added only when the host provides an action-bar layout; it opens the
		// same confirmation as the menu item.
		if (getActionBarLayout() != null)
		{
			ImageButton imageButton = new ImageButton(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			imageButton.setLayoutParams(lp);
			imageButton.setImageResource(R.drawable.delete_selector);
			imageButton.setBackground(null);
			imageButton.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						confirmDelete();
					}
				});

			getActionBarLayout().addView(imageButton);
		}
		
		Bundle args = getArguments();
		investigation = (Investigation)args.getSerializable("investigation");
		// Created before onActivityCreated and onResume, which both use it.
		connectionBanner = new ConnectionBannerController(getActivity());
		zeroSizeText = "0 " + getString(R.string.metric_bytes);
		
		View.OnClickListener deleteButtonClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					confirmDeleteExport(view);
				}
			};
		
		isOldPackage = investigation.getState().equals("Old");
		if (isOldPackage)
		{
			getActivity().findViewById(R.id.investigationOldPackage).setVisibility(View.VISIBLE);
			TextView name = (TextView)getActivity().findViewById(R.id.investigationOldPackageName);
			// With session investigations, the first export key names the package type; otherwise
			// it comes from the "PackageType" entry.
			String packageType = app.getSession().hasInvestigations() ? investigation.getExports().keySet().iterator().next() :
					investigation.getExports().get("PackageType");
			if (packageType.equalsIgnoreCase("JpegExportId"))
			{
				name.setText(getString(R.string.lbl_jped_package));
				isSnapshot = true;
			}
			else if (packageType.equalsIgnoreCase("PngExportId"))
			{
				name.setText(getString(R.string.lbl_png_package));
				isSnapshot = true;
			}
			else if (packageType.equalsIgnoreCase("DbExportId"))
				name.setText(getString(R.string.lbl_database_package));
			else if (packageType.equalsIgnoreCase("AviExportId"))
				name.setText(getString(R.string.lbl_avi_package));
			else if (packageType.equalsIgnoreCase("MkvExportId"))
				name.setText(getString(R.string.lbl_mkv_package));
			
			// Snapshots show a single time row; other packages show start, end and duration.
			if (isSnapshot)
				getActivity().findViewById(R.id.investigationSnapshot).setVisibility(View.VISIBLE);
			else
			{
				getActivity().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);
			}

			TextView size = (TextView)getActivity().findViewById(R.id.investigationOldPackageSize);
			size.setText(zeroSizeText);
		}
		else
		{
			// New-style investigations show all three export sections with zero sizes; each size
			// and delete button is filled in when its 202 result arrives.
			getView().findViewById(R.id.investigationStart).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.investigationEnd).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.investigationDuration).setVisibility(View.VISIBLE);

			getView().findViewById(R.id.investigationDbPackage).setVisibility(View.VISIBLE);
			TextView size = (TextView)getActivity().findViewById(R.id.investigationDbSize);
			size.setText(zeroSizeText);
			dbDeleteButton = (Button)getActivity().findViewById(R.id.btnDeleteDb);
			dbDeleteButton.setOnClickListener(deleteButtonClickListener);

			getView().findViewById(R.id.investigationAviPackage).setVisibility(View.VISIBLE);
			size = (TextView)getActivity().findViewById(R.id.investigationAviSize);
			size.setText(zeroSizeText);
			aviDeleteButton = (Button)getActivity().findViewById(R.id.btnDeleteAvi);
			aviDeleteButton.setOnClickListener(deleteButtonClickListener);

			getView().findViewById(R.id.investigationMkvPackage).setVisibility(View.VISIBLE);
			size = (TextView)getActivity().findViewById(R.id.investigationMkvSize);
			size.setText(zeroSizeText);
			mkvDeleteButton = (Button)getActivity().findViewById(R.id.btnDeleteMkv);
			mkvDeleteButton.setOnClickListener(deleteButtonClickListener);
		}

		if (app != null)
		{
			if (connectionBanner.isConnectedToServer())
			{
				if (investigation != null)
				{
					// Replaces the investigation field with the server copy and posts it, or null
					// on failure, as code 201.
					Thread thread = new Thread("Load investigation details")
						{
							@Override
							public void run()
							{
								boolean isImported = "Imported".equalsIgnoreCase(investigation.getState());
								// Imported investigations are fetched with the imported flag so
								// their imported cameras are included.
								investigation = app.getExportItem(investigation.getId().toString(), isImported);
								Message msg = new Message();
								msg.what = 201;
								msg.obj = investigation;
								handler.sendMessage(msg);
							}
						};
					thread.start();

                    // Per-export sizes exist only in the export-key shape of the map, so they are
                    // requested only when the session hasInvestigations.
                    if (app.getSession().hasInvestigations()) {
                        for (String exportKey : investigation.getExports().keySet()) {
                            String exportId = investigation.getExports().get(exportKey);
                            loadExportDetails(exportId, 202);
                        }
                    }
				}
				else
					getActivity().finish();
			}
		}
	}
	
	/**
	 * Asks for confirmation, then deletes the investigation on a worker thread and posts the
	 * result as code 205; Cancel does nothing.
	 */
	private void confirmDelete()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int result)
				{
					if (result == DialogInterface.BUTTON_POSITIVE)
					{
						Thread thread = new Thread("Delete investigation")
							{
								@Override
								public void run()
								{
									OperationResult mr = app.deleteInvestigation(investigation.getId().toString());
									Message msg = new Message();
									msg.what = 205;
									msg.obj = mr;
									handler.sendMessage(msg);
								}
							};
						thread.start();
					}
				}
			};

		new AlertDialog.Builder(getActivity())
			.setTitle(investigation.getName())
			.setMessage(R.string.investigation_deleteMessage)
			.setPositiveButton(R.string.dlgDeleteBtn, listener)
			.setNegativeButton(R.string.dlgCancelBtn, listener)
			.show();
	}
}
