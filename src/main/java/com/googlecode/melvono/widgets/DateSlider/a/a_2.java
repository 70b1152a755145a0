package com.googlecode.melvono.widgets.DateSlider.a;

import android.content.Context;

import com.velvoza.ltsb.R;

import java.util.Calendar;

/**
 * Flag a records whether the end time falls on a Sunday. a() or b() runs only when that flag
 * changes.
 */
public class a_2 extends b_2 {

    protected boolean a = false;

	public a_2(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
		super(context, selected, textBottomSize, textTopSize, spacingMult);
	}

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.c val) {
        super.setVals(val);
        
        // The weekday comes from the end time val.c, in the labeler's time zone.
        Calendar cal = Calendar.getInstance(com.googlecode.melvono.widgets.DateSlider.labeler.a_2.getTimeZone());

        cal.setTimeInMillis(val.c);

        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !a) {
        	a = true;
        	a();
        } else if(a && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
        	a = false;
        	b();
        }

    }

    /**
     * Out-of-bounds cells keep their current colours. Otherwise the colour follows the selected
     * flag e.
     */
    protected void a() {
        if(f)
            return;
    	
    	if(e) {
    		this.h.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
        	this.g.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
    	} else {
    		this.h.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
        	this.g.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
    	}
    }

    protected void b() {
    	if(f)
            return;

    	if(e) {
    		this.h.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
        	this.g.setTextColor(this.getContext().getResources().getColor(R.color.pickerSelectedText));
    	} else {
    		this.h.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
        	this.g.setTextColor(this.getContext().getResources().getColor(R.color.pickerDeselectedText));
    	}
    }

    @Override
    public void setVals(d cell) {
        super.setVals(cell);
        // cell must be an a_2, otherwise this throws ClassCastException. The Sunday flag is copied
        // from it rather than recomputed.
        a_2 other = (a_2) cell;

        if(other.a && !a) {
        	a = true;
        	a();
        } else if(a && !other.a) {
        	a = false;
        	b();
        }

    }
}
