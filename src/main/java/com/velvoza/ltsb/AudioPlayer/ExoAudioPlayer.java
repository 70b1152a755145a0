/*
 * Plays a server-provided audio stream with ExoPlayer and reports failures to a weakly held error
 * listener. play and resume fetch a stream URL from the application on a background thread and
 * prepare the player with it. updateAudioStream first asks the server to stop the current stream,
 * then fetches a new one. The volatile ready flag lets only one such worker run at a time: each
 * starts only when ready is true, clears it, and sets it back once its request returns. A
 * three-second timer guards fetching and buffering; when it fires, reportError stops the player
 * and notifies the listener. Once the player has reached ready state and its loading ends, the
 * stream is restarted.
 */
package com.velvoza.ltsb.AudioPlayer;

import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.events.ResponseListener;
import com.velvoza.xpmobilesdk.events.ResultListener;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <b>An implementation of the audio playback using ExoPlayer in order to play the audio from a stream.
 * This implementation can only play the stream, it cannot swap between different video sources and implements some buffering functionality.</b>
 */

public class ExoAudioPlayer implements AudioStreamPlayer
{
    private SimpleExoPlayer player = null;

    private String logTag = "NonSwappableExoPlayerAudioImplementation";

    /**
     * URL of the last fetched stream; the text after its last '/' is sent to the server as the
     * stream id to stop.
     */
    private String streamUrl = null;
    /**
     * Source passed to the fetch calls; while it is null, fetchStream reports a generic error
     * instead of fetching.
     */
    private String audioSource;

