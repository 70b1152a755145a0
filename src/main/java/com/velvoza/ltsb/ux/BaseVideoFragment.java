/*
 * Shows a group's cameras as a grid of video cells, padded with placeholder cells to fill the
 * screen or the last row. onCreate sets up the connection banner and, in playback auto-hide mode,
 * a shared GridBalancer. onActivityCreated sizes the grid and installs a GridAdapter, which builds
 * every camera cell up front into cellViews and tags each one with a CellHolder. loadCameras
 * fetches camera info on a worker thread and then calls a hook. onResume and onPause register and
 * unregister the handler and start and stop the banner, player and audio. Subclasses fill in
 * onConnected, onCellBound and onCamerasLoaded.
 */
package com.velvoza.ltsb.ux;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.AudioPlayer.AudioErrorListener;
import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.AudioPlayer.AudioIconCallback;
import com.velvoza.ltsb.AudioPlayer.AudioStreamPlayer;
import com.velvoza.ltsb.AudioPlayer.ExoAudioPlayer;
import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.ltsb.video.VideoTextureView;
import com.velvoza.ltsb.video.segmented.GridBalancer;
import com.velvoza.ltsb.video.segmented.StreamSwitcher;
import com.velvoza.ltsb.video.segmented.SurfaceReadyListener;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraDetails;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The three-argument constructor keeps count, title and group in fields, not in the arguments
 * bundle. A fragment the framework re-creates through the empty constructor therefore starts with
 * cameraCount 0 and null title and group.
 */
@SuppressLint("ValidFragment")
public class BaseVideoFragment extends BaseFragment implements Refreshable {

	protected MainApplication app = null;

	protected AppCompatActivity activity = null;
	protected GridView gridView = null;
	private Display display = null;

	protected int cellWidth = 0;
	protected int cellHeight = 0;
	/**
	 * One prebuilt cell per camera slot, indexed by grid position; it is sized to cameraCount in
	 * onActivityCreated.
	 */
	protected View[] cellViews = null;

	protected int cameraCount = 0;
	/**
	 * Placeholder cells added after the cameras; updateGridLayout sets this value.
	 */
	protected int emptyCellCount = 0;
	/**
	 * Written by the loadCameras worker thread; it stays null when the server is not connected.
	 */
	protected CameraCommands.CameraInfo[] cameras = null;

	/**
	 * Not assigned in this class; onResume and onPause pass it to ConnectionManager and
	 * ConnectivityStateReceiver.
	 */
	protected Handler handler;
	protected boolean stopped = false;

	protected int orientation = 0;
	protected String title = null;
	protected String groupId = null;
	protected ProgressDialog progressDialog;
	protected SwipeLayout swipeLayout;

	/**
	 * Non-null only if playback auto-hide was on during onCreate.
	 */
	protected GridBalancer segmentedPlayer = null;
	/**
	 * Set while attached and null after detach; onError checks it to tell whether the fragment can
	 * still reach its activity.
	 */
	private Context context = null;

	private ConnectionBannerController connectionBanner;

	/**
	 * While true, getView skips the cached camera cells and draws placeholders.
	 */
	private boolean paused = false;

	public BaseVideoFragment() {
	}

	public BaseVideoFragment(int cameraCount, String title, String groupId) {
		this.title = title;
		this.cameraCount = cameraCount;
		this.groupId = groupId;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The banner needs the activity, so getActivity must already return the host here. The
		// banner reports back through this fragment's refresh.
		setHasOptionsMenu(true);
		activity = (AppCompatActivity) getActivity();
		app = (MainApplication) activity.getApplication();

		connectionBanner = new ConnectionBannerController(activity);
		connectionBanner.setListener(this);

		if (app.isPlaybackAutoHide()) {
			segmentedPlayer = new GridBalancer(app, connectionBanner);
			// The balancer is started only here, while onPause stops it.
			segmentedPlayer.start2();
		}

	}

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		context=c;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context=null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means no UI is created for this fragment.
		if (container == null) {
			return null;
		}


		View view = inflater.inflate(R.layout.canvas, container, false);

		swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
		// Disabling the swipe layout turns off its gesture on this screen.
		swipeLayout.setEnabled(false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Even when the base class finishes the activity for a reset, the steps below still run.
		super.onActivityCreated(savedInstanceState);


		String progressTitle = getString(R.string.please_wait_msg);
		String progressMsg = getString(R.string.retrieving_data_msg) + " " + title;
		progressDialog = ProgressDialog.show(activity, progressTitle, progressMsg, true);


		// cellViews and the layout values must exist before the adapter is created, because its
		// constructor fills cellViews and reads emptyCellCount and cell sizes.
		cellViews = new View[cameraCount];
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		// The grid is looked up in the activity's views, not in this fragment's view.
		gridView = (GridView) activity.findViewById(R.id.gridview);

		updateGridLayout();

		if (app.isKeepAlive()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Without a drawer the screen offers an Up arrow instead.
		if (activity.findViewById(R.id.drawer_layout) == null) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}


		gridView.setAdapter(new GridAdapter(activity));

		// The camera-grid subclass always shows the fixed alarm title, not the group title.
		if (this instanceof BaseCameraGridFragment) {
			setTitle2(getString(R.string.multicamera_alarm_title));
		} else {
			setTitle2(title);
		}


	}

	/**
	 * Landscape gives 3 columns and 6 cells, portrait 2 columns and 8 cells. Few cameras are
	 * padded to fill the screen: 3 cameras in portrait give 5 empty cells. More cameras are padded
	 * only to finish the last row: 9 in portrait leaves 1 empty, and 7 in landscape leaves 2. A
	 * 1080 px portrait width gives (1080-6)/2 = 537 px cells, 402 px high in a 4:3 ratio.
	 */
	protected void updateGridLayout() {
		orientation = getResources().getConfiguration().orientation;
		int columnCount = 0;
		int cellCount = 0;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 3;
			cellCount = 2 * columnCount;
		} else {
			columnCount = 2;
			cellCount = 4 * columnCount;

		}


