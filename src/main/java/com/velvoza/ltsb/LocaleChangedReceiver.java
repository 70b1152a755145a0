/*
 * On a system locale change, restarts the app at once if the application reports a current
 * activity. Otherwise it only records a "NeedsReset" flag in private preferences for later
 * handling.
 */
package com.velvoza.ltsb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocaleChangedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive( Context context, Intent intent )
    {
        if( intent.getAction().compareTo( Intent.ACTION_LOCALE_CHANGED ) == 0)
        {
            // The cast assumes the application object is a MainApplication and throws
            // ClassCastException otherwise.
            MainApplication application = (MainApplication) context.getApplicationContext();
            if(  application != null && application.getCurrentActivity() != null )
            {
                application.restartApp(context);
            }
            else {
                // only store a flag that a reset is needed
                Context applicationContext = context;
                SharedPreferences prefs = applicationContext.getSharedPreferences( "XProtectMobile_Preferences", Context.MODE_PRIVATE );
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean( "NeedsReset", true );

                // apply writes the flag in the background, so onReceive returns without waiting
                // for the disk.
                ed.apply();
            }
        }
    }
}