    /**
     * Must stay above trackSelectionFactory, which is built from it during field initialisation.
     */
    private com.google.android.exoplayer2.upstream.BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    // Factory used by the track selector
    private TrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);

    // Track selector
    private TrackSelector trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(trackSelectionFactory);

    // Load control variable
    private LoadControl loadControl = null;

    // Buffer configuration
    private BufferConfig bufferConfig;

    /**
     * PLAYING is set once the player reports ready and makes the end of loading restart the
     * stream; updateAudioStream, stop, release and reportError set STOPPED.
     */
    private PlayerState state = PlayerState.NEW;

    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;
    /**
     * Held weakly, so once the listener is collected, errors still stop the player but reach
     * nobody.
     */
    private WeakReference<AudioErrorListener> listener = null;

    private enum PlayerState {
        NEW,
        PLAYING,
        STOPPED
    }

    /**
     * True while no fetch, close or restart worker is pending; volatile because workers on other
     * threads flip it.
     */
    private volatile boolean ready = true;
    /**
     * Set by pause; a fetch that returns while it is set closes the new stream instead of playing
     * it, then clears it.
     */
    private boolean paused = false;
    /**
     * Set by reportError and stop, so a stream that arrives after an error, timeout or stop is not
     * prepared. Each fetch worker clears it when it starts.
     */
    private boolean cancelled = false;

    /**
     * Counts how often loading has ended since the last fetch; from the second end on, each end
     * starts the timeout.
     */
    private int loadingCount = 0;

    private String videoId = null;

    /**
     * A null buffer configuration falls back to a default BufferConfig. Only a weak reference to
     * the listener is kept, so the caller must hold its own reference for errors to be delivered.
     */
    public ExoAudioPlayer(BufferConfig b, AudioErrorListener listener){
        // Create default buffer
        if(b != null){
            this.bufferConfig = b;
        }
        else{
            this.bufferConfig = new BufferConfig();
        }

        this.listener = new WeakReference<AudioErrorListener>(listener);

        // Create the load control from the buffer configuration
        loadControl = new DefaultLoadControl( new DefaultAllocator(true,1),
                this.bufferConfig.getMinBufferMs(), // Min buffer ms
                this.bufferConfig.getMaxBufferMs(), // Max buffer ms
                this.bufferConfig.getBufferForPlaybackMs(), // Amount of buffer ms to play before playback start
                this.bufferConfig.getBufferForPlaybackAfterRebufferMs()); // Amount of buffer ms after re-buffering

        // Kills the player if it exists
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }

        // Create the player
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(MainApplication.getAppContext()),
                trackSelector,
                this.loadControl);

        // Player event callbacks
        player.addListener(new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                LogHelper.logDebug(logTag, "onTimelineChanged");
            }

            @Override
            public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                LogHelper.logDebug(logTag, "onTracksChanged");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                LogHelper.logDebug(logTag, "onLoadingChanged - is loading : "+isLoading);

                // Loading that ends after the player reached ready state makes updateAudioStream
                // fetch a fresh stream; updateAudioStream sets STOPPED, so later end events do not
                // restart again until the player is ready once more.
                if(state == PlayerState.PLAYING && !isLoading)
                {
                    updateAudioStream(audioSource);
                }

                if(!isLoading){
                    // Example: after fetchStream resets the count to 0, the first end of loading
                    // makes it 1 and starts nothing; the second makes it 2 and starts the
                    // three-second timer.
                    loadingCount++;
                    if(loadingCount > 1){
                        startTimeoutTimer();
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                LogHelper.logDebug(logTag, "onPlayerStateChanged");
                LogHelper.logDebug(logTag, "onPlayerStateChanged - playWhenReady: "+playWhenReady);
                LogHelper.logDebug(logTag, "onPlayerStateChanged - playbackState: "+playbackState);

                // Stop the timer if we are not buffering (state 2)
                if(playbackState != 2)
                {
                    // Any state other than buffering, including ready, ended and idle, cancels the
                    // timeout; buffering restarts its three-second countdown.
                    cancelTimeoutTimer();
                }
                else
                {
                    startTimeoutTimer();
                }

                // 3 is Player.STATE_READY; PLAYING arms the restart in onLoadingChanged.
                if(playbackState == 3)
                {
                    state = PlayerState.PLAYING; // set ready state
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                LogHelper.logDebug(logTag, "onRepeatModeChanged");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Player errors are logged and reported through reportError, unless the end of
                // loading has already started a restart (ready false), which has its own timeout.
                LogHelper.logDebug(logTag, "onPlayerError");
                if (ready) {
                    reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
                }
            }

            @Override
            public void onPositionDiscontinuity() {
                LogHelper.logDebug(logTag, "onPositionDiscontinuity");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                LogHelper.logDebug(logTag, "onPlaybackParametersChanged");
            }
        });
    }

    @Override
    public void updateAudioStream(final String source)
    {

        LogHelper.logDebug(logTag,"updateAudioStream called");
        // The URL is read before the worker starts, so the server stream that gets stopped is the
        // one current at this call.
        final String url = streamUrl;
        // Setting STOPPED first keeps further end-of-loading events from calling this method again
        // while the restart runs.
        state = PlayerState.STOPPED;
        paused = false;

        // While another worker is pending, the call is dropped entirely and no timer is started.
        if (ready)
        {
            // The timer covers the server stop: unless restartPlayback reaches fetchStream, which
            // restarts the timer, within three seconds, a network error is reported.
            startTimeoutTimer();
            ready = false;

            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run() {
                    if (url != null) {
                        // Example: a URL ending in '/abc' gives the id 'abc'; a URL without '/'
                        // gives the whole URL, and one ending in '/' gives an empty id, which
                        // skips the stop.
                        String streamId = url.substring(url.lastIndexOf("/") + 1);
                        if (streamId != null && !streamId.isEmpty()) {
                            if (MainApplication.communicationChannel != null) {

                                MainApplication.communicationChannel.stopStream(streamId, new ResultListener() {
                                    @Override
                                    public void onResult(CameraCommands result) {
                                        LogHelper.logDebug(logTag, "Successfully stopped stream");

                                        // Both the success and the failure callback continue with
                                        // restartPlayback, so a failed stop still leads to a new
                                        // stream.
                                        restartPlayback(source);
                                    }
                                }, new ResponseListener() {
                                    @Override
                                    public void onResponse(CameraCommands result) {

                                        if (result == null || result.getErrorMessage() == null) {
                                            LogHelper.logError(logTag, "Failed at stopping stream with unknown error");
                                        } else {
                                            LogHelper.logError(logTag, "Failed at stopping stream:" + result.getErrorMessage());
                                        }

                                        restartPlayback(source);
                                    }
                                });
                            } else {
                                restartPlayback(source);
                            }
                        } else {
                            // If there is no stream ID we can safely start the audio stream
                            restartPlayback(source);
                        }
                    } else
                        restartPlayback(source);
                }
            });
            t.start();
        }
    }

    @Override
    public void stop(){
        // Cancels the pending timeout
        cancelTimeoutTimer();
        // A stream arriving from a pending fetch is not prepared
        cancelled = true;
        // Close the stream in the background
        closeStream();
        // Set player state
        state = PlayerState.STOPPED;
        // Stopping the player
        player.stop();
    }

    @Override
    public void resume()
    {
        LogHelper.logDebug(logTag,"Resume audio called");
        paused = false;
        // Clearing videoId makes fetchStream call getAudio instead of getPlaybackAudio.
        videoId = null;
        fetchStream();
    }

    @Override
    public void play(String mediaPlaybackId){

        LogHelper.logDebug(logTag,"Resume playback audio called");
        paused = false;

        // A null id is reported as a network error and nothing is fetched.
        if(mediaPlaybackId != null){
            videoId = mediaPlaybackId;
            fetchStream();
        }
        else {
            LogHelper.logError(logTag,"Resume playback audio called without video ID!");
            reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
        }
    }

    @Override
    public void setAudioSource(String source)
    {
        this.audioSource = source;
    }

    @Override
    public void pause(){
        // The stream is stopped and the status set to paused, so resuming must start fetching the audio stream again
        paused = true;
        // stop closes the server stream only when no worker is pending; a fetch already in flight
        // instead sees paused and closes the stream it receives.
        this.stop();
        return;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void release() {
        // ready is forced true so closeStream runs even if a worker is pending; after
        // player.release the ExoPlayer instance cannot be used again, so this object is finished.
        state = PlayerState.STOPPED;
        ready = true;
        cancelTimeoutTimer();
        closeStream();
        player.release();
    }

    /**
     * Restarts the playback of the audio stream with the given source.
     */
    private void restartPlayback(String source){
        // ready must be true before resume, because fetchStream starts its worker only when ready
        // is set.
        ready = true;
        setAudioSource(source);
        resume();
    }

    /**
     * Fetch a new stream URL and start the playback.
     */
    private void fetchStream()
    {
        // The timer starts before any check, so even a call dropped because a worker is pending is
        // reported as a network error three seconds later unless the timer is cancelled first.
        startTimeoutTimer();
        LogHelper.logDebug(logTag,"getAudioStream called");

        loadingCount = 0;

        if(audioSource == null) {
            LogHelper.logError(logTag,"AudioSource not found");
            reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
            return;
        }

        // The source is copied so the worker uses the value from this call even if setAudioSource
        // runs meanwhile.
        final String source = audioSource;

        if (ready)
        {
            ready = false;
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run() {

                    cancelled = false;

                    CameraCommands audioStream;

                    if(videoId != null){
                        // With a videoId, getPlaybackAudio is asked for that id's audio, otherwise
                        // getAudio for the source; the worker waits for the returned
                        // CameraCommands.
                        audioStream = ((MainApplication) MainApplication.getAppContext()).getPlaybackAudio(source, videoId);
                    }
                    else{
                        audioStream = ((MainApplication) MainApplication.getAppContext()).getAudio(source);
                    }

                    // ready is restored as soon as the request returns, before the result is
                    // handled, so the closeStream calls below can start their own worker.
                    ready = true;

                    if (audioStream.getStreamUrl() == null || audioStream.getStreamUrl().isEmpty() || audioStream.getStreamUrl().equals("Error")) { // If no URL was returned we should show an error to the user
                        // 25: insufficient rights
                        if(audioStream.getErrorCode() != 25){
                            reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
                        }
                        else {
                            reportError(MainApplication.getAppContext().getString(R.string.error_text_insufficient_rights));
                        }
                    }
                    else
                    {
                        // The URL is kept even when paused, so closeStream can stop that server
                        // stream.
                        streamUrl = audioStream.getStreamUrl();

                        if(!paused)
                        {
                            LogHelper.logDebug(logTag,streamUrl);

                            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(MainApplication.getAppContext(), com.google.android.exoplayer2.util.Util.getUserAgent(MainApplication.getAppContext(), "MP3 Stream App"));

                            Uri uri = Uri.parse(streamUrl);

                            com.google.android.exoplayer2.source.ExtractorMediaSource mediaSource = new com.google.android.exoplayer2.source.ExtractorMediaSource(uri, dataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory(),null,null);

                            if (!cancelled)
                            {
                                // Prepare the player with the source.
                                LogHelper.logDebug(logTag,"Preparing audio player...");
                                // setPlayWhenReady(true) makes playback begin as soon as enough
                                // audio is buffered, as set by the buffer configuration.
                                player.setPlayWhenReady(true);
                                player.prepare(mediaSource);
                                LogHelper.logDebug(logTag,"Audio player prepared.");
                            }
                            else
                            {
                                LogHelper.logDebug(logTag,"Stream received but audio has been stopped or error has occurred");
                                closeStream();
                            }
                        }
                        else
                        {
                            closeStream();
                            // Clearing paused lets a later resume or play prepare its stream.
                            paused = false;
                        }

                    }
                }
            });
            t.start();
        }
    }

    private void closeStream(){
        LogHelper.logDebug(logTag,"closeAudioStream called");

        final String url = streamUrl;

        // Skipped while any worker is pending; otherwise ready stays false until stopStream
        // answers, or is reset at once when there is no URL, no stream id or no communication
        // channel.
        if (ready)
        {
            ready = false;

            Thread t = new Thread(new Runnable()
            {

                @Override
                public void run() {
                    if(url != null)
                    {

                        String streamId = url.substring(url.lastIndexOf("/")+1);

                        if(streamId != null && !streamId.isEmpty()){

                            if(MainApplication.communicationChannel != null)
                            {
                                MainApplication.communicationChannel.stopStream(streamId, new ResultListener()
                                {
                                    @Override
                                    public void onResult(CameraCommands result) {
                                        ready = true;
                                        LogHelper.logDebug(logTag,"Successfully stopped stream");
                                    }
                                }, new ResponseListener()
                                {
                                    @Override
                                    public void onResponse(CameraCommands result) {
                                        ready = true;
                                        if(result == null || result.getErrorMessage() == null)
                                        {
                                            LogHelper.logError(logTag,"Failed at stopping stream with unknown error");
                                        }
                                        else
                                        {
                                            LogHelper.logError(logTag,"Failed at stopping stream:"+result.getErrorMessage());
                                        }
                                    }
                                });
                            }
                            else {
                                ready = true;
                            }
                        }
                        else {
                            ready = true;
                        }
                    }
                    else {
                        ready = true;
                    }
                }
            });
            t.start();
        }
    }

    private void reportError(String msg){
        state = PlayerState.STOPPED;
        ready = true;
        player.stop();
        cancelled = true;

        // The timeout is cancelled only when a listener is still reachable; otherwise a pending
        // timer can fire and run reportError again.
        if(listener != null && listener.get() != null){
            listener.get().onError(msg);
            this.cancelTimeoutTimer();
        }

    }

    /**
     * Synchronized with cancelTimeoutTimer and cancels any earlier task first, so at most one
     * timeout is pending per player.
     */
    private synchronized void startTimeoutTimer(){

        this.cancelTimeoutTimer();

        timeoutTask = new TimerTask()
        {
            @Override
            public void run(){
                LogHelper.logDebug(logTag,"AudioPlayer has stopped");
                reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
            }
        };

        timeoutTimer = new Timer();

        LogHelper.logDebug(logTag,"Starting the timeout timer");
        // Example: started at time t, the task runs reportError with the network message at t plus
        // 3000 ms unless cancelTimeoutTimer runs first.
        timeoutTimer.schedule(timeoutTask, 3000);

    }

    private synchronized void cancelTimeoutTimer(){

        LogHelper.logDebug(logTag,"Stopping the timeout timer");

        if (timeoutTimer != null)
        {
            // Timer.cancel discards the scheduled task and lets the timer thread end; a task that
            // is already running is not interrupted.
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        if(timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

}
