// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk;

import android.util.Log;

import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.ltsb.connection.Command;
import com.velvoza.ltsb.connection.HttpTransport;
import com.velvoza.ltsb.connection.HttpsTransport;
import com.velvoza.ltsb.connection.ServerClient;
import com.velvoza.ltsb.connection.ValidatingTrustManager;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.crypto.KeyExchange;
import com.velvoza.xpmobilesdk.events.CertificateValidator;
import com.velvoza.xpmobilesdk.events.ResponseListener;
import com.velvoza.xpmobilesdk.events.ResultListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

/**
 * A connection to the server's command channel: POST /&lt;alias&gt;/Communication with the XML envelope the app's
 * ServerClient also speaks, over the app's HttpTransport/HttpsTransport. Every call blocks until the reply is read,
 * then calls one listener on the calling thread: the ResultListener when Result is not "Error", otherwise the
 * ResponseListener (with null when no reply could be read). Either listener may be null.
 * Once Connect has opened a session, a keep-alive sends LiveMessage every KEEP_ALIVE_MS until close(); when the server
 * no longer answers (or no longer knows the session, ErrorCode 12) it reports the connection lost to the app's
 * ConnectivityStateReceiver (onDisconnected: handlers get 1000, the app's banner and reconnect logic take over).
 */
public class SdkClient {
	private static final String TAG = "SdkClient";
	/** Interval of the session keep-alive (LiveMessage). */
	static final long KEEP_ALIVE_MS = 2000;

	/** The Diffie-Hellman key shared with the server once Connect has run (the app's ServerClient uses it too). */
	public final KeyExchange certificateChecker = new KeyExchange();

	protected final URL serverUrl;
	protected final String alias;
	protected final String deviceId;
	protected final boolean keyExchange;
	private final X509TrustManager trustManager;
	private final HttpTransport transport;
	private volatile String connectionId = null;
	private volatile boolean logging = true;
	private volatile Thread keepAlive = null;

	protected SdkClient(URL serverUrl, String alias, CertificateValidator validator, String deviceId, boolean keyExchange) {
		this.serverUrl = serverUrl;
		this.alias = alias;
		this.deviceId = deviceId;
		this.keyExchange = keyExchange;
		String host = serverUrl.getHost();
		int port = (serverUrl.getPort() > 0) ? serverUrl.getPort() : serverUrl.getDefaultPort();
		String path = "/" + alias + "/Communication";
		trustManager = new CheckingTrustManager(host, validator);
		if ("https".equalsIgnoreCase(serverUrl.getProtocol()))
			transport = new HttpsTransport(host, port, path, 0, trustManager);
		else
			transport = new HttpTransport(host, port, path, 0);
	}

	/** The trust manager that checks this server's certificate (asking the CertificateValidator about untrusted ones). */
	public X509TrustManager getTrustManager() {
		return trustManager;
	}

	public void setLoggingEnabled(boolean enabled) {
		logging = enabled;
	}

	/** null when the response is OK, otherwise its error code and text. */
	public OperationResult checkLoginResponse(CameraCommands response) {
		if (response == null)
			return new OperationResult(9997);
		if ("OK".equalsIgnoreCase(response.getResult()))
			return null;
		return new OperationResult(response.getErrorCode(), response.getErrorString());
	}

