package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.RecordingsHelper;
import com.velvoza.xpmobilesdk.OperationResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the latest recordings of one camera (extra "CameraID"), newest first. "Older" pages back
 * with getRecordingsBefore, "Newer" asks for recordings made after the newest one shown. Picking a
 * recording returns RESULT_OK with its start time as the long extra "Timestamp".
 */
public class RecentHistoryDialog extends LocalizedActivity {
	private static final String TAG = RecentHistoryDialog.class.getSimpleName();

	/**
	 * Number of recordings asked for per page.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * When nothing is listed yet, "Newer" looks this far back.
	 */
	private static final long NEWER_SPAN_MS = 24L * 60 * 60 * 1000;

	private MainApplication app;
	private String cameraId;
	/**
	 * Newest first.
	 */
	private final ArrayList<HistoryEntry> entries = new ArrayList<>();
	private ArrayAdapter<HistoryEntry> adapter;
	private ListView listView;
	private TextView emptyView;
	private View progressView;
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MainApplication) getApplication();
		cameraId = getIntent().getStringExtra("CameraID");
		setContentView(R.layout.recent_history_dialog);
		setTitle(R.string.title_recent_history);

		listView = (ListView) findViewById(R.id.history_list);
		emptyView = (TextView) findViewById(R.id.history_empty);
		progressView = findViewById(R.id.history_progress);

		adapter = new ArrayAdapter<HistoryEntry>(this, android.R.layout.simple_list_item_1, entries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("Timestamp", entries.get(position).getStartTime());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		findViewById(R.id.history_older).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOlder();
			}
		});
		findViewById(R.id.history_newer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNewer();
			}
		});

		setResult(RESULT_CANCELED);
		loadOlder();
	}

	/**
	 * Asks for the page of recordings before the oldest one listed (before now at first).
	 */
	private void loadOlder() {
		if (loading || cameraId == null)
			return;
		setLoading(true);
		final long before = entries.isEmpty() ? System.currentTimeMillis()
				: entries.get(entries.size() - 1).getStartTime() - 1;
		new Thread("Recent history: recordings before " + before) {
			@Override
			public void run() {
				final ArrayList<HistoryEntry> page = new ArrayList<>();
				OperationResult result;
				try {
					result = app.getRecordingsBefore(cameraId, before, PAGE_SIZE, page);
				} catch (Exception e) {
					// getRecordingsBefore needs a connection
					LogHelper.logError(TAG, "Unable to load recordings", e);
					result = new OperationResult(1);
				}
				final OperationResult error = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPageLoaded(error, page);
					}
				});
			}
		}.start();
	}

	/**
	 * Asks for the recordings made after the newest one listed, up to now.
	 */
	private void loadNewer() {
		if (loading || cameraId == null)
			return;
		setLoading(true);
		long now = System.currentTimeMillis();
		long from = entries.isEmpty() ? now - NEWER_SPAN_MS : entries.get(0).getStartTime() + 1;
		// The callback runs on the main thread.
		RecordingsHelper.loadRecordings(app, cameraId, "", from, now, new RecordingsHelper.RecordingsCallback() {
			@Override
			public void onRecordingsLoaded(OperationResult operationResult, ArrayList<HistoryEntry> result) {
				onPageLoaded(operationResult, result);
			}
		});
	}

	private void onPageLoaded(OperationResult error, List<HistoryEntry> page) {
		setLoading(false);
		if (isFinishing())
			return;
		if (error != null) {
			Toast.makeText(this, R.string.error_text_NoConnection, Toast.LENGTH_SHORT).show();
		}
		if (page != null) {
			for (HistoryEntry entry : page) {
				if (!entries.contains(entry))
					entries.add(entry);
			}
		}
		Collections.sort(entries, Collections.reverseOrder());
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
		progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
		findViewById(R.id.history_older).setEnabled(!loading);
		findViewById(R.id.history_newer).setEnabled(!loading);
	}

	/**
	 * One recorded sequence (start and end in ms UTC). Sorted by start, then end.
	 */
	public static class HistoryEntry implements Comparable<HistoryEntry> {
		/**
		 * Zone in which entries are shown; the video activities keep it at the device zone.
		 */
		private static TimeZone displayZone = TimeZone.getDefault();

		private final long startTime;
		private final long endTime;

		public HistoryEntry(Long startTime, Long endTime) {
			this.startTime = startTime != null ? startTime : 0;
			this.endTime = endTime != null ? endTime : this.startTime;
		}

		public static synchronized void setTimeZone(TimeZone zone) {
			if (zone != null)
				displayZone = zone;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		@Override
		public int compareTo(HistoryEntry other) {
			if (startTime != other.startTime)
				return startTime < other.startTime ? -1 : 1;
			if (endTime != other.endTime)
				return endTime < other.endTime ? -1 : 1;
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof HistoryEntry))
				return false;
			HistoryEntry other = (HistoryEntry) o;
			return startTime == other.startTime && endTime == other.endTime;
		}

		@Override
		public int hashCode() {
			return (int) (startTime ^ (startTime >>> 32)) * 31 + (int) (endTime ^ (endTime >>> 32));
		}

		/**
		 * Start date and time, and end time, in the display zone.
		 */
		@Override
		public String toString() {
			TimeZone zone;
			synchronized (HistoryEntry.class) {
				zone = displayZone;
			}
			DateFormat dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			dateTime.setTimeZone(zone);
			DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			time.setTimeZone(zone);
			return dateTime.format(new Date(startTime)) + " - " + time.format(new Date(endTime));
		}
	}
}
