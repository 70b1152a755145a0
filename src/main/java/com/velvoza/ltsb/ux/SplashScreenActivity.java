/*
 * Shows a full-screen welcome image for two seconds, then finishes with a fade-out animation. The
 * image is scaled to cover the display and rescaled when the orientation changes. While resumed,
 * the activity registers itself as the application's current activity, as the other screens do.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

public class SplashScreenActivity extends AppCompatActivity
{
    private MainApplication mainApp = null;
    /**
     * Last orientation seen; null until onCreate reads it.
     */
    private Integer orientation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mainApp = (MainApplication)getApplicationContext();

        setContentView(R.layout.splash_screen);

        orientation = getResources().getConfiguration().orientation;

        // The finish is posted to the main thread 2000 ms after creation; passing 0 as the enter
        // animation leaves only the splash_fadeout exit animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashScreenActivity.this.finish();
                overridePendingTransition(0, R.anim.splash_fadeout);
            }
        }, 2000);

        scaleWelcomeImage();
    }

    private void scaleWelcomeImage()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        ImageView image =(ImageView) findViewById(R.id.welcome_image);

        // Taking the larger of the width and height ratios makes the image cover the whole screen
        // and crop the other axis. For example, a 1080x1920 screen with a 540x1280 drawable gives
        // max(2.0, 1.5) = 2.0.
        float scale = Math.max((float)displaymetrics.widthPixels/image.getDrawable().getIntrinsicWidth(), (float)displaymetrics.heightPixels/image.getDrawable().getIntrinsicHeight());

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        image.setImageMatrix(matrix);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mainApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        clearCurrentActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        clearCurrentActivity();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The layout is reloaded and rescaled only when the orientation differs from the last one
        // seen, so other configuration changes keep the current views.
        if(orientation == null || orientation.intValue() != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            setContentView(R.layout.splash_screen);
            scaleWelcomeImage();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void clearCurrentActivity()
    {
        if(this.equals(mainApp.getCurrentActivity()))
            mainApp.setCurrentActivity((Activity) null);
    }
}
