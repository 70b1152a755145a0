/*
 * Lets the user pick a start and end instant of one camera's recording, previews the frame at each
 * end, and starts, tracks, opens or cancels an export built from that range. A playback stream is
 * requested on resume. Each frame that arrives, either from the stream directly or as the first
 * frame extracted from a downloaded segment, fills whichever end is flagged pending, and the
 * duration and button state are then recomputed. Picking a time in a slider dialog marks that end
 * pending and seeks the stream, so the next frame becomes its preview. Worker threads report back
 * through one Handler, which also receives connectivity messages while the screen is resumed and
 * polls export progress until it reaches 101 or a negative error code.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.melvono.widgets.DateSlider.DateSlider;
import com.googlecode.melvono.widgets.DateSlider.DateTimeSlider;
import com.velvoza.ltsb.CachedVideoClip;
import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.SegmentDownloaderExtractor;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.connection.InvestigationErrors;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.ltsb.video.segmented.SegmentExtractor;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.communication.Investigation;
import com.velvoza.xpmobilesdk.communication.LiveStream;
import com.velvoza.xpmobilesdk.events.FrameListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class CreateInvestigationActivity extends AppCompatActivity implements SegmentExtractor.FrameCallback, FrameListener {
	private ConnectionBannerController connectionBanner;

	private static final String logTag = CreateInvestigationActivity.class.getSimpleName();

	/**
	 * Last segment description handled by onFrame; an incoming one equal to it is dropped so the
	 * same segment is not downloaded and decoded again.
	 */
	private VideoClipInfo lastMessage;

	private final String aviFormat = "Avi";
	private final String dbFormat = "Db";
	private final String jpegFormat = "Jpeg";
	private final String pngFormat = "Png";

	// Messages used between threads
	private final int msgHideDonut = 100;
	private final int msgVideoError = 101;
	private final int msgCreateStarted = 102;
	private final int msgRefreshState = 103;
	private final int msgCreateResult = 104;

	// Dialogs ID's for DatePicker
	private final int dialogFrom = 1;
	private final int dialogTo = 2;

	private MainApplication app = null;

	private TextView fromDateView = null;
	private TextView toDateView = null;
	private TextView durationView = null;
	private ProgressBar progressBar = null;
	private Button investigateButton = null;
	private View donutLayer = null;

	private VideoImageView fromImageView = null;
	private VideoImageView toImageView = null;

	private String videoId = null;

	/**
	 * UTC instants in milliseconds of the chosen range; onCreate sets both to the seek time passed
	 * in the intent, so the range starts empty.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * endTime minus startTime, set by updateDurationDisplay; its sign and size decide whether the
	 * button is enabled and which plain export format is used.
	 */
	private long durationMillis = 0;

	/**
	 * When true, the next frame delivered, directly or from a clip, replaces that end's preview
	 * and time; both start true so the first frame sets both ends, and the date dialogs set one
	 * again before seeking.
	 */
	private boolean fromPending = true;
	private boolean toPending = true;

	private String cameraName = null;
	private String cameraId = null;
	private String investigationId = null;

	/**
	 * Times are shown and edited as UTC plus timeOffset, so formatting them in UTC yields the
	 * device's local wall time.
	 */
	private TimeZone utcZone = TimeZone.getTimeZone("UTC");
	private FieldPosition fieldPos = new FieldPosition(0);
	/**
	 * Milliseconds added to a UTC instant to get local wall time; stays 0 until the first frame
	 * arrives.
	 */
	private long timeOffset = 0;

	private long lastOffsetUpdate = 0; // Timestamp at which the time zone offset was last recalculated

	private TextView errorView = null;

	/**
	 * Export formats reported by the server with the stream; they gate the button only when the
	 * session has no investigations.
	 */
	private boolean allowAvi = true;
	private boolean allowJpeg = true;

	/**
	 * Runs on the thread that created the activity; worker threads and the connectivity receiver
	 * post here so that view updates happen on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reopens the preview stream, which returns at once if one is still held, and polls
			// export state once.
			case 1003:
				// Connectivity message from ConnectivityStateReceiver
				startVideoRequest();
				handler.sendEmptyMessage(msgRefreshState);
				break;
			// Covers the screen with the donut layer, which blocks timeline and button clicks,
			// then stops polling and closes the stream.
			case 1000:
				// Connectivity message from ConnectivityStateReceiver
				if (donutLayer != null) {
					donutLayer.setVisibility(View.VISIBLE);
				}
				handler.removeMessages(msgRefreshState);
				stopVideoStreams();
				break;
			case msgHideDonut:
				if (donutLayer != null) {
					donutLayer.setVisibility(View.GONE);
				}
				break;
			case msgVideoError:
				LogHelper.logError(logTag, "Problems while creating videos...");
				stopVideoStreams();
				break;
			case msgRefreshState:
				refreshInvestigationState();
				break;
			// Posted by the create thread once an export id exists; switches the button to cancel
			// and begins polling.
			case msgCreateStarted:
				durationView.setText(getString(R.string.investigation_creating));
				errorView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				investigateButton.setText(R.string.investigation_cancel);
				refreshInvestigationState();
				break;
			// A null obj means the export finished; a String obj is the error text, and the failed
			// export is deleted on the server in the background and forgotten here.
			case msgCreateResult:
				if (msg.obj == null || !(msg.obj instanceof String)) {
					durationView.setText(getString(R.string.investigation_completed));
					// 101 is the completion marker that both click listeners test with
					// getProgress() == 101.
					progressBar.setProgress(101);
					investigateButton.setText(getString(R.string.investigation_open));
				} else {
					progressBar.setVisibility(View.GONE);
					progressBar.setProgress(0);
					durationView.setText(getString(R.string.investigation_failed));
					errorView.setVisibility(View.VISIBLE);
					errorView.setText((String) (msg.obj));
					investigateButton.setText(getString(R.string.investigation_create));
					final String id = investigationId;
					new Thread("Delete investigation... " + id) { public void run() { app.deleteInvestigation(id); } }.start();
					investigationId = null;
				}
				break;
			default:
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectionBanner = new ConnectionBannerController(this);
		app = (MainApplication) getApplication();
		cameraName = getIntent().getStringExtra("CameraName");
		cameraId = getIntent().getStringExtra("CameraId");
		startTime = getIntent().getLongExtra("ExportSeekTime", 0);
		endTime = startTime;
		setContentView(R.layout.create_investigation_layout);
		Toolbar mActionBarToolbar = findViewById(R.id.action_bar);
		setSupportActionBar(mActionBarToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.investigation_title));
		errorView = findViewById(R.id.investigationError);
		durationView = findViewById(R.id.titleDuration);
		// Starts at 00:00 because the range is empty until frames arrive.
		durationView.setText(new StringBuilder(getString(R.string.export_Duration)).append(
				String.format(
						getResources().getConfiguration().locale,
						"%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes(0) % TimeUnit.HOURS.toMinutes(1),
						TimeUnit.MILLISECONDS.toSeconds(0) % TimeUnit.MINUTES.toSeconds(1)
						)
				));
		fromDateView = findViewById(R.id.titleFromDate);
		showTime(startTime, fromDateView);
		toDateView = findViewById(R.id.titleToDate);
		showTime(endTime, toDateView);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		// Four density-independent pixels; for example a density of 2.0 gives an 8 px margin on
		// every side.
		int margin = (int) (4 * displayMetrics.density);
		params.setMargins(margin, margin, margin, margin);

		fromImageView = findViewById(R.id.titleFromImage);
		fromImageView.setAdjustViewBounds(true);
		fromImageView.setup(this, null, null, null, null);
		fromImageView.setLayoutParams(params);
		toImageView = findViewById(R.id.titleToImage);
		toImageView.setAdjustViewBounds(true);
		toImageView.setup(this, null, null, null, null);
		toImageView.setLayoutParams(params);
		donutLayer = findViewById(R.id.donut_layer);
		// Opens the start or end slider dialog; any finished or failed export state is reset first
		// so the next create starts fresh.
		View.OnClickListener timelineClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View viewClicked) {
				// Ignore while an investigation is being created
				if (investigationId != null && progressBar.getProgress() != 101) {
					return;
				}
				// Clicks are ignored while the donut layer covers the screen, that is, before the
				// stream is ready.
				if (donutLayer == null || donutLayer.getVisibility() == View.GONE) {
					durationView.setText(getString(R.string.export_Duration) + " " +
								String.format(
										getResources().getConfiguration().locale,
										"%02d:%02d",
										TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1),
										TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
					progressBar.setVisibility(View.GONE);
					investigateButton.setText(R.string.investigation_create);
					investigationId = null;
					if (viewClicked.getId() == R.id.layoutFrom) {
						com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.setTimeZone(utcZone); // Ensures correct time zone
						showDialog(dialogFrom);
					} else if (viewClicked.getId() == R.id.layoutTo) {
						com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.setTimeZone(utcZone); // Ensures correct time zone
						showDialog(dialogTo);
					}
				}
			}
		};
		View layoutFrom = findViewById(R.id.layoutFrom);
		layoutFrom.setClickable(true);
		layoutFrom.setOnClickListener(timelineClickListener);
		View layoutTo = findViewById(R.id.layoutTo);
		layoutTo.setClickable(true);
		layoutTo.setOnClickListener(timelineClickListener);

		investigateButton = findViewById(R.id.investigateButton);
		if (investigateButton != null) {
			// With no export id this creates one; with a completed export it opens the
			// investigations list; otherwise it cancels and deletes the running export.
			investigateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View viewClicked) {
					if (viewClicked.getId() == R.id.investigateButton) {
						if (donutLayer == null || donutLayer.getVisibility() == View.GONE) {
							if (investigationId == null) {
								// Runs off the UI thread because both export paths call the
								// server.
								new Thread("Starting investigation...") { public void run() {
									// Sessions with investigations use a named recording export
									// whose result arrives through callbacks; others create a
									// plain export synchronously, AVI for a positive range and
									// JPEG for a single instant.
									if (app.getSession().hasInvestigations()) {
										DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.ENGLISH);
										dateFormat.setTimeZone(TimeZone.getDefault());
										// Colons in the formatted current time are replaced with
										// dots before it becomes part of the export name.
										String currentTime = dateFormat.format(new Date()).replace(":", ".");
										String name = cameraName + " - " + currentTime;
										app.exportRecording(name, cameraId, startTime, endTime, (response) -> {
											if (!"OK".equals(response.getStatus())) {
												runOnUiThread(new Runnable() {
													public void run() {
														if (errorView != null) {
															errorView.setVisibility(View.VISIBLE);
															int errorCode = response.getErrorCode();
															if (errorCode == 25) { // Not enough user rights
																errorView.setText(R.string.investigation_error_no_user_rights);
																investigateButton.setEnabled(false);
															} else {
																errorView.setText(R.string.investigation_error_general);
															}
														}
													}
												});
											} else {
												HashMap<String, String> parameters = response.getParameters();
												if (parameters != null) {
													// The server's ItemId becomes the export id used for
													// polling, cancelling and deleting.
													investigationId = parameters.get("ItemId");
												}
											}
										}, (e) -> {
											runOnUiThread(new Runnable() {
												public void run() {
													if (errorView != null) {
														errorView.setVisibility(View.VISIBLE);
														errorView.setText(R.string.investigation_error_general);
													}
												}
											});
										});
									} else {
										investigationId = app.createExport(
														cameraId,
														(durationMillis > 0 ? aviFormat : jpegFormat),
														startTime,
														endTime);
									}
									// Only a non-null id moves the screen into the in-progress
									// state.
									if (investigationId != null) {
										handler.sendEmptyMessage(msgCreateStarted);
									}
								} }.start();
							} else {
								if (progressBar.getProgress() == 101) { // Completed investigation, open investigations
									Intent investigationsIntent = new Intent(getApplicationContext(), MainSpinnerActivity.class);
									investigationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									investigationsIntent.putExtra("StartupSpinnerItemId", 1);
									startActivity(investigationsIntent);
								} else { // Error or cancel investigation
									Toast.makeText(getApplicationContext(), getString(R.string.investigation_canceled), Toast.LENGTH_SHORT).show();
									durationView.setText(getString(R.string.export_Duration) + " " +
											String.format(
													getResources().getConfiguration().locale,
													"%02d:%02d",
													TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1),
													TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
									errorView.setVisibility(View.GONE);
									progressBar.setVisibility(View.GONE);
									investigateButton.setText(R.string.investigation_create);
									// Removes any queued poll before the export is deleted and its
									// id cleared.
									handler.removeMessages(msgRefreshState);
									final String id = investigationId;
									// The server delete runs on its own thread with a copy of the
									// id, since investigationId is cleared right after.
									new Thread("Delete investigation... " + id) { public void run() { app.deleteInvestigation(id); } }.start();
								}
								investigationId = null;
							}
						}
					}
				}
			});
		}
		// The camera's cached thumbnail fills both previews until real frames arrive.
		Bitmap bitmap = app.loadThumbnail(cameraId);
		if (bitmap != null) {
			try {
				fromImageView.setImageBitmap(bitmap);
				toImageView.setImageBitmap(bitmap);
			} catch (Throwable t) {
				// not shown, so it is released here; a shown one stays with the views
				bitmap.recycle();
			}
		}
		// Looked up after the listeners are set; they only read it when a click happens.
		progressBar = findViewById(R.id.investigationProgressbar);
		updateLayoutForOrientation(getResources().getConfiguration().orientation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles spacer views so the layout differs between landscape and portrait; any other
	 * orientation value leaves them as they are.
	 */
	private void updateLayoutForOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.space).setVisibility(View.GONE);
			findViewById(R.id.fromSpace).setVisibility(View.VISIBLE);
			findViewById(R.id.toSpace).setVisibility(View.VISIBLE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.space).setVisibility(View.VISIBLE);
			findViewById(R.id.fromSpace).setVisibility(View.GONE);
			findViewById(R.id.toSpace).setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the configuration changes without the activity being recreated; reapplies the
	 * spacer layout for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutForOrientation(newConfig.orientation);
	}

	/**
	 * Opens one playback stream on a worker thread and attaches this activity as its frame
	 * listener; returns at once while a stream id is held.
	 */
	private void startVideoRequest() {
		if (videoId != null) {
			return;
		}
		new Thread("Request video streams, create investigation") { public void run() {
			HashMap<String, Object> parameters = null;
			HashMap<String, String> config = null;
			// The start preview's current size is sent as the requested frame size.
			int destWidth = fromImageView.getWidth();
			int destHeight = fromImageView.getHeight();
			// With no seek time the stream is requested without a time; otherwise the time goes in
			// the config and the reply's ExportAvi and ExportJpeg flags update the allowed
			// formats.
			if (startTime == 0) {
				parameters = app.requestScaledVideoStream(cameraId, null, destWidth, destHeight, "Playback", false, ", create investigation", app.isSegmentedEnabled());
			} else {
				config = new HashMap<>();
				config.put("DestWidth", Integer.toString(destWidth));
				config.put("DestHeight", Integer.toString(destHeight));
				config.put("Time", Long.toString(startTime));
				parameters = app.requestVideoStream(cameraId, null, config, "Playback", false, ", create investigation", app.isSegmentedEnabled());
				if (parameters != null) {
					Boolean supportsAvi = (Boolean) parameters.get("ExportAvi");
					if (supportsAvi != null) {
						allowAvi = supportsAvi.booleanValue();
					}
					Boolean supportsJpeg = (Boolean) parameters.get("ExportJpeg");
					if (supportsJpeg != null) {
						allowJpeg = supportsJpeg.booleanValue();
					}
				}
			}
			if (parameters != null) {
				videoId = (String) parameters.get("VideoId");
			}
			// If no channel is found for the id, msgVideoError closes whatever was opened and the
			// donut stays visible.
			LiveStream fromCommunicator = app.getVideoChannel(videoId);
			if (fromCommunicator == null) {
				LogHelper.logError(logTag, "From Video Thread has not been created!!!");
				handler.sendEmptyMessage(msgVideoError);
			} else {
				// Frames from the channel now arrive in onFrame; hiding the donut enables the
				// timeline and button clicks.
				fromCommunicator.setFrameListener(CreateInvestigationActivity.this);
				handler.sendEmptyMessage(msgHideDonut);
			}
		} }.start();
	}

	/**
	 * Closes the stream on a worker thread so the server call stays off the UI thread.
	 */
	private void stopVideoStreams() {
		try {
			new Thread("Stop video streams, create investigation") { public void run() {
				if (videoId != null) {
					app.stopVideoChannel(videoId);
					// Clearing the id lets the next startVideoRequest open a new stream and ends
					// the polling loop in refreshInvestigationState.
					videoId = null;
				}
			} }.start();
		} catch (Exception e) {
			Log.w(logTag, "Exception while stopping video", e);
		}
	}

	@Override
	protected void onPause() {
		clearCurrentActivity();
		super.onPause();
		// The reverse of onResume. The banner controller is stopped here and started there, and the
		// receiver handler is removed so connectivity messages no longer reach this screen.
		connectionBanner.stop();
		ConnectivityStateReceiver.removeHandler(handler);
		stopVideoStreams();
	}

	@Override
	protected void onDestroy() {
		clearCurrentActivity();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// stopVideoStreams does nothing with a null videoId, so repeating it after onPause only
		// starts an idle thread.
		stopVideoStreams();
		handler.removeMessages(msgRefreshState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A reset request restarts the application; the rest of this method still runs afterwards.
		if (app.needsReset()) {
			app.restartApp(this);
		}
		app.setCurrentActivity(this);
		LogHelper.logInfo(logTag, "onResume(): ...");
		connectionBanner.start();
		ConnectivityStateReceiver.addHandler(handler);
		// Only when connected: a screen with no export shows the donut until the stream is ready
		// and offers the create button, while one with an export resumes polling.
		if (connectionBanner.isConnectedToServer()) {
			if (investigationId == null) {
				// Not started
				if (donutLayer != null && videoId == null) {
					donutLayer.setVisibility(View.VISIBLE);
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (investigateButton != null) {
					investigateButton.setText(R.string.investigation_create);
				}
			} else {
				// Already created, view refresh state
				handler.sendEmptyMessage(msgRefreshState);
			}
		}
		// Called whether connected or not; it returns at once if a stream id is still held.
		startVideoRequest();
	}

	@Override
	public void onFrame(final Communicator communicator) {
		// Frames with no payload or a non-positive length are dropped before the offset is
		// updated.
		if (communicator == null || communicator.getPayload() == null || communicator.getLength() <= 0) {
			return;
		}
		long timestamp = communicator.getTimestamp();
		updateTimeZoneOffset(timestamp);
		// Segmented frames carry a JSON clip description instead of an image; the clip is
		// downloaded and decoded, and its first frame comes back in onClipReady.
		if (isSegmentedStream(communicator)) {
			// Segmented mode is enabled
			String json = null;
			try {
				json = new String(communicator.getBody(), StandardCharsets.UTF_8);
				VideoClipInfo message = new VideoClipInfo(json);
				if (message.equals(lastMessage)) {
					return;
				}
				lastMessage = message;
				startExport(message);
				LogHelper.logError(logTag, "JSON " + json.replaceAll("\\r|\\n", ""));
			} catch (Exception ex) {
				LogHelper.logError(logTag, "Could not parse json " + json);
			}
		} else {
			// Segmented mode is disabled
			boolean updateDuration = false;
			// Each pending end takes this frame's timestamp and image; when both are pending, as
			// at the start, they get the same frame and the duration becomes 0.
			if (fromPending) {
				fromPending = false;
				startTime = timestamp;
				runOnUiThread(new Runnable() {
					public void run() {
						showTime(startTime, fromDateView);
					}
				});
				fromImageView.showStream(communicator);
				updateDuration = true;
			}
			if (toPending) {
				toPending = false;
				endTime = timestamp;
				runOnUiThread(new Runnable() {
					public void run() {
						showTime(endTime, toDateView);
					}
				});
				toImageView.showStream(communicator);
				updateDuration = true;
			}
			if (updateDuration) {
				updateDurationDisplay();
			}
		}
	}

	/**
	 * Recomputes durationMillis, then on the UI thread sets the button state and the mm:ss text.
	 * Example: 125000 ms gives 2 minutes and 125 seconds, shown as 02:05; the modulo drops whole
	 * hours, so 3725000 ms also shows 02:05.
	 */
	private void updateDurationDisplay() {
		durationMillis = endTime - startTime;
		runOnUiThread(new Runnable() {
			public void run() {
				boolean enabled = true;
				// Investigations need at least 4000 ms; for example 3999 disables the button and
				// shows the minimum-duration error.
				if (app.getSession().hasInvestigations()) {
					if (durationMillis >= 4000) {
						errorView.setVisibility(View.GONE);
					} else {
						enabled = false;
						errorView.setVisibility(View.VISIBLE);
						errorView.setText(R.string.investigation_min_duration);
					}
				} else {
					// Plain exports: 0 means a single image and needs JPEG support, a positive
					// range needs AVI, and a negative one is refused.
					if (durationMillis == 0) {
						enabled = allowJpeg;
					} else if (durationMillis > 0) {
						enabled = allowAvi;
					} else {
						enabled = false;
					}
				}
				investigateButton.setEnabled(enabled);
				durationView.setText(getString(R.string.export_Duration) + " " +
						String.format(
								getResources().getConfiguration().locale,
								"%02d:%02d",
								TimeUnit.MILLISECONDS.toMinutes(durationMillis) % TimeUnit.HOURS.toMinutes(1),
								TimeUnit.MILLISECONDS.toSeconds(durationMillis) % TimeUnit.MINUTES.toSeconds(1)));
			}
		});
	}

	/**
	 * Downloads the segment described by info from the server's video path (base URL, alias, then
	 * /Video/) into a file under the app's files directory named after videoId. It extracts only
	 * the first frame at the clip's size, and the result arrives in onClipReady; failures are
	 * printed and the previews stay as they were.
	 */
	private void startExport(VideoClipInfo info) {
		try {
			String url = new StringBuilder(app.getSession().getBaseUrl())
					.append(app.getServerAlias())
					.append("/Video/")
				.toString();
			String file = new StringBuilder(getFilesDir().getAbsolutePath())
					.append(File.separator)
					.append(videoId)
				.toString();
			new SegmentDownloaderExtractor(this, info, app.getTrustManager(), file, url,
					info.getWidth(), info.getHeight(), SegmentExtractor.ExtractionMode.ONLY_FIRST_FRAME_REDUCING,
					this).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called each time a dialog is shown: loads the current start or end into the slider as local
	 * wall time and sizes the window from the display's shorter side. Example: a 1080 by 1920
	 * display gives a 1080 by 972 window.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialog instanceof DateTimeSlider) {
			long time = 0;
			if (id == dialogFrom) {
				time = startTime;
			} else if (id == dialogTo) {
				time = endTime;
			}
			DateTimeSlider datePicker = (DateTimeSlider) dialog;
			Calendar calendar = Calendar.getInstance(utcZone);
			calendar.setTimeInMillis(time + timeOffset);
			datePicker.setTime(calendar);

			// Dialog size
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (width < height) {
				height = width;
			}
			datePicker.getWindow().setLayout(height, height * 9/10);
		}
	}

	/**
	 * Each listener converts the picked wall time back to UTC by subtracting timeOffset, clamps it
	 * against the other end, marks its own end pending and seeks; the initial calendar here is
	 * replaced in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar calendar = Calendar.getInstance(utcZone);
		calendar.setTimeInMillis(calendar.getTimeInMillis() + timeOffset);
		Dialog dialog = null;
		if (id == dialogFrom) {
			dialog = new DateTimeSlider(this, new DateSlider.OnDateSetListener() {
				public void onDateSet(DateSlider widget, Calendar calendar) {
					long newStartTime = calendar.getTime().getTime() - timeOffset;
					// Example: with endTime 1000 and a picked 1500 the start becomes 1000, so the
					// start stays at or before the end.
					if (newStartTime > endTime) {
						newStartTime = endTime;
					}
					fromPending = true;
					seekVideo(newStartTime);
				}
			}, calendar);
		} else if (id == dialogTo) {
			dialog = new DateTimeSlider(this, new DateSlider.OnDateSetListener() {
				public void onDateSet(DateSlider widget, Calendar calendar) {
					long newEndTime = calendar.getTime().getTime() - timeOffset;
					if (newEndTime < startTime) {
						newEndTime = startTime;
					}
					toPending = true;
					// seekVideo also takes the end time; the frame that follows fills only the end
					// side, because only toPending is set.
					seekVideo(newEndTime);
				}
			}, calendar);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Clears the application's current activity only if it still points at this screen, so a
	 * screen that has already registered itself is left in place.
	 */
	private void clearCurrentActivity() {
		if (equals(app.getCurrentActivity())) {
			app.setCurrentActivity((Activity) null);
		}
	}

	/**
	 * Polls the current export once on a worker thread when connected; progress from 0 to 100
	 * updates the bar, 101 reports completion, and a negative value reports an error.
	 */
	private void refreshInvestigationState() {
		if (ConnectionManager.isConnected()) {
			new Thread("Thread refreshing current investigation state") { public void run() {
				try {
					Investigation investigation = null;
					LogHelper.logInfo(logTag, "Refresh current investigation: " + investigationId);
					List<Investigation> investigations = app.getExportList(investigationId, false);
					if (investigations != null) {
						// Only the first entry of the returned list is used.
						investigation = investigations.get(0);
					}
					if (investigation != null) {
						final int progress = investigation.getProgress();
						if (progress >= 0 && progress <= 100) {
							runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setProgress(progress);
								}
							});
							// Polling repeats every 2400 ms while a stream id is held.
							if (videoId != null) {
								handler.sendEmptyMessageDelayed(msgRefreshState, 2400);
							}
						} else if (progress == 101) {
							handler.sendEmptyMessage(msgCreateResult);
						} else if (progress < 0) {
							// Negative progress is an error code mapped to a message resource; the
							// String obj sends msgCreateResult down its failure branch.
							int resId = InvestigationErrors.getMessageResId(progress);
							Message message = new Message();
							message.what = msgCreateResult;
							message.obj = getString(resId);
							handler.sendMessage(message);
						}
					}
				} catch (Exception ex) {
					// Refresh failures are ignored
				}
			} }.start();
		}
	}

	/**
	 * Asks the server, on a worker thread, to move the open stream to the given instant; used for
	 * both ends, and the next frame fills whichever end is pending.
	 */
	private void seekVideo(long newStartTime) {
		final String seekTime = Long.toString(newStartTime);
		LogHelper.logInfo(logTag, "Seek to time: " + newStartTime + " (" + startTime + ", " + endTime + ")");
		new Thread("Seek investigation video " + videoId) { public void run() {
			app.seekStream(videoId, "Time", seekTime);
		} }.start();
	}

	/**
	 * Shows the time on one line and the date on the next, both formatted in UTC after adding
	 * timeOffset. Example: 10:00 UTC with an offset of 7200000 shows 12:00; a null view is
	 * skipped.
	 */
	private void showTime(long time, TextView view) {
		Date date = new Date(time + timeOffset);
		if (view != null) {
			StringBuffer timeText = new StringBuffer();
			DateFormat timeFormat = DateFormat.getTimeInstance();
			timeFormat.setTimeZone(utcZone);
			timeText = timeFormat.format(date, timeText, fieldPos);
			timeText.append("\n");
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
			dateFormat.setTimeZone(utcZone);
			dateFormat.format(date, timeText, fieldPos);
			view.setText(timeText);
		}
	}

	private void updateTimeZoneOffset(long timestamp) {
		// Recomputes only when the frame time has moved 5000 ms or more from the last recompute,
		// in either direction; since lastOffsetUpdate starts at 0, a first real timestamp passes.
		if (Math.abs(timestamp - lastOffsetUpdate) < 5000) {
			return;
		}
		lastOffsetUpdate = timestamp;
		// The offset in force at the frame's instant. Example: a zone at UTC+2 at that time gives
		// timeOffset = 7200000.
		timeOffset = TimeZone.getDefault().getOffset(timestamp);
	}

	/**
	 * Segmented handling needs both the application setting and a frame whose message type is
	 * Segmented.
	 */
	private boolean isSegmentedStream(Communicator communicator) {
		return app.isSegmentedEnabled() && "Segmented".equals(communicator.getMessageType());
	}

	/**
	 * Takes one decoded frame from the clip and gives it, with the clip's first-frame UTC time, to
	 * whichever ends are pending, in the same way as the direct-frame path in onFrame.
	 */
	@Override
	public void onClipReady(CachedVideoClip clip) {
		Bitmap frame = (Bitmap) clip.getFrames().pop();
		boolean updateDuration = false;
		if (fromPending) {
			fromPending = false;
			startTime = clip.getFirstFrameTimestampUtc();
			runOnUiThread(new Runnable() {
				public void run() {
					showTime(startTime, fromDateView);
					fromImageView.setImageBitmap(frame);
				}
			});
			updateDuration = true;
		}
		if (toPending) {
			toPending = false;
			endTime = clip.getFirstFrameTimestampUtc();
			runOnUiThread(new Runnable() {
				public void run() {
					showTime(endTime, toDateView);
					toImageView.setImageBitmap(frame);
				}
			});
			updateDuration = true;
		}
		if (updateDuration) {
			updateDurationDisplay();
		}
	}
}
