// Stand-in for the DateSlider widget's base dialog (missing from the first commit), written from
// its callers PlaybackActivity and CreateInvestigationActivity (listener, setTime,
// getWindow, setOnDismissListener) and from the cell classes in package timeview.
package com.googlecode.melvono.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.melvono.widgets.DateSlider.timeview.TimeView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog with one row of cells per time unit. The middle cell of every row is the chosen value; a
 * tap on another cell or a horizontal swipe over a row moves the time by whole units of that row.
 * "OK" hands the chosen time to the listener. Labels follow the zone and locale of LabelSettings.
 */
public class DateSlider extends Dialog {

	/** Receives the chosen time when the user confirms. */
	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar date);
	}

	/** Builds the cells of a row. */
	protected interface CellFactory {
		View create(Context context, boolean selected);
	}

	private static final int CELLS_PER_ROW = 5;

	protected final OnDateSetListener onDateSetListener;
	protected final Calendar time;
	private final TextView titleView;
	private final LinearLayout rowContainer;
	private final List<Row> rows = new ArrayList<>();

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		this.onDateSetListener = listener;
		this.time = Calendar.getInstance(com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.getTimeZone(),
				com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.getLocale());
		if (initialTime != null)
			this.time.setTimeInMillis(initialTime.getTimeInMillis());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = dp(8);
		root.setPadding(pad, pad, pad, pad);

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(18);
		titleView.setPadding(0, pad, 0, pad);
		root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		rowContainer = new LinearLayout(context);
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		root.addView(rowContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> cancel());
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			if (onDateSetListener != null)
				onDateSetListener.onDateSet(DateSlider.this, getTime());
			dismiss();
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	/**
	 * Sets the shown time (only its milliseconds are taken).
	 */
	public void setTime(Calendar calendar) {
		if (calendar != null) {
			time.setTimeInMillis(calendar.getTimeInMillis());
			refresh();
		}
	}

	/** A copy of the chosen time, in the labeler's zone. */
	public Calendar getTime() {
		Calendar copy = Calendar.getInstance(time.getTimeZone());
		copy.setTimeInMillis(time.getTimeInMillis());
		return copy;
	}

	/**
	 * Adds a row for one calendar unit (Calendar.DAY_OF_MONTH, HOUR_OF_DAY, MINUTE or SECOND) whose
	 * cells are labelled with the given SimpleDateFormat pattern.
	 */
	protected void addRow(int field, String pattern, CellFactory factory) {
		Row row = new Row(field, pattern, factory);
		rows.add(row);
		rowContainer.addView(row.layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		refresh();
	}

	/** Moves the time by the given number of units of a field and shows it. */
	protected void move(int field, int units) {
		if (units == 0)
			return;
		time.add(field, units);
		refresh();
	}

	protected void refresh() {
		DateFormat titleFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
				com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.getLocale());
		titleFormat.setTimeZone(time.getTimeZone());
		titleView.setText(titleFormat.format(time.getTime()));
		for (Row row : rows)
			row.update();
	}

	private int dp(int value) {
		return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Start of the unit of the field that contains the calendar's time. */
	private static void truncate(Calendar cal, int field) {
		switch (field) {
			case Calendar.YEAR:
				cal.set(Calendar.MONTH, 0);
			case Calendar.MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
			case Calendar.DAY_OF_MONTH:
				cal.set(Calendar.HOUR_OF_DAY, 0);
			case Calendar.HOUR_OF_DAY:
				cal.set(Calendar.MINUTE, 0);
			case Calendar.MINUTE:
				cal.set(Calendar.SECOND, 0);
			default:
				cal.set(Calendar.MILLISECOND, 0);
		}
	}

	private class Row implements View.OnTouchListener {
		final int field;
		final String pattern;
		final LinearLayout layout;
		final View[] cells = new View[CELLS_PER_ROW];
		private float downX;

		Row(int field, String pattern, CellFactory factory) {
			this.field = field;
			this.pattern = pattern;
			layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			for (int i = 0; i < CELLS_PER_ROW; i++) {
				cells[i] = factory.create(getContext(), i == CELLS_PER_ROW / 2);
				cells[i].setTag(i - CELLS_PER_ROW / 2);
				cells[i].setOnTouchListener(this);
				layout.addView(cells[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			}
		}

		void update() {
			SimpleDateFormat format = new SimpleDateFormat(pattern,
					com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.getLocale());
			format.setTimeZone(time.getTimeZone());
			for (View cell : cells) {
				Calendar cal = getTime();
				cal.add(field, (Integer) cell.getTag());
				truncate(cal, field);
				long start = cal.getTimeInMillis();
				cal.add(field, 1);
				long end = cal.getTimeInMillis() - 1;
				((TimeView) cell).setOutOfBounds(false);
				((TimeView) cell).setVals(new TimeObject(format.format(start), start, end));
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					return true;
				case MotionEvent.ACTION_UP:
					float dx = event.getRawX() - downX;
					int cellWidth = Math.max(1, v.getWidth());
					if (Math.abs(dx) < cellWidth / 3f) {
						// a tap selects the tapped cell
						move(field, (Integer) v.getTag());
					} else {
						// dragging to the left shows later units
						move(field, -Math.round(dx / cellWidth));
					}
					return true;
				default:
					return true;
			}
		}
	}
}
