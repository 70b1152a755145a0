/*
 * Mirrors a communicator status onto a message label, two icons and a progress bar, skipping any
 * of them that is null. applyState posts to the UI thread, where it records the state and updates
 * the views. hasStateChanged compares a new status with the last recorded state, which starts at
 * 0.
 */
package com.velvoza.ltsb;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.Communicator;

public class VideoStatusBinder {
	private TextView message;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private ProgressBar progressBar;
	private Activity activity;
	private int state;

	public VideoStatusBinder(TextView message, ImageView leftIcon, ImageView rightIcon, ProgressBar progressBar, Activity activity) {
		this.message = message;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	/**
	 * The state field is written inside the UI runnable, so a check made before that runnable runs
	 * still sees the previous value.
	 */
	public boolean hasStateChanged(Communicator.StatusInfo status) {
		return this.state != status.getState();		
	}

	public void applyState(final Communicator.StatusInfo status) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int state = status.getState();
				VideoStatusBinder.this.state = state;
				// All bits of CONNECTION_LOST must be set; the message then shows and every other
				// view hides.
				if ((state & VideoImageView.CONNECTION_LOST) == VideoImageView.CONNECTION_LOST) {
					if (message != null) {
						message.setText(activity.getString(R.string.error_text_connection_lost));
						message.setVisibility(View.VISIBLE);
						message.bringToFront();
					}
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					if (leftIcon != null)
						leftIcon.setVisibility(View.GONE);
					if (rightIcon != null)
						rightIcon.setVisibility(View.GONE);
				} else {
					// Each icon follows its own bit and the message hides, while the progress bar
					// keeps whatever visibility it had.
					if (message != null) 
						message.setVisibility(View.GONE);
					if (leftIcon != null) {
						if ((state & VideoImageView.LEFT_ICON) == VideoImageView.LEFT_ICON)
							leftIcon.setVisibility(View.VISIBLE);
						else
							leftIcon.setVisibility(View.GONE);
					}
					if (rightIcon != null) {
						if ((state & VideoImageView.RIGHT_ICON) == VideoImageView.RIGHT_ICON)
							rightIcon.setVisibility(View.VISIBLE);
						else
							rightIcon.setVisibility(View.GONE);
					}
				}
			}
		});
	}
}
