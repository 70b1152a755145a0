/*
 * Connects to one server over all of its known URLs at once and keeps the first usable answer.
 * startRace launches a RaceThread per URL. Each thread builds a Communicator with a validator from
 * createValidator and a ServerClient session, then reports responses through a ResultCallback.
 * That callback synchronizes on the racer, hands the first result to onConnectResult and
 * disconnects later successful ones. The validator lock and the certificateChecked and
 * connectionAccepted flags are shared by all threads, so one certificate decision governs the
 * whole race, and onConnectResult also writes the server id and camera connection strings back to
 * ServerRepository.
 */
package com.velvoza.ltsb.connection;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.ServerRepository;
import com.velvoza.xpmobilesdk.Communicator;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.events.CertificateValidator;
import com.velvoza.xpmobilesdk.events.ResponseListener;
import com.velvoza.xpmobilesdk.events.ResultListener;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public class ConnectionRacer {
	private static final String TAG = RaceThread.class.getCanonicalName();

	/**
	 * Stays null until a result is accepted; the callback only passes results to onConnectResult
	 * while this is still null.
	 */
	private ConnectResult connectedServer;
	private Collection<RaceThread> raceThreads;
	private MainApplication application;
	/**
	 * Becomes true once the first full verification has run, so later threads skip
	 * verifyCertificate and follow the acceptance stored on settings.
	 */
	private volatile boolean certificateChecked = false;
	private final Object certificateCheckLock = new Object();
	private ServerInfo settings;
	/**
	 * Set when the first validation is not CONTINUED, or when a thread gets its first successful
	 * response; after that, handleResult forwards every response, failed ones included, instead of
	 * dropping failures.
	 */
	private boolean connectionAccepted = false;

	/**
	 * Builds a validator for one race URL and passes that URL's host to verifyCertificate.
	 */
	private CertificateValidator createValidator(final URL serverURL) {
		return new CertificateValidator() {
			@Override
			public ValidationResult validate(X509Certificate[] chain) {
				ValidationResult valid = ValidationResult.REJECTED;

				// Held while the first check waits for the user, so the other race threads follow its answer.
				synchronized (certificateCheckLock) {
					if (settings != null && !certificateChecked) {

						// While reconnecting, a certificate accepted earlier is continued without
						// verifying and without setting certificateChecked, so a later check
						// outside reconnecting still verifies.
						if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.RECONNECTING && settings.isCertificateAccepted()) {
							return ValidationResult.CONTINUED;
						}

						valid = ConnectionManager.verifyCertificate(chain, settings, serverURL.getHost());
						certificateChecked = true;
						if (valid == ValidationResult.CONTINUED) {
							settings.setCertificateAccepted(true);
						} else {
							// A non-CONTINUED outcome marks the connection accepted so the failure
							// response that follows still reaches the callback, where
							// onConnectResult switches on its error code.
							connectionAccepted = true;
							return valid;
						}
					}
				}

				// Threads after the first land here: they continue if the first check stored
				// acceptance on settings, and otherwise return REJECTED.
				if ((settings != null) && settings.isCertificateAccepted())
					return ValidationResult.CONTINUED;
				return valid;
			}
		};
	}

	private interface ResultCallback {
		public void onResult(ConnectResult connectResult);
	}

	public ConnectionRacer(MainApplication app, ServerInfo server) {
		application = app;
		settings = server;
	}

	public String getServerId() {
		return settings.getServerId();
	}

	public ConnectResult getConnectedServer() {
		return connectedServer;
	}

	/**
	 * False before any race has started; otherwise true while at least one race thread is still
	 * alive.
	 */
	public boolean isRacing() {
		if (raceThreads == null)
			return false;
		boolean racing = false;
		for (RaceThread t : raceThreads) {
			if (t.isAlive()) {
				racing = true;
				break;
			}
		}
		return racing;
	}

	public void onConnectResult(ConnectResult result) {
		if (result.isSuccessful() && connectedServer == null) {
			String serverId = (String) result.getResponse().getParameters().get("ServerId");
			// A server id in the response is saved when none is known yet, both on settings and on
			// the stored ServerInfo with the same id. A different known id, compared ignoring
			// case, closes that connection and leaves connectedServer null.
			if (serverId != null && !serverId.equals("")) {
				if (settings.getServerId() == null || settings.getServerId().equals("")) {
					ServerRepository repository = new ServerRepository(application);
					settings.setServerId(serverId);
					ServerInfo serverFromRepository = repository.getServer(settings.getId());
					if (serverFromRepository != null) {
						serverFromRepository.setServerId(serverId);
						repository.updateServer(serverFromRepository);
					}
					repository.close();
				} else {
					if (!settings.getServerId().equalsIgnoreCase(serverId)) {
						result.getCommunicator().disconnect();
						result.getSession().closeCommunication();
						return;
					}
				}
			}
			// The first response item is read as a CameraInfo whose children carry
			// ConnectionString properties. Children with a missing or empty string are skipped,
			// and the rest are parsed into addresses that replace the stored server's list.
			if (result.getResponse().getItems().size() > 0) {
				CameraInfo cameraInfo = (CameraInfo) result.getResponse().getItems().get(0);
				int cameraCount = cameraInfo.getChildren().size();
				ArrayList<String> urls = new ArrayList<String>(cameraCount);
				for (int i = 0; i < cameraCount; i++) {
					CameraInfo cam = (CameraInfo) cameraInfo.getChildren().get(i);
					String url = cam.getProperty("ConnectionString");
					if (url != null && !url.equals(""))
						urls.add(url);
				}

				ArrayList<ServerAddress> addresses = ServerInfo.parseAddresses(urls);
				if (addresses.size() > 0) {
					ServerRepository repository = new ServerRepository(application);
					ServerInfo server = repository.getServer(settings.getId());
					if (server != null) {
						server.setAddresses(addresses);
						repository.updateServer(server);
					}
					repository.close();
				}
			}
			connectedServer = result;
		} else {
			// For failed results, 1011 is kept as connectedServer, which ends the race for later
			// callbacks; 1012 to 1014 leave the connection open; any other code closes
			// communicator and session.
			switch (result.getResponse().getErrorCode()) {
			case 1011:
				connectedServer = result;
				break;
			case 1012:
			case 1013:
			case 1014:
				break;
			default:
				result.getCommunicator().disconnect();
				result.getSession().closeCommunication();
				break;
			}
		}
	}

	/**
	 * Returns OperationResult(2) when settings has no URLs; otherwise it returns null after
	 * starting one thread per URL, and results arrive later through getConnectedServer.
	 */
	public OperationResult startRace() {
		Collection<String> urls = settings.getUrls();
		if (urls.size() == 0) {
			return new OperationResult(2);
		}
		raceThreads = new ArrayList<RaceThread>();
		for (String url : urls) {
			RaceThread raceThread = new RaceThread(application, settings, url, new ResultCallback() {
				@Override
				public void onResult(ConnectResult connectResult) {
					// Serializes results from all threads. A result reaches onConnectResult only
					// while no server is connected; a late successful one is disconnected, and
					// null or failed late results are ignored.
					synchronized (ConnectionRacer.this) {
						if (connectResult != null && getConnectedServer() == null) {
							onConnectResult(connectResult);
						} else if (connectResult != null && connectResult.isSuccessful()) {
							connectResult.getCommunicator().disconnect();
							connectResult.getSession().closeCommunication();
						}
					}
				}
			});
			raceThread.start();
			raceThreads.add(raceThread);
		}
		return null;
	}

	/**
	 * Connects to a single URL on its own thread and passes each response, or null, to its
	 * callback.
	 */
	private class RaceThread extends Thread {

		private String url;
		private MainApplication application;
		private ServerInfo settings;
		private ResultCallback callback;

		public RaceThread(MainApplication context, ServerInfo server, String url1, ResultCallback resultCallback) {
			super("RaceConnectionThread[" + url1 + "]");
			this.url = url1;
			this.application = context;
			this.settings = server;
			this.callback = resultCallback;
		}

		@Override
		public void run() {
			LogHelper.logDebug(TAG, "Connecting to " + url);
			try {
				// The communication path is built from the application's server alias and is
				// shared by the session below.
				String commPath = "/" + application.getServerAlias() + "/Communication";
				URL serverUrl = new URL(url);
				final Communicator communicator = new Communicator(application, serverUrl, application.getServerAlias(), createValidator(serverUrl), application.getPushUuid(), true);
				communicator.setEnabled(true);

				// The session reuses the Communicator's session id and certificateChecker.
				final ServerClient session = new ServerClient(application, new URL(url), settings, commPath, communicator.getSessionId(), communicator.certificateChecker);

				// Both the connect result and later responses go through the same handleResult.
				communicator.connect(new ResultListener() {
					@Override
					public void onResult(CameraCommands response) {
						handleResult(response, communicator, session);
					}
				}, new ResponseListener() {
					@Override
					public void onResponse(CameraCommands result) {
						handleResult(result, communicator, session);
					}
				});
			} catch (IOException e) {
				// An IOException here, including a malformed URL, is only logged, and no callback
				// fires for this URL.
				LogHelper.logDebug(TAG, "IOException in RaceConnection for thread " + this);
			}
		}

		/**
		 * Before any connection is accepted, failed responses are closed and dropped, and the
		 * first success flips connectionAccepted; after that every response is forwarded, and a
		 * null response is passed on as null.
		 */
		private void handleResult(CameraCommands response, Communicator communicator, ServerClient session) {
			if (response != null) {
				if (!connectionAccepted) {
					ConnectResult connectResult = new ConnectResult(url, response, communicator, session);
					if (connectResult.isSuccessful()) {
						connectionAccepted = true;
						callback.onResult(connectResult);
                    } else {
						communicator.disconnect();
						session.closeCommunication();
					}
				} else {
					ConnectResult connectResult = new ConnectResult(url, response, communicator, session);
					callback.onResult(connectResult);
				}
			} else {
				callback.onResult(null);
			}
		}
	}

	/**
	 * Bundles a response with the URL, Communicator and session that produced it, so the winner
	 * can be kept and losers closed.
	 */
	public class ConnectResult {
		private ServerClient session = null;
		private String url;
		private CameraCommands response;
		private Communicator communicator;

		public ConnectResult(String url, CameraCommands response, Communicator communicator, ServerClient session) {
			super();
			this.url = url;
			this.response = response;
			this.communicator = communicator;
			this.session = session;
		}

		public boolean isSuccessful() {
			// Success means the response result equals OK in any letter case, so ok also counts.
			return response.getResult().compareToIgnoreCase("OK") == 0;
		}

		public CameraCommands getResponse() {
			return response;
		}

		public String getUrl() {
			return url;
		}

		public Communicator getCommunicator() {
			return communicator;
		}

		public ServerClient getSession() {
			return session;
		}
	}
}
