package com.velvoza.ltsb.connection;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.velvoza.ltsb.EventFilter;
import com.velvoza.ltsb.ItemList;
import com.velvoza.ltsb.ItemPage;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ResultItem;
import com.velvoza.ltsb.ResultItem.ResultEntry;
import com.velvoza.ltsb.ResultItem.ResultGroup;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.banner.TimelineItem;
import com.velvoza.ltsb.connection.Command.ExportItem;
import com.velvoza.ltsb.connection.Command.OutputItem;
import com.velvoza.ltsb.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.crypto.KeyExchange;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Client for the server's command protocol. Commands are serialized to XML, sent over the configured transport
 * (socket, HTTP or HTTPS) and the XML responses are parsed back into Command objects.
 */
public class ServerClient {
	// Command name constants
	public static final char[] TERMINATOR = { '\r', '\n', '\r', '\n' };
	private final String connectCmd = "Connect";
	private final String disconnectCmd = "Disconnect";
	private final String thumbnailCmd = "GetThumbnail";
	private final String gisMapLocationsCmd = "GetGisMapLocations";
	private final String gisMapCamerasCmd = "GetGisMapCameras";
	private final String osmServerAddressesCmd = "GetOSMServerAddresses";
	private final String changeStreamCmd = "ChangeStream";
	private final String pauseStreamCmd = "PauseStream";
	private final String resumeStreamCmd = "ResumeStream";
	private final String closeStreamCmd = "CloseStream";
	private final String ptzPresetsCmd = "GetPtzPresets";
	private final String controlPtzCmd = "ControlPTZ";
	private final String nextFrameCmd = "NextStreamFrame";
	private final String liveMessageCmd = "LiveMessage";
	private final String sequencesCmd = "GetSequences";
	private final String activationCmd = "RequestActivation";
	private final String exportCmd = "GetExport";
	private final String capabilitiesCmd = "GetCapabilities";
	private final String alarmListCmd = "GetAlarmList";
	private final String updateAlarmCmd = "UpdateAlarm";
	private final String permittedUsersCmd = "GetPermittedUsers";
	private final String registerNotificationsCmd = "RegisterForNotifications";
	private final String acknowledgeAlarmCmd = "AcknowledgeAlarm";
	private final String thumbnailByTimeCmd = "GetThumbnailByTime";
	private final String requestPinCmd = "RequestSecondStepAuthenticationPin";
	private final String verifyPinCmd = "VerifySecondStepAuthenticationPin";
	private final String bannersCmd = "GetBanners";
	private final String changesStateIdCmd = "GetChangesStateId";
	private final String footageStreamCmd = "RequestFootageStream";
	private final String accessControlEventsCmd = "GetAccessControlEvents";
	private final String accessControlDoorsCmd = "GetAccessControlDoors";
	private final String accessControlDoorStatesCmd = "GetAccessControlDoorStates";
	private final String accessRequestEventsCmd = "GetAccessRequestEvents";
	private final String accessControlEventCategoriesCmd = "GetAccessControlEventCategories";
	private final String executeAccessControlCommandCmd = "ExecuteAccessControlCommand";
	private final String deleteInvestigationCmd = "DeleteInvestigation";
	private final String deleteInvestigationExportCmd = "DeleteInvestigationExport";
	private final String logTag = ServerClient.class.getSimpleName();

	private final int retryCount = 5;
	private final int pinRetryCount = 71;

	private DocumentBuilderFactory documentBuilderFactory = null;
	private DocumentBuilder documentBuilder = null;
	MainApplication app = null;

	private String connectionId = null;
	private boolean connectionOpen = false;
	private Store connection;
	private KeyExchange cipher = null;
	private X509TrustManager trustManager = null;

	private String bannerChangesStateId = null;
	private PollingThread pollingThread = null;

	/**
	 * The constructor: Creates the transport (socket, HTTP or HTTPS) for the given server address.
	 *
	 * @param baseUrlWithPort
	 *            The server address.
	 */
	public ServerClient(MainApplication application, URL baseUrlWithPort, ServerInfo serverData, String manDomain,
			X509TrustManager trustMgr, KeyExchange cipher) {

		app = application;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.e(logTag, "Exception while creating docbuilder!", e);
		}

		if (cipher == null) {
			this.cipher = new KeyExchange();
		} else {
			this.cipher = cipher;
		}

