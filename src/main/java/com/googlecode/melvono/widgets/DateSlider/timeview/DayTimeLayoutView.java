package com.googlecode.melvono.widgets.DateSlider.timeview;

import android.content.Context;

import com.velvoza.ltsb.R;

import java.util.Calendar;

/**
 * Flag sunday records whether the end time falls on a Sunday. setSundayColours() or
 * setWeekdayColours() runs only when that flag changes.
 */
public class DayTimeLayoutView extends TimeLayoutView {

    protected boolean sunday = false;

	public DayTimeLayoutView(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
		super(context, selected, textBottomSize, textTopSize, spacingMult);
	}

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.TimeObject val) {
        super.setVals(val);
        
        // The weekday comes from the end time val.endTime, in the labeler's time zone.
        Calendar cal = Calendar.getInstance(com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.getTimeZone());

        cal.setTimeInMillis(val.endTime);

        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !sunday) {
        	sunday = true;
        	setSundayColours();
        } else if(sunday && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
        	sunday = false;
        	setWeekdayColours();
        }

    }

    /**
     * Out-of-bounds cells keep their current colours. Otherwise the colour follows the selected
     * flag.
     */
    protected void setSundayColours() {
        if(outOfBounds)
            return;
    	
    	if(selected) {
    		this.secondView.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
        	this.firstView.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
    	} else {
    		this.secondView.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
        	this.firstView.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
    	}
    }

    protected void setWeekdayColours() {
    	if(outOfBounds)
            return;

    	if(selected) {
    		this.secondView.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
        	this.firstView.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
    	} else {
    		this.secondView.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
        	this.firstView.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
    	}
    }

    @Override
    public void setVals(TimeView cell) {
        super.setVals(cell);
        // cell must be a DayTimeLayoutView, otherwise this throws ClassCastException. The Sunday
        // flag is copied from it rather than recomputed.
        DayTimeLayoutView other = (DayTimeLayoutView) cell;

        if(other.sunday && !sunday) {
        	sunday = true;
        	setSundayColours();
        } else if(sunday && !other.sunday) {
        	sunday = false;
        	setWeekdayColours();
        }

    }
}
