/*
 * Image button that streams microphone audio to the chosen speaker while it is held. A press that
 * passes the permission, rights, speaker and one-second debounce checks marks the button pressed,
 * and startTalking asks the application for an audio stream on a worker thread. If the reply
 * carries a stream id and the button is still pressed, an AudioStreamer is created and started on
 * the UI thread. Release, cancel, dragging outside the widened touch bounds, hiding the window or
 * a configuration change go through resetState, which stops the stream. The content description
 * holds a ButtonState name and acts as the state that the asynchronous reply and onStreamError
 * read; the button is also its streamer's StreamErrorListener and shows error codes as toasts.
 */
package com.velvoza.ltsb.PushToTalk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.xpmobilesdk.communication.CameraCommands;

/*
*
* PushToTalkIcon is the push-to-talk button that streams microphone audio to a speaker while pressed
* */

public class PushToTalkIcon extends AppCompatImageButton implements View.OnTouchListener, StreamErrorListener {
    /**
     * Every constructor registers the view as its own touch listener and starts in the enabled,
     * unpressed state.
     */
    public PushToTalkIcon(Context context) {
        super(context);
        setOnTouchListener(this);
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
    }

    public PushToTalkIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
    }

    public PushToTalkIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
    }

    /**
     * Empty until setSpeakerID is called; while it is empty, presses never start talking.
     */
    private String speakerId = "";
    private MainApplication app = null;
    /**
     * Replaced for each started stream and not cleared after stop, so callers also test its
     * recording flag.
     */
    private volatile AudioStreamer stream = null;
    private boolean insufficientRightsFlag = false;
    /**
     * Rebuilt on each press in startTalking; it stays null before the first press, so earlier
     * moves never cancel.
     */
    private Rect touchBounds = null;
    private long lastPressTime = 0;

    public void setSpeakerID(String speakerID){
        speakerId = speakerID;
    }

    /**
     * Swaps the icon and the stored state; onTouch checks the flag and refuses presses with a
     * toast.
     */
    public void setInsufficientRightsFlag(boolean insufficientRights){
        insufficientRightsFlag = insufficientRights;
        if (insufficientRightsFlag){
            this.setImageResource(R.drawable.microphone_denied_selector);
            setContentDescription(ButtonState.DENIED.name());
        } else {
            this.setImageResource(R.drawable.microphone);
            setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
        }
    }

    /**
     * Boolean overload that ties View visibility to the enabled and clickable flags, so a hidden
     * button takes no input.
     */
    public void setVisibility(boolean visible){
        if(visible) {
            this.setVisibility(View.VISIBLE);
            this.setEnabled(true);
            this.setClickable(true);
        }else {
            this.setVisibility(View.GONE);
            this.setEnabled(false);
            this.setClickable(false);
        }
    }

    /**
     * Shared by release, cancel, drag-out, window hiding and rotation: restores the idle icon and
     * state, then stops any live stream.
     */
    private void resetState(){
            clearAnimation();
            setImageResource(R.drawable.microphone);
            setContentDescription(ButtonState.ENABLED_UNPRESSED.name());
            stopStream();
    }


    public boolean isStreaming() {
        if(stream != null) {
            return stream.recording;
        }
        return false;
    }

    // Not handle button touch too often
    private boolean isPressTooSoon() {
        // Debounce of 1000 ms on elapsedRealtime: after an accepted press at 5000, one at 5600 is
        // refused without moving lastPressTime, so a press at 6100 is accepted.
        if (SystemClock.elapsedRealtime() - lastPressTime < 1000) {
            return true;
        }
        lastPressTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Before Android 6.0 the permission is taken as granted. On newer versions a missing
     * permission triggers a request (code 125) and the press is dropped; the context must be an
     * Activity for the cast.
     */
    private boolean hasRecordPermission() {
        // In Android 6.0 there are different methods for granting permission
        // When app is installed there is no permission, must be granted on usage
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                return true;
            } else {
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 125);
                return false;
            }
        }
        return true;
    }
    private void startTalking(){
        if(app == null) {
            app = (MainApplication) getContext().getApplicationContext();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The format strings match AudioStreamer's recorder: PCM, 8000 Hz, 16 bits, 1
                // channel.
                final CameraCommands cameraCommands = app.requestAudioStream(speakerId, "Pcm",
                        String.valueOf(AudioStreamer.sampleFreqHz), "16", "1");
                // A null reply does nothing and leaves the pressed state until a release resets
                // it.
                if (cameraCommands != null) {
                    if(!cameraCommands.getResult().equalsIgnoreCase("Error")) {
                        final String streamId = (String)cameraCommands.getOutputParams().get("StreamId");
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Starts only if the content description still holds the pressed
                                // state name, so a release before the reply arrives does not start
                                // streaming.
                                if (getContentDescription() == ButtonState.ENABLED_PRESSED.name()) {
                                    startStream(streamId);
                                    setImageResource(R.drawable.microphone_pressed_state);
                                    startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_zoom_in));
                                }
                            }
                        });
                    }else {
                        // Server refusals are shown through the same path as stream errors.
                        onStreamError(cameraCommands.getErrorCode());
                    }
                }
            }
        });
        thread.start();
        // Allow button high jump on touch bounds calculation
        touchBounds = new Rect(getLeft(),-(getTop() * 3) ,getRight(),getBottom());
    }

    private void startStream(String streamId){
        // A null or empty id is ignored and no streamer is created.
        if(streamId != null && !streamId.isEmpty()){
                stream = new AudioStreamer(getContext(), streamId, this);
                stream.startRecording();
        }
    }

    private void stopStream() {
        // Guarded so that stopping an idle or finished streamer does nothing.
        if(stream != null && stream.recording) {
            stream.stop();
        }
    }

    // Stop talking when the window is no longer visible
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility !=  View.VISIBLE) {
            if (isStreaming()) {
                resetState();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!hasRecordPermission()){
            return true;
        }
        // Prevent record animation when  rights are missing
        if(insufficientRightsFlag && event.getAction() ==  MotionEvent.ACTION_DOWN){
            Toast.makeText(getContext(), R.string.msg_insufficient_rights_ptt, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Event coordinates are relative to the view, so v.getLeft() and v.getTop() are added
            // to compare them with touchBounds, which is in parent coordinates.
            if (touchBounds != null && !touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                //Cancel click action
                resetState();
                return true;
            }
        }
        // In case of rights issue musn't start talking
        if (speakerId != null && !speakerId.isEmpty() && !insufficientRightsFlag) {
            // Setting talking icon pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isPressTooSoon()) {
                    return true;
                }
                // A press while the current stream is still recording is ignored.
                if (stream != null && stream.recording) {
                    return true;
                }
                // Marks the press before the asynchronous request, which checks this state when
                // the reply returns.
                setContentDescription(ButtonState.ENABLED_PRESSED.name());
                startTalking();
            // Cancel talking
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                resetState();
            }
        }
        return  true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reset icon state in case of talking and rotating
        if(getVisibility() == VISIBLE) {
            if (isStreaming()) {
                resetState();
            }
        }
    }

    @Override
    public void onStreamError(final int code) {
        // A one-element array lets the message chosen in the switch be read inside the Runnable.
        final String[] messages = new String[1];
        switch (code){
            case -2:
                messages[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;
            case 54:
                messages[0] = getResources().getString(R.string.msg_general_ptt_error);
                break;
            case 17:
                messages[0] = getResources().getString(R.string.msg_connection_to_recording_server_lost);
                break;
            case 25:
                messages[0] = getResources().getString(R.string.msg_insufficient_rights_ptt);
                break;
            default:
                messages[0] = getResources().getString(R.string.audioStreamErrorNetwork);

        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opaque icon back
                if (getContentDescription().equals(ButtonState.ENABLED_PRESSED.name())) {
                    clearAnimation();
                    setImageResource(R.drawable.microphone);
                }
                Toast.makeText(getContext(), messages[0], Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The names are stored as the view's content description, which serves as its state.
     */
    private enum ButtonState{
        ENABLED_UNPRESSED,
        ENABLED_PRESSED,
        DENIED
    }
}