		try {
			if (baseUrlWithPort != null) {
				if (app.isBandwidthOptimizationEnabled()) {
					String proto = baseUrlWithPort.getProtocol();
					if (!proto.equalsIgnoreCase("https")) {
						connection = new HttpTransport(baseUrlWithPort.getHost(), baseUrlWithPort.getPort(),
								manDomain, 0);
					} else {
						// validate the server certificate unless a trust manager is given
						if (trustMgr == null) {
							ValidatingTrustManager tm = new ValidatingTrustManager();
							tm.init(serverData, baseUrlWithPort.getHost());
							this.trustManager = tm;
						} else {
							this.trustManager = trustMgr;
						}
						connection = new HttpsTransport(baseUrlWithPort.getHost(), baseUrlWithPort.getPort(), manDomain,
								0, this.trustManager);
					}
				} else {
					connection = new SocketConnection(baseUrlWithPort.getHost(), baseUrlWithPort.getPort());
				}
			}
		} catch (Exception e) {
			LogHelper.logError(logTag, "Error creating connection!" + '\n' + e.getMessage());
		}
	}

	public Command verifySecondStepPin(String strPin) {
		// Prepare command
		Command cmd = new Command("Request", verifyPinCmd);
		cmd.addInputParam("SecondStepAuthenticationPin", strPin);

		Command res = sendCommand(toXml(cmd), pinRetryCount);
		checkResponse(res, null, null);

		return res;
	}

	/**
	 * Requests a new frame from the server.
	 *
	 * In case the parameters for resolution and compression are set, these parameters are sent all along with the data. If the parameters are set
	 * to null, they aren't sent to the server.
	 *
	 * @param strVideoId
	 *            The cameraId for which the image is requested.
	 *
	 * @param strComprLevel
	 *            The compression of the requested image.
	 * @param destWidth
	 *            The width of the image (in pixel) requested.
	 * @param destHeight
	 *            The height of the image (in pixel) requested.
	 */
	public void requestFrame(String strVideoId, String strComprLevel, String destWidth, String destHeight,
			String timeSpan) {
		// Prepare command
		Command cmd = new Command("Request", nextFrameCmd);
		cmd.addInputParam("VideoId", strVideoId);
		if (destWidth != null && destHeight != null) {
			cmd.addInputParam("DestWidth", destWidth);
			cmd.addInputParam("DestHeight", destHeight);
		}
		if (strComprLevel != null) {
			cmd.addInputParam("ComprLevel", strComprLevel);
		}

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		if ((response != null) && (!"OK".equals(response.getResult()))) {
			Log.w(logTag, "Frame request for Video channel " + strVideoId + " has ended with ERROR: "
					+ response.getErrorCode() + ", " + response.getErrorString() + ".");
		}
	}

	/**
	 * A method which is used to request a particular part of a Sequence (stream) or to move the recording in a Sequence.
	 *
	 * @param strVideoId
	 *            The cameraId for which the sequence is requested.
	 * @param strSeekType
	 *            The seek type.
	 * @param strTime
	 *            The time; optional.
	 */
	public Command seekStream(String strVideoId, String strSeekType, String strTime) {
		// Prepare command
		Command cmd = new Command("Request", changeStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);
		cmd.addInputParam("SeekType", strSeekType);
		if (strTime != null) {
			cmd.addInputParam("Time", strTime);
		}

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "seek changed");

		return response;
	}

	/**
	 * This method requests a particular part of a sequence (stream) or to move the recording in a sequence. It sets the speed parameter to 0.
	 *
	 * @param strVideoId
	 *            The cameraId for which the sequence is requested.
	 * @param strSeekType
	 *            The seek type.
	 * @param strTime
	 *            The time; optional.
	 */
	public Command seekStreamStopped(String strVideoId, String strSeekType, String strTime) {
		// Prepare command
		Command cmd = new Command("Request", changeStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);
		cmd.addInputParam("SeekType", strSeekType);
		cmd.addInputParam("Speed", Double.toString(0.0));
		if (strTime != null) {
			cmd.addInputParam("Time", strTime);
		}

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "seek changed");

		return response;
	}

	/**
	 * A method which will move your PTZ in relation to the camera.
	 *
	 * @param strCameraId
	 *            The cameraId for which the movement is requested.
	 * @param strMove
	 *            The direction of the movement.
	 */
	public Command ptzMove(String strCameraId, String strMove) {
		// Prepare command
		Command cmd = new Command("Request", changeStreamCmd);
		cmd.addInputParam("VideoId", strCameraId);
		cmd.addInputParam("PtzMove", strMove);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strCameraId, "ptz Move");

		return response;
	}

	/**
	 * Re-scales or crops a running stream: the destination size and the source rectangle.
	 *
	 * @param strVideoId
	 *            The stream to change.
	 */
	public Command changeStream(String strVideoId, int destWidth, int destHeight, int srcTop, int srcLeft,
			int srcRight, int srcBottom) {
		// Prepare command
		Command cmd = new Command("Request", changeStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);
		cmd.addInputParam("DestWidth", Integer.toString(destWidth));
		cmd.addInputParam("DestHeight", Integer.toString(destHeight));
		cmd.addInputParam("SrcTop", Integer.toString(srcTop));
		cmd.addInputParam("SrcLeft", Integer.toString(srcLeft));
		cmd.addInputParam("SrcRight", Integer.toString(srcRight));
		cmd.addInputParam("SrcBottom", Integer.toString(srcBottom));

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "stream changed");

		return response;
	}

	/**
	 * Sends a PTZ gesture command for a camera.
	 *
	 * @param strMode
	 *            The gesture type.
	 * @param strPtzId
	 *            The camera id.
	 * @param strXParam
	 *            The horizontal gesture value in percent.
	 * @param strYParam
	 *            The vertical gesture value in percent.
	 * @param strZParam
	 *            Sent as gesture timeout when bTimeout is set, otherwise as gesture duration.
	 * @param bTimeout
	 *            Selects how strZParam is sent.
	 */
	public Command controlPtz(String strMode, String strPtzId, String strXParam, String strYParam, String strZParam,
			boolean bTimeout) {
		// Prepare command
		Command cmd = new Command("Request", controlPtzCmd);
		cmd.addInputParam("Type", strMode);
		cmd.addInputParam("CameraId", strPtzId);
		cmd.addInputParam("GestureXPercent", strXParam);
		cmd.addInputParam("GestureYPercent", strYParam);
		if (bTimeout) {
			cmd.addInputParam("GestureTimeout", strZParam);
		} else {
			cmd.addInputParam("GestureDuration", strZParam);
		}

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);

		return response;
	}

	/**
	 * This is a method performs ptz commands speciffed in the parameter.
	 *
	 * @param strVideoId
	 *            The cameraId for which the operation is requested.
	 * @param strPreset
	 *            Has values as listed in getPtzPresets().
	 */
	public Command gotoPtzPreset(String strVideoId, String strPreset) {
		// Prepare command
		Command cmd = new Command("Request", changeStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);
		cmd.addInputParam("PtzPreset", strPreset);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "ptz preset");

		return response;
	}

	/**
	 * Pauses the stream for the given videoId
	 */
	public void pauseStream(String strVideoId) {
		// Prepare command
		Command cmd = new Command("Request", pauseStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "paused");
	}

	/**
	 * The opposite of the method pauseStream; resumes paused stream for given videoId.
	 */
	public void resumeStream(String strVideoId) {
		// Prepare command
		Command cmd = new Command("Request", resumeStreamCmd);
		cmd.addInputParam("VideoId", strVideoId);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, strVideoId, "resumed");
	}

	/**
	 * Returns the ptz preset values
	 *
	 * @param strCameraId
	 *            The cameraId for which they are requested.
	 * @return HashMap<String, String> The values, or null on failure.
	 */
	public HashMap<String, String> getPtzPresets(String strCameraId) {
		// Prepare command
		Command cmd = new Command("Request", ptzPresetsCmd);
		cmd.addInputParam("VideoId", strCameraId);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);

		if (response != null) {
			if ("OK".equals(response.getResult())) {
				return response.getOutputParams();
			}
			LogHelper.logDebug(logTag, "Getting ptz presets for '" + strCameraId + "' failed!" + '\n' + response);
		}

		return null;
	}

	/**
	 * Adds the recorded sequences before the given time to the entries.
	 *
	 * @param strCameraId
	 *            The cameraId for which this information is requested.
	 * @param nTime
	 *            Reference time in milliseconds.
	 * @return null if the command was successful, otherwise the error.
	 */
	public OperationResult getRecordingsBefore(String strCameraId, long nTime, int pagesize,
			ArrayList<RecentHistoryDialog.HistoryEntry> entries) {
		// Prepare command
		Command cmd = new Command("Request", sequencesCmd);
		cmd.addInputParam("CameraId", strCameraId);
		cmd.addInputParam("ConnectionId", connectionId);
		cmd.addInputParam("SeqType", "RecordingWithTrigger");
		// Important parameters
		cmd.addInputParam("Time", String.valueOf(nTime));
		cmd.addInputParam("BeforeCount", String.valueOf(pagesize));
		long beforetime = 2522880000L;
		cmd.addInputParam("BeforeTime", String.valueOf(beforetime));
		String cmdStr = toXml(cmd);

		LogHelper.logVerbose(logTag,
				"getRecordings: asking for " + pagesize + " records before " + (new Date(nTime)).toGMTString());
		// Execute command
		Command response = sendCommand(cmdStr, retryCount);

		// Handle response
		if (response != null) {
			if ("OK".equals(response.getResult())) {
				entries.addAll(response.getHistoryEntries());
				Collections.sort(entries);

				return null;
			}

			LogHelper.logDebug(logTag, "Getting recordings for camera '" + strCameraId + "' failed!" + '\n' + response);
			return new OperationResult(response.getErrorCode(),
					response.getErrorString() + " (" + response.getErrorCode() + ").");
		}
		return new OperationResult(1);
	}

	public OperationResult getRecordingsAfter(String strCameraId, String strInvestigationId, long nTime, long timespan,
			int pagesize, ArrayList<RecentHistoryDialog.HistoryEntry> entries) {
		// Prepare command
		Command cmd = new Command("Request", sequencesCmd);
		cmd.addInputParam("CameraId", strCameraId);
		cmd.addInputParam("InvestigationId", strInvestigationId);
		cmd.addInputParam("ConnectionId", connectionId);
		cmd.addInputParam("SeqType", "Recording");
		// Important parameters
		cmd.addInputParam("Time", String.valueOf(nTime));
		cmd.addInputParam("AfterTime", String.valueOf(timespan));
		cmd.addInputParam("AfterCount", String.valueOf(pagesize));
		String cmdStr = toXml(cmd);

		LogHelper.logVerbose(logTag,
				"getRecordings: asking for " + pagesize + " records after " + (new Date(nTime)).toGMTString()
						+ "span " + timespan);
		// Execute command
		Command response = sendCommand(cmdStr, retryCount);

		// Handle response
		if (response != null) {
			if ("OK".equals(response.getResult())) {
				entries.addAll(response.getHistoryEntries());
				Collections.sort(entries);
				return null;
			}

			LogHelper.logDebug(logTag, "Getting recordings for camera '" + strCameraId + "' failed!" + '\n' + response);
			return new OperationResult(response.getErrorCode(),
					response.getErrorString() + " (" + response.getErrorCode() + ").");
		}
		return new OperationResult(1);
	}

	/**
	 * Activates an output or event.
	 *
	 * @param strObjectId
	 *            The objectId of the item to activate.
	 * @param strTriggerType
	 *            The trigger type.
	 */
	public void requestActivation(String strObjectId, String strTriggerType) {
		// Prepare command
		Command cmd = new Command("Request", activationCmd);
		cmd.addInputParam("ObjectId", strObjectId);
		cmd.addInputParam("TriggerType", strTriggerType);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, null, "request activation");

		if ((response != null) && (!"OK".equals(response.getResult()))) {
			LogHelper.logDebug(logTag, "Activating oe item '" + strObjectId + "' failed!" + '\n' + response);
		}
	}

	/**
	 * Retrieves the list of exported items from the server.
	 *
	 * @param exportParentId
	 *            Parent for which the exports are requested.
	 */
	public List<ExportItem> getExports(String exportParentId) {
		// Prepare command
		Command cmd = new Command("Request", exportCmd);
		cmd.addInputParam("ExportId", exportParentId);
		String s = toXml(cmd);
		LogHelper.logInfo(logTag, "getExports, cmd: " + s);

		// Execute command
		Command response = sendCommand(s, retryCount);
		checkResponse(response, null, "get exports");

		// Handle response
		if (response != null) {
			if ("OK".equals(response.getResult())) {
				return response.getExportItems();
			}

			LogHelper.logDebug(logTag, "Getting export '" + exportParentId + "' failed!" + '\n' + response);
		}

		return null;
	}

	/**
	 * Requests the users permitted for the given source.
	 *
	 * @return List<String> Sorted user names, or null on failure.
	 */
	public List<String> getPermittedUsers(String sourceId) {
		// Prepare command
		List<String> users = new ArrayList<String>();
		Command cmd = new Command("Request", permittedUsersCmd);
		cmd.addInputParam("SourceId", sourceId);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		checkResponse(response, null, "GetPermittedUsers");

		// Handle response
		if ((response != null) && ("OK".equals(response.getResult()))) {
			List<CameraInfo> items = response.getInputItems();

			for (int i = 0; i < items.size(); i++) {
				CameraInfo item = items.get(i);

				if ((item != null) && ("Username".equals(item.getType()))) {
					String username = item.getProperty("Username");
					users.add(username);
				}
			}

			Collections.sort(users);
			return users;
		}

		return null;
	}

	/**
	 * Requests the capibilities allowed for the logged in user.
	 *
	 * @return HashMap<String, String> The capabilities, or null on failure.
	 */
	public HashMap<String, String> getCapabilities(String cameraId) {
		// Prepare command
		Command cmd = new Command("Request", capabilitiesCmd);
		cmd.addInputParam("CameraId", cameraId);
		String s = toXml(cmd);
		LogHelper.logInfo(logTag, "GetCapabilities, cmd: " + s);
		// Execute command
		Command response = sendCommand(s, retryCount);
		HashMap<String, String> output = null;
		checkResponse(response, null, "Get capabilities");
		LogHelper.logDebug(logTag, "Get Capabilities response: " + response);
		// Handle response
		if ((response != null) && ("OK".equals(response.getResult()))) {
			// Give complete reply to the server item
			output = response.getOutputParams();
		} else {
			LogHelper.logDebug(logTag, "Get Capabilities for camera '" + cameraId + "' failed!" + '\n' + response);
		}
		return output;
	}

	/**
	 * Requests the update of alarm.
	 *
	 * @return The server's response.
	 */
	public Command updateAlarm(String id, HashMap<String, String> params) {
		// Prepare command
		Command cmd = new Command("Request", updateAlarmCmd);
		cmd.addInputParam("Id", id);
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				cmd.addInputParam(entry.getKey(), entry.getValue());
			}
		}
		String cmdStr = toXml(cmd);
		LogHelper.logDebug(logTag, "Alarm update cmd: " + cmdStr);

		// Execute command
		Command response = sendCommand(cmdStr, retryCount);
		checkResponse(response, null, null);
		LogHelper.logDebug(logTag, "updateAlarm response: " + response);
		return response;
	}

	/**
	 * Passes a raw command and parameter to the connection.
	 */
	public void sendRaw(String strCmd, String strParam) {
		if (connection != null) {
			connection.putString(strCmd, strParam);
		}
	}

	/**
	 * Retrieves the list of access control Doors.
	 *
	 * @return ItemPage Page of Doors, or null on failure.
	 */
	public ItemPage getAccessControlDoors() {
		ItemPage page = null;
		String s = toXml(new Command("Request", accessControlDoorsCmd));
		LogHelper.logInfo(logTag, "getAccessControlDoors, cmd: " + s);
		// Execute command
		Command response = sendCommand(s, retryCount);

		checkResponse(response, null, "received Access Control Doors");

		// Handle response
		if ((response != null) && ("OK".equals(response.getResult()))) {
			// remaining not used in the client
			int systemsCount = Integer
					.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
			ArrayList<ResultItem> items = new ArrayList<ResultItem>();
			// Give complete reply to the server item
			List<CameraInfo> data = response.getInputItems();

			for (int i = 0; i < data.size(); i++) {
				CameraInfo item = data.get(i);

				if ((item != null) && ("AccessControlDoor".equals(item.getType()))) {
					items.add(parseDoorInfo(item));
				}
			}
			page = new ItemPage(items, items.size(), systemsCount);
			app.setServerList(items);
		}
		return page;
	}

	/**
	 * Retrieves a single access control Door.
	 *
	 * @return ResultItem.ResultGroup The Door, or null if not found.
	 */
	public ResultItem.ResultGroup getAccessControlDoor(String doorId) {
		Command cmd = new Command("Request", accessControlDoorsCmd);
		cmd.addInputParam("AccessControlDoorId", doorId);
		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);

		checkResponse(response, null, "received Access Control Doors");

		ArrayList<ResultItem> doors = new ArrayList<ResultItem>();

		// Handle response
		if ((response != null) && ("OK".equals(response.getResult()))) {
			// Give complete reply to the server item
			List<CameraInfo> data = response.getInputItems();

			for (int i = 0; i < data.size(); i++) {
				CameraInfo item = data.get(i);

				if ((item != null) && ("AccessControlDoor".equals(item.getType()))) {
					doors.add(parseDoorInfo(item));
				}
			}
		}
		if (doors.size() > 0) {
			return (ResultItem.ResultGroup) doors.get(0);
		}

		return null;
	}

	/**
	 * Retrieves the states of an access control Door.
	 *
	 * @return CameraInfo The door states item.
	 */
	public CameraInfo getAccessControlDoorStates(String itemId, String systemId) {
		Command cmd = new Command("Request", accessControlDoorStatesCmd);
		cmd.addInputParam("AccessControlDoorId", itemId);
		cmd.addInputParam("AccessControlSystemId", systemId);
		String s = toXml(cmd);

		LogHelper.logInfo(logTag, "getAccessControlDoors, cmd: " + s);
		// Execute command
		Command response = sendCommand(s, retryCount);
		if (response == null) {
			return null;
		}
		return app.findItemByType(response.getInputItems(), "AccessControlDoorStates");
	}

	/**
	 * Executes an access control command on an operational instance.
	 *
	 * @return Command The server's response.
	 */
	public Command executeAccessControlCommand(String systemId, String itemId, String commandId) {
		// Prepare command
		Command cmd = new Command("Request", executeAccessControlCommandCmd);
		cmd.addInputParam("AccessControlSystemId", systemId);
		cmd.addInputParam("AccessControlOperationalInstanceId", itemId);
		cmd.addInputParam("AccessControlCommandTypeId", commandId);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		return response;
	}

	/**
	 * Executes an access control command for an event and its trigger source.
	 *
	 * @return Command The server's response.
	 */
	public Command executeAccessEventCommand(String eventkindId, String sourceId, String sourcekind) {
		// Prepare command
		Command cmd = new Command("Request", executeAccessControlCommandCmd);
		cmd.addInputParam("EventId", eventkindId);
		cmd.addInputParam("TriggerSourceObjectId", sourceId);
		cmd.addInputParam("TriggerSourceKindId", sourcekind);

		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);
		return response;
	}

	/**
	 * Retrieves the access control Requests.
	 *
	 * @return ItemPage Page of Requests, or null on failure.
	 */
	public ItemPage getAccessRequestEvents() {
		ItemPage page = null;
		// Prepare command
		Command cmd = new Command("Request", accessRequestEventsCmd);
		String s = toXml(cmd);
		LogHelper.logInfo(logTag, "getAccessControlRequests, cmd: " + s);

		// Execute command
		Command response = sendCommand(s, retryCount);

		checkResponse(response, null, "received Access Control Requests");

		// Handle response
		if (response != null) {
			ArrayList<ResultItem> requests = new ArrayList<ResultItem>();
			if ("OK".equals(response.getResult())) {

				// Give complete reply to the server item
				List<CameraInfo> data = response.getInputItems();

				for (int i = 0; i < data.size(); i++) {
					CameraInfo item = data.get(i);

					if ((item != null) && ("AccessControlEvent".equals(item.getType()))) {
						requests.add(parseEventInfo(item));
					}
				}
				int total = data.size();
				// remaining not used in the client
				int systemsCount = Integer
						.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
				page = new ItemPage(requests, total, systemsCount);
			}
		}
		return page;
	}

	protected ResultGroup parseDoorInfo(CameraInfo door) {
		ResultGroup rg = new ResultGroup();

		// key is id
		rg.key = door.getId().toString();

		// parse title and details
		String title = door.getProperty("AccessControlDoorName");
		String summary = door.getProperty("AccessControlSystemName");
		String details = door.getProperty("AccessControlSystemId");
		String label = door.getProperty("AccessControlDoorType");

		rg.title = (title == null) ? "" : title;
		rg.summary = (summary == null) ? "" : summary;
		rg.details = (details == null) ? "" : details;
		rg.label = (label == null) ? "" : label;

		List<CameraInfo> subItems = door.getChildren();
		rg.children = app.findChildrenByName(subItems, "AccessControlDoorCategories");
		// Get commands for AC item
		rg.extras = app.findChildrenByName(subItems, "AccessControlCommands");
		rg.items = app.findChildrenByName(subItems, "RelatedCameras");
		return rg;
	}

	protected ResultEntry parseEventInfo(CameraInfo ac_item) {
		ResultEntry re = new ResultEntry();

		// key is id
		re.key = ac_item.getId().toString();

		// parse title and details
		String time = ac_item.getProperty("Timestamp");
		String message = ac_item.getProperty("Message");
		String source = ac_item.getProperty("Source");
		String title = ac_item.getProperty("AccessControlDoorName");
		String summary = ac_item.getProperty("AccessControlSystemName");
		String details = ac_item.getProperty("AccessControlSystemId");
		String description = ac_item.getProperty("AccessControlReason");
		String cameraId = ac_item.getProperty("SourceId");

		if (time != null) {
			re.timestamp = Long.valueOf(time);
		}
		re.cameraId = (message == null) ? "" : message;
		re.sourceName = (source == null) ? "" : source;
		re.cameraName = (cameraId == null) ? "" : cameraId;
		re.description = (description == null) ? "" : description;

		re.title = (title == null) ? "" : title;
		re.summary = (summary == null) ? "" : summary;
		re.details = (details == null) ? "" : details;

		List<CameraInfo> subItems = ac_item.getChildren();
		ArrayList<CameraInfo> g2 = app.findChildrenByName(subItems, "RelatedCameras");
		re.items = g2;
		g2 = app.findChildrenByName(subItems, "AccessControlCommands");
		re.extras = g2;
		CameraInfo creds = app.findItemByName(subItems, "AccessControlCredentialHolders");
		re.thumbnail = creds;
		return re;
	}

	/**
	 * Retrieves a page of access control Events.
	 *
	 * @return ItemPage Page of Events, or null on failure.
	 */
	public ItemPage getAccessControlEvents(long endTime, int pageno, int pagesize, EventFilter filter) {
		ItemPage page = null;
		Command cmd = new Command("Request", accessControlEventsCmd);
		cmd.addInputParam("AccessControlPageSize", String.valueOf(pagesize));
		cmd.addInputParam("AccessControlPage", String.valueOf(pageno));
		cmd.addInputParam("AccessControlEndTimestamp", String.valueOf(endTime));
		cmd.addInputParam("AccessControlIncludeEventsCount", "Yes");
		ArrayList<ResultItem> events;
		if (filter != null) {
			String filterStates = filter.getStatesText();
			if (!filterStates.isEmpty()) {
				boolean hascameras = false;
				for (Iterator<CameraInfo> itr = app.getEventCategories().items.iterator(); itr.hasNext();) {
					CameraInfo item = itr.next();
					if (filter.isAllowed(item.getId())) {
						hascameras = true;
						break;
					}
				}
				// drop the filter when it matches none of the items
				if (!hascameras) {
					filterStates = "";
				}
			}
			if (!filterStates.isEmpty()) {
				cmd.addInputParam("ExcludedAccessControlEventCategoryIds", filterStates);
			}
		}
		String s = toXml(cmd);
		LogHelper.logInfo(logTag, "getAccessControlEvents, cmd: " + s);
		// Execute command
		Command response = sendCommand(s, retryCount);

		checkResponse(response, null, "received Access Control Events");

		// Handle response
		if (response != null) {
			events = new ArrayList<ResultItem>();
			if ("OK".equals(response.getResult())) {
				// Give complete reply to the server item
				List<CameraInfo> data = response.getInputItems();

				for (int i = 0; i < data.size(); i++) {
					CameraInfo item = data.get(i);

					if ((item != null) && ("AccessControlEvent".equals(item.getType()))) {
						events.add(parseEventInfo(item));
					}
				}
				int total = Integer.valueOf(response.getOutputParams().get("AccessControlEventsCount"));
				// remaining not used in the client
				int systemsCount = Integer
						.valueOf(response.getOutputParams().get("AccessControlSystemsCount"));
				page = new ItemPage(events, total, systemsCount);
			}
		}
		return page;
	}

	/**
	 * Retrieves a single access control Event.
	 *
	 * @return ResultEntry The Event, or null if not found.
	 */
	public ResultEntry getAccessControlEvent(String itemId) {
		// Prepare command
		Command cmd = new Command("Request", accessControlEventsCmd);
		cmd.addInputParam("AccessControlEventId", itemId);
		// Execute command
		Command response = sendCommand(toXml(cmd), retryCount);

		checkResponse(response, null, "received Access Control Events");

		// Handle response
		ArrayList<ResultItem> events = new ArrayList<ResultItem>();
		if ((response != null) && ("OK".equals(response.getResult()))) {

			// Give complete reply to the server item
			List<CameraInfo> data = response.getInputItems();

			for (int i = 0; i < data.size(); i++) {
				CameraInfo item = data.get(i);

				if ((item != null) && ("AccessControlEvent".equals(item.getType()))) {
					events.add(parseEventInfo(item));
				}
			}
		}
		if (events.size() > 0) {
			return (ResultEntry) events.get(0);
		}
		return null;
	}

	/**
	 * Retrieves the list of access control event categories.
	 *
	 * @return ItemList The categories.
	 */
	public ItemList getEventCategories() {
		ItemList categories = new ItemList();
		categories.items = this.requestList("GetAccessControlEventCategories");
		return categories;
	}

	private List<CameraInfo> requestList(String cmd) {
		// Prepare command
		Command c = new Command("Request", cmd);

		// Execute command
		Command response = sendCommand(toXml(c), retryCount);
		checkResponse(response, null, null);

		LogHelper.logDebug(logTag, "Get AC Property response: " + response);
		if ((response != null) && ("OK".equals(response.getResult()))) {
			return response.getInputItems();
		}
		return null;
	}

	/**
	 * Stops the polling thread, if any.
	 */
	public void stopPolling() {
		if (this.pollingThread != null) {
			pollingThread.halt();
			pollingThread.interrupt();
			pollingThread = null;
		}
	}

	/*
	 * Starts a polling thread.
	 */
	public void startPolling() {
		stopPolling();

		pollingThread = new PollingThread();
		pollingThread.start();
	}

	/*
	 * Returns whether the polling thread is running.
	 */
	public boolean isPolling() {
		return pollingThread != null && pollingThread.isAlive();
	}

	/**
	 * Requests the list of banner messages; the command is sent encrypted.
	 *
	 * @return List<TimelineItem> Sorted banners, or null if there are none.
	 */
	public List<TimelineItem> getBanners() {
		// Prepare command
		Command cmd = new Command("Request", bannersCmd);
		String s = buildXml(cmd, true);
		// Execute command
		Command res = sendCommand(s, retryCount);
		checkResponse(res, null, null);

		// Handle response
		if (res != null) {
			this.bannerChangesStateId = res.getOutputParams().get("BannerChangesStateId");
			List<CameraInfo> items = res.getInputItems();
			if (items.size() > 0) {
				java.util.List<TimelineItem> banners = new java.util.LinkedList<TimelineItem>();

				for (CameraInfo item : items) {
					TimelineItem tmp = this.parseBanner(item);

					if (tmp != null) {
						banners.add(tmp);
					}
				}

				Collections.sort(banners);
				return banners;
			}
		}

		return null;
	}

	private TimelineItem parseBanner(CameraInfo banner) {
		if (banner == null) {
			return null;
		}
		TimelineItem entry = new TimelineItem();

		String title = banner.getProperty("Entry");
		entry.setTitle(title);
		String fgColour = banner.getProperty("FGColour");
		String bgColour = banner.getProperty("BGColour");
		entry.setBackgroundColor(fgColour);
		entry.setTextColor(bgColour);
		entry.setDate(banner.getProperty("MessageTime"));
		entry.setHours(banner.getProperty("TextSize"));
		entry.setLabel(banner.getProperty("TextStyle"));
		entry.setNote(banner.getProperty("image"));
		entry.setTitleSize(banner.getProperty("speed"));
		entry.setDetailSize(banner.getProperty("RefreshRate"));
		return entry;
	}

	public HashMap<String, String> requestFootageStream(String filename, String fileid, String footagename) {
		Command c = new Command("Request", footageStreamCmd);
		c.addInputParam("FileName", filename);
		c.addInputParam("FileSize", fileid);
		// Footage name is optional
		if (footagename != null) {
			c.addInputParam("FootageName", footagename);
		}
		Command response = sendCommand(toXml(c), retryCount);
		checkResponse(response, null, null);

		if (response == null) {
			return null;
		}
		if (response.getResult().equals("Error")) {
			HashMap<String, String> error = new HashMap<String, String>();
			error.put("ErrorCode", String.valueOf(response.getErrorCode()));

			return error;
		}

		return response.getOutputParams();
	}

	/**
	 * Deletes an investigation on the server.
	 */
	public Command deleteInvestigation(String investigationId) {
		Command c = new Command("Request", deleteInvestigationCmd);
		c.addInputParam("Id", investigationId);
		Command response = sendCommand(toXml(c), retryCount);
		checkResponse(response, null, null);

		return response;
	}

	/**
	 * Deletes one export package (e.g. the Avi or Jpeg export) of an investigation.
	 */
	public Command deleteInvestigationExport(String investigationId, String exportType) {
		Command c = new Command("Request", deleteInvestigationExportCmd);
		c.addInputParam("Id", investigationId);
		c.addInputParam("ExportType", exportType);
		Command response = sendCommand(toXml(c), retryCount);
		checkResponse(response, null, null);

		return response;
	}

	/**
	 * Aborts the footage import (upload stream) of the given export.
	 */
	public Command cancelFootageStream(String exportId) {
		Command c = new Command("Request", closeStreamCmd);
		c.addInputParam("ExportId", exportId);
		Command response = sendCommand(toXml(c), retryCount);
		checkResponse(response, null, null);

		return response;
	}

	/**
	 * Send a message to the server that this client would like to receive messages. The device identifier and the encrypted device name are sent
	 * with the command.
	 */
	public void registerForPush2(boolean bSubscribe, String alarmList, int pushFlags) {
		Command cmd = new Command("Request", registerNotificationsCmd);
		cmd.addInputParam("DeviceId", app.getPushUuid());

		String u = String.format("%s_%s", Build.MODEL, (Build.VERSION.SDK_INT < 9 ? "" : Build.SERIAL));
		u = cipher.encrypt(u);
		cmd.addInputParam("DeviceName", u);
		cmd.addInputParam("Settings", Integer.toString(pushFlags));
		// Execute command
		Command res = sendCommand(toXml(cmd), retryCount);
		checkResponse(res, null, "register for push notifications");

	}

	/**
	 * Send a message to the server that this client would like to receive push messages. OnS.
	 *
	 * @return int: OnS error code or zero.
	 */
	public int registerForOnS(boolean bSubscribe, String token, String serverId) {
		LogHelper.logInfo(logTag, String.format("%sRegister to OnS %s,%s.", bSubscribe ? "" : "UN", app.getPushUuid(),
				serverId));
		Command cmd = new Command("Request", registerNotificationsCmd);
		// add cloud type
		cmd.addInputParam("Cloud", "Google2");
		cmd.addInputParam("DeviceId", app.getPushUuid());
		if (token != null) {
			cmd.addInputParam("X", token);
		}
		if ((serverId != null) && !serverId.equals("")) {
			cmd.addInputParam("ServerId", serverId);
		}
		if (bSubscribe) {
			cmd.addInputParam("Settings", "3");
		} else {
			cmd.addInputParam("Settings", "0");
		}
		// Execute command
		Command res = this.sendCommand((this.toXml(cmd)), retryCount);
		this.checkResponse(res, null, "register for push notifications(OnS)");
		// parse error
		if ((res != null) && ((res.getErrorCode() > 0) || (res.getErrorString() != null))) {
			LogHelper.logWarning(logTag,
					String.format("Error sending registerForPush(OnS)! '%s'(%d)!", res.getErrorString(),
							res.getErrorCode()));
			LogHelper.logWarning(logTag, res.toString());
			return res.getErrorCode();
		}
		return 0;
	}

	/**
	 * Closes the communication: sends a Disconnect command in the background if a connection is open and stops the polling.
	 */
	public void closeCommunication() {
		LogHelper.logInfo(logTag, "Closing communication...");

		if (this.connection != null) {
			if (connectionOpen) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Prepare command
						Command cmd = new Command("Request", disconnectCmd);
						String s = toXml(cmd);
						// Execute command
						Command res = sendCommand(s, retryCount);
						checkResponse(res, null, null);
					}
				}).start();
				connectionOpen = false;
			}
			this.stopPolling();
		}
	}

	/**
	 * Sends a command to the server over the connection and reads the response.
	 *
	 * @param snd_cmd_xml
	 *            This String represents the command.
	 * @param nRetries
	 *            How many further messages are read while the received message is not a response.
	 *
	 * @return Commands's received values.
	 */
	synchronized public Command sendCommand(String snd_cmd_xml, int nRetries) {
		try {
			if ((connection != null) && connection.isEnabled()) {
				Command rspCmd = null;
				int res = connection.getInt(snd_cmd_xml);

				if (res == 0) {
					// Parse response
					rspCmd = parseResponse(readResponse(connection.openStream()));

					// Check response
					int nTries = 0;
					while ((rspCmd != null) && (!"Response".equals(rspCmd.getType())) && (nTries < nRetries)) {
						rspCmd = parseResponse(readResponse(connection.openStream()));
						nTries = nTries + 1;
					}

					// If the commands passed to this stage, assume, you are
					// connected
					if (rspCmd != null) {
						connection.setEnabled(true);
					}

					if (connection instanceof HttpTransport) {
						try {
							connection.save();
						} catch (Exception e) {
						}
					}

					if ((nTries < nRetries) || ((rspCmd != null) && "Response".equals(rspCmd.getType()))) {
						return rspCmd;
					}
					return (new Command("Response", "Error",
							"Server has not responded in " + nRetries + " times of retry!"));
				}
				return (new Command(res));
			}
			Log.e(logTag, "InputStream of the socket has been closed!");
		} catch (SocketTimeoutException ste) {
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		} catch (OutOfMemoryError ome) {
		}

		return null;
	}

	public boolean isConnectionOpen() {
		return connectionOpen;
	}

	/**
	 * Processes a received response: a Connect response stores the connection id and the server's public key.
	 *
	 * @param rspCmd
	 *            An object of Command class which represents the Respond message.
	 * @param name
	 *            When not null, the response is not processed further.
	 * @param status
	 *            A description of the request; not used.
	 */
	public void checkResponse(Command rspCmd, String name, String status) {
		if (rspCmd == null) {
			Log.w(logTag, "No message from communication channel!");
			return;
		}
		if (!"Response".equals(rspCmd.getType())) {
			return;
		}
		if (name != null) {
			return;
		}
		if ("ErrorString".equals(rspCmd.getResult())) {
			return;
		}

		if (this.connectCmd.equals(rspCmd.getName())) {
			if (rspCmd.getOutputParams().containsKey("ConnectionId")) {
				this.connectionId = rspCmd.getOutputParams().get("ConnectionId");
				this.connectionOpen = true;
			}
			String publicKey = rspCmd.getOutputParams().get("PublicKey");

			if (publicKey != null) {
				cipher.setPublicKey(publicKey);
			}
		}
	}

	private String readResponse(InputStream in) {
		if (in == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		byte[] b = new byte[1000];
		int read = -1;
		int termPos = -1;
		while (termPos == -1) {
			try {
				read = in.read(b);
				if (read == -1) {
					return (sb.length() > 0) ? sb.toString() : null;
				}
				int searchFrom = Math.max(0, sb.length() - TERMINATOR.length + 1);
				sb.append(new String(b, 0, read));
				termPos = sb.indexOf(new String(TERMINATOR), searchFrom);
				if (termPos != -1) {
					sb.setLength(termPos);
				}
			} catch (IOException ex) {
				Log.d(logTag, "Exception while consuming response from inputstrem!", ex);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Converts Command argument into XML representation.
	 *
	 * @return XML representation of Command argument.
	 */
	private String toXml(Command cmd) {
		return buildXml(cmd, false);
	}

	/**
	 * Converts Command argument into XML representation; with apply_crypt the Command element is replaced by an encrypted copy.
	 *
	 * @return XML representation of Command argument.
	 */
	private String buildXml(Command cmd, boolean apply_crypt) {
		return buildXml(cmd, connectionId, apply_crypt ? cipher : null);
	}

	/**
	 * The same for any connection (also used by the SDK's SdkClient); with a cipher the Command element is replaced by
	 * an encrypted copy.
	 */
	public static String buildXml(Command cmd, String connectionId, KeyExchange cipher) {
		boolean apply_crypt = cipher != null;
		XmlSerializer xs = Xml.newSerializer();
		StringWriter sw = new StringWriter();

		try {
			xs.setOutput(sw);
			xs.startDocument("UTF-8", true);

			xs.startTag("", "Communication");

			if (connectionId != null) {
				xs.startTag("", "ConnectionId");
				xs.text(connectionId);
				xs.endTag("", "ConnectionId");
			}

			xs.flush();
			int startPosition = sw.getBuffer().length();
			xs.startTag("", "Command");

			if (cmd.getType() != null) {
				xs.startTag("", "Type");
				xs.text(cmd.getType());
				xs.endTag("", "Type");
			}

			if (cmd.getName() != null) {
				xs.startTag("", "Name");
				xs.text(cmd.getName());
				xs.endTag("", "Name");
			}

			if (cmd.getInputParams() != null) {
				xs.startTag("", "InputParams");

				for (Map.Entry<String, String> entry : cmd.getInputParams().entrySet()) {
					xs.startTag("", "Param");
					xs.attribute("", "Name", entry.getKey());
					xs.attribute("", "Value", entry.getValue());
					xs.endTag("", "Param");
				}

				xs.endTag("", "InputParams");
			}

			xs.endTag("", "Command");
			xs.flush();
			int endPosition = sw.getBuffer().length();

			if (apply_crypt) {
				String toEncrypt = sw.getBuffer().substring(startPosition, endPosition);
				xs.startTag("", "EncryptedCommand");
				Log.d("DHKeyPair", String.valueOf(cmd.getName()));
				xs.text(cipher.encrypt(toEncrypt));
				xs.endTag("", "EncryptedCommand");
			}

			xs.endTag("", "Communication");

			xs.endDocument();

			if (apply_crypt) {
				sw.getBuffer().delete(startPosition, endPosition);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return sw.toString();
	}

	/**
	 * Parses response and converts it into the proper Command object. An encrypted command is decrypted first.
	 *
	 * @param xml
	 *            XML representation of Command.
	 *
	 * @return Command object, or null if the XML could not be parsed.
	 */
	private Command parseResponse(String xml) {
		if (xml == null) {
			return null;
		}
		Document doc = null;
		try {
			int end = xml.lastIndexOf('>') + 1;
			if ((end > 0) && (end < xml.length())) {
				xml = xml.substring(0, end);
			}
			InputSource src = new InputSource(new StringReader(xml));
			doc = documentBuilder.parse(src);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return null;
		}
		NodeList communication = doc.getElementsByTagName("Communication");
		if (communication == null) {
			return null;
		}
		// Decrypt here
		NodeList encryptedNodeList = doc.getElementsByTagName("EncryptedCommand");
		if ((encryptedNodeList != null) && (encryptedNodeList.getLength() > 0)) {
			Node encryptedNode = encryptedNodeList.item(0);
			String encrypted = encryptedNode.getTextContent();
			String decrypted = cipher.decrypt(encrypted);

			Node communicationNode = communication.item(0);
			try {
				Document decryptedDoc = parseXml(decrypted);

				Node commandNode = decryptedDoc.removeChild(decryptedDoc.getElementsByTagName("Command").item(0));

				doc.adoptNode(commandNode);

				communicationNode.replaceChild(commandNode, encryptedNode);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return parseCommand(doc);
	}

	public Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new InputSource(new StringReader(xml)));
		return document;
	}

	/**
	 * Converts the Command element of the document into a Command object.
	 *
	 * @param doc
	 *            DOM representation of the Command.
	 *
	 * @return Command object representation.
	 */
	private Command parseCommand(Document doc) {
		NodeList commandList = doc.getElementsByTagName("Command");
		if ((commandList == null) || (commandList.getLength() == 0)) {
			return null;
		}
		NodeList commandChildren = commandList.item(0).getChildNodes();
		Command command = new Command();

		for (int i = 0; i < commandChildren.getLength(); i++) {
			Node node = commandChildren.item(i);

			// Handle attributes
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				if ("SequenceId".equals(node.getNodeName())) {
					command.setSequence(Integer.parseInt(node.getFirstChild().getNodeValue()));
				}
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Tag exists
				Node firstChild = node.getFirstChild();
				if (firstChild == null) {
					continue;
				}
				if ("Type".equals(node.getNodeName())) {
					command.setType(firstChild.getNodeValue());
				} else if ("Name".equals(node.getNodeName())) {
					command.setName(firstChild.getNodeValue());
				} else if ("Result".equals(node.getNodeName())) {
					command.setResult(firstChild.getNodeValue());
				} else if ("ErrorString".equals(node.getNodeName())) {
					command.setErrorString(firstChild.getNodeValue());
				} else if ("ErrorCode".equals(node.getNodeName())) {
					int code = 9999;
					try {
						code = Integer.parseInt(firstChild.getNodeValue());
					} catch (Exception e) {
					}
					command.setErrorCode(code);
				} else if ("InputParams".equals(node.getNodeName())) {
					NodeList inputParams = node.getChildNodes();

					for (int j = 0; j < inputParams.getLength(); j++) {
						Node in = inputParams.item(j);

						if ((in.getNodeType() == Node.ELEMENT_NODE) && ("Param".equals(in.getNodeName()))) {
							NamedNodeMap paramAttrs = in.getAttributes();
							Node name = paramAttrs.getNamedItem("Name");
							Node value = paramAttrs.getNamedItem("Value");

							if ((name != null) && (value != null)) {
								command.addInputParam(name.getNodeValue(), value.getNodeValue());
							}
						}
					}
				} else if ("OutputParams".equals(node.getNodeName())) {
					NodeList outputParams = node.getChildNodes();

					for (int j = 0; j < outputParams.getLength(); j++) {
						Node in = outputParams.item(j);

						if ((in.getNodeType() == Node.ELEMENT_NODE) && ("Param".equals(in.getNodeName()))) {
							NamedNodeMap paramAttrs = in.getAttributes();
							Node name = paramAttrs.getNamedItem("Name");
							Node value = paramAttrs.getNamedItem("Value");

							if ((name != null) && (value != null)) {
								command.addOutputParam(name.getNodeValue(), value.getNodeValue());
							}
						}
					}
				} else if ("SubItems".equals(node.getNodeName())) {
					NodeList subItems = node.getChildNodes();

					for (int j = 0; j < subItems.getLength(); j++) {
						Node in = subItems.item(j);

						if ((in.getNodeType() == Node.ELEMENT_NODE) && ("Item".equals(in.getNodeName()))) {
							NamedNodeMap itemAttrs = in.getAttributes();
							Node name = itemAttrs.getNamedItem("Name");
							Node type = itemAttrs.getNamedItem("Type");
							Node id = itemAttrs.getNamedItem("Id");
							Node count = itemAttrs.getNamedItem("SubsCount");
							Node wsize = itemAttrs.getNamedItem("SrcWidth");
							Node hsize = itemAttrs.getNamedItem("SrcHeight");

							if ((name != null) && (type != null) && (id != null)) {
								Command.SubItem item = new Command.SubItem(id.getNodeValue(), name.getNodeValue(),
										type.getNodeValue(), (count == null) ? null : count.getNodeValue());
								command.addInputItem(item);

								if ((wsize != null) && (hsize != null)) {
									item.setSize(wsize.getNodeValue(), hsize.getNodeValue());
								}
							}
						}
					}
				} else if ("OEHeaderGroup".equals(node.getNodeName())) {
					command = parseOeHeaderGroup(command, node);
				} else if ("Exports".equals(node.getNodeName())) {
					command = parseExportItems(node, parseExports(node, command));
				} else if ("Thumbnail".equals(node.getNodeName())) {
					command.setData(firstChild.getNodeValue());
				} else if ("Sequences".equals(node.getNodeName())) {
					NodeList subItems = node.getChildNodes();

					for (int j = 0; j < subItems.getLength(); j++) {
						Node in = subItems.item(j);

						if ((in.getNodeType() == Node.ELEMENT_NODE) && ("Sequence".equals(in.getNodeName()))) {
							NamedNodeMap itemAttrs = in.getAttributes();
							Node tstart = itemAttrs.getNamedItem("TimeStamp");
							Node tend = itemAttrs.getNamedItem("EndTime");

							if ((tstart != null) && (tend != null)) {
								RecentHistoryDialog.HistoryEntry entry = new RecentHistoryDialog.HistoryEntry(
										Long.valueOf(tstart.getNodeValue()), Long.valueOf(tend.getNodeValue()));
								command.addHistoryEntry(entry);
							}
						}
					}
				} else if ("Items".equals(node.getNodeName())) {
					command = this.parseItems(command, node);
				}
			}
		}

		return command;
	}

	private Command parseItems(Command cmd, Node itemsNode) {
		NodeList nl = itemsNode.getChildNodes();
		if (nl == null) {
			return cmd;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			CameraInfo ci = parseItem(n);
			if (ci != null) {
				cmd.addInputItem(ci);
			}
		}
		return cmd;
	}

	private CameraInfo parseItem(Node itemNode) {
		if ((itemNode.getNodeType() == Node.ELEMENT_NODE) && ("Item".equals(itemNode.getNodeName()))) {
			NamedNodeMap itemAttrs = itemNode.getAttributes();
			Node id = itemAttrs.getNamedItem("Id");
			Node type = itemAttrs.getNamedItem("Type");
			Node name = itemAttrs.getNamedItem("Name");
			Node path = itemAttrs.getNamedItem("Folder");

			String nam = (name == null) ? null : name.getNodeValue();
			String typ = (type == null) ? null : type.getNodeValue();
			String pth = (path == null) ? null : path.getNodeValue();
			UUID uid = null;

			if (id != null) {
				try {
					uid = UUID.fromString(id.getNodeValue());
				} catch (Exception e) {
				}
			}

			CameraInfo ci = new CameraInfo(typ, nam, pth, uid);

			NodeList nl = itemNode.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);

				if (n == null) {
					continue;
				}
				if ("Properties".equals(n.getNodeName())) {
					NamedNodeMap attrs = n.getAttributes();

					if (attrs != null) {
						for (int j = 0; j < attrs.getLength(); j++) {
							Node attr = attrs.item(j);

							if (attr == null) {
								continue;
							}
							ci.setProperty(attr.getNodeName(), attr.getNodeValue());
						}
					}
				} else if ("Items".equals(n.getNodeName())) {
					NodeList nl2 = n.getChildNodes();
					if ((nl2 == null) || (nl2.getLength() <= 0)) {
						continue;
					}
					for (int j = 0; j < nl2.getLength(); j++) {
						Node n2 = nl2.item(j);

						CameraInfo child = this.parseItem(n2);
						if (child != null) {
							ci.addChild(child);
						}
					}
				}
			}

			return ci;
		}

		return null;
	}

	private Command parseOeHeaderGroup(Command command, Node oeGroupNode) {
		NamedNodeMap itemAttrs = oeGroupNode.getAttributes();
		Node name = itemAttrs.getNamedItem("Name");
		itemAttrs.getNamedItem("SubsCount");

		boolean isOutputGroup = "Outputs".equals(name.getNodeValue());
		List<OutputItem> groupItems;
		List<OutputItem> outputItems = null;

		NodeList oeItems = oeGroupNode.getChildNodes();

		outputItems = new ArrayList<OutputItem>();
		outputItems.add(0, command.new OutputItem(0, null, "", ""));

		for (int i = 0; i < oeItems.getLength(); i++) {
			Node oeItem = oeItems.item(i);

			if ("OEGroup".equals(oeItem.getNodeName())) {
				groupItems = new ArrayList<OutputItem>();

				itemAttrs = oeItem.getAttributes();
				Node oeItemName = itemAttrs.getNamedItem("Name");
				Node oeItemOwner = itemAttrs.getNamedItem("CameraId");
				OutputItem item = command.new OutputItem(0, null, oeItemName.getNodeValue(), oeItemOwner.getNodeValue());

				groupItems.add(0, item);
				NodeList oeGroupItems = oeItem.getChildNodes();

				for (int j = 0; j < oeGroupItems.getLength(); j++) {
					Node oeGroupItem = oeGroupItems.item(j);

					if ("OEItem".equals(oeGroupItem.getNodeName())) {
						OutputItem outputItem = parseOeItem(oeGroupItem, command);

						if (outputItem != null) {
							groupItems.add(outputItem);
						}
					}
				}

				if (isOutputGroup) {
					command.addOutputItems(groupItems);
				} else {
					command.addEventItems(groupItems);
				}
			} else if ("OEItem".equals(oeItem.getNodeName())) {
				OutputItem outputItem = parseOeItem(oeItem, command);

				if (outputItem != null) {
					outputItems.add(outputItem);
				}
			} else {
				LogHelper.logWarning(logTag, "Received unknown type of OE item.");
			}
		}

		if (outputItems.size() > 1) {
			if (isOutputGroup) {
				command.addOutputItems(outputItems);
			} else {
				command.addEventItems(outputItems);
			}
		}

		return command;
	}

	private OutputItem parseOeItem(Node oeNode, Command cmd) {
		NamedNodeMap attributes = oeNode.getAttributes();
		Node id = attributes.getNamedItem("ObjectId");
		Node name = attributes.getNamedItem("Name");
		Node owner = attributes.getNamedItem("CameraId");

		if ((id != null) && (name != null) && (owner != null)) {
			return cmd.new OutputItem(id.getNodeValue(), name.getNodeValue(), owner.getNodeValue());
		}

		return null;
	}

	private Command parseExports(Node exportsNode, Command cmd) {
		// Get all export items
		NodeList exportItems = exportsNode.getChildNodes();
		Node exportItem;
		NamedNodeMap itemAttrs;
		Node id;
		Node name;
		Node camId;
		Node camName;
		Node type;
		Node user;
		Node thumbLink;
		Node link;
		Node startTime;
		Node endTime;
		Node queuedTime;
		Node completedTime;
		Node state;
		Node size;
		long clockStart;
		long clockEnd;
		long queued;
		long completed;
		long srcSize;
		int status;

		for (int i = 0; i < exportItems.getLength(); i++) {
			// Parse for next node
			exportItem = exportItems.item(i);

			// Check for expected node
			if ((exportItem.getNodeType() != Node.ELEMENT_NODE) || (!"Export".equals(exportItem.getNodeName()))) {
				continue;
			}

			// Initialize local variables
			id = null;
			name = null;
			camId = null;
			camName = null;
			type = null;
			user = null;
			thumbLink = null;
			startTime = null;
			endTime = null;
			queuedTime = null;
			completedTime = null;
			state = null;
			size = null;
			clockStart = -1L;
			clockEnd = -1L;
			queued = -1L;
			completed = -1L;
			srcSize = -1L;
			status = -1;

			// Get item attributes
			itemAttrs = exportItem.getAttributes();
			id = itemAttrs.getNamedItem("ExportId");
			name = itemAttrs.getNamedItem("Name");
			camId = itemAttrs.getNamedItem("CameraId");
			camName = itemAttrs.getNamedItem("CameraName");
			type = itemAttrs.getNamedItem("Type");
			user = itemAttrs.getNamedItem("User");
			thumbLink = itemAttrs.getNamedItem("ThumbLink");
			link = itemAttrs.getNamedItem("Link");
			startTime = itemAttrs.getNamedItem("StartTime");
			endTime = itemAttrs.getNamedItem("EndTime");
			queuedTime = itemAttrs.getNamedItem("QueuedTime");
			completedTime = itemAttrs.getNamedItem("CompletedTime");
			state = itemAttrs.getNamedItem("State");
			size = itemAttrs.getNamedItem("Size");

			// Parse interval start and end
			try {
				clockEnd = Long.parseLong(endTime.getNodeValue());
			} catch (Exception ex) {
			}

			// Parse item data
			try {
				status = Integer.parseInt(state.getNodeValue());
				clockStart = Long.parseLong(startTime.getNodeValue());
				queued = Long.parseLong(queuedTime.getNodeValue());
				completed = Long.parseLong(completedTime.getNodeValue());
				srcSize = Long.parseLong(size.getNodeValue());
			} catch (Exception ex) {
			}

			// Validate item
			if ((id == null) || (name == null) || (camId == null) || (camName == null) || (type == null)
					|| (srcSize == -1L)) {
				continue;
			}
			LogHelper.logDebug(logTag, "Adding Export '" + name.getNodeValue() + "'.");
			cmd.addExportItem(cmd.new ExportItem(id.getNodeValue(), name.getNodeValue(), camId.getNodeValue(),
					camName.getNodeValue(), type.getNodeValue(), clockStart, clockEnd, queued, completed, srcSize,
					(user == null) ? null : user.getNodeValue(),
					(thumbLink == null) ? null : thumbLink.getNodeValue(), status,
					(link == null) ? null : link.getNodeValue()));
		}

		return cmd;
	}

	private Command parseExportItems(Node exportsNode, Command cmd) {
		// Get all export items
		NodeList exportItems = exportsNode.getChildNodes();
		Node exportItem;
		NamedNodeMap itemAttrs;
		Node id;
		Node name;
		Node camId;
		Node camName;
		Node type;
		Node user;
		Node startTime;
		Node endTime;
		Node queuedTime;
		Node completedTime;
		Node state;
		Node size;

		for (int i = 0; i < exportItems.getLength(); i++) {
			// Parse for next node
			exportItem = exportItems.item(i);

			// Check for expected node
			if ((exportItem.getNodeType() != Node.ELEMENT_NODE) || (!"Export".equals(exportItem.getNodeName()))) {
				continue;
			}

			// Get item attributes
			itemAttrs = exportItem.getAttributes();
			id = itemAttrs.getNamedItem("ExportId");
			name = itemAttrs.getNamedItem("Name");
			camId = itemAttrs.getNamedItem("CameraId");
			camName = itemAttrs.getNamedItem("CameraName");
			type = itemAttrs.getNamedItem("Type");
			user = itemAttrs.getNamedItem("User");
			itemAttrs.getNamedItem("ThumbLink");
			itemAttrs.getNamedItem("Link");
			startTime = itemAttrs.getNamedItem("StartTime");
			endTime = itemAttrs.getNamedItem("EndTime");
			queuedTime = itemAttrs.getNamedItem("QueuedTime");
			completedTime = itemAttrs.getNamedItem("CompletedTime");
			state = itemAttrs.getNamedItem("State");
			size = itemAttrs.getNamedItem("Size");

			// Validate item
			if ((id == null) || (name == null) || (camId == null) || (camName == null) || (type == null)
					|| (size == null) || (state == null) || (queuedTime == null)
					|| (completedTime == null) || (startTime == null)) {
				continue;
			}

			CameraInfo entry = new CameraInfo(exportItem.getNodeName(), name.getNodeValue(), null,
					UUID.fromString(id.getNodeValue()));
			entry.setProperty("CreatedBy", (user == null) ? null : user.getNodeValue());
			// Old Export, Server
			entry.setProperty("State", "Old");
			entry.setProperty("Status", state.getNodeValue());
			entry.setProperty("StatusProgress", state.getNodeValue());

			entry.setProperty("CreatedAt", queuedTime.getNodeValue());
			entry.setProperty("ModifiedAt", completedTime.getNodeValue());
			entry.setProperty("StartTime", startTime.getNodeValue());
			entry.setProperty("EndTime", (endTime != null) ? endTime.getNodeValue() : startTime.getNodeValue());
			entry.setProperty("Size", size.getNodeValue());
			entry.setProperty("Type", type.getNodeValue());
			// Create, Add and Fill child Node containing camera data
			CameraInfo ci = new CameraInfo("Camera", camName.getNodeValue(), "",
					UUID.fromString(camId.getNodeValue()));
			entry.addChild(ci);
			// ready
			cmd.addInputItem(entry);
		}

		return cmd;
	}

	/**
	 * Acknowledge alarm
	 *
	 * @param id
	 *            Uuid of alarm.
	 * @return Command Result
	 */
	public Command acknowledgeAlarm(String id) {
		// Prepare command
		Command cmd = new Command("Request", acknowledgeAlarmCmd);
		cmd.addInputParam("Id", id);

		// Execute command
		Command res = sendCommand(toXml(cmd), retryCount);
		checkResponse(res, null, null);
		LogHelper.logDebug(logTag, "Alarm acknowledgem response: " + res);
		return res;
	}

	/**
	 * Gets thumbnail by time
	 *
	 * @param cameraId
	 *            CameraId.
	 * @param seekType
	 *            The seek type.
	 * @param destWidth
	 *            DestWidth; 320 when null.
	 * @param destHeight
	 *            DestHeight; 240 when null.
	 * @param time
	 *            Tracking time.
	 * @param timeSpan
	 *            TimeSpan.
	 * @return The output parameters, or null on error.
	 */
	public HashMap<String, String> getThumbnailByTime(String cameraId, String seekType, String destWidth,
			String destHeight, String time, String timeSpan) {
		// Prepare command
		Command cmd = new Command("Request", thumbnailByTimeCmd);
		cmd.addInputParam("CameraId", cameraId);
		// Default video size
		cmd.addInputParam("DestHeight", (destHeight == null) ? "240" : destHeight);
		cmd.addInputParam("DestWidth", (destWidth == null) ? "320" : destWidth);

		cmd.addInputParam("SeekType", seekType);
		cmd.addInputParam("Time", time);
		cmd.addInputParam("TimeSpan", timeSpan);

		// Execute command
		Command res = sendCommand(toXml(cmd), retryCount);
		checkResponse(res, null, null);
		LogHelper.logDebug(logTag, "Thumbnail by time response: " + res);
		if (((res != null) && res.getResult().equals("Error")) || (res == null)) {
			return null;
		}
		return res.getOutputParams();
	}

	/**
	 * Gets thumbnail by time during investigation query
	 *
	 * @param cameraId
	 *            CameraId.
	 * @param seekType
	 *            The seek type.
	 * @param destWidth
	 *            DestWidth; 320 when null.
	 * @param destHeight
	 *            DestHeight; 240 when null.
	 * @param time
	 *            Tracking time.
	 * @param timeSpan
	 *            TimeSpan.
	 * @param investigationId
	 *            InvestigationId.
	 * @return The output parameters, or null on error.
	 */
	public HashMap<String, String> getThumbnailByTimeInInvestigation(String cameraId, String seekType,
			String destWidth, String destHeight, String time, String timeSpan, String investigationId) {
		// Prepare command
		Command cmd = new Command("Request", thumbnailByTimeCmd);
		cmd.addInputParam("CameraId", cameraId);
		// Default video size
		cmd.addInputParam("DestHeight", (destHeight == null) ? "240" : destHeight);
		cmd.addInputParam("DestWidth", (destWidth == null) ? "320" : destWidth);

		cmd.addInputParam("SeekType", seekType);
		cmd.addInputParam("Time", time);
		cmd.addInputParam("TimeSpan", timeSpan);
		cmd.addInputParam("InvestigationId", investigationId);

		// Execute command
		Command res = sendCommand(toXml(cmd), retryCount);
		checkResponse(res, null, null);
		LogHelper.logDebug(logTag, "Thumbnail by time response: " + res);
		if (((res != null) && res.getResult().equals("Error")) || (res == null)) {
			return null;
		}
		return res.getOutputParams();
	}

	/**
	 * Polling thread; its run method does no work and ends right after it starts.
	 */
	private class PollingThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			boolean wasRunning = running;
		}

		// Does nothing; stopPolling also interrupts the thread.
		private void halt() {
		}
	}

}
