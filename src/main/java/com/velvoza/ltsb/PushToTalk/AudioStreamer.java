/*
 * Captures 16-bit mono microphone audio at 8000 Hz and streams it, chunk by chunk, to the server's
 * audio path for one stream id. The constructor opens a plain or keyed stream transport, depending
 * on whether the session uses https. startRecording opens the recorder and starts a worker that
 * runs recordLoop, which reads a chunk, converts it to bytes and passes it to sendPacket.
 * sendPacket adds a header, sends the packet, reads the status reply and reports failures to the
 * StreamErrorListener before calling stop. stop releases the recorder, closes the transport and
 * asks the communication channel to end the stream; both methods are synchronized on the streamer.
 */
package com.velvoza.ltsb.PushToTalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.xpmobilesdk.communication.AudioResponse;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.communication.KeyedStreamTransport;
import com.velvoza.xpmobilesdk.communication.PlainStreamTransport;
import com.velvoza.xpmobilesdk.communication.StreamTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AudioStreamer - Handling audio streams.
 *
 */

public class AudioStreamer {

    /**
     * Created in startRecording and nulled by stop; recordLoop copies it to a local before each
     * read because stop may clear it from another thread.
     */
    private AudioRecord recorder = null;
    /**
     * Cleared by stop to end recordLoop; PushToTalkIcon reads it to tell whether a stream is live.
     */
    public boolean recording = false;
    /**
     * Zero-filled space placed in front of every audio chunk, so each packet given to
     * prepareHeader is 36 header bytes plus 4096 audio bytes.
     */
    private byte[] header = new byte[36];
    /**
     * Incremented before each packet is prepared, so the first packet carries 1.
     */
    private int sequenceNumber = 0;
    private Communicator sender = null;
    private String streamId = null;
    private StreamTransport connection = null;
    private byte[] packet;
    public static final int sampleFreqHz = 8000;
    /**
     * Samples per read; at 2 bytes per sample a chunk is 4096 bytes, and at 8000 Hz it holds 2048
     * / 8000 = 0.256 s of audio.
     */
    private int chunkSize = 2048;
    private int bytesPerSample = 2;
    private MainApplication app;
    private StreamErrorListener listener; // Handles stream errors which received from callback

    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public AudioStreamer(Context context, String streamId, final StreamErrorListener listener) {
        this.streamId   = streamId;
        this.app = (MainApplication) context.getApplicationContext();
        this.listener = listener;
        // Stream endpoint path, e.g. alias srv and stream abc give /srv/Audio/abc/.
        String communicatorPath = "/" + app.getServerAlias() + "/Audio/" + streamId + "/";
        try {
            if (!app.getSession().isHttps()) {
                connection = new PlainStreamTransport<>(app.getSession().getServerAddress(), app.getSession().getServerPort(), communicatorPath);
            } else {
                connection = new KeyedStreamTransport(app.getSession().getServerAddress(), app.getSession().getServerPort(), communicatorPath, app.getTrustManager());
            }
            ((PlainStreamTransport) connection).setConnectTimeout(3000);
            ((PlainStreamTransport) connection).setReadTimeout(4000);
        }catch(IOException e1) {
            // On failure connection stays null; sendPacket then skips sending and reading status
            // but still numbers the packets.
            e1.printStackTrace();
        }
        sender = new Communicator(streamId);
    }

