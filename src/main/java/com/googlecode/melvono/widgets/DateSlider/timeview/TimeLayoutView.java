package com.googlecode.melvono.widgets.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.R;

/**
 * Two stacked TextViews. firstView is added before secondView, so in the vertical layout it sits above.
 */
public class TimeLayoutView extends LinearLayout implements TimeView {
    protected TextView firstView;
    protected TextView secondView;
    protected String timeText;
    protected long startTime, endTime;
    protected boolean selected = false;
    protected boolean outOfBounds = false;
    
    public TimeLayoutView(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
        super(context);
        this.setupView(context, selected, textBottomSize, textTopSize, spacingMult);
    }

    /**
     * textBottomSize sizes firstView, textTopSize sizes secondView, and spacingMult applies only to
     * firstView. Selected cells set selected, which subclasses read.
     */
    protected void setupView(Context context, boolean selected, int textBottomSize, int textTopSize, float spacingMult) {
    	this.setOrientation(VERTICAL);
        
    	firstView = new TextView(context);
    	firstView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        firstView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textBottomSize);
        secondView = new TextView(context);
        secondView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        secondView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textTopSize);
    	
        firstView.setLineSpacing(0, spacingMult);

        
        if(selected) {
        	this.selected = true;
        	firstView.setTypeface(Typeface.DEFAULT_BOLD);
        	firstView.setTextColor(context.getResources().getColor(R.color.pickerSelectedText));
        	secondView.setTypeface(Typeface.DEFAULT_BOLD);
        	secondView.setTextColor(context.getResources().getColor(R.color.pickerSelectedText));
            // Selected cells shrink firstView's top padding as the text grows. For example, size 30 gives
            // 5 - 2 = 3 px; unselected cells keep 5.
            firstView.setPadding(0, 5-(int)(textBottomSize/15.0), 0, 0);
        } else {
        	firstView.setPadding(0, 5, 0, 0);
        	firstView.setTextColor(context.getResources().getColor(R.color.pickerDeselectedText));
        	secondView.setTextColor(context.getResources().getColor(R.color.pickerDeselectedText));
        }
    	
    	this.addView(firstView);
    	this.addView(secondView);
    }

    @Override
    public void setVals(com.googlecode.melvono.widgets.DateSlider.TimeObject value) {
    	// timeText must be assigned before splitTimeText(), because that splits it.
    	timeText = value.text.toString();
    	splitTimeText();
    	startTime = value.startTime;
    	endTime = value.endTime;
    }

    @Override
    public void setVals(TimeView cell) {
    	timeText = cell.getTimeText().toString();
    	splitTimeText();
    	startTime = cell.getStartTime();
    	endTime = cell.getEndTime();
    }

    // Puts the first word of the time text in the lower view and the second in the upper one
    protected void splitTimeText() {
    	// The text must contain a space. "Mon 12" gives "Mon" to firstView and "12" to secondView,
    	// extra words are ignored, and text with no space makes timeStrs[1] throw
    	// ArrayIndexOutOfBoundsException.
    	String[] timeStrs = timeText.split(" ");
        firstView.setText(timeStrs[0]);
        secondView.setText(timeStrs[1]);
    }

    @Override
    public String getTimeText() {
    	return timeText;
    }
    
    @Override
	public long getStartTime() {
		return startTime;
	}
	
    @Override
	public long getEndTime() {
		return endTime;
	}

    @Override
	public boolean isOutOfBounds() {
		return outOfBounds;
	}

    @Override
	public void setOutOfBounds(boolean outOfBounds) {
		this.outOfBounds = outOfBounds;
	}

    
}
