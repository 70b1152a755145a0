/*
 * Callback through which an audio player reports a user-facing error message.
 */
package com.velvoza.ltsb.AudioPlayer;

public interface AudioErrorListener {

    public void onError(String error);
}
