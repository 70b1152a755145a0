package com.velvoza.ltsb.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.ltsb.Callback;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.SegmentDownloader;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.VideoStatusBinder;
import com.velvoza.ltsb.video.player.ForwardPlayerTask;
import com.velvoza.ltsb.video.segmented.CustomTextureView;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.events.FrameListener;

import org.json.JSONException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live picture of one camera from a segmented stream (picture in picture, grid cell). As the
 * render target of a LiveStream it receives segment descriptions; with file download enabled it
 * downloads each segment (SegmentDownloader) and plays it on its surface with a
 * {@link ForwardPlayerTask}. In the grid the cell's StreamSwitcher and the GridBalancer do the
 * downloading and playing instead, and this view only shows the status.
 */
public class VideoTextureView extends CustomTextureView implements FrameListener, Callback<VideoClipInfo> {

	private static final String TAG = "VideoTextureView";

	private ProgressBar progressBar = null;
	private VideoStatusBinder statusBinder = null;

	private SizeListener pipCallback = null;
	private SizeListener streamListener = null;

	private boolean handleFileDownload = false;
	private MainApplication app = null;
	private String baseUrl = null;
	private String directory = null;

	private volatile boolean started = false;
	private ExecutorService downloadExecutor = null;
	private ForwardPlayerTask player = null;
	private final Queue<VideoClipInfo> segments = new ConcurrentLinkedQueue<>();
	private VideoClipInfo lastSegment = null;
	private Boolean segmented = null;
	private int videoWidth = 0;
	private int videoHeight = 0;

