package com.velvoza.ltsb.ux;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/**
 * Class for the Consent page.
 */
public class ConsentFormActivity extends LocalizedActivity {
    /***
     * The global app. object.
     */
    private MainApplication app = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MainApplication) getApplicationContext();

        setContentView(R.layout.consent_screen);
        // a consent mode of -2 is reset and replaced by -1
        if (app.getAnalyticsMode() == -2) {
            app.resetConsent();
            app.setAnalyticsMode(-1);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ImageView imgView =  (ImageView) findViewById(R.id.welcome_image); // we get the image
        float scaleX = (float) metrics.widthPixels/imgView.getDrawable().getIntrinsicWidth(); // calculates what should be scale X to zoom in
        float scaleY = (float) metrics.heightPixels/imgView.getDrawable().getIntrinsicHeight(); // calculates what should be scale Y to zoom in
        float scale = Math.max(scaleX, scaleY); // get biggest zoom -if the ration of screen and image are different the image will be cropped a little so it fills the whole screen
        // Example: a 1080x1920 screen and a 540x1280 image give scales 2.0 and 1.5; using 2.0
        // draws the image at 1080x2560, so it covers the screen and the lower 640 pixels are cut
        // off.
        Matrix m = new Matrix(); // add the matrix
        m.setScale(scale, scale); // apply calculated zoom
        imgView.setImageMatrix(m); // show

        // show consent message and containing link
        String msgText = getString(R.string.consent_screen_msg).concat(" ").concat(app.getPrivacyLinkHtml());

        TextView consentMsgTV = (TextView) findViewById(R.id.consent_screen_msg);
        consentMsgTV.setText(HtmlCompat.fromHtml(msgText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        consentMsgTV.setMovementMethod(LinkMovementMethod.getInstance());

        // set button listeners - persists the selected option
        View okButton = findViewById(R.id.consent_scr_OK_btn);
        // Each button stores its mode and applies it before closing: 1 for OK, -1 for later, 0 for
        // reject.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(1);
                canEnable();
            }
        });

        View laterButton = findViewById(R.id.consent_scr_later_btn);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(-1);
                canEnable();
            }
        });

        View rejectButton = findViewById(R.id.consent_scr_no_btn);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConsent(0);
                canEnable();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back stores no new mode; it only applies the current one, which is -1 if it was -2 when
        // the screen opened.
        super.onBackPressed();
        app.applyAnalyticsMode();
        canEnable();
    }

    /**
     * Closes the dialog.
     */
    private void canEnable() {
        // The transition override must follow finish() to replace the closing animation; 0 means
        // no enter animation for the screen underneath.
        finish();
        overridePendingTransition(0, R.anim.splash_fadeout);
    }

    /**
     * Saves the consent to preferences.
     *
     * @param mode consent mode
     */
    private void saveConsent(int mode) {
        // Stores the mode first and applies it second; both run before the screen closes.
        app.setAnalyticsMode(mode);
        app.applyAnalyticsMode();
    }
}
