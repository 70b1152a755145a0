package com.velvoza.ltsb.ux;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;

/**
 * Welcome screen activity
 */

public class WelcomeScreenActivity extends LocalizedActivity {
	private static final int REQUEST_SHOW_SPLASH_SCREEN = 1;
	private static final int REQUEST_SHOW_CONSENT_FORM = 2;
	private MainApplication application = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (MainApplication) getApplicationContext();

		// Set the view from the XML layout
		setContentView(R.layout.welcome_screen);

		// Set formatted Welcome message
		TextView textMessage = (TextView) findViewById(R.id.welcome_scr_welcome_msg);
		String preText = getResources().getString(R.string.welcome_welcome_msg,
				getResources().getString(R.string.app_name_full));
		SpannableString spannedText = new SpannableString(preText);
		// Set bold style to "Application name"
		spannedText.setSpan(new StyleSpan(Typeface.BOLD), getString(R.string.welcome_welcome_msg).length() - 5, spannedText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(spannedText);
		textMessage.setText(sb);

		Button demoBtn = (Button) findViewById(R.id.btn_open_demo_server);

		// Check if demo server is enabled
		if (!getResources().getBoolean(R.bool.oem_enable_demo_server)) {
			demoBtn.setVisibility(View.GONE);
		}
		else {
			// Set Listener to Demo Server button
			demoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set result to parent activity and return
					setResult(1);
					finish();
				}
			});
			demoBtn.setText(R.string.viewDemo);
		}

		// Set OnClickListener to Set up a server button
		Button setupBtn = (Button) findViewById(R.id.welcome_setup_server);
		setupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set result to parent activity and return
				setResult(2);
				finish();
			}
		});
		// Enable Set up a server button if adding servers is enabled
		if (getResources().getBoolean(R.bool.oem_enable_add_server)) {
			// This is the only place that enables the button. With the flag off it keeps the state
			// the layout gives it.
			setupBtn.setEnabled(true);
		}

		// get display size
		DisplayMetrics metr = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metr);

		// resize welcome image
		ImageView welcome = (ImageView) findViewById(R.id.welcome_image);
		float scaleX = (float) metr.widthPixels / (float) welcome.getDrawable().getIntrinsicWidth();
		float scaleY = (float) metr.heightPixels / (float) welcome.getDrawable().getIntrinsicHeight();
		// The larger factor makes the image cover the whole display in both directions, cropping
		// the overflow. For a 1080x1920 display and a 540x1280 image, scaleX is 2.0 and scaleY is
		// 1.5, so 2.0 is used and the image becomes 1080x2560.
		float scale = Math.max(scaleX, scaleY);
		Matrix matr = new Matrix();
		matr.setScale(scale, scale);
		welcome.setImageMatrix(matr);

		// start splash screen activity if this activity not created from saved instance
		if (savedInstanceState == null)
			startActivityForResult(new Intent(this, SplashScreenActivity.class), REQUEST_SHOW_SPLASH_SCREEN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any splash result code leads here. The consent form's own result is not handled.
		if (requestCode == REQUEST_SHOW_SPLASH_SCREEN) {
			// display Consent form if the analytics mode has no answer yet
			if (application.isConsentFormEnabled()) {
				if (application.getAnalyticsMode() == -1 ||
						application.getAnalyticsMode() == -2) {
					startActivityForResult(new Intent(this, ConsentFormActivity.class), REQUEST_SHOW_CONSENT_FORM);
				}
			}
		}
	}
}
