package com.velvoza.ltsb.PushToTalk;

/**
 * Listener which used to react when audio stream fails
 */
public interface StreamErrorListener {

    //Handle different kinds of AudioStream errors
    void onStreamError(int error);
}