    public void startRecording() {
        // The internal buffer is chunkSize * bytesPerSample = 4096 bytes, which is exactly one
        // chunk.
        recorder = new AudioRecord (MediaRecorder.AudioSource.MIC, sampleFreqHz, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, chunkSize * bytesPerSample);
        recorder.startRecording();
        recording = true;
        // Capture and network I/O run on this worker, so the UI thread that PushToTalkIcon calls
        // this from is not blocked.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                recordLoop();
            }
        });
        thread.start();
    }

    /**
     * Converts samples to little-endian bytes: 0x1234 gives 0x34, 0x12 and -2 (0xFFFE) gives 0xFE,
     * 0xFF. Each sample is zeroed after conversion, so the reused read buffer starts clean for the
     * next read.
     */
    private byte[] toPcmBytes(short[] input) {
        int index;
        int iterations = input.length;
        byte[] buffer = new byte[iterations * 2];

        for (index = 0; index < iterations; index++) {
            buffer[index*2] = (byte) (input[index] & 0x00FF);
            buffer[(index*2) + 1] = (byte) (input[index] >> 8);
            input[index] = 0;
        }
        return buffer;
    }

    private void recordLoop() {
        short[] buffer = new short[chunkSize];
        try {
            while(recording) {
                AudioRecord rec = recorder;
                if (rec == null) {
                    break;
                }
                rec.read(buffer, 0, buffer.length);
                byte[] audio = toPcmBytes(buffer);
                // The shared out stream is reset after each copy, so each packet holds exactly one
                // chunk.
                out.write(audio, 0, audio.length);
                byte[] data = (byte []) out.toByteArray().clone();
                out.reset();
                sendPacket(data);
            }
        } catch(OutOfMemoryError e){
            stop();
        }
    }

    /**
     * Synchronized with stop, so the transport cannot be closed and nulled during a send or status
     * read; when it calls stop itself, the lock is simply re-entered.
     */
    private synchronized void sendPacket(byte[] packetData) {
        if (packetData == null) {
            return;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(header);
            out.write(packetData);
            packet = out.toByteArray();
            sequenceNumber++;
            if (sender == null) {
                out.close();
                stop();
            }else {
                // The header receives the sequence number and the current wall-clock time in
                // milliseconds.
                sender.prepareHeader(packet, sequenceNumber, System.currentTimeMillis());
                if(connection != null) {
                    // Error on sending
                    if(connection.send(packet) != 0){
                        if(listener != null){
                            listener.onStreamError(-2);
                        }
                        stop();
                    }else { // Send success, read response
                        // The status reply is read before this method returns, so recordLoop reads
                        // no new chunk until then.
                        int statusCode = readStatus(connection.getInputStream());
                        // If error callback
                        if (statusCode != 0) {
                            if (listener != null) {
                                listener.onStreamError(statusCode);
                            }
                            stop();
                        }
                    }
                }
                out.close();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Reads the fixed 40-byte reply header, then any body it announces. Returns 0 when the input
     * is null, the header is short, the flags are zero or an IOException occurs; only a body whose
     * flags include 0x100 yields the server's error code.
     */
    private int readStatus(InputStream inputStm) {
        int status = 0;
        if (inputStm != null) {
            try {
                byte[] responseRaw = new byte[40];
                int got = 0;
                int n;
                // Loops because one read may return fewer bytes than requested.
                while (got < responseRaw.length
                        && (n = inputStm.read(responseRaw, got, responseRaw.length - got)) != -1) {
                    got += n;
                }
                if (got == responseRaw.length) {
                    AudioResponse response;
                    response = new AudioResponse(streamId, responseRaw);
                    short mask = response.getFlags();
                    if (mask != 0) {
                        // The body size is the stated total length minus the header, e.g. a length
                        // of 56 leaves 16 body bytes.
                        int len = response.getLength() - responseRaw.length;
                        if (len < 0) {
                            throw new IOException("Invalid audio response length: " + response.getLength());
                        }
                        byte[] bodyRaw = new byte[len];
                        int offset = 0;
                        // The body is read fully even when it is not parsed, so the next reply
                        // starts at a header boundary.
                        while(offset != bodyRaw.length) {
                            int count = inputStm.read(bodyRaw, offset, bodyRaw.length - offset);
                            if (count == -1) {
                                throw new IOException("Unexpected end of audio response");
                            }
                            offset += count;
                        }
                        if ((mask & 0x100) == 0x100) {
                            response.parseBody(bodyRaw, 0);
                            status = response.getResult().getErrorCode();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Acts only while a recorder exists, so calls from the worker, from error paths or from the UI
     * after the first one do nothing.
     */
    public synchronized void stop() {
        try {
            if(recorder != null) {
                // Cleared first so recordLoop leaves its loop on its next check.
                recording = false;
                recorder.stop();
                recorder.release();
                recorder = null;
                // Should not wait on ui thread, including socket connection
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        if(streamId != null && MainApplication.communicationChannel != null) {
                            MainApplication.communicationChannel.stopAudioStream(streamId , null, null);
                        }
                    }
                });
                thread.start();
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    }
}
