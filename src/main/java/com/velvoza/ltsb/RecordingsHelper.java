/*
 * Fetches a camera's recordings on a background thread and builds a view that paints recorded
 * intervals as bars across a time span. loadRecordings starts a new thread on each call and fills
 * a list through getRecordingsAfter. It then posts the result and the list to the callback through
 * a Handler on the main looper, so the callback always runs on the main thread.
 */
package com.velvoza.ltsb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.velvoza.ltsb.ux.RecentHistoryDialog.HistoryEntry;
import com.velvoza.xpmobilesdk.OperationResult;

import java.util.ArrayList;

public class RecordingsHelper {
	
	public interface RecordingsCallback {
		void onRecordingsLoaded(OperationResult operationResult, ArrayList<HistoryEntry> result);		
	}
	
	public static void loadRecordings(final MainApplication app, final String mResId, final String type, long from, long to, final RecordingsCallback callback) {
		final long start = from;
		// The span is passed on divided by 1000 with integer division, so a difference of 90500
		// becomes 90.
		final long duration = (to - from) / 1000;
		final int maxItems = 300;
		Thread recordsFetcher = new Thread("RecordsFetcher: get recordings for camera "+mResId) {
			@Override
			public void run() {
				final ArrayList<HistoryEntry> recordings = new ArrayList<HistoryEntry>();
				final OperationResult result = app.getRecordingsAfter(mResId, type, start, duration, maxItems, recordings);
				new Handler(app.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onRecordingsLoaded(result, recordings);
					}
				});
			}
		};
		recordsFetcher.start();
	}


	public static View createTimelineView(Context context, final long from, final long to, final ArrayList<HistoryEntry> entries) {
		return new View(context) {
			Paint paint = new Paint();
			@Override
			protected void onDraw(Canvas canvas) {
				// A stroke as thick as the view makes each line, drawn at mid-height, fill the
				// whole height.
				paint.setStrokeWidth(getHeight());
				int alpha = 0xE5;
				int color = 0x00FF0000;
				paint.setColor(((alpha&0xff) << 24) | color);
				long duration = to - from;
				// Span units per pixel: a span of 60000 over 600 pixels gives 100, so an entry
				// starting 30000 after from begins at pixel 300.
				float scale = duration / (float)getWidth();
				for (HistoryEntry e : entries) {
					long start = Math.max(e.getStartTime() - from, 0);
					// An entry starting before from is clamped to x 0 and shortened to its part
					// after from. Its length is also capped at duration minus start.
					long end = Math.min(duration - start, e.getEndTime() - Math.max(e.getStartTime(), from));
					canvas.drawLine(start / scale, getHeight()/2, (start + end) / scale, getHeight()/2, paint);
				}
			}
		};
	}

}