		if (cameraCount <= cellCount) {
			emptyCellCount = cellCount - cameraCount;
		} else {
			if (cameraCount % columnCount != 0) {
				emptyCellCount = columnCount - cameraCount % columnCount;
			} else {
				emptyCellCount = 0;
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = (metrics.widthPixels - 3 * columnCount) / columnCount;
		cellWidth = width;
		cellHeight = 3 * cellWidth / 4;

		gridView.setNumColumns(columnCount);
		gridView.setColumnWidth(cellWidth);

	}


	protected void loadCameras() {

		// Runs off the UI thread, so onCamerasLoaded is called on this worker thread, and it is
		// called even when cameras was not fetched.
		Thread thread = new Thread("Creating the canvas") {
			@Override
			public void run() {
				try {
					if (connectionBanner.isConnectedToServer() && app != null) {
						cameras = app.getCameraInfos(BaseVideoFragment.this.groupId);
					}
					onCamerasLoaded();
				} finally {
					// The field is read and cleared first, so whichever of this block, onPause or
					// loadItems gets there first dismisses the dialog and the others find null.
					ProgressDialog dialog = progressDialog;
					progressDialog = null;
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		};
		thread.start();


	}


	/**
	 * Hook called by onResume when the server is connected and by refresh in auto-hide mode.
	 */
	protected void onConnected() {

	}


	/**
	 * Hook called each time getView hands back a cached camera cell.
	 */
	protected void onCellBound(int position) {

	}

	@Override
	public void onResume() {
		super.onResume();

		paused = false;

		ConnectionManager.addHandler(handler);
		ConnectivityStateReceiver.addHandler(handler);

		connectionBanner.start();

		if (connectionBanner.isConnectedToServer()) {
			onConnected();
		} else {
			// When not connected, the server list opens instead of onConnected.
			connectionBanner.openServerList();
		}


	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		// Redrawing while paused makes getView return placeholders in place of the cached camera
		// cells. The audio controller is released rather than paused.
		gridView.invalidateViews();
		if (gridView.getAdapter() != null) {
			((GridAdapter) gridView.getAdapter()).pauseAudio();
		}

		ConnectionManager.removeHandler(handler);
		ConnectivityStateReceiver.removeHandler(handler);

		connectionBanner.stop();

		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}

		if (segmentedPlayer != null) {
			segmentedPlayer.stop();
		}


	}

	@Override
	public void refresh() {
		// Only auto-hide mode reacts to a refresh.
		if (app.isPlaybackAutoHide()) {
			onConnected();
		}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only portrait and landscape change the grid; other orientation values keep the current
		// layout.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateGridLayout();
		}
	}

	/**
	 * Hook run on the loadCameras worker thread, so UI work in an override must be posted to the
	 * UI thread.
	 */
	public void onCamerasLoaded() {

	}

	/**
	 * Positions below cameraCount serve the cached cells and the rest are placeholders. All audio
	 * icons share one lazily created audio controller. lastState and lastMessage carry the tapped
	 * camera's audio source into canEnable.
	 */
	public class GridAdapter extends BaseAdapter implements AudioErrorListener, AudioIconCallback {

		private LayoutInflater inflater = null;
		private Bitmap emptyBitmap = null;
		private ArrayList<AudioIcon> audioIcons = new ArrayList<>();
		private AudioStreamPlayer audioController = null;
		/**
		 * Audio source of the most recently tapped camera; lastMessage holds the one before it.
		 * Both start empty.
		 */
		private String lastState = "";
		private String lastMessage = "";
		private Context context;

		/**
		 * The constructor builds cells at once from whatever cameras holds now; if it is still
		 * null, every cell is a placeholder with a progress bar.
		 */
		public GridAdapter(Context context) {
			inflater = activity.getLayoutInflater();
			emptyBitmap = app.loadSessionThumbnail(ConnectionManager.getCurrentServer());
			this.context = context;
			loadItems();
		}

		public View createItemView(final int position) {
			View itemView = inflater.inflate(R.layout.grid_item, null);

			// The placeholder cell still gets a holder, with no image view or title, so its
			// progress bar can be driven.
			if (cameras == null || position >= cameras.length || cameras[position] == null) {
				ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.grid_item_progressBar);
				ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_item_image);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				itemView.setTag(new CellHolder(position, (VideoImageView) null, progressBar, null));
				return itemView;
			} else {
				TextView titleView = (TextView) itemView.findViewById(R.id.grid_item_title);
				titleView.setText(cameras[position].getName());
				TextView textView = (TextView) itemView.findViewById(R.id.grid_item_text);
				textView.setVisibility(View.GONE);
				final VideoImageView imageView = (VideoImageView) itemView.findViewById(R.id.grid_item_image);
				VideoTextureView textureView = (VideoTextureView) itemView.findViewById(R.id.grid_item_texture);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setAdjustViewBounds(false);
				ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.grid_item_progressBar);
				progressBar.setVisibility(View.VISIBLE);

				// Audio icons appear only while the session supports incoming audio and one of the
				// two spinner activities is current. All icons share one lazily created controller.
				if (app.getSession() != null && app.getSession().supportsIncomingAudio() && (app.getCurrentActivity() instanceof CanvasSpinnerActivity || app.getCurrentActivity() instanceof MainSpinnerActivity)) {
					if (audioController == null) {
						audioController = new ExoAudioPlayer(null, this);
					}

					AudioIcon audio_icon = new AudioIcon(context);
					audio_icon.setId(R.id.grid_item_sound);
					// The adapter is the default callback, and a per-camera callback replaces it
					// when the camera has audio.
					audio_icon.setCallbackContext(this);

					android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.BELOW, R.id.titleContainer);
					lp.height = UiUtils.dpToPx(30);
					lp.width = UiUtils.dpToPx(30);
					lp.addRule(RelativeLayout.ALIGN_PARENT_END);
					lp.setMargins(0, UiUtils.dpToPx(5), UiUtils.dpToPx(5), 0);

					audio_icon.setBackgroundColor(getResources().getColor(R.color.black_semitransparent));
					audio_icon.setLayoutParams(lp);
					audio_icon.setVisibility(View.GONE);
					audio_icon.setImageResource(R.drawable.speaker_shadow_off_selector);

					CameraDetails caminfo = app.getCameraInfo(cameras[position].getId());

					RelativeLayout content_rel_lay = (RelativeLayout) itemView.findViewById(R.id.GridItem);
					content_rel_lay.addView(audio_icon);

					// Icons are appended in creation order. stopAudioAt uses the list index as the
					// cell position, which matches only while every earlier cell also got an icon.
					if (audioIcons != null)
						audioIcons.add(audio_icon);

					if (caminfo != null && caminfo.getAudioInfo() != null) {
						String audioinfo = caminfo.getAudioInfo().toString();
						if (!audioinfo.isEmpty()) {
							audio_icon.setVisibility(View.VISIBLE);
							// A tap hands this camera's audio source to the adapter before it enables audio.
							audio_icon.setCallbackContext(new AudioIconCallback() {
								@Override
								public boolean canEnable() {
									// The previous source moves to lastMessage and this camera's
									// to lastState, so canEnable can tell a switch between cameras
									// from a first start.
									lastMessage = lastState;
									lastState = audioinfo;
									return GridAdapter.this.canEnable();
								}

								@Override
								public boolean canDisable() {
									return GridAdapter.this.canDisable();
								}
							});
						}
					}


				}