	/** Ends the session on the server (Disconnect) and releases the transport. */
	public void close() {
		Thread k = keepAlive;
		keepAlive = null;
		if (k != null) k.interrupt();
		if (connectionId != null) {
			execute("Disconnect", false);
			connectionId = null;
		}
		synchronized (this) {
			transport.setEnabled(false);
			try {
				transport.save();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e.getMessage());
			}
		}
	}

	public void login(String username, String password, ResultListener ok, ResponseListener error) {
		dispatch(execute("LogIn", keyExchange && certificateChecker.hasKey(), "Username", username, "Password", password),
				ok, error);
	}

	/** Asks the server to send the pending second-step PIN. */
	public void getCommunicationInfo(ResultListener ok, ResponseListener error) {
		call("RequestSecondStepAuthenticationPin", ok, error);
	}

	public void ping(ResultListener ok, ResponseListener error) {
		call("LiveMessage", ok, error);
	}

	public void requestVideoStream(String cameraId, String fps, String compression, HashMap<String, String> properties,
			String streamType, String signalType, String streamMode, ResultListener ok, ResponseListener error) {
		call("RequestStream", with(properties, "CameraId", cameraId, "FPS", fps, "ComprLevel", compression,
				"StreamType", streamType, "SignalType", signalType, "StreamMode", streamMode), ok, error);
	}

	public void requestAudioStream(String sourceId, HashMap<String, String> properties, String streamType,
			String signalType, ResultListener ok, ResponseListener error) {
		call("RequestAudioStream", with(properties, "SourceId", sourceId, "StreamType", streamType,
				"SignalType", signalType), ok, error);
	}

	public void requestFrameInfo(String videoId, String visible, String extendedInfo, String display,
			String compression, ResultListener ok, ResponseListener error) {
		call("RequestFrameInfo", ok, error, "VideoId", videoId, "Visible", visible, "ExtendedInfo", extendedInfo,
				"Display", display, "Compression", compression);
	}

	public void sendPlaybackRange(String videoId, int backward, int forward, int pastFrames, int pastSequences,
			int nextFrames, int nextSequences, ResultListener ok, ResponseListener error) {
		call("SetPlaybackRange", ok, error, "VideoId", videoId, "Backward", String.valueOf(backward),
				"Forward", String.valueOf(forward), "PastFrames", String.valueOf(pastFrames),
				"PastSequences", String.valueOf(pastSequences), "NextFrames", String.valueOf(nextFrames),
				"NextSequences", String.valueOf(nextSequences));
	}

	public void setPlaybackSpeed(String videoId, double speed, ResultListener ok, ResponseListener error) {
		call("ChangeStream", ok, error, "VideoId", videoId, "Speed", String.valueOf(speed));
	}

	public void stopStream(String videoId, ResultListener ok, ResponseListener error) {
		call("CloseStream", ok, error, "VideoId", videoId);
	}

	public void stopAudioStream(String streamId, ResultListener ok, ResponseListener error) {
		call("CloseStream", ok, error, "VideoId", streamId);
	}

	public void getCameras(String viewId, ResultListener ok, ResponseListener error) {
		call("GetViewCameras", ok, error, "ViewId", viewId);
	}

	public void requestViews(ResultListener ok, ResponseListener error) {
		call("GetViews", ok, error);
	}

	public void getOutputsAndEvents(String cameraId, ResultListener ok, ResponseListener error) {
		call("GetOutputsAndEvents", ok, error, "CameraId", cameraId);
	}

	public void createBookmark(String videoId, String tagCategory, ResultListener ok, ResponseListener error) {
		call("CreateBookmark", ok, error, "VideoId", videoId, "TagCategory", tagCategory);
	}

	public void exportRecording(String cameraId, String aliases, String startTime, String duration, ResultListener ok,
			ResponseListener error) {
		call("ExportRecording", ok, error, "CameraId", cameraId, "Aliases", aliases, "StartTime", startTime,
				"Duration", duration);
	}

	public void getInvestigations(String id, boolean nameOrderAsc, ResultListener ok, ResponseListener error) {
		call("GetInvestigations", ok, error, "Id", id, "NameOrderAsc", yesNo(nameOrderAsc));
	}

	public void getExports(String format, ResultListener ok, ResponseListener error) {
		call("GetExports", ok, error, "Format", format);
	}

	public void startInvestigationExport(String id, ResultListener ok, ResponseListener error) {
		call("StartInvestigationExport", ok, error, "Id", id);
	}

	public void startExport(String id, ResultListener ok, ResponseListener error) {
		call("StartExport", ok, error, "Id", id);
	}

	public void runExport(String version, String id, ResultListener ok, ResponseListener error) {
		call("RunExport", ok, error, "Version", version, "Id", id);
	}

	public void createInvestigation(String name, String description, String startTime, String duration,
			ResultListener ok, ResponseListener error) {
		call("CreateInvestigation", ok, error, "Name", name, "Description", description, "StartTime", startTime,
				"Duration", duration);
	}

	public void getAlarmSettings(ResultListener ok, ResponseListener error) {
		call("GetAlarmSettings", ok, error);
	}

	public void getAlarms(String maxCount, String startTime, boolean nameOrderAsc, boolean myAlarmsOnly, String states,
			String priorities, String alarmId, ResultListener ok, ResponseListener error) {
		// alarmId: its callers (MainApplication.getLatestAlarm) ask for one alarm by its id
		call("GetAlarmList", ok, error, "MaxCount", maxCount, "StartTime", startTime, "NameOrderAsc", yesNo(nameOrderAsc),
				"MyAlarmsOnly", yesNo(myAlarmsOnly), "States", states, "Priorities", priorities, "AlarmId", alarmId);
	}

	/** Sends Connect with this side's public key; keeps the ConnectionId and the server's key from the reply. */
	protected void sendConnect(ResultListener ok, ResponseListener error) {
		CameraCommands response = execute("Connect", false, "PublicKey",
				keyExchange ? certificateChecker.getPublicKey() : null, "DeviceId", deviceId);
		if (response != null && "OK".equalsIgnoreCase(response.getResult())) {
			String id = response.getOutputParams().get("ConnectionId");
			if (id != null) {
				connectionId = id;
				startKeepAlive();
			}
			String key = response.getOutputParams().get("PublicKey");
			if (key != null && keyExchange) {
				try {
					certificateChecker.setPublicKey(key);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Server sent an invalid public key");
				}
			}
		}
		dispatch(response, ok, error);
	}

	/** Pings the session every KEEP_ALIVE_MS; a server that stops answering is reported lost, once. */
	private void startKeepAlive() {
		Thread t = new Thread("SDK keep-alive " + serverUrl) {
			@Override
			public void run() {
				try {
					while (keepAlive == this) {
						Thread.sleep(KEEP_ALIVE_MS);
						CameraCommands r = execute("LiveMessage", false);
						if (keepAlive != this) return;
						// no reply, a transport error (1000 and above) or a session the server no longer knows
						if (r == null || r.getErrorCode() >= 1000 || r.getErrorCode() == 12) {
							keepAlive = null;
							Log.w(TAG, "connection to " + serverUrl + " lost");
							ConnectivityStateReceiver.onDisconnected();
							return;
						}
					}
				} catch (InterruptedException e) {
					// closed
				}
			}
		};
		t.setDaemon(true);
		keepAlive = t;
		t.start();
	}

	protected void setKeepAlive(boolean enabled) {
		transport.setEnabled(enabled);
	}

	private void call(String name, ResultListener ok, ResponseListener error, String... params) {
		dispatch(execute(name, false, params), ok, error);
	}

	private void call(String name, Map<String, String> params, ResultListener ok, ResponseListener error) {
		dispatch(execute(name, false, params), ok, error);
	}

	private static void dispatch(CameraCommands response, ResultListener ok, ResponseListener error) {
		if (response != null && response.getResult() != null && !"Error".equalsIgnoreCase(response.getResult())) {
			if (ok != null) ok.onResult(response);
		} else if (error != null) {
			error.onResponse(response);
		}
	}

	private CameraCommands execute(String name, boolean encrypt, String... params) {
		return execute(name, encrypt, with(null, params));
	}

	/**
	 * Sends one request and reads its reply. A transport failure gives an error response with the transport's code
	 * (9997 I/O, 1000 timeout, 1010-1014 certificate); an unreadable reply gives null.
	 */
	private synchronized CameraCommands execute(String name, boolean encrypt, Map<String, String> params) {
		Command request = new Command("Request", name);
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (p.getValue() != null) request.addInputParam(p.getKey(), p.getValue());
		}
		String xml = toXml(request, encrypt);
		if (logging) Log.d(TAG, "-> " + name + " " + request.getInputParams().keySet());
		int result = transport.getInt(xml);
		if (result != 0) {
			if (logging) Log.d(TAG, "<- " + name + " transport error " + result);
			return new CameraCommands(result);
		}
		CameraCommands response = null;
		try {
			response = CameraCommands.parse(readReply(transport.openStream()), certificateChecker.hasKey() ? certificateChecker : null);
		} catch (IOException e) {
			Log.w(TAG, name + ": " + e.getMessage());
		}
		if (logging) Log.d(TAG, "<- " + response);
		return response;
	}

	private String toXml(Command cmd, boolean encrypt) {
		return ServerClient.buildXml(cmd, connectionId, encrypt ? certificateChecker : null);
	}

	/** Reads the reply body up to the terminator or the end of the stream. */
	private static String readReply(InputStream in) throws IOException {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		String terminator = new String(ServerClient.TERMINATOR);
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			String text = out.toString("UTF-8");
			int end = text.indexOf(terminator);
			if (end >= 0) return text.substring(0, end);
		}
		return (out.size() > 0) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
	}

	private static Map<String, String> with(Map<String, String> extra, String... pairs) {
		Map<String, String> map = new java.util.LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		if (extra != null) map.putAll(extra);
		return map;
	}

	private static String yesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	/** The app's validating trust manager, asking the CertificateValidator about chains no trusted authority signed. */
	private static class CheckingTrustManager extends ValidatingTrustManager {
		private final CertificateValidator validator;

		CheckingTrustManager(String host, CertificateValidator validator) {
			this.validator = validator;
			init(null, host);
		}

		@Override
		protected void handleUntrusted(X509Certificate[] certs) throws CertificateException {
			if (validator == null || validator.validate(certs) != CertificateValidator.ValidationResult.CONTINUED)
				throw new CertificateException("Rejected!");
		}
	}
}
