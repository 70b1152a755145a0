package com.googlecode.melvono.widgets.DateSlider.a;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.R;

/**
 * Two stacked TextViews. g is added before h, so in the vertical layout g sits above h.
 */
public class b_2 extends LinearLayout implements d {
    protected TextView g;
    protected TextView h;
    protected String d;
    protected long c, b;
    protected boolean e = false;
    protected boolean f = false;
    
    public b_2(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
        super(context);
        this.a(context, selected, textBottomSize, textTopSize, spacingMult);
    }

    /**
     * textBottomSize sizes g, textTopSize sizes h, and spacingMult applies only to g. Selected
     * cells set e, which subclasses read.
     */
    protected void a(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
    	this.setOrientation(VERTICAL);
        
    	g = new TextView(context);
    	g.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        g.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textBottomSize);
        h = new TextView(context);
        h.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        h.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textTopSize);
    	
        g.setLineSpacing(0, spacingMult);

        
        if(selected) {
        	this.e = true;
        	g.setTypeface(Typeface.DEFAULT_BOLD);
        	g.setTextColor(context.getResources().getColor(R.color.pickerSelectedText));
        	h.setTypeface(Typeface.DEFAULT_BOLD);
        	h.setTextColor(context.getResources().getColor(R.color.pickerSelectedText));
            // Selected cells shrink g's top padding as the text grows. For example, size 30 gives
            // 5 - 2 = 3 px; unselected cells keep 5.
            g.setPadding(0, 5-(int)(textBottomSize/15.0), 0, 0);
        } else {
        	g.setPadding(0, 5, 0, 0);
        	g.setTextColor(context.getResources().getColor(R.color.pickerDeselectedText));
        	h.setTextColor(context.getResources().getColor(R.color.pickerDeselectedText));
        }
    	
    	this.addView(g);
    	this.addView(h);
    }

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.c value) {
    	// d must be assigned before c(), because c() splits it.
    	d = value.a.toString();
    	c();
    	c = value.b;
    	b = value.c;
    }

    @Override
    public void setVals(d cell) {
    	d = cell.getTimeText().toString();
    	c();
    	c = cell.getStartTime();
    	b = cell.getEndTime();
    }

    // Puts the first word of the time text in the lower view and the second in the upper one
    protected void c() {
    	// The text must contain a space. "Mon 12" gives "Mon" to g and "12" to h, extra words are
    	// ignored, and text with no space makes timeStrs[1] throw ArrayIndexOutOfBoundsException.
    	String[] timeStrs = d.split(" ");
        g.setText(timeStrs[0]);
        h.setText(timeStrs[1]);
    }

    @Override
    public String getTimeText() {
    	return d;
    }
    
    @Override
	public long getStartTime() {
		return c;
	}
	
    @Override
	public long getEndTime() {
		return b;
	}

    @Override
	public boolean d() {
		return f;
	}

    @Override
	public void setOutOfBounds(boolean outOfBounds) {
		this.f = outOfBounds;
	}

    
}
