package com.velvoza.ltsb.video.segmented;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;

import com.velvoza.ltsb.Callback;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.SegmentDownloader;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.ux.ConnectionBannerController;
import com.velvoza.ltsb.video.VideoTextureView;
import com.velvoza.ltsb.video.player.ForwardPlayerTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the segmented streams of the grid cells. The cells share one download thread and are
 * served in turn: each cell has at most one segment waiting for download, and a newer segment
 * replaces a waiting one, so a slow cell never holds the others back and every cell stays close
 * to live. Downloaded segments are played on the cell's surface (handed over by its
 * SurfaceReadyListener) by a ForwardPlayerTask.
 */
public class GridBalancer {

	private static final String TAG = "GridBalancer";

	private final MainApplication app;
	private final ConnectionBannerController connectionBanner;
	private final Map<StreamSwitcher, Cell> cells = new HashMap<>();
	private ExecutorService downloader = null;

	public GridBalancer(MainApplication app, ConnectionBannerController connectionBanner) {
		this.app = app;
		this.connectionBanner = connectionBanner;
	}

	/** Starts the download thread. */
	public synchronized void start2() {
		if (downloader == null || downloader.isShutdown()) {
			downloader = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Stops downloads and players and deletes the segments not yet played. Segments received
	 * afterwards start the work again.
	 */
	public synchronized void stop() {
		if (downloader != null) {
			downloader.shutdownNow();
			downloader = null;
		}
		for (Cell cell : cells.values()) {
			cell.stop();
		}
	}

	synchronized void attachSurface(StreamSwitcher switcher, SurfaceTexture texture) {
		Cell cell = cellOf(switcher);
		cell.texture = texture;
		cell.startPlayer();
	}

	synchronized void detachSurface(StreamSwitcher switcher) {
		Cell cell = cells.get(switcher);
		if (cell != null) {
			cell.stop();
			cell.texture = null;
		}
	}

	/**
	 * A new segment for a cell. Dropped while the server is not reachable.
	 */
	synchronized void enqueue(StreamSwitcher switcher, VideoClipInfo clip) {
		if (connectionBanner != null && !connectionBanner.isConnectedToServer()) {
			return;
		}
		String baseUrl = getBaseUrl();
		if (baseUrl == null) {
			return;
		}
		start2();
		final Cell cell = cellOf(switcher);
		boolean scheduled = cell.waiting != null;
		cell.waiting = clip;
		cell.baseUrl = baseUrl;
		if (!scheduled) {
			downloader.execute(new Runnable() {
				@Override
				public void run() {
					cell.download();
				}
			});
		}
	}

	private Cell cellOf(StreamSwitcher switcher) {
		Cell cell = cells.get(switcher);
		if (cell == null) {
			cell = new Cell(switcher);
			cells.put(switcher, cell);
		}
		return cell;
	}

	/** Prefix of the segment urls: server base url + alias + "/Video/". */
	private String getBaseUrl() {
		if (app.getSession() == null || app.getSession().getBaseUrl() == null || app.getServerAlias() == null) {
			return null;
		}
		return app.getSession().getBaseUrl() + app.getServerAlias() + "/Video/";
	}

	private static void deleteFile(String name) {
		if (name != null) {
			File file = new File(name);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private class Cell implements Callback<VideoClipInfo> {
		private final StreamSwitcher switcher;
		private final Queue<VideoClipInfo> segments = new ConcurrentLinkedQueue<>();
		private SurfaceTexture texture = null;
		private ForwardPlayerTask player = null;
		/** Newest segment not yet downloaded. */
		private VideoClipInfo waiting = null;
		private String baseUrl = null;
		private final String directory;

		private final Handler handler = new Handler(Looper.getMainLooper()) {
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
					break;
				case ForwardPlayerTask.MSG_SEGMENT_STARTED:
					VideoTextureView view = switcher.getSegmentView();
					ProgressBar progressBar = view != null ? view.getpBar() : null;
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}
		};

		Cell(StreamSwitcher switcher) {
			this.switcher = switcher;
			this.directory = app.getFilesDir().getAbsolutePath() + File.separator + "grid" + File.separator
					+ Integer.toHexString(System.identityHashCode(switcher));
		}

		/** Runs on the download thread. */
		void download() {
			VideoClipInfo clip;
			String url;
			synchronized (GridBalancer.this) {
				clip = waiting;
				url = baseUrl;
				waiting = null;
			}
			if (clip == null || url == null) {
				return;
			}
			new SegmentDownloader(app, clip, app.getTrustManager(), url, directory, this).run();
		}

		@Override
		public void onSuccess(VideoClipInfo segment) {
			synchronized (GridBalancer.this) {
				if (downloader == null) {
					// Stopped meanwhile.
					deleteFile(segment.getName());
					return;
				}
				if (player != null && !player.isFinished()) {
					player.addSegment(segment);
				} else {
					if (texture == null) {
						// No surface: keep only the newest segment so playback resumes near live.
						VideoClipInfo old;
						while ((old = segments.poll()) != null) {
							deleteFile(old.getName());
						}
					}
					segments.add(segment);
					startPlayer();
				}
			}
		}

		@Override
		public void onEmpty() {
			LogHelper.logError(TAG, "Segment download failed");
		}

		@Override
		public void onCancel2() {
		}

		/** Must hold the balancer's lock. */
		void startPlayer() {
			if (texture == null || segments.isEmpty() || (player != null && !player.isFinished())) {
				return;
			}
			try {
				player = new ForwardPlayerTask(segments, new Surface(texture), handler);
				player.play();
			} catch (Exception e) {
				LogHelper.logError(TAG, "Could not start the segment player", e);
			}
		}

		/** Must hold the balancer's lock. */
		void stop() {
			waiting = null;
			if (player != null) {
				player.stop();
				player = null;
			}
			VideoClipInfo clip;
			while ((clip = segments.poll()) != null) {
				deleteFile(clip.getName());
			}
		}
	}
}
