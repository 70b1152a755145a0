/*
 * A centered picker cell that shows a time label and keeps the start and end times of the range it
 * stands for. The constructor applies the text size and the selected or deselected look once, and
 * that look stays fixed for the life of the cell. Both setVals overloads copy the label and both
 * times into the cell, either from a TimeObject or from another TimeView, so one cell's contents
 * can be moved into another. The outOfBounds flag is only stored here and read back by callers.
 */
package com.googlecode.melvono.widgets.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velvoza.ltsb.R;

public class TimeTextView extends TextView implements TimeView {
    /**
     * False until a caller marks the cell. Nothing in this class changes it on its own.
     */
    protected boolean outOfBounds = false;
    protected long startTime, endTime;

	public TimeTextView(Context context, boolean selected, int textSize) {
		super(context);
        this.setupView(selected, textSize);
	}

	/**
	 * Only the constructor calls this, and textSize is read as dip. A selected cell gets bold text
	 * and the selected color, while any other cell keeps the default typeface with the deselected
	 * color.
	 */
	protected void setupView(boolean selected, int textSize) {
        this.setGravity(Gravity.CENTER);
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        
        if(selected) {
        	this.setTypeface(Typeface.DEFAULT_BOLD);
        	this.setTextColor(getContext().getResources().getColor(R.color.pickerSelectedText));
        } else
        	this.setTextColor(getContext().getResources().getColor(R.color.pickerDeselectedText));
    }

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.TimeObject value) {
    	this.setText(value.text);
    	this.startTime = value.startTime;
    	this.endTime = value.endTime;
    }

    @Override
    public void setVals(TimeView cell) {
    	this.setText(cell.getTimeText());
    	this.startTime = cell.getStartTime();
    	this.endTime = cell.getEndTime();
    }

    @Override
	public long getStartTime() {
		return this.startTime;
	}

    @Override
	public long getEndTime() {
		return this.endTime;
	}

    @Override
	public String getTimeText() {
		return this.getText().toString();
	}

    @Override
	public boolean isOutOfBounds() {
		return this.outOfBounds;
	}

    @Override
	public void setOutOfBounds(boolean outOfBounds) {
		this.outOfBounds = outOfBounds;
	}
}
