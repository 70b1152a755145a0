/*
 * Operations an audio stream player offers: set a source, play, pause, stop, restart the stream
 * and release.
 */
package com.velvoza.ltsb.AudioPlayer;

public interface AudioStreamPlayer {

    void updateAudioStream(String audioSource);

    void stop();

    void resume();

    void play(String videoId);

    void setAudioSource(String audioSource);

    void pause();

    boolean isReady();

    void release();
}