	/** Receives the messages of the player: deletes played files, follows size changes. */
	private final Handler playerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ForwardPlayerTask.MSG_PLAYBACK_STOPPED:
			case ForwardPlayerTask.MSG_PLAYBACK_STOPPED_ON_ERROR:
			case ForwardPlayerTask.MSG_SEGMENT_PLAYBACK_FINISHED:
			case ForwardPlayerTask.MSG_SEGMENT_SKIPPED:
				if (msg.obj instanceof VideoClipInfo) {
					deleteFile(((VideoClipInfo) msg.obj).getName());
				}
				if (msg.what == ForwardPlayerTask.MSG_PLAYBACK_STOPPED_ON_ERROR) {
					startPlayerIfReady();
				}
				break;
			case ForwardPlayerTask.MSG_SEGMENT_STARTED:
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				break;
			case ForwardPlayerTask.MSG_CAMERA_RESOLUTION_CHANGED:
				if (msg.obj instanceof VideoClipInfo) {
					onVideoSize(((VideoClipInfo) msg.obj).getWidth(), ((VideoClipInfo) msg.obj).getHeight());
				}
				break;
			default:
				break;
			}
		}
	};

	public VideoTextureView(Context context) {
		super(context);
		listenToSurface();
	}

	public VideoTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenToSurface();
	}

	public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		listenToSurface();
	}

	private void listenToSurface() {
		// Used while nobody else (the grid's SurfaceReadyListener) takes the surface.
		setSurfaceTextureListener(new SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				startPlayerIfReady();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				stopPlayer();
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}

	/**
	 * Attaches the overlay views; any of them may be null.
	 */
	public void setViews(Activity activity, ImageView motionView, ImageView recordingView, ProgressBar progressBar,
			TextView messageView) {
		if (progressBar != null) {
			this.progressBar = progressBar;
		}
		this.statusBinder = activity != null
				? new VideoStatusBinder(messageView, motionView, recordingView, progressBar, activity) : null;
	}

	/** Same as {@link #setViews}. */
	public void init(Activity activity, ImageView motionView, ImageView recordingView, ProgressBar progressBar,
			TextView messageView) {
		setViews(activity, motionView, recordingView, progressBar, messageView);
	}

	/** The progress bar hidden once the first segment plays. */
	public void setpBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBar getpBar() {
		return progressBar;
	}

	/** Receives the size of the video whenever it changes. */
	public void setPipCallback(SizeListener callback) {
		this.pipCallback = callback;
	}

	/**
	 * Receives onVideoStreamChanged when the stream switches between segments and JPEG frames (if
	 * the listener is a {@link VideoStreamChangedListener}).
	 */
	public void setVideoStreamChangedListener(SizeListener listener) {
		this.streamListener = listener;
	}

	/** Whether this view downloads and plays the segments itself. */
	public void setHandleFileDownload(boolean handleFileDownload) {
		this.handleFileDownload = handleFileDownload;
	}

	/**
	 * @param app
	 *            supplies the trust manager of the connection
	 * @param baseUrl
	 *            prefix of the segment urls (server base url + alias + "/Video/")
	 * @param directory
	 *            where downloaded segments are stored
	 */
	public void setDownloadSettings(MainApplication app, String baseUrl, String directory) {
		this.app = app;
		this.baseUrl = baseUrl;
		this.directory = directory;
	}

	/** Starts taking segments (again). */
	public synchronized void start() {
		started = true;
		if (downloadExecutor == null || downloadExecutor.isShutdown()) {
			downloadExecutor = Executors.newSingleThreadExecutor();
		}
		startPlayerIfReady();
	}

	/** Stops downloading and playing; queued segment files are deleted. */
	public synchronized void stop() {
		started = false;
		if (downloadExecutor != null) {
			downloadExecutor.shutdownNow();
			downloadExecutor = null;
		}
		stopPlayer();
		VideoClipInfo clip;
		while ((clip = segments.poll()) != null) {
			deleteFile(clip.getName());
		}
		lastSegment = null;
	}

	/**
	 * Ends the view's work for good (until start): stops like stop(); the file being played is
	 * deleted when its player reports the stop.
	 */
	public void release() {
		stop();
		segmented = null;
	}

	@Override
	public void onFrame(Communicator frame) {
		if (frame == null) {
			return;
		}
		boolean isSegmented = "Segmented".equals(frame.getStreamType());
		notifyStreamType(isSegmented);
		if (frame.state != null && statusBinder != null && statusBinder.hasStateChanged(frame.state)) {
			statusBinder.applyState(frame.state);
		}
		if (!isSegmented || frame.getLength() <= 0 || frame.getData() == null) {
			return;
		}
		try {
			VideoClipInfo clip = new VideoClipInfo(new String(frame.getData(), 0, frame.getLength(), "UTF-8"));
			onSegment(clip);
		} catch (UnsupportedEncodingException e) {
			LogHelper.logError(TAG, "UTF-8 not supported", e);
		} catch (JSONException e) {
			LogHelper.logError(TAG, "Could not parse the segment description", e);
		}
	}

	/**
	 * A new segment description: downloaded unless it is a repeat of the last one.
	 */
	private synchronized void onSegment(VideoClipInfo clip) {
		if (clip.equals(lastSegment)) {
			return;
		}
		lastSegment = clip;
		onVideoSize(clip.getWidth(), clip.getHeight());
		if (!handleFileDownload || !started || app == null || baseUrl == null || directory == null
				|| downloadExecutor == null) {
			return;
		}
		downloadExecutor.execute(new SegmentDownloader(getContext(), clip, app.getTrustManager(), baseUrl, directory,
				this));
	}

	@Override
	public void onSuccess(VideoClipInfo segment) {
		if (!started) {
			deleteFile(segment.getName());
			return;
		}
		ForwardPlayerTask current = player;
		if (current != null && !current.isFinished()) {
			current.addSegment(segment);
		} else {
			if (!isAvailable() || getSurfaceTexture() == null) {
				// No surface: keep only the newest segment so playback resumes near live.
				VideoClipInfo old;
				while ((old = segments.poll()) != null) {
					deleteFile(old.getName());
				}
			}
			segments.add(segment);
			post(new Runnable() {
				@Override
				public void run() {
					startPlayerIfReady();
				}
			});
		}
	}

	@Override
	public void onEmpty() {
		LogHelper.logError(TAG, "Segment download failed");
	}

	@Override
	public void onCancel2() {
		LogHelper.logDebug(TAG, "Segment download cancelled");
	}

	/**
	 * Starts a player on the surface when segments are waiting and no player runs.
	 */
	private synchronized void startPlayerIfReady() {
		if (!started || segments.isEmpty() || !isAvailable() || getSurfaceTexture() == null) {
			return;
		}
		if (player != null && !player.isFinished()) {
			return;
		}
		try {
			player = new ForwardPlayerTask(segments, new Surface(getSurfaceTexture()), playerHandler);
			player.play();
		} catch (Exception e) {
			LogHelper.logError(TAG, "Could not start the segment player", e);
		}
	}

	private synchronized void stopPlayer() {
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	private void onVideoSize(final int width, final int height) {
		if (width <= 0 || height <= 0 || (width == videoWidth && height == videoHeight)) {
			return;
		}
		videoWidth = width;
		videoHeight = height;
		if (pipCallback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					pipCallback.onSizeChanged(width, height);
				}
			});
		}
	}

	private void notifyStreamType(boolean isSegmented) {
		Boolean previous = segmented;
		segmented = isSegmented;
		if (streamListener instanceof VideoStreamChangedListener
				&& ((previous != null && previous != isSegmented) || (previous == null && !isSegmented))) {
			// A JPEG stream at the texture view is handed over to the image view.
			((VideoStreamChangedListener) streamListener).onVideoStreamChanged(isSegmented);
		}
	}

	private static void deleteFile(String name) {
		if (name != null) {
			File file = new File(name);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}
