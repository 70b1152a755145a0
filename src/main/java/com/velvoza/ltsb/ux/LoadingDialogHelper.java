/*
 * Shares one progress dialog among overlapping tasks by counting requests. The first show creates
 * the dialog, and it is dismissed once hides bring the count back to zero or below.
 */
package com.velvoza.ltsb.ux;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialogHelper
{
	private int activeCount = 0;
    private ProgressDialog dialog = null;
    private Context context = null;
    
    int titleResId;
    int messageResId;
    
    public LoadingDialogHelper(Context ctx, int theTitleResId, int theMessageResId)
    {
        this.context = ctx;
        this.titleResId = theTitleResId;
        this.messageResId = theMessageResId;
    }
    
    public void showDialog()
    {
    	// Example: two shows and one hide leave the count at 1 and the dialog open; the second
    	// hide dismisses it.
    	activeCount++;
    	
        if (dialog == null)
        {
        	String title = context.getString(titleResId);
        	String message = context.getString(messageResId);
            dialog = ProgressDialog.show(context, title, message, true);
        }
    }
    
    public void hideDialog()
    {
    	activeCount--;
    	if(activeCount <= 0) {
	        if (dialog != null)
	        {
	            dialog.dismiss();
	            dialog = null;
	        }
    	}
    }
}
