/*
 * An image button that switches between audio-on and audio-off images when tapped, and asks an
 * optional callback whether each switch is allowed. The drawable id stored as the view's tag
 * records which image is shown. onClick reads that tag, not audioOn, to choose the next state, and
 * updateIcon applies it only if the callback agrees. setIconState moves the button between a
 * usable mode and two blocked modes: when disabled, taps do nothing, and with insufficient rights
 * a tap shows a toast. setAudioState obeys the mode, while setAudioStateExplicitly sets the image
 * regardless of mode or callback.
 */
package com.velvoza.ltsb.AudioPlayer;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.velvoza.ltsb.R;
import com.velvoza.ltsb.LogHelper;

public class AudioIcon extends AppCompatImageButton
        implements
        View.OnClickListener
{

    /**
     * Requested audio state; it can differ from the image shown when the callback refuses a
     * switch.
     */
    private boolean audioOn = false;

    /**
     * While null, updateIcon never changes the image, so taps only flip audioOn.
     */
    private AudioIconCallback callbackContext = null;

    private IconState iconState = IconState.ENABLED_STATE;

    public enum IconState
    {
        ENABLED_STATE,
        DISABLED_STATE,
        INSUFFICIENT_RIGHTS_STATE,
    }

    public AudioIcon(Context context)
    {
        super(context);

        super.setOnClickListener(this);
        this.setContentDescription("audio_icon_off_state");
    }

    public AudioIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        super.setOnClickListener(this);
        this.setContentDescription("audio_icon_off_state");
    }

    public AudioIcon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        super.setOnClickListener(this);
    }

    public AudioIconCallback getCallbackContext()
    {
        return callbackContext;
    }

    public void setCallbackContext(AudioIconCallback callbackContext)
    {
        this.callbackContext = callbackContext;
    }

    /**
     * Update the audio icon after the onClick
     */
    public void updateIcon()
    {
        if (audioOn)
        {
            // audioOn is already true here; if the callback refuses, the tag stays on the off
            // image, so the next tap tries to switch on again.
            if (callbackContext != null && callbackContext.canEnable())
            {
                setImageResource(R.drawable.speaker_shadow_on_selector);
                setTag(R.drawable.speaker_shadow_on_selector);
                this.setContentDescription("audio_icon_on_state");
            }
        }
        else
        {
            if (callbackContext != null && callbackContext.canDisable())
            {
                setImageResource(R.drawable.speaker_shadow_off_selector);
                setTag(R.drawable.speaker_shadow_off_selector);
                this.setContentDescription("audio_icon_off_state");
            }
        }

        // Replaces the image's drawable state with one lacking the pressed flag, so the selector
        // draws its non-pressed look.
        setImageState(new int[]{-android.R.attr.state_pressed}, false);
    }

    /**
     * Sets the state of the icon. For example, if it has insufficient rights or it is disabled.
     */
    public void setIconState(IconState iconState)
    {
        // Only ENABLED_STATE resets audioOn and the tag to off.
        this.iconState = iconState;
        switch (iconState)
        {
            case ENABLED_STATE:
                this.setContentDescription("audio_icon_off_state");
                setImageResource(R.drawable.speaker_shadow_off_selector);
                setTag(R.drawable.speaker_shadow_off_selector);
                audioOn = false;
                break;
            case DISABLED_STATE:
                this.setContentDescription("audio_icon_disabled_state");
                setImageResource(R.drawable.ic_audio_disabled);
                break;
            case INSUFFICIENT_RIGHTS_STATE:
                this.setContentDescription("audio_icon_speaker_denied");
                setImageResource(R.drawable.speaker_denied_selector);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (iconState == IconState.ENABLED_STATE)
        {
            // A missing tag counts as off, so the first tap on a fresh icon asks to switch on; any
            // other tag, such as the on image, asks to switch off.
            if (getTag() == null || (Integer) getTag() == R.drawable.speaker_shadow_off_selector) {
                audioOn = true;
            }
            else {
                audioOn = false;
            }
            updateIcon();
        }
        else if (iconState == IconState.INSUFFICIENT_RIGHTS_STATE)
        {
            Toast.makeText(this.getContext(), this.getResources().getString(R.string.audioStreamErrorNoRights), Toast.LENGTH_SHORT).show();
        }
    }

    public void setAudioState(boolean on)
    {
        if (iconState == IconState.ENABLED_STATE)
        {
            audioOn = on;
            updateIcon();
        }
        else
        {
            // Outside the enabled mode the request is dropped and audioOn is forced to false.
            audioOn = false;
            LogHelper.logDebug("Audio Icon","Trying to change the state of the icon but it is disabled so the call is disregarded");
        }
    }

    /**
     * Sets audioOn and the image directly, skipping both the icon mode check and the callback.
     */
    public void setAudioStateExplicitly(boolean on){
        audioOn = on;

        if (audioOn)
        {
            setImageResource(R.drawable.speaker_shadow_on_selector);
            setTag(R.drawable.speaker_shadow_on_selector);
            this.setContentDescription("audio_icon_on_state");
        }
        else
        {
            setImageResource(R.drawable.speaker_shadow_off_selector);
            setTag(R.drawable.speaker_shadow_off_selector);
            this.setContentDescription("audio_icon_off_state");
        }
    }

    public boolean getAudioState() {
        return audioOn;
    }

    public IconState getIconState(){return iconState;}

}
