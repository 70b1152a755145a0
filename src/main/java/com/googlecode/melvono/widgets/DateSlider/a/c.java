package com.googlecode.melvono.widgets.DateSlider.a;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.velvoza.ltsb.R;

/**
 * Single-TextView cell. The text lives in the view, and getTimeText reads it back.
 */
public class c extends TextView implements d {
    protected boolean c = false;
    /**
     * b holds the start time and a holds the end time.
     */
    protected long b, a;

	public c(Context context, boolean selected, int textSize) {
		super(context);
        this.a(selected, textSize);
	}

	/**
	 * Only selected cells are bold. The colour resource follows the selected flag.
	 */
	protected void a(boolean selected, int textSize) {
        this.setGravity(Gravity.CENTER);
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        
        if(selected) {
        	this.setTypeface(Typeface.DEFAULT_BOLD);
        	this.setTextColor(getContext().getResources().getColor(R.color.pickerSelectedText));
        } else
        	this.setTextColor(getContext().getResources().getColor(R.color.pickerDeselectedText));
    }

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.c value) {
    	this.setText(value.a);
    	this.b = value.b;
    	this.a = value.c;
    }

    @Override
    public void setVals(d cell) {
    	this.setText(cell.getTimeText());
    	this.b = cell.getStartTime();
    	this.a = cell.getEndTime();
    }

    @Override
	public long getStartTime() {
		return this.b;
	}

    @Override
	public long getEndTime() {
		return this.a;
	}

    @Override
	public String getTimeText() {
		// Returns the displayed text, so any setText call also changes the reported time text.
		return this.getText().toString();
	}

    @Override
	public boolean d() {
		return this.c;
	}

    @Override
	public void setOutOfBounds(boolean outOfBounds) {
		this.c = outOfBounds;
	}
}
