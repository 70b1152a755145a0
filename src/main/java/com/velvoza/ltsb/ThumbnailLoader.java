/*
 * Fetches camera thumbnails through the application object, decodes the Base64 image it returns
 * into a Bitmap, and hands the result to registered listeners on the UI thread. Each request gets
 * a numeric id from a counter; that id is returned to the caller and passed back in the callback
 * so callers can match results. Pending ThumbnailTask objects sit in a synchronized list until
 * they report success or failure, and removeTask then drops them. "Time" requests start their own
 * thread, while "TimeOrAfter" requests queue on a single-thread executor and run one at a time in
 * submission order.
 */
package com.velvoza.ltsb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.velvoza.ltsb.connection.VideoCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	private static final String TAG = "com.velvoza.ltsb.t";

	private Set<ThumbnailListener> listeners = new HashSet<ThumbnailListener>();
	private Activity activity;
	/**
	 * Id handed to the next request; each request method returns the current value and then
	 * increments it, so successive calls yield 0, 1, 2 and so on.
	 */
	private int requestCounter;
	private List<ThumbnailTask> tasks = Collections.synchronizedList(new ArrayList<ThumbnailTask>());
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private MainApplication app = null;
	
	public interface ThumbnailListener {
		public void onLoaded(long id, Bitmap bitmap);
		public void onFailed(long id);
	}
	
	public ThumbnailLoader(Activity activity) {
		this.activity = activity;
		this.app = (MainApplication) activity.getApplication();
	}
	
	/**
	 * shutdownNow interrupts the running task and drops queued ones, but the field stays non-null,
	 * so restart must be called before queued requests run again.
	 */
	public void shutdown() {
		if(executor != null) {
			executor.shutdownNow();
		}
	}
	
	public void restart() {
		executor = Executors.newSingleThreadExecutor();
	}
	
	public long requestThumbnail(String cameraId, long time) {
    	LogHelper.logDebug(TAG,"*** Requesting thumbnail for " + cameraId + " at time: " + time);

    	// Runs on its own thread rather than the executor, so it is unaffected by shutdown.
    	ThumbnailTask task = new ThumbnailTask(requestCounter, cameraId, "Time", time, 5000);
		tasks.add(task);
		task.start();
		
		return requestCounter++;
	}

	public long requestThumbnailAfter(String cameraId, long time, long afterTime, String silhouetteFactor) {
    	LogHelper.logDebug(TAG,"*** Requesting thumbnail for " + cameraId + " at time: " + time);

    	// afterTime becomes the end bound, and the filter routes the fetch to the investigation
    	// variant.
    	ThumbnailTask task = new ThumbnailTask(requestCounter, cameraId, "TimeOrAfter", time, afterTime);
    	task.setFilter(silhouetteFactor);
		tasks.add(task);
		// With the executor shut down, the task is listed but never run, so no callback follows
		// for this id.
		if(!executor.isShutdown()) {
			executor.execute(task);
		}
		
		return requestCounter++;
	}

	/**
	 * Listeners run later on the UI thread, while removeTask runs at once on the worker thread.
	 */
	protected void notifyFailed(final long id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(ThumbnailListener listener : listeners) {
					listener.onFailed(id);
				}
			}
		});
		
		removeTask(id);
	}

	protected void notifyLoaded(final long id, final long timestamp, final Bitmap bitmap) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(ThumbnailListener listener : listeners) {
					listener.onLoaded(id, bitmap);
				}
			}
		});
		
		removeTask(id);
	}
	
	public void addListener(ThumbnailListener listener) {
		listeners.add(listener);
	}
	
	private void removeTask(long id) {
		// Locks the list because iterating a synchronized list needs manual synchronization; only
		// the first task with a matching id is removed.
		synchronized(tasks) {
			for(int x=0; x<tasks.size(); x++) {
				if(tasks.get(x).getRequestId() == id) {
					tasks.remove(x);
					break;
				}
			}
		}
	}
	
    public class ThumbnailTask extends Thread {
    	private volatile VideoCommand source = null;
		private long id;
		private String cameraId;
		private long time;
		private String type;
		private long endTime;
		private String filter;

		public ThumbnailTask(long id, String cameraId, String type, long time, long endTime) {
			super();
			this.id = id;
			this.cameraId = cameraId;
			this.type = type;
			this.time = time;
			this.endTime = endTime;
		}
		
		public void setFilter(String filter) {
			this.filter = filter;
		}

		@Override
		public void run() {
    		// The all-zero camera id gets the alarm output icon instead of a fetched thumbnail
    		if(cameraId.equals("00000000-0000-0000-0000-000000000000")) {
    			Bitmap bitmap = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.alarm_output_icons)).getBitmap();
    			notifyLoaded(id, time, bitmap);
    		} else {
        		final HashMap<String, String> map;
            	if(filter!=null) {
            		map = app.getThumbnailByTimeInInvestigation(cameraId, type, null, null, Long.toString(time), Long.toString(endTime), filter);
            	} else {
            		map = app.getThumbnailByTime(cameraId, type, null, null, Long.toString(time), Long.toString(endTime));
            	}
            	if(map!=null) {
	        		try {
		            	// Flag 0 is Base64.DEFAULT. A NumberFormatException from a bad "Timestamp"
		            	// is also an IllegalArgumentException, so it lands in the same catch and
		            	// reports failure.
		            	byte[] bytes = Base64.decode(map.get("Thumbnail"), 0);
		        		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		        		long timestamp = Long.parseLong(map.get("Timestamp"));
	
		        		notifyLoaded(id, timestamp, bitmap);
	        		} catch(IllegalArgumentException e) {
	        			notifyFailed(id);
	        		}
            	} else {
            		// A null map from the application means the fetch produced nothing, so the
            		// request fails.
            		notifyFailed(id);
            	}
    		}
		}

		public long getRequestId() {
			return id;
		}
    }
}
