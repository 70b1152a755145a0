package com.velvoza.ltsb.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.Communicator;

import java.util.HashMap;

/**
 * Activity for showing a video from the export file
 *
 */
public class ExportPreviewVideoActivity extends PlaybackActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = ExportPreviewVideoActivity.class.getSimpleName();
    /**
     * Ids for the playback buttons.
     */
    private static final int[] PLAYBACK_BUTTON_IDS = {R.id.button_playForward, R.id.button_playBackward};
    /**
     * The playback button that will trigger a backward action.
     */
    private Button playBackwardButton2 = null;
    /**
     * The playback button that will trigger a forward action.
     */
    private Button playForwardButton2 = null;
    /**
     * Video slider.
     */
    private SeekBar seekBar = null;
    /**
     * Preview start time.
     */
    private long startTime = 0;
    /**
     * Preview end time.
     */
    private long endTime = 0;
    /**
     * Number of milliseconds per percent.
     */
    private double msPerPercent = 0;
    /**
     * The last time when a seek command was sent to server.
     */
    private long lastSeekTime = 0;
    /**
     * Boolean indicating if the recording check for the first received segment is still pending.
     */
    private boolean pendingRecordingCheck = true;

    /**
     * Current progress.
     */
    private int progress = 0;
    /**
     * The state listener that was set before this activity's own one.
     */
    private AbstractVideoActivity.StateListener previousListener = null;

    /**
     * Initialize the activity and the preview.
     *
     * @param savedInstanceState object containing the saved activity's state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.autoHideEnabled = app.isPlaybackAutoHide();
        this.menuId = R.menu.menu_export_preview;
        this.clientTag = "epva";

        Intent intent = getIntent();
        this.startTime = intent.getLongExtra("StartTime", 0);
        this.endTime = intent.getLongExtra("EndTime", 0);
        // A zero StartTime adds no Time parameter; otherwise the stream opens at the start, given
        // as a decimal millisecond string.
        if (startTime > 0) {
            // start the stream at the preview start time
            if (streamParams == null) {
                streamParams = new HashMap<>();
            }
            streamParams.put("Time", Long.toString(startTime));
        }

        // The division is done in double, so the fraction is kept: a span of 12,345 ms gives
        // 123.45.
        this.msPerPercent = (endTime - startTime) / 100.0;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.exportPreview_Title));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (stateListener != null) {
            // Keeps the listener set before this one so states this activity does not handle are
            // forwarded; onPause drops it.
            previousListener = stateListener;
        }
        stateListener = new PlaybackEventListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        previousListener = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupControls(int displayed) {
        // reset the control view, we don't need it
        this.controlsView = null;

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.playbackButtons);

        // Old buttons are removed first; inflate with a root attaches the new ones and returns the
        // root, so controlsView is the button layout and the lookups below find the new buttons.
        buttonLayout.removeAllViews();
        // add the playback buttons
        controlsView = getLayoutInflater().inflate(R.layout.export_preview_buttons, buttonLayout);
        // bind playback buttons
        for (int id : PLAYBACK_BUTTON_IDS) {
            setClickListener(this.controlsView, id);
        }

        this.playBackwardButton2 = (Button) this.findViewById(R.id.button_playBackward);
        this.playForwardButton2 = (Button) this.findViewById(R.id.button_playForward);

        seekBar = (SeekBar) findViewById(R.id.playbackSeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // The override below only sets the play and pause icons to match the current state.
        clearCacheDir();
        // hide the action bar on start if is needed
        this.actionBarShown = false;
        scheduleAutoHide();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupLiveView(int streamType, int cameraType, int audio) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createVideoPlayer() {
    }

    /**
     * Handler for click events.
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Any click restarts the auto-hide timer. Positive speed plays forward, negative backward,
        // 0 pauses; the button of the current direction pauses, the other reverses.
        scheduleAutoHide();
        switch (v.getId()) {
            case R.id.button_playForward:
                if (isPlaying()) {
                    if (isForward()) {
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        setSpeed(0);
                    } else {
                        setSpeed(getPlaySpeed());
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                    }
                } else {
                    // From a pause, forward starts only before endTime, backward only after
                    // startTime.
                    if (this.endTime > getCurrentTime()) {
                        setSpeed(getPlaySpeed());
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                    }
                }
                break;
            case R.id.button_playBackward:
                if (isPlaying()) {
                    if (isForward()) {
                        setSpeed(-getPlaySpeed());
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    } else {
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                        setSpeed(0);
                    }
                } else {
                    // if the current time is after the start time move backwards
                    if (this.startTime < getCurrentTime()) {
                        setSpeed(-getPlaySpeed());
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    }
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearCacheDir() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isPlaying()) {
                    // while playing, the button of the current direction shows pause
                    if (isForward()) {
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                    } else {
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    }
                } else {
                    playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogHelper.logDebug(LOG_TAG, "onConfigurationChanged: goint to " + progress);
        if (progress != seekBar.getProgress()) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFrame(Communicator response) {
        super.onFrame(response);
        // Empty segments return before the recording check, so it stays pending for the next one.
        if (response == null || response.getDataSize() <= 0) {
            // nothing received, do nothing
            return;
        }
        // get the frame size if we don't have it
        if ((this.requestHeight == 0 || this.requestWidth == 0) && response.header != null) {
            // The frame size is taken once, from the first segment with a header.
            this.requestHeight = response.header.getHeight();
            this.requestWidth = response.header.getWidth();
        }

        // if playing adjust time position and progress bar
        if (isPlaying()) {
            long adjustToTime = 0;
            // Playback outside [startTime, endTime] stops and seeks to the nearest bound. 0 means
            // no adjustment, so a bound of 0 never triggers it.
            if (response.getTimeStamp() <= this.startTime) {
                adjustToTime = this.startTime;
            } else if (response.getTimeStamp() >= this.endTime) {
                adjustToTime = this.endTime;
            }

            if (adjustToTime != 0) {
                setSpeed(0);
                // request frame at calculated time
                seek(4, adjustToTime);

                // Update the progress bar.
                updateProgress(adjustToTime);
            }
        } else if (this.pendingRecordingCheck && (response.getTimeStamp() > this.endTime ||
                (response.extension != null && hasDatabaseStarted(response.extension.getFlags())))) {
            // Reached only on the first non-empty segment while not playing, when its timestamp is
            // past endTime or a flag is set; shows the missing-recording dialog.
            updateSpeedLabel();
        }

        if (isPlaying()) {
            // Update progress bar
            updateProgress(response.getTimeStamp());
        }

        clearCacheDir();
        // Cleared after any non-empty segment, so the check runs once.
        this.pendingRecordingCheck = false;
    }

    /**
     * Shows an alert dialog indicating that no recording could be found for this export preview time.
     */
    private void updateSpeedLabel() {
        // Both buttons close the activity; only the positive one sets RESULT_FIRST_USER. The
        // dialog is not cancelable, so one must be chosen.
        final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setResult(RESULT_FIRST_USER);
                }
                finish();
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.exportPreview_MissingTitle).
                setMessage(R.string.exportPreview_MissingMsg).
                setPositiveButton(R.string.download_menu_item, ocl).
                setNegativeButton(R.string.dlgCancelBtn, ocl).
                setCancelable(false);

        // Shown via runOnUiThread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Updates the progress bar.
     *
     * @param timeStamp time of the current position
     */
    private void updateProgress(final long timeStamp) {
        runOnUiThread(new Runnable() {
            public void run() {
                LogHelper.logVerbose(LOG_TAG, "timeStamp: " + timeStamp +
                        ", playbackStartTime: " + startTime + ", duration: " + msPerPercent);

                int progress;
                // Example: start 10,000, end 20,000 gives 100 ms per percent; a timestamp of
                // 15,050 gives 50.
                if (timeStamp <= startTime) {
                    progress = 0;
                } else if (timeStamp >= endTime) {
                    progress = 100;
                } else {
                    progress = (int) ((timeStamp - startTime) / msPerPercent);
                }

                if (progress != seekBar.getProgress()) {
                    LogHelper.logDebug(LOG_TAG, "progress: " + progress);
                    seekBar.setProgress(progress);
                    // Saved so onConfigurationChanged can restore the bar.
                    ExportPreviewVideoActivity.this.progress = progress;
                }
            }
        });
    }

    /**
     * Handler for the progress change.
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            scheduleAutoHide();
            long time = System.currentTimeMillis();
            // User drags closer than 200 ms to the last seek are dropped; the final position of
            // a fast drag is sought when the touch ends.
            if (time - lastSeekTime > 200) {
                lastSeekTime = time;
                this.progress = progress;

                long newTime = 0;
                // set the time to minimum or maximum, sometimes because of rounding the result
                // won't be at the desired end or beginning of the file
                if (progress == 0) {
                    newTime = this.startTime;
                } else if (progress == 100) {
                    newTime = this.endTime;
                } else {
                    // Example: 37% at 100 ms per percent seeks to startTime + 3,700.
                    newTime = (long) (progress * msPerPercent) + startTime;
                }

                if (isPlaying()) {
                    setSpeed(0);
                }
                seek(4, newTime);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() != this.progress) {
            lastSeekTime = 0;
            onProgressChanged(seekBar, seekBar.getProgress(), true);
        }
    }

    /**
     * Class for the playback listeners to events.
     *
     */
    protected class PlaybackEventListener implements AbstractVideoActivity.StateListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStateChanged(int streamState) {
            // Only state 3 with response parameters is handled here, by showing the
            // missing-recording dialog; all others go to the previous listener, if any.
            if (streamState != 3 || responseParams == null) {
                if (previousListener != null) {
                    previousListener.onStateChanged(streamState);
                }
                return;
            }
            Integer errorCode = (Integer) responseParams.get("ErrorCode");
            if (errorCode != null) {
                // The error code is only logged; the dialog appears with or without it.
                LogHelper.logDebug(LOG_TAG, "Server error: " + errorCode);
            }
            updateSpeedLabel();

        }
    }
}