				// In auto-hide mode the texture view shows the stream. The StreamSwitcher wraps
				// both views, and the surface listener receives it together with the shared
				// GridBalancer.
				if (app.isPlaybackAutoHide()) {
					imageView.setVisibility(View.GONE);
					textureView.setVisibility(View.VISIBLE);
					textureView.setpBar(progressBar);
					StreamSwitcher streamCell = new StreamSwitcher();
					streamCell.setImageView(imageView);
					streamCell.setTextureView(textureView);
					streamCell.setActivity(activity);
					imageView.setViews(activity,
							(ImageView) itemView.findViewById(R.id.grid_item_motion),
							(ImageView) itemView.findViewById(R.id.grid_item_recording),
							progressBar, textView);
					/**
					 *   Attaching the views to the textureView
					 */
					textureView.setViews(activity,
							(ImageView) itemView.findViewById(R.id.grid_item_motion),
							(ImageView) itemView.findViewById(R.id.grid_item_recording),
							progressBar, textView);
					itemView.setTag(new CellHolder(position, streamCell, progressBar, textView));
					textureView.setSurfaceTextureListener(new SurfaceReadyListener(streamCell, segmentedPlayer));

				} else {
					// In the other mode the holder keeps the image view itself, so getDisplayView
					// returns it.
					imageView.setVisibility(View.VISIBLE);
					textureView.setVisibility(View.GONE);
					imageView.setViews(activity,
							(ImageView) itemView.findViewById(R.id.grid_item_motion),
							(ImageView) itemView.findViewById(R.id.grid_item_recording),
							progressBar, textView);

					itemView.setTag(new CellHolder(position, imageView, progressBar, textView));
				}
			}
			return itemView;
		}


		/**
		 * Out-of-range positions and icons already off are ignored. Pausing the shared controller
		 * silences every camera, not just this one.
		 */
		public void stopAudioAt(int position) {
			if (audioIcons.size() > position) {
				if (audioIcons.get(position).getAudioState()) {
					if (app != null) {
						app.setSessionToken("");
					}
					if (audioController != null) audioController.pause();
					audioIcons.get(position).setAudioStateExplicitly(false);
				}
			}
		}

		public void stopAudioFrom(int startAt) {
			for (int i = startAt; i < audioIcons.size(); i++) {
				stopAudioAt(i);
			}
		}

		/**
		 * Releases the shared controller rather than pausing it; the field is cleared and a new
		 * controller is created on the next enable, so icons left on are turned off.
		 */
		public void pauseAudio() {
			if (audioController != null) {
				audioController.release();
				audioController = null;
			}
			for (AudioIcon icon : audioIcons) {
				if (icon.getAudioState())
					icon.setAudioStateExplicitly(false);
			}
		}

		@Override
		public int getCount() {
			// For example, 3 cameras in portrait give 3 + 5 = 8 cells.
			return (cameraCount + emptyCellCount);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only positions with camera info are clickable: with 3 cameras, positions 0 to 2;
			// with cameras null, none.
			return cameras != null && position <= cameras.length - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// In auto-hide mode positions above 6 get a blank view, matching the at most 6 cells
			// loadItems builds when cameras is null.
			if (app.isPlaybackAutoHide() && position > 6) {
				return new View(context);
			}
			// A cached cell gets the current cell size on every bind, so a layout change takes
			// effect. While paused, camera positions fall through to a placeholder.
			if (cellViews != null && cellViews.length > position) {
				View view = cellViews[position];
				if (view != null && !paused) {
					onCellBound(position);
					view.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
					return view;
				}
			}
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// index among the empty cells, shifted on odd portrait rows to alternate the placeholder images
			int emptyIndex = position - cellViews.length;
			// In portrait with 3 cameras, positions 3 to 7 give indexes 1, 1, 2, 4, 5. Even
			// indexes (positions 5 and 6) show the session thumbnail and the others show the logo;
			// a null thumbnail always gives the logo.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (((position / 2) & 1) != 0))
				emptyIndex++;

			if (emptyBitmap != null && (emptyIndex & 1) == 0) {
				imageView.setImageBitmap(emptyBitmap);
			} else {
				imageView.setImageResource(R.drawable.ico_empty_cell_logo);
			}
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			imageView.setClickable(false);
			imageView.setEnabled(false);
			return imageView;
		}

		/**
		 * In auto-hide mode at most min(cameras length, or 6 when null, cameraCount) cells are
		 * built. Slots left null are drawn as placeholders by getView.
		 */
		public void loadItems() {
			if (app.isPlaybackAutoHide()) {
				int count = cameras == null ? 6 : cameras.length;
				for (int p = 0; p < count && p < cameraCount; p++) {
					cellViews[p] = createItemView(p);
				}
			} else {
				for (int p = 0; p < cameraCount; p++) {
					cellViews[p] = createItemView(p);
				}
			}

			notifyDataSetChanged();
			// The progress dialog closes as soon as the cells exist, possibly before loadCameras
			// finishes.
			ProgressDialog dialog = progressDialog;
			progressDialog = null;
			if (dialog != null) {
				dialog.dismiss();
			}
		}


		/**
		 * The controller is recreated here if pauseAudio released it. If the source changed and a
		 * previous one exists, as with a tap on A then B, a ready stream switches to B. The first
		 * tap finds lastMessage empty, so it sets the source and resumes. Returns false when the
		 * controller is not ready.
		 */
		@Override
		public boolean canEnable() {
			if (audioController == null) {
				audioController = new ExoAudioPlayer(null, this);
			}
			if (!lastState.equals(lastMessage) && !lastMessage.equals("")) {
				if (audioController.isReady()) {
					audioController.updateAudioStream(lastState);
					return true;
				}

			} else {
				audioController.setAudioSource(lastState);
				if (audioController.isReady()) {
					audioController.resume();
					return true;
				}
			}
			return false;
		}


		@Override
		public void onError(final String message) {
			// The session token is cleared even when the fragment is already detached; only the UI
			// update is skipped then.
			app.setSessionToken((String) null);

			if (BaseVideoFragment.this.context == null)
				return;

			BaseVideoFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Icons whose content description marks the disabled state are left as they
					// are.
					for (AudioIcon icon : audioIcons) {
						if (!icon.getContentDescription().equals("audio_icon_disabled_state")) {
							icon.setAudioStateExplicitly(false);
						}
					}
					if (message != null)
						Toast.makeText(app.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			});
		}


		@Override
		public boolean canDisable() {
			// Stops fully, not just a pause, and clears the session token; returns false when
			// there is no ready controller.
			if (audioController != null && audioController.isReady()) {
				audioController.stop();
				app.setSessionToken("");
				return true;
			}
			return false;
		}

	}


	/**
	 * Set as the tag of each cell view. The first constructor is used for placeholder and
	 * image-view cells, the second for auto-hide stream cells. Once hide clears visible, nothing
	 * here sets it back.
	 */
	protected class CellHolder {
		private int position = 0;
		private VideoImageView imageView = null;
		private VideoTextureView textureView = null;
		private TextView titleView = null;
		private ProgressBar progressBar = null;
		private Lock lock = new ReentrantLock();
		private Lock stateLock = new ReentrantLock();
		private boolean visible = true;
		private StreamSwitcher segmentedCell = null;

		public CellHolder(int position, VideoImageView imageView, ProgressBar progressBar, TextView titleView) {
			this.position = position;
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.titleView = titleView;
		}

		public CellHolder(int position, StreamSwitcher segmentedCell, ProgressBar progressBar, TextView titleView) {
			this.position = position;
			this.segmentedCell = segmentedCell;
			this.progressBar = progressBar;
			this.titleView = titleView;
		}


		public int getPosition() {

			return position;
		}

		/**
		 * Chooses by the current auto-hide setting, so it requires the same setting the cell was
		 * built with; the holder for the other mode has no segmentedCell or no image view.
		 */
		public View getDisplayView() {
			if (app.isPlaybackAutoHide()) {
				return segmentedCell.getTextureView();
			} else {
				return imageView;
			}
		}

		public StreamSwitcher getSegmentedCell() {
			return segmentedCell;
		}

		public TextView getTitleView() {
			return titleView;
		}

		public Lock getLock() {
			return lock;
		}

		public boolean isVisible() {
			return visible;
		}

		protected void hide() {
			this.visible = false;
		}


		public void setProgressVisible(final boolean show) {
			// Image-view cells at position 0 never change their progress bar here. The update is
			// posted to the UI thread, so worker threads may call this while the fragment is
			// attached.
			if (position == 0 && imageView != null) return;
			if (getContext() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar != null) {
						progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				}
			});

		}

	}


}
