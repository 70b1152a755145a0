/*
 * Holds the process-wide connection to a video server as an Android Application subclass, together
 * with the user's preferences and the helpers that screens call for video, audio, PTZ, exports,
 * alarms, banners and access control. connect races the server addresses, keeps the winning SDK
 * communicator in the static communicationChannel and the matching ServerClient in ltsbClient,
 * checks the login reply headers, and only then creates the ConnectionSession that later calls
 * read server settings from. requestVideoStream asks the server for a stream, and its reply
 * handler starts a LiveStream thread recorded in videoChannels. Playback, seek and PTZ calls first
 * pass validateVideoConnection, which needs both clients and a running channel for the video id.
 * Most SDK requests hand the reply to listeners that write into one-element arrays, and the method
 * returns whatever the array holds when the SDK call returns.
 */
package com.velvoza.ltsb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velvoza.ltsb.addressbook.ServerInfoFetcher;
import com.velvoza.ltsb.addressbook.ServerConfigResult;
import com.velvoza.ltsb.alarm.Alarm;
import com.velvoza.ltsb.banner.TimelineItem;
import com.velvoza.ltsb.connection.Command;
import com.velvoza.ltsb.connection.ConnectionRacer;
import com.velvoza.ltsb.connection.GlobalSignTrustManager;
import com.velvoza.ltsb.connection.ServerClient;
import com.velvoza.ltsb.pushnotifications.NotificationHelper;
import com.velvoza.ltsb.pushnotifications.NotificationPayload;
import com.velvoza.ltsb.ux.AlarmsFragment.AlarmItem;
import com.velvoza.ltsb.ux.BannerScrollView.BannerData;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.RecentHistoryDialog.HistoryEntry;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.SdkClient;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraCommands.CameraInfo;
import com.velvoza.xpmobilesdk.communication.CameraCommands.OutputDescriptor;
import com.velvoza.xpmobilesdk.communication.CameraCommands.ViewInfo;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.communication.Investigation;
import com.velvoza.xpmobilesdk.communication.LiveStream;
import com.velvoza.xpmobilesdk.communication.ResponseItem;
import com.velvoza.xpmobilesdk.events.ConnectionListener;
import com.velvoza.xpmobilesdk.events.NotificationListener;
import com.velvoza.xpmobilesdk.events.ResponseListener;
import com.velvoza.xpmobilesdk.events.ResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    /**
     * Fallback for the ExportAvi and ExportJpeg capability flags when a stream reply leaves them
     * out, so export stays offered unless the server says otherwise.
     */
    private static final Boolean defaultTrue = Boolean.TRUE;
    /**
     * Set in onCreate before anything else reads it; getAppContext returns null until then.
     */
    private static Context appContext;
    /**
     * Copied from the oem_enabled resource in onCreate; connect and showServerDialog read the
     * resource again rather than this field.
     */
    public static boolean oemEnabled;
    /**
     * Static, so every holder of the class sees the same communicator; null while disconnected,
     * replaced by connect and cleared by disconnect.
     */
    public static SdkClient communicationChannel = null;
    /**
     * The ServerClient from the winning connection; nearly every helper returns null, false or an
     * empty result while it is null.
     */
    private ServerClient ltsbClient = null;
    /**
     * Outcome of the last connect or login: connect and onLoginError set it, connectStream and
     * onLoginResponse clear it, and null after a login means success.
     */
    private OperationResult loginResult;
    /**
     * Host and port are copied from the ServerInfo by connect; audio URLs and video channels are
     * built from them, and connectStream treats a non-null host with a non-zero port as proof of
     * an earlier connect.
     */
    private String host = null;
    private int port = 0;
    /**
     * Maps each video id to its running LiveStream thread; a Hashtable, so single calls are
     * synchronized, but check-then-act sequences are not.
     */
    private Hashtable<String, LiveStream> videoChannels = new Hashtable<String, LiveStream>();
    // This is the frame queue for each videoId
    private Hashtable<String, Queue<Communicator>> frameQueues = new Hashtable<String, Queue<Communicator>>();

    /**
     * The cameras shown on the canvas, set by setCameraInfos and indexed by canvas position in
     * getCameraAt.
     */
    private CameraInfo[] canvasStreams = null;
    /**
     * List searched by findServer, matching on each item's key.
     */
    private List<ResultItem> serverList = null;

    /**
     * Frame rate sent when requestVideoStream gets no explicit rate; loadPreferences replaces it
     * with the stored FPS value.
     */
    private float fps = 8;
    /**
     * Sent as the JPEG resolution parameter of every stream request that is not an upload.
     */
    private int jpegQuality = 73;
    private int imageQuality = 51;
    private boolean bandwidthOptimization = false;
    private boolean bandwidthOptimizationEnabled = true;
    private boolean reserved = true;
    /**
     * Inserted between the external cache path and the file mask, so the mask "cam" reads cache +
     * "/thumbnails/cam.jpg".
     */
    private String thumbnailDirectory = File.separator + "thumbnails" + File.separator;
    private boolean keepAlive = false;
    private Locale locale = null;
    private ConnectionSession session = null;
    private String serverAlias = "";
    /**
     * -2 matches the default that loadPreferences reads back from the AnalyticsMode preference.
     */
    private int analyticsMode = -2;
    private String sessionToken = "";
    private boolean playbackAutoHide = false;
    private boolean pushNotifications = true;
    private boolean hideDemoServer = false;
    private Bitmap currentBitmap = null;
    private boolean downsampling = false;
    /**
     * User preference for segmented streaming; onCreate forces it off on API 18 and below, and
     * isSegmentationAllowed adds the server-side conditions.
     */
    private boolean segmentation = true;
    private BannerData bannerState;
    private boolean hideBanner = false;
    /**
     * Null until loadPreferences runs; addSearchHistoryItem dereferences it, so preferences must
     * be loaded first.
     */
    private ArrayList<String> searchHistory = null;
    /**
     * Cache filled by getAlarmStates under the keys "States" and "Priorities", each present only
     * when the server sent a non-empty list.
     */
    private Map<String, List<Alarm>> alarmStatesAndPriorities = null;
    private Activity currentActivity = null;
    private String lastAlarmId = null;
    private int alarmFilter = 0;
    private Long lastSeekTime = null;
    /**
     * Holds the ordinal of a PtzControlMode value; resolvePtzControlMode may override it per
     * server.
     */
    private int ptzControlMode = 0;
    private int cachedServerCount = 0;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Long getLastSeekTime() {
        return lastSeekTime;
    }

    public void setLastSeekTime(Long lastSeekTime) {
        this.lastSeekTime = lastSeekTime;
    }

    /**
     * Returns static ApplicationContext
     *
     * @return the context
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        // Steps run in order: the segmentation check, the static context, the locale (so getString
        // returns localized text), the server alias, the push UUID, the OEM and push flags, and
        // finally the connectivity receiver.
        super.onCreate();

        //detect if device API version is above 18
        if (isAndroidAboveJellyBean() == false) {
            // disable segmentation feature for older devices
            segmentation = false;
        }

        MainApplication.appContext = getApplicationContext();

        // The same preferences file is read and written by name throughout the class, so every key
        // below lives in one shared store.
        SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        String language = prefs.getString("Language", "auto");

        setLanguage(language);

        serverAlias = getString(R.string.communication_alias);

        // The push UUID is derived once and stored; later launches find it in preferences and skip
        // the whole block, so the value stays stable for the install.
        String uuid = prefs.getString("PushNotifications_APPUUID", null);
        if (uuid == null || uuid.equals("")) {
            // The 16-byte buffer is filled from the ANDROID_ID bytes when that id exists; the
            // buffer length equals the input size used to derive the UUID below.
            byte[] b = new byte[16];
            String id = Settings.Secure.getString(MainApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (id != null) {
                byte[] bID = id.getBytes();

                // Sizes the id to 16 bytes: a 20-byte id keeps its first 16 bytes, a 16-byte id is
                // used as is, and a shorter one is padded.
                if (bID.length != b.length) {
                    if (bID.length > b.length) {
                        System.arraycopy(bID, 0, b, 0, b.length);
                    } else {
                        //Pad with random data
                        System.arraycopy(bID, 0, b, 0, bID.length);
                        // Example: a 10-byte id fills bytes 0 to 9, and bytes 10 to 15 take the
                        // first 6 characters of a random UUID string, so installs with short ids
                        // still get distinct input.
                        String rnd = UUID.randomUUID().toString();
                        System.arraycopy(rnd.getBytes(), 0, b, bID.length, b.length - bID.length);
                    }
                } else {
                    b = bID;
                }
            }
            LogHelper.logDebug(TAG, "UUID: " + UUID.nameUUIDFromBytes(b));
            // nameUUIDFromBytes is a name-based (MD5, version 3) UUID, so equal input bytes always
            // give the same UUID string.
            String deviceUuid = UUID.nameUUIDFromBytes(b).toString();
            prefs.edit().putString("PushNotifications_APPUUID", deviceUuid).commit();
        }

        // pushNotifications starts from the stored user choice, defaulting to enabled;
        // isAutoLoginEnabled combines it with the OEM push switch.
        oemEnabled = getResources().getBoolean(R.bool.oem_enabled);
        pushNotifications = prefs.getBoolean("PushNotifications", true);

        // The connectivity state machine follows the network for the whole process lifetime.
        registerReceiver(new ConnectivityStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the stored locale after a configuration change, since the change can carry
        // the device locale back into the resources; null keeps the locale chosen earlier.
        super.onConfigurationChanged(newConfig);
        applyLocale(null);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void disableAutofill(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private void createVideoChannel(final String videoId, String host, int port, String urlPrefix,
                                    boolean pull, String tag, String streamID) throws IOException {
        if (session == null) {
            throw new IOException("Exception while creating video channel - " +
                    "connection session has been null.");
        }

        LiveStream channel = new LiveStream(videoId,
                host,
                port,
                getServerAlias(),
                urlPrefix,
                pull,
                streamID,
                getFps(),
                session.supportsExtendedResamplingFactor(),
                communicationChannel.getTrustManager(),
                new NotificationListener() {
                    @Override
                    public void onNotification(String eventName, Communicator frame) {
                        queueFrame(eventName, frame);
                    }

                    @Override
                    public void onNotice(String sourceId) {
                        stopVideoChannel(sourceId);
                    }
                });

        channel.setName("VideoChannelThread for " + videoId + tag + '.');
        channel.start();
        videoChannels.put(videoId, channel);
    }

    /**
     * Requests mp3 audio
     */
    public CameraCommands getAudio(String videoId) {
        // Live audio: a null playback controller id keeps the "Live" stream id.
        return requestAudio(videoId, null);
    }

    /**
     * Requests mp3 playback audio
     */
    public CameraCommands getPlaybackAudio(String videoId, String playbackControllerIds) {
        // Playback audio: a non-empty controller id switches the request to the "Playback" stream
        // id and adds the PlaybackControllerId property.
        return requestAudio(videoId, playbackControllerIds);
    }

    /**
     * Returns null when not connected; otherwise the array starts with an empty CameraCommands,
     * which a success replaces with a "Response" command whose result is the audio URL, and a
     * non-null failure replaces with a command carrying the error code.
     */
    private CameraCommands requestAudio(String videoId, String playbackControllerIds) {
        if (communicationChannel == null) {
            return null;
        }

        // A one-element array lets the anonymous listeners store the reply, since they can only
        // capture effectively final locals.
        final CameraCommands[] audioCmds = {new CameraCommands()};
        HashMap<String, String> audioProperties = new HashMap<>();
        audioProperties.put("StreamDataType", "Audio");
        audioProperties.put("AudioEncoding", "Mp3");
        audioProperties.put("StreamHeaders", "NoHeaders");

        String streamId = "Live";
        if (playbackControllerIds != null && !playbackControllerIds.isEmpty()) {
            audioProperties.put("PlaybackControllerId", playbackControllerIds);
            streamId = "Playback";
        }

        LogHelper.logDebug(TAG, "Requesting audio " + videoId);
        communicationChannel.requestAudioStream(videoId,
                audioProperties,
                streamId,
                "Push",
                new ResultListener() {
                    @Override
                    public void onResult(CameraCommands rInfo) {
                        LogHelper.logDebug(TAG, "Requested audio!");
                        HashMap<String, String> mapInfo = rInfo.getOutputParams();
                        String audioId = mapInfo.get("VideoId");
                        // Built from the host and port stored by connect, with the path "/" + alias +
                        // "/Audio/" + the returned id.
                        String path = "/" + getServerAlias() + "/Audio/" + audioId;
                        String protocol = "http";
                        if ((session != null) && session.isHttps()) {
                            protocol = "https";
                        }
                        URL audioURL;
                        try {
                            audioURL = new URL(protocol.toLowerCase(), MainApplication.this.host, MainApplication.this.port, path);
                            // On a MalformedURLException the stack trace is printed and the array
                            // keeps its empty CameraCommands.
                            audioCmds[0] = new CameraCommands("Response", audioURL.toString(), "");
                            LogHelper.logDebug(TAG, "Audio URL: " + audioCmds[0].getResult());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ResponseListener() {
                    @Override
                    public void onResponse(CameraCommands response) {
                        if (response != null) {
                            audioCmds[0] = new CameraCommands(response.getErrorCode());
                        }
                        LogHelper.logDebug(TAG, "Failed to get audio!");
                    }
                });
        return audioCmds[0];
    }

    /**
     * Requests an outgoing (push to talk) audio stream to a speaker in the given PCM format. The
     * reply carries the StreamId the audio packets go to. Returns null when not connected; a
     * missing reply becomes CameraCommands(-1).
     */
    public CameraCommands requestAudioStream(String speakerId, String encoding, String samplingRate,
                                             String bitsPerSample, String channels) {
        if (communicationChannel == null) {
            return null;
        }

        // Starts as null, so the method returns null when neither listener has run by the time
        // requestAudioStream returns.
        final CameraCommands[] result = {null};
        HashMap<String, String> audioProperties = new HashMap<>();
        audioProperties.put("StreamDataType", "Audio");
        audioProperties.put("AudioEncoding", encoding);
        audioProperties.put("SamplingRate", samplingRate);
        audioProperties.put("BitsPerSample", bitsPerSample);
        audioProperties.put("Channels", channels);

        // The format values are passed through as given; "Upload" with "Push" asks for a stream
        // the client sends to rather than receives from.
        communicationChannel.requestAudioStream(speakerId,
                audioProperties,
                "Upload",
                "Push",
                new ResultListener() {
                    @Override
                    public void onResult(CameraCommands rInfo) {
                        result[0] = rInfo;
                    }
                },
                new ResponseListener() {
                    @Override
                    public void onResponse(CameraCommands response) {
                        // A failure without a response object still yields a result, the
                        // error-code command -1, so callers can tell a failure from no reply at
                        // all.
                        result[0] = (response != null) ? response : new CameraCommands(-1);
                    }
                });

        return result[0];
    }

    /**
     * Returns the empty CameraCommands when not connected or when no listener stores a reply; a
     * non-null success or error reply replaces it, so callers inspect its result rather than test
     * for null.
     */
    public CameraCommands requestFrameInfo(final String videoId, final String bVis,
                                           final String bEI, final String bDisp,
                                           final String compressionLevel) {
        final CameraCommands[] cmds = {new CameraCommands()};

        if (communicationChannel == null) {
            return cmds[0];
        }

        communicationChannel.requestFrameInfo(videoId, bVis, bEI, bDisp, compressionLevel, new ResultListener() {
            @Override
            public void onResult(CameraCommands rInfo) {
                if (rInfo != null) {
                    cmds[0] = rInfo;
                }
            }
        }, new ResponseListener() {
            @Override
            public void onResponse(CameraCommands response) {
                if (response != null) {
                    cmds[0] = response;
                }
            }
        });

        return cmds[0];
    }

    /**
     * Asks the server for a video stream and returns the map the reply handlers fill. Returns null
     * when not connected, and a map holding only ErrorCode 2000 when the session says native
     * streaming is required. It reads getSession() without a null check, so a session must exist
     * whenever the channel is set. On success the map carries VideoId, Protocol, sizes and
     * capability flags, and a LiveStream thread has been started for non-upload streams; on an
     * error reply it carries Error and ErrorCode instead.
     */
    public HashMap<String, Object> requestVideoStream(final String videoId, String frameRate,
                                                      HashMap<String, String> imageProperties, final String streamType,
                                                      final boolean pull, final String tag, final boolean segmented) {
        if (MainApplication.communicationChannel == null) {
            return null;
        }

        final HashMap<String, Object> result = new HashMap<>();

        if (getSession().requiresNativeStreaming()) {
            result.put("ErrorCode", 2000);

            return result;
        }

        String receiveID = null;
        String jpegFrameRate = null;
        String jpegResolution = null;

        // For "Upload" the receive mode, frame rate and resolution stay null and are sent as such.
        // Otherwise, with no frame rate given and fps 8, the rate is Float.toString(8f) = "8.0"
        // and the resolution is "73".
        if (!"Upload".equals(streamType)) {
            receiveID = pull ? "Pull" : "Push";
            jpegFrameRate = frameRate != null ? frameRate : Float.toString(fps);
            jpegResolution = Integer.toString(jpegQuality);
        }

        // "Segmented" needs both the caller's request and isSegmentationAllowed; every other case
        // asks for "Transcoded".
        String streamID = (segmented && isSegmentationAllowed()) ? "Segmented" : "Transcoded";

        LogHelper.logDebug(TAG, "Request " + (pull ? "pull" : "push") + " '" + streamType
                + "' video stream for '" + videoId
                + "' with image properties: " + imageProperties + " .");

        MainApplication.communicationChannel.requestVideoStream(videoId,
                jpegFrameRate,
                jpegResolution,
                imageProperties,
                streamType,
                receiveID,
                streamID,
                new ResultListener() {
                    @Override
                    public void onResult(CameraCommands rInfo) {
                        handleVideoResponse(rInfo, result, streamType, pull, tag);
                    }
                },
                new ResponseListener() {
                    @Override
                    public void onResponse(CameraCommands response) {
                        handleVideoError(response, result, videoId);
                    }
                });
        // Empty when neither handler has filled it by the time the SDK call returns.
        return result;
    }

    /**
     * Turns a successful stream reply into entries of the caller's result map. The PTZ, Preset,
     * Playback and Sequences flags become true for "Yes", false for any other value and null when
     * missing, while missing export flags default to true. A reply whose result is "Error" adds
     * nothing. Upload streams get the push location and no thread; other streams get a LiveStream
     * thread whose stream id argument is the reply's StreamType. If the thread cannot be created
     * the error is logged, but the map keeps the entries already put, VideoId included.
     */
    private void handleVideoResponse(CameraCommands rInfo, HashMap<String, Object> result,
                                     String streamType, boolean pull, String tag) {
        if (rInfo == null) {
            return;
        }

        StringBuffer logMessage = new StringBuffer();
        Boolean val = null;

        HashMap<String, String> mapInfo = rInfo.getOutputParams();

        String videoID = mapInfo.get("VideoId");
        String valStr = mapInfo.get("PTZ");
        Boolean bPTZ = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Preset");
        Boolean bPreset = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Playback");
        Boolean bPlayback = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Sequences");
        Boolean bSequences = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("ExportAvi");
        Boolean bExportAvi = (valStr == null) ? defaultTrue : Boolean.valueOf(valStr.equals("Yes"));

        valStr = mapInfo.get("ExportJpeg");
        Boolean bExportJpeg = (valStr == null) ? defaultTrue : Boolean.valueOf(valStr.equals("Yes"));

        String overlayVal = mapInfo.get("StreamType");

        if (!"Error".equals(rInfo.getResult())) {
            String urlPrefix = "";
            // The protocol follows the session, not the reply: https only when a session exists
            // and its server info is https.
            if (session == null || session.isHttps() == false) {
                urlPrefix = "http";
            } else {
                urlPrefix = "https";
            }

            logMessage.append("Creating video channel for videoID: ")
                    .append(videoID)
                    .append(", host: ")
                    .append(host)
                    .append(", port: ")
                    .append(port)
                    .append(", over ")
                    .append(urlPrefix)
                    .append('.');
            LogHelper.logDebug(TAG, logMessage.toString());

            result.put("VideoId", videoID);
            result.put("Protocol", urlPrefix);
            result.put("SrcWidth", mapInfo.get("SrcWidth"));
            result.put("SrcHeight", mapInfo.get("SrcHeight"));

            result.put("PTZ", bPTZ);
            result.put("Preset", bPreset);
            result.put("Playback", bPlayback);
            result.put("Sequences", bSequences);
            result.put("ExportAvi", bExportAvi);
            result.put("ExportJpeg", bExportJpeg);
            result.put("OriginalSize", mapInfo.get("OriginalSize"));

            // Upload (configuration) streams need the location to push video to, not a local
            // receiving thread.
            if ("Upload".equals(streamType)) {
                // config mode
                result.put("VideoPushLocation", mapInfo.get("VideoPushLocation"));
            } else {
                try {
                    createVideoChannel(videoID, host, port, urlPrefix, pull, tag, overlayVal);
                } catch (IOException x) {
                    Log.e(TAG, "Exception while creating video thread " + videoID + "!", x);
                    return;
                }
            }
        }
    }

    /**
     * Fills the result map from an error reply with the same flag parsing as handleVideoResponse,
     * but only when the result is "Error" in any case; it adds Error and ErrorCode and never
     * VideoId, which is how callers can tell a failed request from a started one.
     */
    private void handleVideoError(CameraCommands response, HashMap<String, Object> result,
                                  String videoId) {
        if (response == null) {
            return;
        }

        Boolean val = null;
        HashMap<String, String> mapInfo = response.getOutputParams();

        String valStr = mapInfo.get("PTZ");
        Boolean bPTZ = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Preset");
        Boolean bPreset = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Playback");
        Boolean bPlayback = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("Sequences");
        Boolean bSequences = (valStr != null) ? Boolean.valueOf(valStr.equals("Yes")) : val;

        valStr = mapInfo.get("ExportAvi");
        Boolean bExportAvi = (valStr == null) ? defaultTrue : Boolean.valueOf(valStr.equals("Yes"));

        valStr = mapInfo.get("ExportJpeg");
        Boolean bExportJpeg = (valStr == null) ? defaultTrue : Boolean.valueOf(valStr.equals("Yes"));

        if ("Error".equalsIgnoreCase(response.getResult())) {
            Log.e(TAG, "Error creating '"
                    + videoId
                    + "' video: "
                    + response.getErrorString()
                    + "("
                    + response.getErrorCode()
                    + ") !");

            result.put("PTZ", bPTZ);
            result.put("Preset", bPreset);
            result.put("Playback", bPlayback);
            result.put("Sequences", bSequences);
            result.put("ExportAvi", bExportAvi);
            result.put("ExportJpeg", bExportJpeg);
            result.put("Error", response.getErrorString());
            result.put("ErrorCode", response.getErrorCode());
        }
    }

    /**
     * Wraps requestVideoStream with a destination size: 640 by 480 becomes DestWidth "640" and
     * DestHeight "480". The returned map, or null when not connected, is passed back unchanged.
     */
    public HashMap<String, Object> requestScaledVideoStream(String videoId,
                                                            String frameRate, int dstWidth, int dstHeight, String streamType,
                                                            boolean pull, String tag, boolean segmented) {

        HashMap<String, String> imageProperties = new HashMap<String, String>();
        imageProperties.put("DestWidth", Integer.toString(dstWidth));
        imageProperties.put("DestHeight", Integer.toString(dstHeight));

        HashMap<String, Object> vProps = requestVideoStream(videoId,
                frameRate,
                imageProperties,
                streamType,
                pull,
                tag,
                segmented);

        LogHelper.logDebug(TAG, "rSV, vProps: " + vProps);
        return vProps;
    }

    /**
     * Sends message to server with parameters of new playback range
     */
    public void sendPlaybackRange(String videoId, int Min, int MinSec,
                                  int NewMin, int NewMinSec, int NewHourStart, int NewHourStop) {
        // Sent with null listeners, so no reply is handled; nothing is sent unless a channel for
        // this video id is running.
        if (validateVideoConnection(videoId)) {
            communicationChannel.sendPlaybackRange(videoId, Min, MinSec, NewMin, NewMinSec, NewHourStart, NewHourStop, null, null);
        }
    }

    /**
     * Seeks stream in playback mode.
     *
     * @param videoId
     * @param timeVal
     */
    public void seekStream(String videoId, String accuracy, String timeVal) {
        // Seeks go through ltsbClient rather than the SDK communicator; a failed check is logged
        // as a warning instead of being reported to the caller.
        if (validateVideoConnection(videoId)) {
            ltsbClient.seekStream(videoId, accuracy, timeVal);
        } else {
            Log.w(TAG, "Unable to seek: validateVideoConnection failed!");
        }
    }

    public void seekStreamStopped(String videoId, String accuracy, String timeVal) {
        // Same checks and logging as seekStream, but sends the stopped-seek command.
        if (validateVideoConnection(videoId)) {
            ltsbClient.seekStreamStopped(videoId, accuracy, timeVal);
        } else {
            Log.w(TAG, "Unable to seek: validateVideoConnection failed!");
        }
    }

    /**
     * Sets playback video speed
     *
     * @param videoId
     * @param speed   playback speed
     */
    public void setVideoSpeed(String videoId, double speed) {
        // Speed is passed through unchanged, with null listeners, so no reply is handled.
        if (validateVideoConnection(videoId)) {
            communicationChannel.setPlaybackSpeed(videoId, speed, null, null);
        }
    }

    /**
     * Requests a ptzMove
     *
     * @param videoId
     * @param ptzMove
     */
    public void ptzMove(String videoId, String ptzMove) {
        // Silently ignored unless the video id has a running channel.
        if (validateVideoConnection(videoId)) {
            ltsbClient.ptzMove(videoId, ptzMove);
        }
    }

    /**
     * Asks the server to re-scale (destination size) or crop (source rectangle) a running stream.
     */
    public void changeStreamParams(String videoId, int width, int height,
                                   int top, int left, int right, int bottom) {
        // Silently ignored unless the video id has a running channel.
        if (validateVideoConnection(videoId)) {
            ltsbClient.changeStream(videoId, width, height, top, left, right, bottom);
        }
    }

    public Command controlPtz(String cameraId, String videoId,
                              String pan, String tilt, String ptzFocus, String ptzZoom, boolean avoidPtzReleaseCommand) {
        // The check uses videoId, but the command targets cameraId; returns null when the video
        // has no running channel, else whatever ltsbClient returns.
        return validateVideoConnection(videoId)
                ? ltsbClient.controlPtz(cameraId, pan, tilt, ptzFocus, ptzZoom, avoidPtzReleaseCommand)
                : null;
    }

    /**
     * Moves to ptz preset position.
     *
     * @param videoId
     * @param preset
     */
    public void gotoPtzPreset(String videoId, String preset) {
        if (validateVideoConnection(videoId)) {
            ltsbClient.gotoPtzPreset(videoId, preset);
        }
    }

    public Collection<String> getPtzPresets(String videoId) {
        // Returns the map's values, or null when not connected, with no running channel, or with
        // no presets, so callers never get an empty collection.
        if (validateVideoConnection(videoId)) {
            HashMap<String, String> presets = ltsbClient.getPtzPresets(videoId);
            if (presets != null && presets.size() > 0) {
                return presets.values();
            }
        }

        return null;
    }

    /**
     * Request recordings before specified time.
     */
    public OperationResult getRecordingsBefore(String cameraID, long lastSeekTime,
                                               int milliseconds, ArrayList<HistoryEntry> historyList) {
        // No connection check here, so callers must be connected; ltsbClient fills historyList and
        // reports through the returned result.
        return ltsbClient.getRecordingsBefore(cameraID, lastSeekTime, milliseconds, historyList);
    }

    /**
     * Request recordings after specified time.
     */
    public OperationResult getRecordingsAfter(String lastCamID,
                                              String lastRecID, long seekTime, long timeSpan, int spanInMs,
                                              ArrayList<HistoryEntry> historyList) {

        // Passes straight to ltsbClient with no connection check; historyList is filled by the
        // client.
        return ltsbClient.getRecordingsAfter(lastCamID, lastRecID, seekTime, timeSpan, spanInMs, historyList);
    }

    /**
     * Requests a single frame in the specified playback/live mode.
     *
     * @param videoId
     * @param height
     * @param width
     * @param quality
     * @param livePlaybackMode
     */
    public void requestFrame(String videoId, int height, int width, int quality, boolean livePlaybackMode) {
        if (validateVideoConnection(videoId)) {
            // Zero means "not given" and is sent as null: height 0, width 320 and quality 0 send
            // null, "320" and null, in the mode "Live" or "Playback".
            String mode = livePlaybackMode ? "Live" : "Playback";
            ltsbClient.requestFrame(videoId,
                    (height == 0) ? null : Integer.toString(height),
                    (width == 0) ? null : Integer.toString(width),
                    (quality == 0) ? null : Integer.toString(quality),
                    mode);
        }
    }

    public void setVideoPreference(String videoId) {
        if (validateVideoConnection(videoId)) {
            // Pauses the stream through ltsbClient.pauseStream; resumeStream undoes it. Both are
            // ignored unless a channel is running.
            ltsbClient.pauseStream(videoId);
        }
    }

    public void resumeStream(String videoId) {
        if (validateVideoConnection(videoId)) {
            ltsbClient.resumeStream(videoId);
        }
    }

    /**
     * Closes spawned thread for video
     *
     * @param sourceId
     */
    public void stopVideoChannel(String sourceId) {
        // Stops and forgets one video channel; a null id is ignored.
        if (sourceId == null) {
            return;
        }

        // Removing first means validateVideoConnection fails for this id at once, before the
        // thread is closed.
        LiveStream thread = videoChannels.remove(sourceId);

        if (thread != null) {
            // With a local thread, the server stream is stopped only under bandwidth optimization;
            // without one, the stop is always sent while connected, which covers streams whose
            // thread was already removed.
            if (communicationChannel != null && isBandwidthOptimization()) {
                communicationChannel.stopStream(sourceId, null, null);
            }

            thread.close();

            if (!frameQueues.isEmpty()) {
                frameQueues.remove(sourceId);
            }
        } else if (communicationChannel != null) {
            communicationChannel.stopStream(sourceId, null, null);
        }
    }

    /**
     * Detaches a batch of canvas streams at once. Entries leave videoChannels and frameQueues on
     * the calling thread, so the channels count as closed at once. The threads are then closed on
     * a new background thread, keeping the caller from waiting on close. No stop command goes to
     * the server here.
     */
    public void stopCanvasChannels(LiveStream[] streams) {
        if (streams == null) {
            return;
        }

        final ArrayList<LiveStream> threads = new ArrayList<>();

        for (LiveStream ds : streams) {
            if (ds != null) {
                LiveStream thread = videoChannels.remove(ds.getVideoId());

                if (thread != null) {
                    threads.add(thread);
                }

                if (!frameQueues.isEmpty()) {
                    frameQueues.remove(ds.getVideoId());
                }
            }
        }

        new Thread("Thread for stopping a video from canvas view") {
            @Override
            public void run() {
                if (!threads.isEmpty()) {
                    for (LiveStream thread : threads) {
                        thread.close();
                    }
                }
            }

        }.start();
    }

    /**
     * Requests cameras for the specified cameraGroupID.
     *
     * @param cameraGroupID
     * @return CameraInfo[] array of CameraInfo objects
     */
    public CameraInfo[] fetchCameraInfos(String cameraGroupID) {
        // Returns null when not connected, when no reply arrives in time, or when the server lists
        // no cameras; an empty result is never an empty array. A null group id becomes "" for the
        // request.
        if (communicationChannel == null)
            return null;

        final CameraInfo[][] result = {null};
        String viewID = cameraGroupID == null ? "" : cameraGroupID;
        communicationChannel.getCameras(viewID, new ResultListener() {
            @Override
            public void onResult(CameraCommands rInfo) {
                Vector<CameraInfo> tmp = rInfo.getCameras();
                if (tmp != null && tmp.size() > 0) {
                    result[0] = new CameraInfo[tmp.size()];
                    // Vector.copyInto fills the array presized to the vector's size.
                    tmp.copyInto(result[0]);
                }
            }
        }, null);
        return result[0];
    }

    /**
     * Requests the views tree only when the session has none. The reply is parsed, stored through
     * setViews (which rebuilds the camera list), then passed to the onCameraMapLoaded hook. The
     * session must be non-null.
     */
    private void loadCameraMap() {
        if (session.getViews() == null) {
            communicationChannel.requestViews(new ResultListener() {
                @Override
                public void onResult(CameraCommands rInfo) {
                    HashMap<String, ArrayList<ViewInfo>> views = parseViews(rInfo);
                    session.setViews(views);
                    onCameraMapLoaded(views);
                }
            }, null);
        }
    }

    /**
     * Builds category to views from the first root item's children. A child whose id matches one
     * of three fixed identifiers, compared case-insensitively, is parsed into the ALLCAMERAS_ID,
     * PRIVATE_VIEWS_ID or PUBLIC_VIEWS_ID category; other children are skipped. An empty reply
     * gives an empty map.
     */
    private HashMap<String, ArrayList<ViewInfo>> parseViews(CameraCommands response) {
        HashMap<String, ArrayList<ViewInfo>> views = new HashMap<>();
        List<ResponseItem> rootItems = response.getItems();
        if (rootItems.size() > 0) {
            for (ResponseItem rootItem : rootItems.get(0).getChildren()) {
                if (rootItem.getId().toString()
                        .equalsIgnoreCase("1926418B-893E-4AD6-A258-FB4A9AB57453")) {
                    parseViewItems(rootItem.getChildren(), views,
                            "ALLCAMERAS_ID");
                } else if (rootItem.getId().toString()
                        .equalsIgnoreCase("33E315DA-12B0-487C-988F-704FC9E09C70")) {
                    parseViewItems(rootItem.getChildren(), views,
                            "PRIVATE_VIEWS_ID");
                } else if (rootItem.getId().toString()
                        .equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                    parseViewItems(rootItem.getChildren(), views,
                            "PUBLIC_VIEWS_ID");
                }
            }
        }
        return views;
    }

    /**
     * Walks the tree depth-first: folders are descended, each View adds a ViewInfo to the
     * category, and each Camera is attached to the last View added there. A Camera met before any
     * View in its category finds no list and throws, so the server tree must list a view before
     * its cameras.
     */
    private void parseViewItems(List<ResponseItem> items,
                                HashMap<String, ArrayList<ViewInfo>> views,
                                String cat) {
        for (ResponseItem item : items) {
            if (item.getType().equals("Folder")) {
                parseViewItems(item.getChildren(), views, cat);
            } else if (item.getType().equals("View")) {
                if (views.get(cat) == null) {
                    views.put(cat, new ArrayList<ViewInfo>());
                }

                views.get(cat).add(
                        new ViewInfo(item.getId() + "", item.getName(), item
                                .getType(), item.getChildren().size() + ""));

                if (item.getChildren().size() > 0)
                    parseViewItems(item.getChildren(), views, cat);
            } else if (item.getType().equals("Camera")) {
                CameraInfo ci = new CameraInfo(item.getId() + "",
                        item.getName(), item.getType(), item.getChildren().size() + "");
                // Cameras nested under a view land in that view because the view was just
                // appended; the view's child count comes from its children list.
                views.get(cat).get(views.get(cat).size() - 1)
                        .addCamera(ci);
                // Camera items are stored under ci.getId() exactly as given, while getCameraInfo
                // looks them up by the lower-cased id, so lookups match only ids the tree sends in
                // lower case.
                if (item instanceof com.velvoza.xpmobilesdk.communication.CameraInfo) {
                    session.getCameraItems().put(ci.getId(),
                            (com.velvoza.xpmobilesdk.communication.CameraInfo) item);
                }

                // see if camera has associated microphone or speaker items
                if (ci.getChildCount() > 0) {
                    // A later microphone or speaker for the same camera replaces the earlier one,
                    // since the session maps hold one item per camera id.
                    List<ResponseItem> rightPanelInfo = item.getChildren();
                    for (ResponseItem ri : rightPanelInfo) {
                        if (ri.getType().equalsIgnoreCase("Microphone")) {
                            session.addMicrophone(ci.getId(), ri);
                        } else if (ri.getType().equalsIgnoreCase("Speaker")) {
                            session.addSpeaker(ci.getId(), ri);
                        }
                    }
                }
            }
        }
    }

    public ResponseItem getMicrophone(String cameraId) {
        // Null without a session or when the views tree listed no microphone for the camera.
        ResponseItem mInfo = null;

        if (session != null) {
            mInfo = session.getMicrophones().get(cameraId);
        }

        return mInfo;
    }

    public ResponseItem getSpeaker(String cameraId) {
        // Null without a session or when the views tree listed no speaker for the camera.
        ResponseItem mInfo = null;

        if (session != null) {
            mInfo = session.getSpeakers().get(cameraId);
        }

        return mInfo;
    }

    /**
     * Returns null when not connected; otherwise a map with "Outputs" and "Events" once a reply
     * arrived, or an empty map when none did. A null camera id becomes "".
     */
    public HashMap<String, List<List<OutputDescriptor>>> getOutputsAndEvents(
            String cameraID) {
        if (communicationChannel == null) {
            return null;
        }

        final HashMap<String, List<List<OutputDescriptor>>> result = new HashMap<>();
        String viewID = cameraID == null ? "" : cameraID;

        communicationChannel.getOutputsAndEvents(viewID, new ResultListener() {
            @Override
            public void onResult(CameraCommands rInfo) {
                if (rInfo != null) {
                    result.put("Outputs", rInfo.getOutputs());
                    result.put("Events", rInfo.getEvents());
                }
            }
        }, null);

        return result;
    }

    /**
     * Returns camera infos for specified viewID.
     * If AllViewsAndCamerasEnabled server setting is set to "Yes", then cameras
     * are loaded from the cache, otherwise server is fetched for the cameras.
     */
    public CameraInfo[] getCameraInfos(String viewID) {
        CameraInfo[] cameras;

        // The cached path returns an array, possibly empty, while the fetch path can return null.
        if (getSession() != null && getSession().hasAllViewsAndCamerasEnabled()) {
            List<CameraInfo> cachedCameras = new ArrayList<>();
            // This fixed view id returns the session's full camera list rather than a single
            // view's cameras.
            if ("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5".equals(viewID)) {
                cachedCameras = getSession().getCameras();
            } else if (getCameraMap() != null) {
                for (String category : getCameraMap().keySet()) {
                    for (ViewInfo viewInfo : getSession().getViews().get(category)) {
                        if (viewInfo.getId().toString().equals(viewID)) {
                            for (CameraInfo camera : viewInfo.getCameras()) {
                                cachedCameras.add(camera);
                            }
                            // The break ends only the inner loop over one category, so a view id
                            // present in two categories adds its cameras twice.
                            break;
                        }
                    }
                }
            }

            cameras = cachedCameras.toArray(new CameraInfo[cachedCameras.size()]);
        } else {
            cameras = fetchCameraInfos(viewID);
        }

        return cameras;
    }

    public void requestActivation(String videoId, String outputId) {
        // Silently does nothing when not connected; a null video id is sent as "".
        if (ltsbClient == null) {
            return;
        }

        String devId = videoId == null ? "" : videoId;
        ltsbClient.requestActivation(devId, outputId);
    }

    /**
     * Creates a bookmark for the specified video.
     *
     * @param videoId
     * @param tagType
     */
    public void createBookmark(final String videoId, String tagType) {
        // Sent without listeners, so no reply is handled; a null tag type is sent as "".
        if (communicationChannel == null) {
            return;
        }

        if (videoId == null) {
            Log.w(TAG, "Bookmark will not be created, videoId is null.");
            return;
        }

        String tagCategory = tagType == null ? "" : tagType;

        communicationChannel.createBookmark(
                videoId,
                tagCategory,
                null,
                null);
    }

    /**
     * Returns export items for the specified export format.
     *
     * @param mExportFormat
     */
    public List<Command.ExportItem> getExportItems(String mExportFormat) {
        // Null when not connected or no format is given; otherwise the client's list as returned.
        if ((ltsbClient == null) || (mExportFormat == null)) {
            return null;
        }

        return ltsbClient.getExports(mExportFormat);
    }

    /**
     * Turns a non-error exports reply into Investigation items, one per export item. The Type
     * attribute, matched case-insensitively, picks one package key holding the item id, and
     * PackageType names that key: Type "mkv" gives MkvExportId set to the id and PackageType
     * "MkvExportId". An unknown type leaves only PackageSize. The numeric attributes are parsed
     * directly, so a missing or non-numeric value throws NumberFormatException.
     */
    private ArrayList<Investigation> parseExportList(CameraCommands response) {
        ArrayList<Investigation> list = new ArrayList<Investigation>();

        if (response != null && !response.getResult().equalsIgnoreCase("Error")) {
            for (ResponseItem item : response.getExportItems()) {
                HashMap<String, String> path = new HashMap<>(3);
                String type = item.getAttribute("Type");

                if (type.compareToIgnoreCase("Db") == 0) {
                    path.put("DbExportId", item.getId().toString());
                    path.put("PackageType", "DbExportId");
                } else if (type.compareToIgnoreCase("Avi") == 0) {
                    path.put("AviExportId", item.getId().toString());
                    path.put("PackageType", "AviExportId");
                } else if (type.compareToIgnoreCase("Mkv") == 0) {
                    path.put("MkvExportId", item.getId().toString());
                    path.put("PackageType", "MkvExportId");
                } else if (type.compareToIgnoreCase("Jpeg") == 0) {
                    path.put("JpegExportId", item.getId().toString());
                    path.put("PackageType", "JpegExportId");
                } else if (type.compareToIgnoreCase("Png") == 0) {
                    path.put("PngExportId", item.getId().toString());
                    path.put("PackageType", "PngExportId");
                }

                path.put("PackageSize", item.getAttribute("Size"));

                list.add(new Investigation(
                        item.getId(),
                        item.getName(),
                        item.getAttribute("CreatedBy"),
                        item.getAttribute("State"),
                        item.getAttribute("Status"),
                        Integer.parseInt(item.getAttribute("StatusProgress")),
                        Long.parseLong(item.getAttribute("CreatedAt")),
                        Long.parseLong(item.getAttribute("ModifiedAt")),
                        Long.parseLong(item.getAttribute("StartTime")),
                        Long.parseLong(item.getAttribute("EndTime")),
                        path,
                        item.getChildren()
                ));
            }
        }

        return list;
    }

    public void exportRecording(final String cameraId, String aliases,
                                long startTime, long duration, ResultListener rl, ResponseListener rs) {
        if (communicationChannel == null) {
            return;
        }

        // Times go to the server as decimal strings, for example 1500 becomes "1500"; the caller's
        // listeners receive the reply.
        String startTimeStr = Long.toString(startTime);
        String durationStr = Long.toString(duration);

        communicationChannel.exportRecording(cameraId,
                aliases,
                startTimeStr,
                durationStr,
                rl,
                rs);
    }

    /**
     * Lists exports for a format, sorted by start time, newest first. A server whose
     * Investigations setting is "Yes" is queried for investigations, others for plain exports.
     * Returns null when not connected, when no format is given, or when no reply arrives in time.
     * It reads the session without a null check.
     */
    public List<Investigation> getExportList(String exportFormat,
                                             boolean bInvNameOrderAsc) {
        if (communicationChannel == null) {
            return null;
        }

        if (exportFormat == null) {
            return null;
        }

        // A one-element array of lists, so the anonymous listeners can store the parsed list.
        final List<Investigation>[] result = new ArrayList[1];

        if (session.hasInvestigations() == true) {
            communicationChannel.getInvestigations(exportFormat, bInvNameOrderAsc,
                    new ResultListener() {

                        @Override
                        public void onResult(CameraCommands rInfo) {
                            result[0] = parseInvestigationList(rInfo);
                        }
                    }, null);
        } else {
            communicationChannel.getExports(exportFormat,
                    new ResultListener() {

                        @Override
                        public void onResult(CameraCommands rInfo) {
                            result[0] = parseExportList(rInfo);
                        }
                    }, null);
        }

        // sort in descending order of start time
        if (result[0] != null) {
            // Descending order: start times 300, 100 and 200 come out as 300, 200, 100, and equal
            // times keep their relative order since Collections.sort is stable.
            Collections.sort(result[0], new Comparator() {

                @Override
                public int compare(Object lValue, Object rValue) {
                    return compareStartTimes((Investigation) lValue,
                            (Investigation) rValue);
                }

                public int compareStartTimes(Investigation fileItem1,
                                             Investigation fileItem2) {
                    if (fileItem1.getStartTime() > fileItem2.getStartTime()) {
                        return -1;
                    } else if (fileItem1.getStartTime() < fileItem2.getStartTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return result[0];
    }

    public Investigation getExportItem(String exportFormat,
                                       boolean bInvNameOrderAsc) {
        if (ltsbClient == null) {
            return null;
        }

        // After getExportList's newest-first sort, the first element is the item with the latest
        // start time; null when the list is missing or empty.
        List<Investigation> items = getExportList(exportFormat, bInvNameOrderAsc);

        if (items != null && items.size() > 0) {
            return items.get(0);
        }

        return null;
    }

    public OperationResult startExport(String investigationUuid) {
        if (communicationChannel == null) {
            return null;
        }

        // Stays null when the response listener has not run by the time the SDK call returns.
        final OperationResult[] result = {null};

        if (session.hasInvestigations() == true) {
            communicationChannel.startInvestigationExport(investigationUuid, null,
                    new ResponseListener() {

                        @Override
                        public void onResponse(CameraCommands response) {
                            // On the investigation path a positive error code is returned as is;
                            // every other response becomes the fixed code 9997.
                            if (response.getErrorCode() > 0) {
                                result[0] = new OperationResult(response.getErrorCode());
                                return;
                            }
                            result[0] = new OperationResult(9997);
                        }
                    });
        } else {
            communicationChannel.startExport(investigationUuid, null,
                    new ResponseListener() {
                        @Override
                        public void onResponse(CameraCommands response) {
                            // The plain-export path maps every response to 9997 and does not
                            // inspect it.
                            result[0] = new OperationResult(9997);
                        }
                    });
        }

        return result[0];
    }

    /**
     * Deletes an investigation on the server. Returns null on success, else the error.
     */
    public OperationResult deleteInvestigation(String investigationUuid) {
        if (ltsbClient == null || investigationUuid == null) {
            return new OperationResult(9997);
        }

        return toDeleteResult(ltsbClient.deleteInvestigation(investigationUuid));
    }

    /**
     * Deletes one export package of an investigation. Returns null on success, else the error.
     */
    public OperationResult deleteInvestigationExport(String investigationUuid, String exportType) {
        if (ltsbClient == null || investigationUuid == null) {
            return new OperationResult(9997);
        }

        return toDeleteResult(ltsbClient.deleteInvestigationExport(investigationUuid, exportType));
    }

    /**
     * Null for an accepted delete; 9997 without a response, else the server's error.
     */
    private OperationResult toDeleteResult(Command response) {
        if (response == null) {
            return new OperationResult(9997);
        }
        // Only a result of exactly "Error" counts as a failure; any other result is treated as an
        // accepted delete.
        if ("Error".equals(response.getResult())) {
            return new OperationResult(response.getErrorCode(), response.getErrorString());
        }

        return null;
    }

    /**
     * Returns 9997 when not connected. A response with a positive error code returns that code,
     * and any other non-null response returns 9997. The method returns null when the response
     * listener did not run or got a null response.
     */
    public OperationResult runExport(String mVersion, String investigationUuid) {
        if (communicationChannel == null) {
            return new OperationResult(9997);
        }

        final OperationResult[] result = new OperationResult[1];

        communicationChannel.runExport(mVersion, investigationUuid, null,
                new ResponseListener() {

                    @Override
                    public void onResponse(CameraCommands response) {
                        if (response != null) {
                            if (response.getErrorCode() > 0) {
                                result[0] = new OperationResult(
                                        response.getErrorCode());
                                return;
                            }
                            result[0] = new OperationResult(9997);
                        }
                    }
                });

        return result[0];
    }

    /**
     * Parses an investigations reply whose result is "OK", in any case; any other result, or a
     * null reply, gives an empty list. Each export id attribute present is copied into the path
     * map under its own name. Unlike parseExportList there is no PackageType or PackageSize. The
     * numeric attributes are parsed directly and throw on missing values.
     */
    private ArrayList<Investigation> parseInvestigationList(CameraCommands response) {
        ArrayList<Investigation> list = new ArrayList<>();

        if (response == null) {
            return list;
        }

        if (response.getResult().equalsIgnoreCase("OK")) {
            for (ResponseItem item : response.getInvestigationItems()) {
                HashMap<String, String> path = new HashMap<>();
                if (item.getAttribute("DbExportId") != null) {
                    path.put("DbExportId", item.getAttribute("DbExportId"));
                }
                if (item.getAttribute("AviExportId") != null) {
                    path.put("AviExportId", item.getAttribute("AviExportId"));
                }
                if (item.getAttribute("MkvExportId") != null) {
                    path.put("MkvExportId", item.getAttribute("MkvExportId"));
                }
                if (item.getAttribute("JpegExportId") != null) {
                    path.put("JpegExportId", item.getAttribute("JpegExportId"));
                }
                if (item.getAttribute("PngExportId") != null) {
                    path.put("PngExportId", item.getAttribute("PngExportId"));
                }
                list.add(new Investigation(item.getId(), item.getName(),
                        item.getAttribute("CreatedBy"), item.getAttribute("State"), item
                        .getAttribute("Status"), Integer.parseInt(item
                        .getAttribute("StatusProgress")), Long.parseLong(item
                        .getAttribute("CreatedAt")), Long.parseLong(item
                        .getAttribute("ModifiedAt")), Long.parseLong(item
                        .getAttribute("StartTime")), Long.parseLong(item
                        .getAttribute("EndTime")), path, item.getChildren()));
            }
        }

        return list;
    }

    public String createExport(String name, String desc,
                               long startTime, long duration) {
        if (communicationChannel == null) {
            return null;
        }

        String startTimeStr = Long.toString(startTime);
        String durationStr = Long.toString(duration);
        final String[] invid = new String[1];

        // A null name is sent as ""; the returned id comes from the reply's ExportId output, and
        // is null when no reply arrived or the key is missing.
        communicationChannel.createInvestigation(name == null ? "" : name,
                desc, startTimeStr, durationStr, new ResultListener() {

                    @Override
                    public void onResult(CameraCommands rInfo) {
                        if (rInfo != null) {
                            HashMap<String, String> responseInfo = rInfo.getOutputParams();
                            invid[0] = responseInfo.get("ExportId");
                        }
                    }
                }, null);

        return invid[0];
    }

    public HashMap<String, String> getCapabilities(String server) {
        // Null when not connected; otherwise the client's capability map for the given server.
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getCapabilities(server);
    }

    /**
     * Queue the frame for the specific video channel to be displayed.
     *
     * @param videoId
     * @param frame
     */
    public void queueFrame(String videoId, Communicator frame) {
        LogHelper.logDebug(TAG, "Send frame for video " + videoId + "to the Queue.");
        if (frameQueues.isEmpty()) {
            return;
        }

        Queue<Communicator> videoQueue = frameQueues.get(videoId);

        if (videoQueue == null) {
            Log.w(TAG, "Queue for videoId [" + videoId + "] not found!");
            return;
        }

        // When the consumer lags, old frames are discarded rather than piled up: with two frames
        // waiting, the queue is cleared and the new frame becomes the only entry.
        if (videoQueue.size() >= 2) {
            videoQueue.clear();
        }

        videoQueue.add(frame);
    }

    /**
     * Enables push notifications
     *
     * @param uuid
     */
    public void registerPush(String uuid, ServerInfo serverInfo) {
        if (isPushDisabled()) {
            return;
        }

        if (ltsbClient == null) {
            return;
        }

        int filter = 0;
        if (serverInfo.isPushEnabled()) {
            filter = filter | 1; // 0x0001
        }
        if (!serverInfo.hasFlag(4)) {
            filter = filter | 2; // 0x0002
        }
        if (serverInfo.hasFlag(8)) {
            filter = filter | 4; // 0x0004
        }
        if (!serverInfo.hasFlag(32)) {
            filter = filter | 8; // 0x0008
        }

        if (uuid != null) {
            ltsbClient.registerForPush2(true, uuid, filter);
        }

        // register on OnS if not registered yet
        if (!serverInfo.hasFlag(2) && serverInfo.isPushEnabled() && isAutoLoginEnabled()) {
            // The service registration needs flag 2 clear, push enabled and auto login allowed.
            // The stored copy of the server is reloaded by id and updated with flag 2 only on
            // result 0, so a failed attempt is tried again on the next call.
            ServerRepository servers = new ServerRepository(this);
            ServerInfo server = servers.getServer(serverInfo.getId());

            if (server != null) {
                int result = registerOnS(uuid, server.getServerId(), true);

                if (result == 0) {
                    server.setFlag(2, true);
                    servers.updateServer(server);
                }
            }
            servers.close();
        }
    }


    /**
     * Register on OnS
     *
     * @param uuid
     * @param onsListenerId
     * @return the registration result code
     */
    public int registerOnS(String uuid, String onsListenerId, boolean bRegister) {
        if (isPushDisabled()) {
            return 9997;
        }

        try {
            ServerClient s = new ServerClient(
                    this,
                    new URL(System.getProperty("ltsb.push.url", "https://push.acme.example:443")),
                    null,
                    "/api/v1/register/",
                    new GlobalSignTrustManager("acme.example"),
                    null);

            String version = getResources().getString(R.string.app_version);
            s.sendRaw("MobileClientVersion", version);
            s.sendRaw("MobileClientAppId", "YOUR_APP_ID");

            return s.registerForOnS(bRegister, uuid, onsListenerId);
        } catch (MalformedURLException x) {
            LogHelper.logDebug(TAG, "Error connecting OnS!\n" + x.getMessage());
        }

        return 9997;
    }

    /**
     * Returns an application UUID stored in shared preferences, used for push
     * notification registration.
     *
     * @return UUID
     */
    public String getPushUuid() {
        SharedPreferences prefs = getSharedPreferences(
                "XProtectMobile_Preferences", MODE_PRIVATE);

        // The UUID written in onCreate; null only if nothing was stored.
        return prefs.getString("PushNotifications_APPUUID", null);
    }

    public ConnectionListener createEventListener() {
        // State changes are ignored; each event becomes a local notification carrying the
        // connected server's id, the event name as the title key and the arguments as title
        // arguments. Events that arrive without a session are dropped.
        ConnectionListener listener = new ConnectionListener() {

            @Override
            public void onStateChanged(CameraCommands e) {
            }

            @Override
            public void onEvent(String cameraId,
                                String eventName, List<String> arguments, String sourceType) {

                ConnectionSession session = getSession();

                if (session != null) {
                    NotificationPayload payload = new NotificationPayload();
                    payload.setServerId(session.getInfo().getServerId());
                    payload.setEventId(cameraId);
                    payload.setTitleLocKey(eventName);
                    payload.setSourceType(sourceType);

                    if (arguments.size() > 0) {
                        payload.setTitleLocArgs(arguments
                                .toArray(new String[arguments.size()]));
                    }

                    NotificationHelper.getInstance().showNotification(payload,
                            getApplicationContext());
                }
            }
        };

        return listener;
    }

    /**
     * Connects to the server described by info and returns null on success or an OperationResult
     * describing the failure. Synchronized, so concurrent connects run one after another. The
     * racer tries the server's addresses and the first working one wins. The previous connection
     * is closed only after a new one won. The session is created last, after all header checks
     * passed, so code that needs a session sees one only for an accepted login.
     */
    public synchronized OperationResult connect(final ServerInfo info) throws InterruptedException {
        final ConnectionRacer racer = new ConnectionRacer(this, info);

        loginResult = racer.startRace();

        // Polls every 50 ms until an address wins or the race ends; the calling thread blocks
        // here, so this must not run on the UI thread.
        while (racer.getConnectedServer() == null && racer.isRacing() == true) {
            Thread.sleep(50);
        }

        ConnectionRacer.ConnectResult cr = racer.getConnectedServer();
        if (cr == null) {
            // Without a winner, servers using the address book ask the service for their current
            // status; a null reply or no address book returns the race's result, or code 1 when
            // there is none.
            if (info.isAddressBookEnabled() && !info.getServerId().equals("")) {
                ServerConfigResult statusResult = ServerInfoFetcher
                        .fetchSync(getPushUuid(), info);

                if (statusResult != null) {
                    // server address has changed, retry with the new one
                    if (statusResult.getResult() == null) {
                        // A status without a result means the addresses changed: they are saved
                        // and connect calls itself with the new ones.
                        ServerRepository dao = new ServerRepository(this);
                        info.setAddresses(ServerInfo.parseAddresses(statusResult.getConnections()));

                        dao.updateServer(info);
                        dao.close();

                        return connect(info);
                    } else {
                        // A race result with code 2 takes precedence over the status error;
                        // otherwise code 3 is returned with the status ErrorCode and IsAlive
                        // ("Yes" or "No") as details.
                        if (loginResult != null && loginResult.getCode() == 2) {
                            return loginResult;
                        }

                        LogHelper.logDebug("AddressBookService", "Error code: " + statusResult.getErrorCode());
                        loginResult = new OperationResult(3);
                        HashMap<String, String> details = new HashMap<String, String>(2);
                        details.put("ErrorCode", statusResult.getErrorCode() + "");
                        details.put("IsAlive", statusResult.isAlive() ? "Yes" : "No");
                        loginResult.setDetails(details);

                        return loginResult;
                    }
                } else {
                    return loginResult != null
                            ? loginResult
                            : new OperationResult(1);
                }
            } else {
                return loginResult != null
                        ? loginResult
                        : new OperationResult(1);
            }
        }

        // Error 1012 on the winning reply is reported as code 12 before anything is stored.
        if (cr.getResponse().getErrorCode() == 1012) {
            return new OperationResult(12);
        }

        info.setUrl(cr.getUrl());

        // host and port come from info after setUrl, which the audio URL and video channels use
        // later.
        host = info.getHost();
        port = info.getPort();
        // An empty server id is filled from the racer; a null id is left unchanged.
        if (info.getServerId() != null && info.getServerId().isEmpty()) {
            info.setServerId(racer.getServerId());
        }

        // The old connection is closed only when both parts exist; the new ones replace the fields
        // either way.
        if ((communicationChannel != null) && (ltsbClient != null)) {
            communicationChannel.close();
            ltsbClient.closeCommunication();
        }

        communicationChannel = cr.getCommunicator();
        ltsbClient = cr.getSession();

        // enable/disable logging
        communicationChannel.setLoggingEnabled(false);

        CameraCommands response = cr.getResponse();

        // A non-null login check ends connect with that result, except code 1011 on a secured
        // server, which carries on and is finally returned as connect's result.
        loginResult = communicationChannel.checkLoginResponse(response);

        if (loginResult != null) {
            if (info.isSecured() && loginResult.getCode() == 1011) {
                // continue with the session setup
            } else {
                return loginResult;
            }
        }

        // Header checks in order: EulaAccepted "No" gives 7, then in OEM builds EnableOemedClients
        // "No" gives 6.
        HashMap<String, String> headers = response.getOutputParams();

        if (headers != null) {
            String eulaAccepted = headers.get("EulaAccepted");
            if ("No".equals(eulaAccepted)) {
                return new OperationResult(7, "EULA not accepted!");
            }

            if (getResources().getBoolean(R.bool.oem_enabled)) {
                String oemClientsEnabled = headers.get("EnableOemedClients");
                if ("No".equals(oemClientsEnabled)) {
                    return new OperationResult(6, "Access denied");
                }
            }
        }

        // Reads the headers again without a null check, so the reply must carry output parameters;
        // a ServerProductCode of "1" gives 14.
        String serverProductCode = headers.get("ServerProductCode");
        if (serverProductCode != null && serverProductCode.equalsIgnoreCase("1")) {
            return new OperationResult(14,
                    "Acme Mobile Client required to connect to this server");
        }

        // The SDK reply is copied field by field into a Command so ltsbClient.checkResponse sees
        // the same name, type, result and output parameters.
        Command command = new Command();
        command.setName(response.getName());
        command.setType(response.getType());
        command.setResult(response.getResult());

        HashMap<String, String> outputParams = response.getOutputParams();
        if (outputParams != null && outputParams.size() > 0) {
            for (Map.Entry<String, String> output : outputParams.entrySet()) {
                command.addOutputParam(output.getKey(), output.getValue());
            }
        }
        ltsbClient.checkResponse(command, null, null);

        session = new ConnectionSession(info);
        return loginResult;
    }

    /**
     * Logs in on the current connection, first connecting when there is no channel but a host and
     * port are known from an earlier connect. With neither, returns code 4. A failed connect
     * returns its result. The login result is cleared before login, so null is returned when login
     * succeeded or no listener ran, and an error result when onLoginError set one.
     */
    public OperationResult connectStream(final ServerInfo info)
            throws InterruptedException {
        if (communicationChannel == null) {
            if (host != null && port != 0) {
                OperationResult or = connect(info);

                if (or != null) {
                    return or;
                }
            } else {
                return new OperationResult(4,
                        "You must first specify host and port!");
            }
        }

        loginResult = null;

        communicationChannel.login(info.getUsername(),
                info.getPassword(), new ResultListener() {
                    @Override
                    public void onResult(CameraCommands rinfo) {
                        onLoginResponse(rinfo, info);
                    }
                }, new ResponseListener() {
                    @Override
                    public void onResponse(CameraCommands response) {
                        onLoginError(response);
                    }
                });

        return loginResult;
    }

    /**
     * Handles a successful login: clears any stored error, stores the reply's parameters as server
     * settings, creating the session when connect did not, forwards the reply to ltsbClient and
     * runs the onSessionReady hook.
     */
    private void onLoginResponse(CameraCommands rInfo, ServerInfo info) {
        if (loginResult != null) {
            loginResult = null;
        }

        HashMap<String, String> settings = rInfo.getOutputParams();
        if ((settings != null) && (settings.size() > 0)) {
            if (session == null) {
                session = new ConnectionSession(info);
            }

            session.setSettings(settings);
        }

        Command command = new Command();
        command.setName(rInfo.getName());
        command.setType(rInfo.getType());
        command.setResult(rInfo.getResult());

        HashMap<String, String> outputParams = rInfo.getOutputParams();
        if (outputParams != null && outputParams.size() > 0) {
            for (Map.Entry<String, String> output : outputParams.entrySet()) {
                command.addOutputParam(output.getKey(), output.getValue());
            }
        }

        ltsbClient.checkResponse(command, null, null);
        onSessionReady();
    }

    /**
     * Maps a login failure to a result code. A null response gives 1 with a message. For an
     * "Error" result, code 15 or the text "Incorrect username/password" gives 9; 34 gives 10 with
     * the second-step provider name or ""; 35 gives 11; 25 gives 13; any other code gives 1 with a
     * message such as "Server responded with: Denied(5).". A response that is not an "Error"
     * leaves loginResult unchanged.
     */
    private void onLoginError(CameraCommands response) {
        if (response == null) {
            loginResult = new OperationResult(
                    1,
                    "Problem while logging to the server!");

            return;
        }

        if ("Error".equals(response.getResult())) {
            if (response.getErrorCode() == 15
                    || "Incorrect username/password".equals(response.getErrorString())) {
                loginResult = new OperationResult(9);
            } else if (response.getErrorCode() == 34) {
                if (response.getOutputParams().containsKey("SecondStepAuthenticationProvider")) {
                    loginResult = new OperationResult(10,
                            response.getOutputParams().get("SecondStepAuthenticationProvider"));
                } else {
                    loginResult = new OperationResult(10, "");
                }
            } else if (response.getErrorCode() == 35) {
                loginResult = new OperationResult(11);
            } else if (response.getErrorCode() == 25) {
                loginResult = new OperationResult(13);
            } else {
                String msg = "Server responded with: " + response.getErrorString() + "("
                        + response.getErrorCode() + ").";
                loginResult = new OperationResult(1, msg);
            }
        }
    }

    /**
     * Null when not connected or when no listener ran; a failure without a response object becomes
     * CameraCommands(-1).
     */
    public CameraCommands getCommunicationInfo() {
        final CameraCommands[] result = new CameraCommands[1];

        if (communicationChannel != null) {
            communicationChannel.getCommunicationInfo(new ResultListener() {
                                        @Override
                                        public void onResult(CameraCommands rInfo) {
                                            result[0] = rInfo;
                                        }
                                    }, new ResponseListener() {

                                        @Override
                                        public void onResponse(CameraCommands response) {
                                            if (response != null) {
                                                result[0] = response;
                                            } else {
                                                result[0] = new CameraCommands(-1);
                                            }
                                        }
                                    }
            );
        }

        return result[0];
    }

    /**
     * Returns null on success, -1 when the client returned nothing, or the server's error code.
     * Needs a connected ltsbClient, which is not checked. On success the returned parameters are
     * stored as session settings, creating the session when missing.
     */
    public OperationResult verifyPin(String pin, ServerInfo serverInfo) {
        Command command = ltsbClient.verifySecondStepPin(pin);

        if (command == null) {
            return new OperationResult(-1);
        }

        if ("Error".equals(command.getResult())) {
            OperationResult or = new OperationResult(command.getErrorCode());
            return or;
        }

        HashMap<String, String> settings = command.getOutputParams();

        if ((settings != null) && (settings.size() > 0)) {
            if (session == null) {
                session = new ConnectionSession(serverInfo);
            }

            session.setSettings(settings);
        }

        return null;
    }

    public X509TrustManager getTrustManager() {
        if (communicationChannel != null) {
            return communicationChannel.getTrustManager();
        }

        return null;
    }

    public boolean isConnected() {
        // Only the ServerClient's open state is checked; the SDK communicator is not.
        if (ltsbClient != null && ltsbClient.isConnectionOpen()) {
            return true;
        }

        return false;
    }

    public synchronized void disconnect() {
        // Both parts are closed only when both exist; the fields are cleared regardless. Video
        // channels and their map are left as they are.
        if ((ltsbClient != null) && (communicationChannel != null)) {
            communicationChannel.close();
            ltsbClient.closeCommunication();
        }

        communicationChannel = null;
        ltsbClient = null;
        session = null;
    }

    public void stopAllVideoChannels() {
        // Stops each stream on the server while connected and closes its thread, but leaves the
        // entries in videoChannels.
        Enumeration<LiveStream> threads = videoChannels.elements();

        while (threads.hasMoreElements()) {
            LiveStream thread = threads.nextElement();

            if (communicationChannel != null) {
                communicationChannel.stopStream(thread.getVideoId(), null, null);
            }

            thread.close();
        }
    }

    /**
     * Try to load and return a thumbnail bitmap for given filename.
     *
     * @param fileMask
     * @return the thumbnail or null
     */
    public Bitmap loadThumbnail(String fileMask) {
        String state = Environment.getExternalStorageState();
        Bitmap bmp = null;

        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File cacheDir = MainApplication.this.getExternalCacheDir();
            File file = new File(cacheDir.getPath() + thumbnailDirectory + fileMask + ".jpg");

            if (file != null && file.exists() && file.canRead()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    bmp = BitmapFactory.decodeStream(in);
                } catch (FileNotFoundException x) {
                    Log.e(TAG, "Unable to load camera thumbnail!", x);
                } catch (OutOfMemoryError x) {
                    Log.e(TAG, "Unable to load camera thumbnail!", x);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException x) {
                            Log.e(TAG, "Unable to close camera thumbnail!", x);
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "Cannot read tumbnails. Data Storage is not available!");
        }

        return bmp;
    }

    public void setCameraInfos(CameraInfo[] cameras) {
        canvasStreams = cameras;
    }

    /**
     * Returns array of CameraInfo objects for streams in canvas.
     */
    public CameraInfo[] getCanvasStreams() {
        return canvasStreams;
    }

    /**
     * Returns CameraInfo object at specified canvas position.
     *
     * @param canvasPosition
     */
    public CameraInfo getCameraAt(int canvasPosition) {
        // Null when no canvas is set or the position is past the end.
        if (canvasStreams != null && canvasPosition < canvasStreams.length) {
            return canvasStreams[canvasPosition];
        }

        return null;
    }

    /**
     * The camera's item of the views tree (rights, microphone children), or null when it is not
     * known. The views are loaded first when the session has none yet.
     */
    public com.velvoza.xpmobilesdk.communication.CameraInfo getCameraInfo(String cameraId) {
        if (session == null || cameraId == null) {
            return null;
        }

        // Called only for its side effect: it requests the views tree when missing and builds the
        // camera list, which also fills the camera items map.
        session.getCameras();

        return session.getCameraItems().get(cameraId.toLowerCase(Locale.ROOT));
    }

    /**
     * Utility method for getting the currently running video channel on
     * specified videoId.
     *
     * @param videoId
     * @return the video channel, if running or null
     */
    public LiveStream getVideoChannel(String videoId) {
        LiveStream vc = null;

        if (videoId != null) {
            // Null for a null id or when no channel is running for it.
            vc = videoChannels.get(videoId);
        }

        return vc;
    }

    public void setFps(float frameRate) {
        this.fps = frameRate;
    }

    public float getFps() {
        return fps;
    }

    public void setBandwidthOptimization(boolean enable) {
        this.bandwidthOptimization = enable;
    }

    public boolean isBandwidthOptimization() {
        return bandwidthOptimization;
    }

    public void setBandwidthOptimizationEnabled(boolean b) {
        this.bandwidthOptimizationEnabled = b;
    }

    public boolean isBandwidthOptimizationEnabled() {
        return bandwidthOptimizationEnabled;
    }

    /**
     * Loads application settings from the given preferences.
     *
     * @param prefs the SharedPreferences that we store settings in
     */
    public void loadPreferences(SharedPreferences prefs) {

        // FPS is stored as a string, so the default "8" becomes 8.0f; a non-numeric value throws
        // NumberFormatException.
        setFps(Float.parseFloat(prefs.getString("FPS", "8")));
        // The stored value is the inverse of the flag: BandwidthOptimization true, the default,
        // leaves bandwidthOptimization false.
        setBandwidthOptimization(!prefs.getBoolean("BandwidthOptimization",
                true));

        setKeepAlive(prefs.getBoolean("KeepAlive", false));
        setPlaybackAutoHide(prefs.getBoolean("Playback_AutoHide", false));
        setLanguage(prefs.getString("Language", "auto"));
        setHideDemoServer(prefs.getBoolean("HideDemoServer",
                false));
        setDownsampling(prefs.getBoolean("UserInitiatedDownsampling",
                false));
        setSegmentation(prefs.getBoolean("UseSegmentation", true));
        pushNotifications = prefs.getBoolean("PushNotifications", true);
        hideBanner = prefs.getBoolean("HideBanner", false);
        setPtzControlMode(prefs.getInt("PTZControlMode", 0));
        setAnalyticsMode(prefs.getInt("AnalyticsMode", -2));

        searchHistory = new ArrayList<String>();
        // Reads at most five items and stops at the first gap: items 0 and 1 set and item 2 empty
        // give a history of two, and items 3 and 4 are not read.
        for (int i = 0; i < 5; ++i) {
            String val = prefs.getString("SearchHistoryItem" + i, null);
            if (val == null || val.length() == 0) {
                break;
            }

            searchHistory.add(val);
        }
    }

    /**
     * Ordinals 0, 1 and 2 are the int values kept in ptzControlMode and the PTZControlMode
     * preference.
     */
    public enum PtzControlMode {
        BUTTONS, SWIPE, TAP_AND_HOLD
    }

    public void setPtzControlMode(int ptzControlMode) {
        this.ptzControlMode = ptzControlMode;
    }

    public int getPtzControlMode() {
        return ptzControlMode;
    }

    /**
     * With a session whose settings lack PtzGestures or set it to "No", returns BUTTONS (0)
     * whatever the user chose; with PtzGestures "Yes", or without a session, returns the stored
     * mode.
     */
    public int resolvePtzControlMode() {
        if (session != null && (session.settings == null || session.settings.get("PtzGestures") == null || session.settings.get("PtzGestures").equals("No"))) {
            return PtzControlMode.BUTTONS.ordinal();
        }
        return getPtzControlMode();
    }

    public void setAnalyticsMode(int analyticsMode) {
        this.analyticsMode = analyticsMode;
        SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        // commit writes synchronously, so the mode is on disk when the setter returns.
        prefs.edit().putInt("AnalyticsMode", analyticsMode).commit();
    }

    public int getAnalyticsMode() {
        return analyticsMode;
    }

    /**
     * Whether this build asks for usage-data consent.
     */
    public boolean isConsentFormEnabled() {
        return getResources().getBoolean(R.bool.oem_enable_usage_data);
    }

    /**
     * Hook applying the stored analyticsMode to usage-data collection; this build collects none.
     */
    public void applyAnalyticsMode() {
    }

    /**
     * Hook clearing an earlier consent before the mode is asked again; this build keeps none.
     */
    public void resetConsent() {
    }

    public String getPrivacyLink() {
        return getString(R.string.privacy_link);
    }

    public String getPrivacyLinkHtml() {
        // Wraps the privacy link in an anchor whose text is a space followed by the localized
        // read-more string.
        return "<a href=\""
                + getPrivacyLink()
                + "\">"
                + " "
                + getString(R.string.read_more)
                + "</a>";
    }

    public void setDownsampling(boolean tick) {
        this.downsampling = tick;
    }

    public boolean isDownsampling() {
        return downsampling;
    }

    public boolean isSegmentationAllowed() {
        // prefer transcoded streaming when the server offers it
        if (session != null && session.isTranscodedStreamingAvailable() == true) {
            return false;
        }

        // Example: with a session whose server offers segmented but not transcoded streaming, on
        // API 19 or later, the result is true; without a session it is always false.
        return ((session != null) && (session.isSegmentedStreamingAvailable() == true) && isAndroidAboveJellyBean());
    }

    public void setSegmentation(boolean tick) {
        this.segmentation = tick;
    }

    /**
     * The user/device preference for segmented streaming; requestVideoStream still requires
     * isSegmentationAllowed as well.
     */
    public boolean isSegmentedEnabled() {
        return segmentation;
    }

    /**
     * Translates a server alarm string through two parallel resource arrays: a match at index i of
     * the English array returns index i of the localized array. The localized array must be at
     * least as long as the English one. A null string, no match or missing resources return the
     * input unchanged.
     */
    public static String localizeAlarmString(Context context, String alarmString) {
        try {
            String[] ss = context.getResources().getStringArray(R.array.alarm_strings);
            String[] tt = context.getResources().getStringArray(R.array.alarm_strings_en);

            for (int i = 0; i < tt.length; i++) {
                if (alarmString != null && alarmString.equals(tt[i])) {
                    return ss[i];
                }
            }
        } catch (Resources.NotFoundException x) {
        }

        // return english string if translation is not found
        return alarmString;
    }

    public boolean isHideDemoServer() {
        return hideDemoServer;
    }

    public void setHideDemoServer(boolean hiddenDemoServer) {
        // The preference is written only when the value changes.
        if (this.hideDemoServer != hiddenDemoServer) {
            this.hideDemoServer = hiddenDemoServer;

            SharedPreferences prefs = getSharedPreferences(
                    "XProtectMobile_Preferences", MODE_PRIVATE);

            prefs.edit().putBoolean("HideDemoServer", hiddenDemoServer).commit();
        }
    }

    public boolean isAutoLoginEnabled() {
        // True only when the user keeps push enabled and the build allows push.
        return pushNotifications && !isPushDisabled();
    }

    /**
     * Returns true if push notifications have been disabled by OEM.
     */
    public boolean isPushDisabled() {
        return isPushDisabledIn(getApplicationContext());
    }

    /**
     * Static so code holding only a Context can check the build's push switch.
     */
    public static boolean isPushDisabledIn(Context context) {
        Resources res = context.getResources();
        boolean oemPushEnabled = res.getBoolean(R.bool.oem_enable_push_notifications);
        return !oemPushEnabled;
    }

    public void openHelpLink() {
        Uri helpUrl = Uri.parse(getString(R.string.help_link));
        Intent intent = new Intent(Intent.ACTION_VIEW, helpUrl);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public boolean isPlaybackAutoHide() {
        return playbackAutoHide;
    }

    /**
     * "auto" takes the system locale; "pt_BR" splits into Locale("pt", "BR") and "de" gives
     * Locale("de"). A null language throws, so callers pass the stored value or "auto".
     */
    public void setLanguage(String language) {
        if (!"auto".equals(language)) {
            String[] languageTokens = language.split("_");

            if (languageTokens.length > 1) {
                locale = new Locale(languageTokens[0], languageTokens[1]);
            } else {
                locale = new Locale(language);
            }
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }

        applyLocale(locale);
    }

    /**
     * A null argument keeps the stored locale. When the resources locale already equals it,
     * nothing changes.
     */
    public void applyLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }

        Resources res = getBaseContext().getResources();
        Configuration config = res.getConfiguration();

        // When the locales differ, the JVM default, the date slider labels and the resources
        // configuration, layout direction included, are all switched to the stored locale.
        if (!config.locale.equals(this.locale)) {
            Locale.setDefault(this.locale);
            com.googlecode.melvono.widgets.DateSlider.labeler.LabelSettings.setLocale(this.locale);

            Configuration newConfig = new Configuration(config);
            newConfig.locale = this.locale;
            newConfig.setLayoutDirection(this.locale);
            res.updateConfiguration(newConfig, null);
        }
    }

    public void setPlaybackAutoHide(boolean playbackAutoHide) {
        this.playbackAutoHide = playbackAutoHide;
    }

    /**
     * Returns the keep alive flag.
     *
     * @return the keepAlive
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Sets keep alive flag.
     *
     * @param keepAlive the keepAlive to set
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getServerAlias() {
        return serverAlias;
    }

    /**
     * True only when both clients exist, the id is non-null and a LiveStream for the id is
     * registered; each failure is logged at debug level.
     */
    private boolean validateVideoConnection(String videoId) {
        if (communicationChannel == null) {
            LogHelper.logDebug(TAG, "Communication channel is broken.");
            return false;
        }

        if (ltsbClient == null) {
            LogHelper.logDebug(TAG, "Communication channel is broken.");
            return false;
        }

        if (videoId == null) {
            LogHelper.logDebug(TAG, "Specified invalid videoId: " + videoId + " !");
            return false;
        }

        if (!videoChannels.containsKey(videoId)) {
            LogHelper.logDebug(TAG, "Connection to video stream '" + videoId + "' is closed!");
            return false;
        }

        return true;
    }

    /**
     * Empty in this class; onLoginResponse calls it after each successful login.
     */
    public void onSessionReady() {

    }

    public void onSessionClosed() {

    }

    public boolean hasCustomBehavior() {
        return false;
    }

    public void onSessionReset() {

    }

    /**
     * Hook run when the server list is created and resumed.
     */
    public void initializeDefaults() {
    }

    /**
     * Hook run when a settings page is resumed.
     */
    public void refreshConnection() {
    }


    /**
     * True only when a reply with result "OK" was stored by the time ping returns; an error
     * response or no connection gives false.
     */
    public boolean pingServer() {
        final boolean[] ok = {false};

        if (communicationChannel != null) {
            communicationChannel.ping(new ResultListener() {
                                        @Override
                                        public void onResult(CameraCommands rInfo) {
                                            if (rInfo != null) {
                                                if (rInfo.getResult().equals("OK")) {
                                                    ok[0] = true;
                                                }
                                            }
                                        }
                                    }, new ResponseListener() {

                                        @Override
                                        public void onResponse(CameraCommands response) {
                                            ok[0] = false;
                                        }
                                    }
            );
        }

        return ok[0];
    }

    public ConnectionSession getSession() {
        return session;
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        this.currentBitmap = currentBitmap;
    }

    public ItemPage getAccessControlDoors() {
        // Access-control queries below return null when not connected and otherwise pass the
        // client's result through unchanged.
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getAccessControlDoors();
    }

    public ResponseItem getDoorState(String doorId, String requesterName) {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getAccessControlDoorStates(doorId, requesterName);
    }

    public ItemPage getAccessRequestEvents() {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getAccessRequestEvents();
    }

    public ResultItem.ResultEntry getCameraBookmarks(final String cameraName) {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getAccessControlEvent(cameraName);
    }

    public void setServerList(List<ResultItem> serverList) {
        this.serverList = serverList;
    }

    /**
     * Linear search by key; null when no list is set or nothing matches.
     */
    public ResultItem findServer(String id) {
        if (serverList != null) {
            for (ResultItem ri : serverList) {
                if (ri.key.equals(id)) {
                    return ri;
                }
            }
        }

        return null;
    }

    public ResultItem.ResultGroup getPtzInfo(String cameraId) {
        if (ltsbClient == null) {
            return null;
        }
        // Returns what ltsbClient.getAccessControlDoor gives for the camera id.
        return ltsbClient.getAccessControlDoor(cameraId);
    }

    public Command executeAccessCommand(String name, String description, String commandId) {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.executeAccessControlCommand(name, description, commandId);
    }

    public Command executeAccessEventCommand(String name, String description, String sourceId) {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.executeAccessEventCommand(name, description, sourceId);
    }

    /**
     * Searches the item tree for an item with the given name and returns its children.
     */
    @Nullable
    public <T extends ResponseItem> ArrayList<T> findChildrenByName(List<? extends ResponseItem> items, String name) {
        ArrayList<T> result = null;
        for (ResponseItem item : items) {
            if (name.equals(item.getName())) {
                return new ArrayList<T>(item.<T>getChildren());
            }
            if (item.getChildren().size() > 0) {
                result = findChildrenByName(item.getChildren(), name);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Searches the item tree for the first item of the given type.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ResponseItem> T findItemByType(List<? extends ResponseItem> items, String type) {
        T result = null;
        for (ResponseItem item : items) {
            if (type.equals(item.getType())) {
                return (T) item;
            }
            if (item.getChildren().size() > 0) {
                result = findItemByType(item.getChildren(), type);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Searches the item tree for the first item with the given name.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ResponseItem> T findItemByName(List<? extends ResponseItem> items, String name) {
        T result = null;
        for (ResponseItem item : items) {
            if (name.equals(item.getName())) {
                return (T) item;
            }
            if (item.getChildren().size() > 0) {
                result = findItemByName(item.getChildren(), name);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    public ItemPage getAccessControlEvents(long since, int displayedMax,
                                           int requestMax, EventFilter filter) {
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getAccessControlEvents(since, displayedMax, requestMax, filter);
    }

    public String getCobraDir() {
        // Context.getDir creates the app-private "cobra" directory when it is missing.
        return getApplicationContext().getDir("cobra", MODE_PRIVATE)
                .getAbsolutePath();
    }

    /**
     * Syncs the co-branding logos and the server description for the current session. Each logo is
     * downloaded when co-branding is on and a link exists; otherwise its local file is deleted.
     * The session is used before the null check further down, so a session must exist.
     */
    public void refreshStreamFiles() {
        String filename = getCobraDir() + "/"
                + session.getInfo().getSmallLogoFile();

        if (session.hasCoBranding()
                && session.getSmallLogoLink() != null) {
            DownloadStringTask t = new DownloadStringTask(
                    getApplicationContext(),
                    session.getSmallLogoLink(),
                    filename, getTrustManager(),
                    true, null);
            t.execute();
        } else {
            File file = new File(filename);
            file.delete();
        }

        filename = getCobraDir() + "/"
                + session.getInfo().getLargeLogoFile();

        if (session.hasCoBranding()
                && session.getLargeLogoLink() != null) {
            DownloadStringTask t = new DownloadStringTask(
                    getApplicationContext(),
                    session.getLargeLogoLink(),
                    filename, getTrustManager(),
                    true, null);
            t.execute();
        } else {
            File file = new File(filename);
            file.delete();
        }

        // The stored server entry is reloaded by id and only its description is replaced before
        // saving.
        ServerRepository dao = new ServerRepository(
                getApplicationContext());

        if (session != null) {
            ServerInfo info = dao.getServer(session.getInfo().getId());
            if (info != null) {
                info.setDescription(session.getServerDescription());

                dao.updateServer(info);
            }
        }

        dao.close();
    }

    public Bitmap loadSessionThumbnail(ServerInfo info) {
        Bitmap result = null;

        // Null when no info or logo file name is known, or when the file cannot be decoded.
        if (info != null && info.getLargeLogoFile() != null) {
            result = BitmapFactory.decodeFile(getCobraDir()
                    + "/" + info.getLargeLogoFile());
        }

        return result;
    }

    public ArrayList<String> getSearchHistory() {
        return searchHistory;
    }

    /**
     * Moves the item to the front, drops duplicates, caps the list at five and rewrites the five
     * preference slots. Example: [a, b, c, d, e] plus c gives [c, a, b, d, e], and then adding f
     * gives [f, c, a, b, d], dropping e. Slots past the list's size are removed, so
     * loadPreferences stops at the right place.
     */
    public void addSearchHistoryItem(String item) {
        int i = searchHistory.indexOf(item);

        if (i >= 0) {
            searchHistory.remove(i);
        }

        searchHistory.add(0, item);

        while (searchHistory.size() > 5) {
            searchHistory.remove(5);
        }

        SharedPreferences prefs = getSharedPreferences(
                "XProtectMobile_Preferences", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        for (i = 0; i < 5; ++i) {
            String entry = "SearchHistoryItem" + i;
            if (i < searchHistory.size()) {
                editor.putString(entry, searchHistory.get(i));
            } else {
                editor.remove(entry);
            }
        }

        editor.commit();
    }

    /**
     * Null when not connected. A reply replaces the cache with a new map; the method returns the
     * cache as it stands when the SDK call returns, which is the earlier value when no reply
     * arrived.
     */
    public Map<String, List<Alarm>> getAlarmStates() {
        if (communicationChannel == null) {
            return null;
        }

        communicationChannel.getAlarmSettings(
                new ResultListener() {
                    @Override
                    public void onResult(CameraCommands rInfo) {
                        if (rInfo != null) {
                            Map<String, List<Alarm>> states = new HashMap<>();

                            List<ResponseItem> responses = rInfo.getItems();

                            if (responses != null && responses.size() > 0) {
                                for (int i = 0; i < responses.size(); i++) {
                                    ResponseItem item = responses.get(i);

                                    if ("States".equals(item.getName())) {
                                        List<Alarm> temp = parseAlarmStates(item);

                                        if (temp != null) {
                                            states.put("States", temp);
                                        }
                                    } else if ("Priorities".equals(item.getName())) {
                                        List<Alarm> temp = parseAlarmStates(item);

                                        if (temp != null) {
                                            states.put("Priorities", temp);
                                        }
                                    }
                                }
                            }

                            alarmStatesAndPriorities = states;
                        }
                    }
                }, null
        );

        return alarmStatesAndPriorities;
    }

    /**
     * Returns null for a missing item, no children or an empty list, so callers store only
     * non-empty lists. Names are localized and each Alarm gets the Id, Name and Level attributes.
     */
    private List<Alarm> parseAlarmStates(ResponseItem item) {
        if (item != null) {
            List<ResponseItem> items = item.getChildren();

            if (items != null) {
                List<Alarm> states = new ArrayList<>();

                for (int i = 0; i < items.size(); i++) {
                    ResponseItem state = items.get(i);

                    states.add(new Alarm(
                            state.getAttribute("Id"),
                            localizeAlarmString(getApplicationContext(),
                                    state.getAttribute("Name")),
                            state.getAttribute("Level"))
                    );
                }

                if (states.size() > 0) {
                    return states;
                }
            }
        }

        return null;
    }

    public Map<String, List<Alarm>> getCachedAlarmStates() {
        // An empty cache is reported as null, the same as no cache.
        if (alarmStatesAndPriorities != null
                && alarmStatesAndPriorities.size() > 0) {
            return alarmStatesAndPriorities;
        }

        return null;
    }

    public List<String> getSegmentNames(String date) {
        if (ltsbClient == null) {
            return null;
        }

        // Passes the date to ltsbClient.getPermittedUsers; null when not connected.
        return ltsbClient.getPermittedUsers(date);
    }

    /**
     * Fetches alarms for a filter, filling the states cache first when it is missing. The filter
     * must be non-null. When the cache is filled, both "States" and "Priorities" must be present,
     * since both lists are walked. Returns the parsed list, sorted, or null when not connected or
     * no reply arrived.
     */
    public List<AlarmItem> fetchAlarms(int maxItems, long startTime,
                                       boolean bNameOrderAsc, AlarmFilter filter) {
        if (communicationChannel == null) {
            return null;
        }

        if (alarmStatesAndPriorities == null) {
            getAlarmStates();
        }

        String selectedStates = filter.getStatesText();
        String selectedPriorities = filter.getPrioritiesText();

        // deselect statuses that were deleted from cached
        // alarmStatesPriorities
        if (alarmStatesAndPriorities != null
                && alarmStatesAndPriorities.size() > 0) {
            // If none of the cached states is allowed by the filter, the state selection is sent
            // as "", and likewise for priorities, so selections that exist only in an older cache
            // are not sent.
            List<Alarm> states = alarmStatesAndPriorities
                    .get("States");
            List<Alarm> priorities = alarmStatesAndPriorities
                    .get("Priorities");

            boolean stateFound = false;
            for (Alarm item : states) {
                if (filter.isStateAllowed(item.getUuid())) {
                    stateFound = true;
                    break;
                }
            }

            if (!stateFound) {
                selectedStates = "";
            }

            boolean priorityFound = false;
            for (Alarm item : priorities) {
                if (filter.isPriorityAllowed(item.getUuid())) {
                    priorityFound = true;
                    break;
                }
            }

            if (!priorityFound) {
                selectedPriorities = "";
            }
        }

        final List<AlarmItem>[] result = new ArrayList[1];

        communicationChannel.getAlarms(String.valueOf(maxItems),
                String.valueOf(startTime), bNameOrderAsc,
                filter.isMyAlarmsOnly(), selectedStates,
                selectedPriorities, null, new ResultListener() {

                    @Override
                    public void onResult(CameraCommands rInfo) {
                        if (rInfo != null) {
                            result[0] = parseAlarms(rInfo);
                        }
                    }
                }, null
        );

        return result[0];
    }


    public AlarmItem getLatestAlarm(String cameraId) {
        if (communicationChannel == null) {
            return null;
        }

        final AlarmItem[] result = new AlarmItem[1];

        // Asks for a single alarm for the camera, with no start time, state or priority filter;
        // null when none came back.
        communicationChannel.getAlarms("1", null, false, false, null,
                null, cameraId, new ResultListener() {

                    @Override
                    public void onResult(CameraCommands rInfo) {
                        if (rInfo != null) {
                            List<AlarmItem> items = parseAlarms(rInfo);
                            if (items != null && items.size() > 0) {
                                result[0] = items.get(0);
                            }
                        }
                    }
                }, null
        );

        return result[0];
    }

    /**
     * Keeps only items of type "Alarm" and sorts them by AlarmItem's natural ordering.
     */
    private List<AlarmItem> parseAlarms(CameraCommands response) {
        List<AlarmItem> items = new ArrayList<AlarmItem>();

        List<ResponseItem> alarms = response.getItems();

        for (int i = 0; i < alarms.size(); i++) {
            ResponseItem item = alarms.get(i);

            if (item != null && "Alarm".equals(item.getType())) {
                items.add(parseAlarm(item));
            }
        }

        Collections.sort(items);

        return items;
    }

    /**
     * Builds an AlarmItem from an alarm element's attributes. Missing strings become "", a missing
     * state becomes 0 and a missing priority becomes 1. Message, description, state, priority and
     * type names are localized. Timestamp, State and Priority are parsed directly and throw on
     * non-numeric text. The children of the first child become the related cameras.
     */
    protected AlarmItem parseAlarm(ResponseItem item) {
        AlarmItem alarm = new AlarmItem();

        alarm.title = item.getName();
        alarm.alarmId = item.getId().toString();

        String val = item.getAttribute("Timestamp");
        String msg = item.getAttribute("Message");
        String src = item.getAttribute("Source");
        String camId = item.getAttribute("CameraId");
        String asgnTo = item.getAttribute("AssignedTo");
        String desc = item.getAttribute("Description");
        String state = item.getAttribute("State");
        String stateName = item.getAttribute("StateName");
        String priority = item.getAttribute("Priority");
        String priorityName = item.getAttribute("PriorityName");
        String type = item.getAttribute("Type");
        String stype = item.getAttribute("SourceId");

        // KeyValuePairs
        List<ResponseItem> tmp = item.getChildren();

        // Custom Event header
        if (tmp.size() > 0 && tmp.get(0) != null) {
            ResponseItem customEvent = tmp.get(0);
            alarm.relatedCameras = new ArrayList<>(customEvent.getChildren());
        }

        if (val != null) {
            alarm.time = Long.valueOf(val);
        }

        Context ctx = getApplicationContext();
        alarm.message = (msg == null) ? "" : localizeAlarmString(ctx, msg);
        alarm.sourceName = (src == null) ? "" : src;
        alarm.cameraId = (camId == null) ? "" : camId;
        alarm.assignedTo = (asgnTo == null) ? "" : asgnTo;
        alarm.description = (desc == null) ? "" : localizeAlarmString(ctx, desc);
        alarm.state = (state == null) ? 0 : Integer.parseInt(state);
        alarm.stateText = (stateName == null) ? "" : localizeAlarmString(ctx,
                stateName);
        alarm.priority = (priority == null) ? 1 : Integer.parseInt(priority);
        alarm.priorityText = (priorityName == null) ? "" : localizeAlarmString(
                ctx, priorityName);
        alarm.type = (type == null) ? "" : localizeAlarmString(ctx, type);
        alarm.sourceId = (stype == null) ? "" : stype;

        return alarm;
    }

    /**
     * Issues alarm update command.
     *
     * @param uuid
     * @param attributes
     * @return true if succeeded.
     */
    public boolean updateAlarm(String uuid, HashMap<String, String> attributes) {
        if (ltsbClient == null) {
            return false;
        }

        // True only when the reply's result is exactly "OK"; false when not connected or no reply
        // came.
        Command response = ltsbClient.updateAlarm(uuid, attributes);

        if (response != null && "OK".equals(response.getResult())) {
            return true;
        }

        return false;
    }

    public ItemList getEventCategories() {
        if (ltsbClient == null) {
            // Returns an empty list rather than null when not connected.
            return new ItemList();
        }

        return ltsbClient.getEventCategories();
    }

    /**
     * Starts loading the views tree when missing and returns what the session holds afterwards,
     * which stays null when the reply has not been stored yet. Needs a session.
     */
    public HashMap<String, ArrayList<ViewInfo>> getCameraMap() {
        if (session.getViews() == null) {
            loadCameraMap();
        }

        return session.getViews();
    }

    public boolean isAuthenticated(String alarmUuid) {
        if (ltsbClient == null) {
            return false;
        }

        // Sends an acknowledge for the alarm; true only when the reply's result is "OK".
        Command response = ltsbClient.acknowledgeAlarm(alarmUuid);

        if (response != null && "OK".equals(response.getResult())) {
            return true;
        }

        return false;
    }

    public HashMap<String, String> getThumbnailByTime(
            String cameraId,
            String timestamp,
            String scaledImageSize,
            String atMode,
            String keyFrame,
            String expectedRecorderGuid) {
        // Null when not connected; otherwise the client's map for the thumbnail request.
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getThumbnailByTime(cameraId, timestamp, scaledImageSize,
                atMode, keyFrame, expectedRecorderGuid);
    }

    public HashMap<String, String> getThumbnailByTimeInInvestigation(
            String invUuid,
            String cameraId,
            String timestamp,
            String scaledImageSize,
            String atMode,
            String keyFrame,
            String expectedRecorderGuid) {
        // Null when not connected; otherwise the client's map for the thumbnail request within the
        // investigation.
        if (ltsbClient == null) {
            return null;
        }

        return ltsbClient.getThumbnailByTimeInInvestigation(invUuid, cameraId, timestamp, scaledImageSize,
                atMode, keyFrame, expectedRecorderGuid);
    }

    /**
     * Stores entries as "key,value;" pairs: {"s1": 2, "s2": 0} becomes "s1,2;". Entries with null
     * or non-positive values or empty keys are skipped. Order follows the map's iteration, and the
     * return value is commit's success.
     */
    public boolean saveServerListToDelete(HashMap<String, Integer> items) {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            if (value != null && value > 0 && !key.equals("")) {
                result.append(key + "," + value + ";");
            }
        }

        SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverListToDelete", result.toString());

        return editor.commit();
    }

    public String getServerListToDelete() {
        SharedPreferences prefs = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        return prefs.getString("serverListToDelete", "");
    }

    public boolean isAndroidAboveJellyBean() {
        // True from API 19 on.
        return Integer.valueOf(Build.VERSION.SDK_INT) > 18;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * True while one of the app's activities is resumed (they set and clear currentActivity).
     */
    public boolean isInForeground() {
        return currentActivity != null;
    }

    /**
     * The channel of a previous connection that has not been torn down yet, or null.
     */
    public SdkClient getPendingConnection() {
        return communicationChannel;
    }

    public void setCachedServerCount(int count) {
        this.cachedServerCount = count;
    }

    /**
     * Refreshes banner state, by storing the banner state into the
     * application
     */
    public void refreshBanner() {
        if (ltsbClient == null) {
            return;
        }

        List<TimelineItem> entries = ltsbClient.getBanners();
        if (entries != null && entries.size() > 0) {
            updateBannerState(entries, 1, -1, 1.0f);
            stopBanner();
        } else {
            bannerState = null;
        }
    }

    /**
     * Reuses the existing object so holders of getBannerState see the change; state goes to
     * setPosition and endTime to setIndex.
     */
    public void updateBannerState(List<TimelineItem> entries, int state, int endTime,
                                  float endPoint) {
        if (bannerState == null) {
            bannerState = new BannerData(entries, state, endTime, endPoint);
        } else {
            bannerState.setItems(entries);
            bannerState.setPosition(state);
            bannerState.setIndex(endTime);
            bannerState.setEndPoint(endPoint);
        }
    }

    public BannerData getBannerState() {
        return bannerState;
    }

    /**
     * Restarts banner.
     */
    public void restartBanner() {
        if (ltsbClient == null) {
            return;
        }

        // Polling restarts and the position resets, but the items already held are kept.
        ltsbClient.startPolling();

        List<TimelineItem> items = bannerState == null ? null : bannerState.getItems();

        updateBannerState(
                items,
                1,
                -1,
                1.0f
        );
    }

    /**
     * Stops banner.
     */
    public void stopBanner() {
        if (ltsbClient == null) {
            return;
        }

        ltsbClient.stopPolling();
    }

    /**
     * Returns true if banner is in offline mode.
     */
    public boolean isOffline() {
        // False when not connected, so offline means a connected client that is not polling.
        if (ltsbClient != null) {
            return !ltsbClient.isPolling();
        }

        return false;
    }

    /**
     * Requests stream for specified camera and time.
     *
     * @param timestamp
     * @param cameraId
     * @param streamId
     */
    public HashMap<String, String> requestFootageStream(String timestamp, String cameraId, String streamId) {
        if (ltsbClient != null) {
            return ltsbClient.requestFootageStream(timestamp, cameraId, streamId);
        }

        return null;
    }

    /**
     * Aborts a footage import started with requestFootageStream.
     */
    public void cancelFootageImport(String exportId) {
        if (ltsbClient != null && exportId != null) {
            ltsbClient.cancelFootageStream(exportId);
        }
    }

    public boolean isHideBanner() {
        return hideBanner;
    }

    /**
     * Shows alarm identified by alarmId.
     *
     * @param context
     * @param alarmId
     * @param sourceType
     */
    public void showAlarm(Context context, String alarmId, int sourceType) {
        if (alarmId == null || alarmId.isEmpty()) {
            return;
        }

        Intent remoteIntent = new Intent(this, MainSpinnerActivity.class);
        remoteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteIntent.putExtra("alarmId", alarmId);
        remoteIntent.putExtra("sourceType", sourceType);
        remoteIntent.putExtra("com.velvoza.InvokedFromPush", true);

        // set startup view according to alarm source
        if (sourceType != 0 && sourceType > 8) {
            // Source types above 8 open the startup item 4; every other type opens item 2. For
            // example, 9 gives 4 and 3 gives 2.
            remoteIntent.putExtra("StartupSpinnerItemId", 4);
        } else {
            remoteIntent.putExtra("StartupSpinnerItemId", 2);
        }

        context.startActivity(remoteIntent);
    }

    public String getLastAlarmId() {
        return lastAlarmId;
    }

    public void setLastAlarmId(String lastAlarmId) {
        this.lastAlarmId = lastAlarmId;
    }

    public int getAlarmFilter() {
        return alarmFilter;
    }

    public void setAlarmFilter(int alarmFilter) {
        this.alarmFilter = alarmFilter;
    }

    public static void applyToolbar(Toolbar toolbar) {
    }

    /**
     * Returns one of two fixed widths: 1000 for displays wider than 1000 pixels, else 700; a
     * 1080-pixel display gives 1000 and a 720-pixel one gives 700.
     */
    public static int getScreenWidthPixels(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > 1000) {
            return 1000;
        } else {
            return 700;
        }
    }

    public void restartApp(Context context) {
        // The launch intent restarts the app from the top; NeedsReset is then cleared with apply,
        // which writes asynchronously.
        Intent i = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "XProtectMobile_Preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("NeedsReset", false);
        editor.apply();
    }

    public boolean needsReset() {
        SharedPreferences sharedPref = getSharedPreferences(
                "XProtectMobile_Preferences", MODE_PRIVATE);
        boolean stateOfReset = sharedPref.getBoolean("NeedsReset", false);

        if (stateOfReset)
            return true;
        return false;
    }

    public static void showServerDialog(Context context) {
        // OEM builds show a plain incompatibility message; others offer a companion client
        // instead.
        if (context.getResources().getBoolean(R.bool.oem_enabled)) {
            showIncompatibleServerDialog(context);
        } else {
            showCompatibleClientDialog(context);
        }
    }

    private static void showIncompatibleServerDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.msg_incompatible_server, context.getString(R.string.app_name_full)))
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * When the companion client is installed, the button opens it; otherwise it opens the store
     * listing, falling back to a web page when no app handles the market scheme.
     */
    private static void showCompatibleClientDialog(final Context context) {
        final Intent openIntent = context.getPackageManager().getLaunchIntentForPackage("com.acme.mobile");
        final boolean installed = openIntent != null;

        final String message = context.getString(installed ? R.string.msg_open_compatible_client : R.string.msg_get_compatible_client,
                context.getString(R.string.app_name_full),
                context.getString(R.string.app_name_to_redirect));
        final String button = context.getString(installed ? R.string.btn_open_app : R.string.btn_get_app);

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.title_unable_to_connect))
                .setMessage(message)
                .setPositiveButton(button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!installed) {
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.acme.mobile")));
                                    } catch (ActivityNotFoundException exc) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.acme.mobile")));
                                    }
                                } else {
                                    context.startActivity(openIntent);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void onCameraMapLoaded(HashMap<String, ArrayList<ViewInfo>> map) {
    }

    public void onPtzControlModeChanged(int ptzControlMode) {
    }

    /**
     * Per-connection state: the server info, the settings map from login, the views tree and
     * derived camera list, and microphone, speaker and camera-item maps keyed by camera id. An
     * inner class, so it can trigger loadCameraMap and read the outer session field. The
     * capability methods read the settings map through isYes and isYesOrDefault.
     */
    public class ConnectionSession {
        private ServerInfo info = null;
        private ArrayList<CameraInfo> cameras = null;
        private HashMap<String, String> settings = null;
        private HashMap<String, ArrayList<ViewInfo>> views = null;
        private HashMap<String, ResponseItem> microphones =
                new HashMap<String, ResponseItem>();
        private HashMap<String, ResponseItem> speakers =
                new HashMap<String, ResponseItem>();
        private HashMap<String, com.velvoza.xpmobilesdk.communication.CameraInfo> cameraItems =
                new HashMap<String, com.velvoza.xpmobilesdk.communication.CameraInfo>();

        public ConnectionSession(ServerInfo info) {
            super();

            this.info = info;
        }

        public HashMap<String, ArrayList<ViewInfo>> getViews() {
            return views;
        }

        /**
         * Storing views rebuilds the camera list at once, so getCameras reflects the new tree.
         */
        public void setViews(HashMap<String, ArrayList<ViewInfo>> views) {
            this.views = views;

            buildCameraList();
        }

        public HashMap<String, ResponseItem> getMicrophones() {
            return microphones;
        }

        public HashMap<String, ResponseItem> getSpeakers() {
            return speakers;
        }

        /**
         * The views tree's camera items, by camera id.
         */
        public HashMap<String, com.velvoza.xpmobilesdk.communication.CameraInfo> getCameraItems() {
            return cameraItems;
        }

        /**
         * An empty camera id or null item is ignored; the id must be non-null. A later item for
         * the same camera replaces the earlier one.
         */
        public void addMicrophone(String cameraId, ResponseItem microphone) {
            if (cameraId.isEmpty() || microphone == null) {
                return;
            }

            if (microphone.getId() != null) {
                LogHelper.logDebug(TAG, "Found microphone with ID: " + microphone.getId() + " for camera " + cameraId);
            }

            microphones.put(cameraId, microphone);
        }

        /**
         * Same rules as addMicrophone, applied to the speakers map.
         */
        public void addSpeaker(String cameraId, ResponseItem speaker) {
            if (cameraId.isEmpty() || speaker == null) {
                return;
            }

            if (speaker.getId() != null) {
                LogHelper.logDebug(TAG, "Found microphone with ID: " + speaker.getId() + " for camera " + cameraId);
            }

            speakers.put(cameraId, speaker);
        }

        /**
         * With an ALLCAMERAS_ID category, the first view's camera list itself becomes the list,
         * not a copy. Otherwise cameras are gathered from every view of every category, so a
         * camera in two views appears twice. With no views the list is left as it was.
         */
        private void buildCameraList() {
            if (views != null) {
                cameras = new ArrayList<CameraInfo>();

                if (views.containsKey("ALLCAMERAS_ID")) {
                    cameras =
                            views.get("ALLCAMERAS_ID").get(0).getCameras();
                } else {
                    for (String category : views.keySet()) {
                        for (ViewInfo info : views.get(category)) {
                            for (CameraInfo camera : info.getCameras()) {
                                cameras.add(camera);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Starts loading the views through the outer session when missing and builds the list when
         * absent; returns null until views have been stored.
         */
        public ArrayList<CameraInfo> getCameras() {
            if (session.getViews() == null) {
                loadCameraMap();
            }

            if (cameras == null) {
                buildCameraList();
            }

            return cameras;
        }

        public ArrayList<UUID> getCameraIds() {
            ArrayList<UUID> cameraIds = new ArrayList<UUID>();
            // UUID.fromString throws IllegalArgumentException for any camera id that is not in
            // UUID form.
            for (CameraInfo camera : getCameras()) {
                cameraIds.add(UUID.fromString(camera.getId()));
            }
            return cameraIds;
        }

        /**
         * Contains server settings sent by server on authentication.
         *
         * @param settings
         */
        public void setSettings(HashMap<String, String> settings) {
            this.settings = settings;
        }

        public boolean isHttps() {
            if (info != null) {
                return info.isHttps();
            }

            return false;
        }

        public boolean canSendAudio() {
            // False only for an https server marked as secured; http servers and unsecured https
            // servers return true.
            if (isHttps() == false ||
                    (isHttps() && info.isSecured() == false)) {
                return true;
            }

            return false;
        }

        public String getBaseUrl() {
            if (info != null) {
                return info.getBaseUrl();
            }

            return null;
        }

        public String getServerAddress() {
            if (info != null) {
                return info.getHost();
            }

            return "";
        }

        public int getServerPort() {
            if (info != null) {
                return info.getPort();
            }

            return -1;
        }

        /**
         * @return the info
         */
        public ServerInfo getInfo() {
            return info;
        }

        public boolean hasFootages() {
            return isYes("Footages");
        }

        public boolean hasVideoPush() {
            return isYes("VideoPush");
        }

        public boolean hasVideoPushLocation() {
            return isYes("VideoPushLocation");
        }

        public boolean hasOutputsAndEvents() {
            return isYes("OutputsAndEvents");
        }

        public boolean hasInvestigations() {
            return isYes("Investigations");
        }

        public boolean hasExports() {
            return isYes("Exports");
        }

        public boolean isLimitedExportAllowed() {
            return isYes("LimitedExports");
        }

        public boolean canViewOthersInvestigations() {
            return isYesOrDefault("ViewOthersInvestigations");
        }

        public boolean hasAlarms() {
            return isYes("SupportsAlarms");
        }

        public boolean hasAllViewsAndCamerasEnabled() {
            return isYes("AllViewsAndCamerasEnabled");
        }

        public boolean supportsOutgoingAudio() {
            return isYes("SupportsOutgoingAudio") && canSendAudio();
        }

        public boolean supportsIncomingAudio() {
            return isYes("SupportsIncomingAudio");
        }

        public String buildDownloadLink(String path) {
            // Only spaces are encoded: base plus "/logos/my logo.png" becomes base plus
            // "/logos/my%20logo.png".
            StringBuilder url = new StringBuilder(getBaseUrl() + path.replace(" ", "%20"));
            LogHelper.logDebug("ConnectionSession", "Download link: " + url);
            return url.toString();

        }

        public String getSmallLogoLink() {
            String link = null;

            if (settings != null) {
                link = settings.get("CoBrandingLogoSmall");
            }

            if (link != null && !link.isEmpty()) {
                return buildDownloadLink(link);
            }

            return null;
        }

        public String getLargeLogoLink() {
            String link = null;

            if (settings != null) {
                link = settings.get("CoBrandingLogoLarge");
            }

            if (link != null && !link.isEmpty()) {
                return buildDownloadLink(link);
            }

            return null;
        }

        public String getServerDescription() {
            String desc = null;

            if (settings != null) {
                desc = settings
                        .get("ServerDescription");
            }

            // An empty string stands for a missing description.
            return (desc == null) ? "" : desc;
        }

        public boolean hasCoBranding() {
            return isYes("CoBranding");
        }

        /**
         * True only when NativeStreamingAvailable is "Yes" and both TranscodedStreamingAvailable
         * and NativeStreamingSuggested are present with another value. A missing key counts as
         * "Yes" for those two, so it keeps native streaming optional.
         */
        public boolean requiresNativeStreaming() {
            return isYes("NativeStreamingAvailable")
                    && !isYesOrDefault("TranscodedStreamingAvailable")
                    && !isYesOrDefault("NativeStreamingSuggested");
        }

        public boolean supportsExtendedResamplingFactor() {
            return isYes("SupportsExtendedResamplingFactor");
        }

        public boolean supportsNoScaledImages() {
            return isYes("SupportNoScaledImages");
        }

        public boolean isTranscodedStreamingAvailable() {
            return isYes("TranscodedStreamingAvailable");
        }

        public boolean isSegmentedStreamingAvailable() {
            return isYes("SegmentedStreamingAvailable");
        }

        public boolean supportsAccessControl() {
            return isYes("SupportsAccessControl");
        }

        /**
         * Missing settings or a missing key count as true; a present value is true only when it is
         * exactly "Yes".
         */
        private boolean isYesOrDefault(String val) {
            if ((settings != null)) {
                String isInvApiSupported = settings.get(val);

                if (isInvApiSupported != null) {
                    return isInvApiSupported.equals("Yes");
                }
            }

            return true;
        }

        /**
         * Like isYesOrDefault, but missing settings or a missing key count as false.
         */
        private boolean isYes(String val) {
            if ((settings != null)) {
                String isInvApiSupported = settings.get(val);

                if (isInvApiSupported != null) {
                    return isInvApiSupported.equals("Yes");
                }
            }

            return false;
        }
    }
}
