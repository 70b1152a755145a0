/*
 * Manages server connections through static state: a per-server state map, the current server and
 * the single active connection thread. connect clears existing connections, marks the target as
 * connecting and starts a ConnectionThread, which calls the application's connect and
 * connectStream. The thread turns each OperationResult code into a state change plus an integer
 * broadcast; broadcast sends it to every registered Handler and, through handleState, to
 * ConnectivityStateReceiver. Certificate checks block the calling thread while holding
 * connectionLock and poll certificateResult, which the dialog listeners or cancelConnection set.
 * initialize must run before anything that touches app.
 */
package com.velvoza.ltsb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.ltsb.ux.LoginActivity;
import com.velvoza.ltsb.ux.SecondStepVerificationActivity;
import com.velvoza.xpmobilesdk.OperationResult;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.ltsb.ConnectivityStateReceiver;
import com.velvoza.xpmobilesdk.events.CertificateValidator.ValidationResult;

import java.net.MalformedURLException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Class ConnectionManager.
 */
public class ConnectionManager {
    //Log tag
    /** The Constant logTag. */
    private static final String logTag = "s";

    /**
     * The Class ConnectionThread.
     */
    public static class ConnectionThread extends Thread {

        /** The server. */
        private final ServerInfo server;

        /** The context. */
        private final Context context;

        /** The interrupted. */
        private boolean interrupted = false;

        /**
         * Monitor that the connection thread holds while opening the second-step screen, then
         * waits on with no timeout. The thread resumes only when something notifies this object or
         * interrupts the thread, and it then returns secondStepResult.
         */
        public static Object secondStepLock = new Object();
        /**
         * Static and shared by every connection thread; handleResponse returns its value after the
         * wait. Only true lets run go on to publish the connection.
         */
        public static boolean secondStepResult = false;

        /**
         * Instantiates a new connection thread.
         *
         * @param server
         *            the server the server
         * @param context
         *            the context the context
         */
        public ConnectionThread(ServerInfo server, Context context) {
            super("InterruptableConnectionThread");
            this.server = server;
            this.context = context;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#interrupt()
         */
        @Override
        public void interrupt() {
            // The flag is set after the real interrupt, so a sleeping or waiting thread is woken
            // and the flag also stays true after InterruptedException clears the platform status.
            super.interrupt();
            interrupted = true;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#isInterrupted()
         */
        @Override
        public boolean isInterrupted() {
            // Reports the sticky flag rather than Thread's own status. A thread that has already
            // caught InterruptedException therefore still counts as interrupted, and that
            // suppresses its later broadcasts.
            return interrupted;
        }

        /**
         * Handle response.
         *
         * @param result
         *            the result
         * @return true, if successful
         */
        private boolean handleResponse(com.velvoza.xpmobilesdk.OperationResult result) {
            // Returns true only from case 10 when the second step succeeded; every other path
            // returns false. run uses that value after connectStream: false ends the attempt, true
            // publishes the connection. Most cases mark the server disconnected and broadcast only
            // while the thread is not interrupted.
            long id = server.getId();
            switch (result.getCode()) {
                // Broadcast even when interrupted, unlike most other cases.
                case 2: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    broadcast(12);
                    break;
                }
                case 3: {
                    // The ErrorCode property must hold a decimal integer string; otherwise
                    // Integer.parseInt throws NumberFormatException.
                    final String errorCode = (String) result.getProperties().get("ErrorCode");
                    int code = Integer.parseInt(errorCode);
                    if (code != 27) {
                        // While the receiver is reconnecting, the state is left as it is. Code 24
                        // broadcasts 18, which handleState turns into notifyConnectionFailed. Any
                        // other code, for example 5, broadcasts 21, which makes handleState call
                        // connect again for the current server.
                        if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.RECONNECTING) {
                            if (!isInterrupted()) {
                                broadcast(code == 24 ? 18 : 21);
                            }
                            break;
                        }
                        // Outside reconnection, failure is published even for an interrupted
                        // thread, so the UI leaves the connecting state.
                        setState(id, CONNECTION_STATE_DISCONNECTED);
                        broadcast(MESSAGE_CONNECTION_FAILED);
                        break;
                    }
                    // Error code 27 is handled like a generic connection error.
                }
                default: {
                    // Reached by an unlisted code and by case 3 with code 27. While reconnecting,
                    // message 1002 is posted to connectivityHandler after 1.5 s, and its branch
                    // calls notifyCurrentServer, which retries the connection.
                    boolean wantsToCheckIfDisconnection = ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.RECONNECTING;

                    if(wantsToCheckIfDisconnection) {
                        final Message msg = Message.obtain();
                        msg.what = 1002;
                        msg.obj = context;
                        connectivityHandler.sendMessageDelayed(msg, 1500L);

                    } else {
                        LogHelper.logError(logTag, "Error in connection." + result.getMessage());
                        // The state check keeps repeated failures for one server to a single
                        // failure broadcast.
                        if (ConnectionManager.getState(id) != CONNECTION_STATE_DISCONNECTED) {
                            setState(id, CONNECTION_STATE_DISCONNECTED);
                            if (!isInterrupted()) {
                                broadcast(MESSAGE_CONNECTION_FAILED);
                            }
                        }
                    }
                    break;
                }
                // The server travels as msg.obj so receivers know which server this concerns.
                case 6: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcastWithServer(11, server);
                    }
                    break;
                }
                case 7: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    // The exact message text separates the EULA case from other code-7 results.
                    // The EULA broadcast goes out even if interrupted, and handleState reports it
                    // as a stopped connection before the application disconnects.
                    if ("EULA not accepted!".equals(result.getMessage())) {
                        broadcast(MESSAGE_EULA_NOTACCEPTED);
                        // Disconnect communication with server.
                        app.disconnect();
                        return false;
                    }
                    if (!isInterrupted()) {
                        broadcast(7);
                    }
                    break;
                }
                // The state is not changed here, so the server stays marked as connecting.
                case 8: {
                    if (!isInterrupted()) {
                        broadcast(5);
                    }
                    break;
                }
                case 9: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcastWithServer(3, server);
                    }
                    break;
                }
                case 10: {
                    // The monitor stays held while the activity is launched; wait then releases
                    // it. A null communication info or a status of "Error" (any case) shows a
                    // toast and returns false without waiting.
                    synchronized (secondStepLock) {
                        CameraCommands commands = app.getCommunicationInfo();
                        if (commands != null && !commands.getStatus().equalsIgnoreCase("Error")) {
                            Activity activity = app.getCurrentActivity();
                            // The intent passes the server id and the provider text taken from the
                            // result message. A LoginActivity in front is finished so that back
                            // navigation skips it.
                            Intent intent = new Intent(app.getCurrentActivity(), SecondStepVerificationActivity.class);
                            intent.putExtra("ServerId", server.getId());
                            intent.putExtra("Provider", result.getMessage());
                            app.getCurrentActivity().startActivity(intent);
                            if (activity instanceof LoginActivity) {
                                ((LoginActivity) activity).finish();
                            }
                        } else {
                            // A Toast must be shown on the main thread, so it is posted to the
                            // context's main looper from this background thread.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return false;
                        }

                        try {
                            // Blocks until notify. If interrupted, for example by cancelConnection
                            // or a newer connect, the stack trace is printed and the current
                            // secondStepResult is returned anyway.
                            secondStepLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return secondStepResult;
                    }
                }
                // These four cases all mark the server disconnected and broadcast their own code
                // only for a thread that is not interrupted. Case 12 sends the same broadcast as
                // case 8 but also ends the connection state.
                case 11: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcastWithServer(14, server);
                    }
                    break;
                }
                case 12: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcast(5);
                    }
                    break;
                }
                case 13: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcast(19);
                    }
                    break;
                }
                case 14: {
                    setState(id, CONNECTION_STATE_DISCONNECTED);
                    if (!isInterrupted()) {
                        broadcast(22);
                    }
                    break;
                }
            }

            // Reached by every case except the second-step case and the EULA return.
            return false;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // Runs connect, then connectStream, then publishes the connection under
            // connectionLock. The id is read once because it is needed after the server calls.
            long id = server.getId();
            try {
                // The 3-second pause applies only when the application reports a pending
                // connection. An interrupt during the sleep jumps straight to the catch block.
                if (app.getPendingConnection() != null) {
                    Thread.sleep(3000);
                }
                LogHelper.logDebug(logTag, "Server: " + server);
                // Bit mask 4 of the server flags turns the option on. Flags 5 (binary 101) give 5
                // & 4 = 4, so it is enabled; flags 3 give 0, so it is disabled.
                app.setBandwidthOptimizationEnabled((server.getFlags() & 4) != 0);
                // A null result means the step succeeded. Any non-null result is handled as an
                // outcome and ends the thread, whatever handleResponse returns.
                OperationResult result = app.connect(server);
                if (result != null) {
                    handleResponse(result);
                    return;
                }

                result = app.connectStream(server);

                // Called after the stream attempt whether or not it succeeded.
                server.onLoginAttempted();

                // A null result, or a second step that handleResponse reports as passed, falls
                // through to publishing.
                if (result != null && !handleResponse(result)) {
                    return;
                }

                try {
                    // Holding the lock serializes publication with verifyCertificate and
                    // cancelConnection. An interrupt that cancelConnection sets under the lock is
                    // therefore seen here, and a cancelled attempt is torn down instead of being
                    // announced.
                    connectionLock.lock();
                    if (!isInterrupted()) {
                        setState(id, CONNECTION_STATE_CONNECTED);
                        // The order is state, then current server, then the persisted id, then
                        // receiver registration, and only then broadcast 0. That broadcast reaches
                        // handleState's notifyConnected, so listeners see a fully recorded
                        // connection.
                        currentServer = server;
                        saveLastConnectionId(id);
                        ConnectivityStateReceiver.addHandler(connectivityHandler);

                        broadcast(MESSAGE_CONNECTED);
                    } else {
                        // The cancel arrived after the server accepted the login, so that session
                        // is closed.
                        app.disconnect();
                    }
                } finally {
                    connectionLock.unlock();
                }
            } catch (InterruptedException e) {
                // If a newer attempt has already marked a server as connecting or connected, the
                // shared application link belongs to it and must not be dropped.
                if (isConnected() || isConnecting()) {
                    // If the thread is interrupted and we have another connection, do nothing
                } else {
                    // Disconnect communication with server.
                    app.disconnect();
                }
            }
        }
    }

    /** Connection state Not connected. */
    private static final int CONNECTION_STATE_DISCONNECTED = 0;

    /** Connection state Connecting. */
    private static final int CONNECTION_STATE_CONNECTING = 1;

    /** Connection state Connected. */
    private static final int CONNECTION_STATE_CONNECTED = 2;

    /** Message sent when connection is successful. */
    private static final int MESSAGE_CONNECTED = 0;

    /** Message sent when connection fails. */
    private static final int MESSAGE_CONNECTION_FAILED = 1;

    /** Message sent when starting a new connection. */
    private static final int MESSAGE_CONNECTING = 9;

    /** Message sent when server disconnected due to no EULA acceptance. */
    private static final int MESSAGE_EULA_NOTACCEPTED = 10;

    /**
     * The app.
     */
    private static MainApplication app;

    /** Name of the preferences file. */
    private final static String preferences = "XProtectMobile_Preferences";

    /**
     * Key under which saveLastConnectionId stores the id as a long. initialize falls back to -1
     * when nothing has been stored.
     */
    private final static String preferenceKey = "LastConnId";

    /**
     * The current server.
     */
    public static ServerInfo currentServer = null;

    /** The current connection thread. */
    public static ConnectionThread connectionThread = null;

    /** Data generation, that way no duplicated data are processed. */
    private static long generation = 0;

    /** The connection lock. */
    private static Lock connectionLock = new ReentrantLock();

    /** Last connection Id. */
    private static long lastConnectionId = -1;

    /** The certificate lock. */
    private static Lock certificateLock = new ReentrantLock();

    /** Returned certificate validation result. */
    private static ValidationResult certificateResult = null;

    /** The certificate dialog. */
    private static AlertDialog certificateDialog = null;

    /**
     * Entry point to get the status.
     *
     * @param id
     *            the id
     * @return the state
     */
    private static synchronized int getState(long id) {
        // An id with no entry counts as disconnected. This method uses the class monitor, the same
        // as setState and the no-argument state queries.
        Integer state = connectionStates.get(id);
        if (state == null) {
            return CONNECTION_STATE_DISCONNECTED;
        } else {
            return state;
        }
    }

    /**
     * Entry point to set the status.
     *
     * @param id
     *            the id
     * @param state
     *            the state
     */
    public static synchronized void setState(long id, int state) {
        // Entries are only added or overwritten, never removed, so the map keeps one entry per
        // server id ever used.
        connectionStates.put(id, state);
    }

    /**
     * The state of all the connections.
     */
    private static Map<Long, Integer> connectionStates = new HashMap<>();

    /**
     * The handlers.
     */
    private static Set<Handler> handlers = new HashSet<>();

    /**
     * Adds the handler.
     *
     * @param handler
     *            the handler
     */
    public static void addHandler(Handler handler) {
        // The set itself is the lock, as in both broadcast methods, so registration waits for any
        // delivery loop in progress.
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    /**
     * Removes the handler.
     *
     * @param handler
     *            the handler
     */
    public static void removeHandler(Handler handler) {
        // Same lock as addHandler; removal during a broadcast waits until delivery finishes.
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * Broadcast.
     *
     * @param message
     *            the message
     */
    public static void broadcast(int message) {
        // The generation is bumped first, then handleState runs on the calling thread (for 21 it
        // may start a new connect), then each handler receives the code. For example, broadcast(1)
        // raises the generation by one, calls notifyConnectionFailed and queues what = 1 on every
        // handler.
        incrementGeneration();
        handleState(message);
        synchronized (handlers) {
            for (Handler h : handlers) {
                h.sendEmptyMessage(message);
            }
        }
    }

    /**
     * Broadcast with server.
     *
     * @param message
     *            the message
     * @param server
     *            the server
     */
    public static void broadcastWithServer(int message, ServerInfo server) {
        // A new Message is obtained for each handler because one Message can sit in only one queue
        // at a time. The server may be null, as in disconnect and cancelConnection.
        incrementGeneration();
        handleState(message);
        synchronized (handlers) {
            for (Handler h : handlers) {
                Message msg = Message.obtain();
                msg.what = message;
                msg.obj = server;
                h.sendMessage(msg);
            }
        }
    }

    /**
     * Reports the broadcast message to the connectivity receiver.
     *
     * @param state
     *            the broadcast message
     */
    private static void handleState(int state) {
        // Maps broadcast codes onto receiver notifications; codes not listed cause no receiver
        // call. Code 21 reconnects with a null context, so a server without credentials gets no
        // login screen and nothing happens.
        switch (state) {
            case MESSAGE_CONNECTED: {
                ConnectivityStateReceiver.notifyConnected();
                break;
            }
            case MESSAGE_CONNECTION_FAILED:
            case 18: {
                ConnectivityStateReceiver.notifyConnectionFailed();
                break;
            }
            case 3:
            case 6:
            case 7:
            case MESSAGE_EULA_NOTACCEPTED:
            case 11:
            case 15: {
                ConnectivityStateReceiver.notifyConnectionStopped();
                break;
            }
            case 21: {
                if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.State.RECONNECTING) {
                    connect(null, getCurrentServer());
                }
                break;
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor during class initialization, so it runs on
     * the looper of the thread that first loads this class. run registers it with the receiver,
     * and disconnect removes it.
     */
    private static Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1000: {
                    removeMessages(8);
                    // Debounces: each 1000 drops the pending 8 and schedules a new one. Messages
                    // at 0 s and 1 s lead to a single check at 2.5 s.
                    sendEmptyMessageDelayed(8, 1500L);
                    break;
                }
                case 1001: {
                    // Queued 1001 and 8 messages are dropped so that only this ping runs.
                    removeMessages(1001);
                    removeMessages(8);
                    checkConnection();
                    break;
                }
                case 1002: {
                    notifyCurrentServer();
                    break;
                }
                case 8: {
                    if (com.velvoza.ltsb.ConnectivityStateReceiver.isNetworkAvailable(app)) {
                        com.velvoza.ltsb.ConnectivityStateReceiver.onConnected();
                    } else {
                        // Keeps polling every 1.5 s, with no limit, until the network is reported
                        // available.
                        sendEmptyMessageDelayed(8, 1500L);
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns true if any of the connections has a *connected* status.
     *
     * @return true, if is connected
     */
    public static synchronized boolean isConnected() {
        // True if any server is connected, not only the current one.
        return connectionStates.containsValue(CONNECTION_STATE_CONNECTED);
    }

    /**
     * Returns true if any of the connections has a *connecting* status.
     *
     * @return true, if is connecting
     */
    public static synchronized boolean isConnecting() {
        // True if any server is still connecting; cancelConnection and the run catch block both
        // rely on this.
        return connectionStates.containsValue(CONNECTION_STATE_CONNECTING);
    }

    /**
     * Check if a specific connection is connected.
     *
     * @param id
     *            the id
     * @return true, if is connected
     */
    public static boolean isConnected(long id) {
        // Unknown ids are reported as not connected, since getState defaults to disconnected.
        return getState(id) == CONNECTION_STATE_CONNECTED;
    }

    /**
     * Check if a specific connection is being connected.
     *
     * @param id
     *            the id
     * @return true, if is connecting
     */
    public static boolean isConnecting(long id) {
        return getState(id) == CONNECTION_STATE_CONNECTING;
    }

    /**
     * Gets the current server.
     *
     * @return the current server
     */
    public static ServerInfo getCurrentServer() {
        // Within this class it is assigned only when run publishes a connection, and disconnecting
        // does not clear it.
        return currentServer;
    }

    /**
     * This method disconnects all the current connections and creates a new one.
     *
     * @param context
     *            the context
     * @param server
     *            the server
     */
    public static synchronized void connect(Context context, ServerInfo server) {
        // A server without saved credentials that needs them is routed to LoginActivity instead.
        // disconnectAll only starts disconnect threads; their state updates wait for this class
        // monitor, so they land after this method returns.
        if (server.hasCredentials() || server.canConnectWithoutCredentials()) {
            // Disconnect all current connected servers.
            disconnectAll();
            setState(server.getId(), CONNECTION_STATE_CONNECTING);
            broadcast(MESSAGE_CONNECTING);
            // Interrupting the previous thread sets its sticky flag, so it stays silent and
            // disconnects instead of publishing if it finishes later.
            if (connectionThread != null) {
                // If we are connecting then interrupt current connection.
                connectionThread.interrupt();
            }

            // The thread gets the current activity rather than the context argument, because that
            // argument may be null when called from handleState or notifyCurrentServer.
            connectionThread = new ConnectionThread(server, app.getCurrentActivity());
            connectionThread.start();
        } else {
            // With a null context and no credentials, nothing happens and nothing is broadcast.
            if (context != null) {
                // Otherwise ask for login.
                Intent i = new Intent(context, LoginActivity.class);
                i.putExtra("ServerId", server.getId());
                context.startActivity(i);
            }
        }
    }

    /**
     * Disconnect all.
     */
    public static synchronized void disconnectAll() {
        // Iterates while holding the class monitor. Each disconnect call only starts a thread, so
        // a connected and a connecting server together produce two app.disconnect calls.
        for (Long key : connectionStates.keySet()) {
            if (getState(key) == CONNECTION_STATE_CONNECTED || getState(key) == CONNECTION_STATE_CONNECTING) {
                disconnect(key);
            }
        }
    }

    /**
     * Disconnect this connection and sets the status to *not connected*.
     *
     * @param serverId
     *            the server id
     */
    public static synchronized void disconnect(final long serverId) {
        // The thread closes the link, marks this id disconnected and broadcasts 2 with no server.
        // Code 2 is not in handleState, so the receiver is not notified.
        new Thread("Disconnect communication with server.") {
            @Override
            public void run() {
                app.disconnect();
                setState(serverId, CONNECTION_STATE_DISCONNECTED);
                broadcastWithServer(2, null);
            }
        }.start();

        // Unregistered right away, before the background thread finishes, so connectivity messages
        // stop at once.
        ConnectivityStateReceiver.removeHandler(connectivityHandler);
    }

    /**
     * Increment generation.
     */
    public static void incrementGeneration() {
        // Every broadcast and broadcastWithServer call bumps this. Two reads of getGeneration that
        // differ show that at least one broadcast happened between them.
        generation++;
    }

    /**
     * Returns the current generation, this will identify if the data received when requested is still valid.
     *
     * @return the generation
     */
    public static long getGeneration() {
        return generation;
    }

    /**
     * Initialize.
     *
     * @param _app
     *            the _app
     */
    public static void initialize(MainApplication _app) {
        // Stores the application for every later call and restores the last connected id, which is
        // -1 if none was ever saved.
        app = _app;
        SharedPreferences prefs = app.getSharedPreferences(preferences, Activity.MODE_PRIVATE);
        lastConnectionId = prefs.getLong(preferenceKey, -1);
    }

    /**
     * Message sent when the certificate is not trusted.
     */
    private static final int MESSAGE_CERTIFICATE_NOT_TRUSTED = 4;

    /**
     * Verifies the certificate.
     *
     * @param chain
     *            the chain
     * @param server
     *            the server
     * @param url
     *            the host address
     * @return the validation result
     */
    public static ValidationResult verifyCertificate(X509Certificate[] chain, ServerInfo server, String url) {
        // Only one certificate prompt runs at a time. If thread A is waiting for the user, thread
        // B blocks in lock(); once A finishes, B gets the lock, releases it and returns REJECTED
        // without showing anything.
        if (!certificateLock.tryLock()) {
            try {
                certificateLock.lock();
                // Another certificate was being checked, this one is not accepted.
                return ValidationResult.REJECTED;
            } finally {
                certificateLock.unlock();
            }
        }

        try {
            // connectionLock is held for the whole prompt, so run cannot publish and
            // cancelConnection cannot proceed until a result exists. cancelConnection therefore
            // sets certificateResult before it asks for this lock.
            connectionLock.lock();

            // Without a connection attempt in progress, the certificate is rejected without asking
            // the user.
            if (isConnecting()) {
                LogHelper.logInfo(logTag, "Interrupt connection to check certificate...");

                // The chain must hold at least one certificate. Each handler gets the first
                // certificate as obj, plus the server id and address in a Bundle.
                synchronized (handlers) {
                    for (Handler h : handlers) {
                        Message msg = Message.obtain();
                        msg.what = MESSAGE_CERTIFICATE_NOT_TRUSTED;
                        msg.obj = chain[0];
                        Bundle b = new Bundle();
                        b.putLong("ServerId", server.getId());
                        b.putString("ServerAddress", url);
                        msg.setData(b);

                        h.sendMessage(msg);
                    }
                }

                // Wait for result.
                while (certificateResult == null) {
                    try {
                        // Polls every 20 ms for a result from setCertificateResult or
                        // cancelConnection.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait counts as rejection and ends the loop.
                        certificateResult = ValidationResult.REJECTED;
                        break;
                    }
                }

                // Only a non-REJECTED answer such as CONTINUED is passed back; everything else
                // falls through to rejection.
                if (certificateResult != null && certificateResult != ValidationResult.REJECTED) {
                    return certificateResult;
                }
            }

            return ValidationResult.REJECTED;
        } finally {
            // Both locks are released on every return path. The result is then cleared so the next
            // check starts by waiting again.
            connectionLock.unlock();

            certificateLock.unlock();
            certificateResult = null;
        }
    }

    /**
     * Shows the dialog to check the certificate.
     *
     * @param context
     *            the context
     * @param connId
     *            the connection id
     * @param url
     *            the url
     * @param certificate
     *            the certificate
     */
    public static void showCertificateDialog(Context context, final long connId, final String url, final X509Certificate certificate) {
        // Rejecting at once releases the verifyCertificate poll instead of leaving it waiting with
        // no dialog shown.
        if (context == null || certificate == null) {
            setCertificateResult(ValidationResult.REJECTED);
            return;
        }

        final Context ctx = context;

        // Back or outside-touch dismissal counts as rejection, so the waiting verification always
        // ends.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                setCertificateResult(ValidationResult.REJECTED);
            }
        };

        // Continue and Cancel set the result directly. Details sets nothing and opens a second
        // dialog, so the verification keeps waiting until that dialog answers or is cancelled.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                switch (btn) {
                case DialogInterface.BUTTON_POSITIVE:
                    setCertificateResult(ValidationResult.CONTINUED);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setCertificateResult(ValidationResult.REJECTED);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // Used for both buttons of the details dialog, with the same meanings as the
                    // first dialog.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int btn) {
                            switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                setCertificateResult(ValidationResult.CONTINUED);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                setCertificateResult(ValidationResult.REJECTED);
                                break;
                            }
                        }
                    };

                    final Resources res = ctx.getResources();
                    // Entries made with only a label become section headings; entries with a label
                    // and value become rows below them.
                    List<CertificateField> listCerts = new ArrayList<com.velvoza.ltsb.ConnectionManager.CertificateField>();

                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateSubjectName)));
                    LogHelper.logInfo(logTag, "Subject name: " + certificate.getSubjectDN().getName());
                    // The subject DN string is split into attributes, and addNameEntries adds one
                    // row for each of six of them.
                    addNameEntries(res, listCerts, parseDistinguishedName(certificate.getSubjectDN().getName()));

                    LogHelper.logInfo(logTag, "Subject name(X500): " + certificate.getSubjectX500Principal().getName());

                    try {
                        LogHelper.logInfo(logTag, "Subject alternative names: " + certificate.getSubjectAlternativeNames());
                    } catch (CertificateParsingException e) {
                        LogHelper.logInfo(logTag, "subject alternative names: Null (exceptioned).");
                    }

                    LogHelper.logInfo(logTag, "IssuerDN name: " + certificate.getIssuerDN().getName());
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateIssuerName)));
                    addNameEntries(res, listCerts, parseDistinguishedName(certificate.getIssuerDN().getName()));

                    LogHelper.logInfo(logTag, "IssuerDN name(X500): " + certificate.getIssuerX500Principal());

                    try {
                        LogHelper.logInfo(logTag, "IssuerDN name: " + certificate.getIssuerAlternativeNames());
                    } catch (CertificateParsingException e) {
                        LogHelper.logInfo(logTag, "IssuerDN alternative names: Null (exceptioned).");
                    }

                    LogHelper.logInfo(logTag, "Signature algorithm name: " + certificate.getSigAlgName());
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateSignatureAlgorithm)));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateCommonName), certificate.getSigAlgName()));
                    LogHelper.logInfo(logTag, "Signature algorithm OID: " + certificate.getSigAlgOID());
                    LogHelper.logInfo(logTag, "Signature: " + certificate.getSignature());
                    LogHelper.logInfo(logTag, "Public key: " + certificate.getPublicKey());
                    LogHelper.logInfo(logTag, "Public key algorithm: " + certificate.getPublicKey().getAlgorithm());
                    LogHelper.logInfo(logTag, "Public key format: " + certificate.getPublicKey().getFormat());
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificatePublicKey)));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificatePublicKeyAlgorithm), certificate.getPublicKey()
                            .getAlgorithm()));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificatePublicKeyFormat), certificate.getPublicKey()
                            .getFormat()));

                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateOtherProperties)));
                    LogHelper.logInfo(logTag, "Certificate type: " + certificate.getType());
                    LogHelper.logInfo(logTag, "Certificate version: " + certificate.getVersion());
                    // The serial number is shown as uppercase hexadecimal; a serial of 255 becomes
                    // "FF".
                    LogHelper.logInfo(logTag, "Serial number: " + certificate.getSerialNumber().toString(16).toUpperCase());
                    // The pattern gives abbreviated weekday, abbreviated month, two-digit day and
                    // four-digit year, using the device's default locale.
                    SimpleDateFormat deviceFormat = new SimpleDateFormat("EEE MMM dd yyyy");
                    LogHelper.logInfo(logTag, "Date not after: " + certificate.getNotAfter());
                    LogHelper.logInfo(logTag, "Date not before: " + certificate.getNotBefore());
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateType), certificate.getType()));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateVersion), Integer.toString(certificate.getVersion())));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateSerialNumber), certificate.getSerialNumber().toString(16)
                            .toUpperCase()));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateNotValidBefore), deviceFormat.format(certificate.getNotBefore())));
                    listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateNotValidAfter), deviceFormat.format(certificate.getNotAfter())));

                    LayoutInflater factory = LayoutInflater.from(context);
                    final View listView = factory.inflate(R.layout.certificate_dialog_layout, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    ListView lv = (ListView) listView.findViewById(R.id.certificate_details_list);
                    // getView is overridden, so the resource id passed here is not used to create
                    // the row views.
                    lv.setAdapter(new CertificateDetailsAdapter(context, R.id.title, listCerts));
                    lv.setDivider(null);
                    // Empty selector, so list items are not highlighted.
                    lv.setSelector(new StateListDrawable());

                    // ctx must be an Activity; the cast throws ClassCastException for any other
                    // Context.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // The list takes 70% of the shorter screen side. For 1080 × 1920 px, the
                    // shorter side is 1080, so the height is 1080 / 10 × 7 = 756 px.
                    int heigth = (int) (displayMetrics.heightPixels < displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels);
                    lv.getLayoutParams().height = (int) ((double) heigth / 10.0 * 7.0);

                    // A separate dialog is shown for the details. Its cancel listener also
                    // rejects, so dismissing it still ends the wait.
                    new AlertDialog.Builder(context).setTitle(R.string.dlgCertificateDisplayTitle).setView(listView) //
                            .setPositiveButton(R.string.dlgContinueBtn, dialogListener) //
                            .setNegativeButton(R.string.dlgCancelBtn, dialogListener) //
                            .setCancelable(true) //
                            .setOnCancelListener(cancelListener) //
                            .create() //
                            .show();

                    break;
                }
            }
        };

        // Kept in certificateDialog so that cancelConnection can close it. The message text
        // includes the full application name.
        certificateDialog = new AlertDialog.Builder(context) //
                .setTitle(R.string.dlgCertificateCheckTitle) //
                .setMessage(context.getResources().getString(R.string.dlgCertificateCheckText, context.getResources().getString(R.string.app_name_full))) //
                .setPositiveButton(R.string.dlgContinueBtn, onClick) //
                .setNegativeButton(R.string.dlgCancelBtn, onClick) //
                .setNeutralButton(R.string.dlgDetailsBtn, onClick) //
                .setCancelable(true) //
                .setOnCancelListener(cancelListener) //
                .show();

        Window window = certificateDialog.getWindow();
        // The width is applied after show(), once the dialog window exists.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Sets the certificate result.
     *
     * @param result
     *            the new certificate result
     */
    private static void setCertificateResult(ValidationResult result) {
        // Handlers receive 20 before certificateResult is stored, so they hear of acceptance while
        // verifyCertificate is still polling. Rejection is not broadcast.
        if(result != ValidationResult.REJECTED) {
            broadcast(20);
        }
        certificateResult = result;
        certificateDialog = null;
    }

    /**
     * Adds the name entries.
     *
     * @param res
     *            the res
     * @param listCerts
     *            the list certs
     * @param name
     *            the name
     */
    private static void addNameEntries(Resources res, List<CertificateField> listCerts, Map<String, String> name) {
        // Attributes absent from the DN give null values, and the adapter hides the value text for
        // those rows.
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateCommonName), name.get("CN")));
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateOrganizationName), name.get("O")));
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateOrganizationalUnitName), name.get("OU")));
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateStateProvinceName), name.get("ST")));
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateCountryName), name.get("C")));
        listCerts.add(new CertificateField(res.getString(R.string.dlgCertificateLocalityName), name.get("L")));
    }

    /**
     * Parses the distinguished name.
     *
     * @param distName
     *            the dist name
     * @return the map
     */
    public static Map<String, String> parseDistinguishedName(String distName) {
        Map<String, String> name = new HashMap<String, String>();
        // Splits on commas not preceded by a backslash. "CN=host,O=Foo\, Bar" gives "CN=host" and
        // "O=Foo\, Bar", and the O value becomes "Foo, Bar". Keys and values are not trimmed, so a
        // space after a comma stays at the start of the next key.
        String[] parts = distName.split("(?<!\\\\),");
        for (String part : parts) {
            int pos = part.indexOf('=');
            String key = part.substring(0, pos);
            String value = part.substring(pos + 1, part.length());

            // Backslashes are stripped only when the first one is past the first character; a
            // value that starts with a backslash keeps all of them.
            if (value.indexOf('\\') > 0) {
                value = value.replace("\\", "");
            }

            // Repeated keys are joined with CRLF, so "OU=a,OU=b" gives OU "a\r\nb", shown on two
            // lines.
            if (name.containsKey(key)) {
                value = name.get(key) + "\r\n" + value;
            }
            name.put(key, value);
        }

        if (name.size() > 0) {
            return name;
        }
        return null;
    }

    /**
     * Open eula not accepted dialog.
     *
     * @param context
     *            the context
     */
    public static void showEulaNotAccepted(final Context context) {
        // Informational only: the single OK button uses the negative slot and sets no result.
        new AlertDialog.Builder(context).setTitle(R.string.eulaNotAcceptedTitle).setMessage(context.getString(R.string.eulaNotAcceptedMsg, context.getString(R.string.web_client))) //
                .setNegativeButton(R.string.dlgOKBtn, null) //
                .setCancelable(true) //
                .show();
    }

    /**
     * Save last connection id.
     *
     * @param id
     *            the id
     */
    public static void saveLastConnectionId(long id) {
        // The id is cached in memory and written with commit(), which writes synchronously; run
        // calls this on the connection thread.
        lastConnectionId = id;
        SharedPreferences prefs = app.getSharedPreferences(preferences, Activity.MODE_PRIVATE);
        prefs.edit().putLong(preferenceKey, id).commit();
    }

    /**
     * Gets the last connection id.
     *
     * @return the last connection id
     */
    public static long getLastConnectionId() {
        // Returns the cached value, not a fresh read of the preferences.
        return lastConnectionId;
    }

    /**
     * Cancel the current connection to connect to a new server.
     */
    public static void cancelConnection() {
        // Once connected, cancelling simply disconnects. Otherwise, any certificate dialog is
        // answered with REJECTED first: that releases the verifyCertificate poll, which in turn
        // frees connectionLock for this method to take.
        if (isConnected()) {
            disconnectAll();
        } else {
            try {
                if (certificateDialog != null && certificateDialog.isShowing()) {
                    // If we cancel a connection with a certificate dialog then
                    // dismiss the dialog.
                    certificateResult = ValidationResult.REJECTED;
                    certificateDialog.dismiss();
                }

                // Taken before the class monitor, in the order run() and verifyCertificate use.
                connectionLock.lock();

                // run publishes only while holding this lock, so the state seen here cannot change
                // to connected partway through the cancel.
                if (isConnected()) {
                    // The login was published while this waited for the lock.
                    disconnectAll();
                } else if (isConnecting()) {
                    // Cancel connections.
                    if (connectionThread != null) {
                        // A thread that is already interrupted is left as it is. A fresh one is
                        // interrupted and dropped, so a later connect does not interrupt it again.
                        if (!connectionThread.isInterrupted()) {
                            // Interrupt current connection.
                            connectionThread.interrupt();
                            connectionThread = null;
                        }
                    }

                    // Each server still marked as connecting is reset. Broadcast 7 then makes
                    // handleState report the connection as stopped.
                    for (Long key : connectionStates.keySet()) {
                        if (getState(key) == CONNECTION_STATE_CONNECTING) {
                            setState(key, CONNECTION_STATE_DISCONNECTED);
                        }
                    }

                    // Send cancelled
                    broadcastWithServer(7, null);
                }
            } finally {
                connectionLock.unlock();
            }
        }
    }

    /**
     * Retries the current server with no context, so a server without credentials is not retried
     * and no login screen appears.
     */
    public static void notifyCurrentServer() {
        connect(null, currentServer);
    }

    /**
     * The ping runs on its own thread because it waits on the network. On failure, saved
     * credentials trigger a reconnect and their absence asks for login; currentServer must be
     * non-null.
     */
    private static void checkConnection() {
        new Thread("Check connection Id") {
            @Override
            public void run() {
                if (app.pingServer()) {
                    com.velvoza.ltsb.ConnectivityStateReceiver.notifyConnected();
                } else {
                    if (currentServer.hasCredentials()) {
                        ConnectivityStateReceiver.reconnect();
                    } else {
                        ConnectivityStateReceiver.notifyLoginRequired();
                    }
                }
            }
        }.start();
    }

    /**
     * The Class CertificateField.
     */
    private static class CertificateField {

        /** The title only. */
        private boolean titleOnly = true;

        /** The label. */
        private String label = null;

        /** The value. */
        private String value = null;

        /**
         * Instantiates a new certificate field.
         *
         * @param label
         *            the label
         * @param value
         *            the value
         */
        public CertificateField(String label, String value) {
            // The two-argument form builds a row; the label-only constructor leaves titleOnly true
            // and value null, which makes a heading.
            this.titleOnly = false;
            this.label = label;
            this.value = value;
        }

        /**
         * Instantiates a new certificate field.
         *
         * @param label
         *            the label
         */
        public CertificateField(String label) {
            // A heading entry; getView shows only this label, in a plain TextView.
            this.label = label;
        }

        /**
         * Gets a value indicating if it is title only.
         *
         * @return the titleOnly
         */
        public boolean isTitleOnly() {
            return titleOnly;
        }

        /**
         * Gets the label.
         *
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * Gets the value.
         *
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * The Class CertificateDetailsAdapter.
     */
    private static class CertificateDetailsAdapter extends ArrayAdapter<CertificateField> {

        /** The context. */
        private Context context = null;

        /** The items. */
        private List<CertificateField> items = null;

        /** The side padding. */
        private int sidePadding = 0;

        /** The top padding. */
        private int topPadding = 0;

        /** The bottom padding. */
        private int bottomPadding = 0;

        /** The density scale. */
        private float density;

        /**
         * Instantiates a new certificate details adapter.
         *
         * @param context
         *            the context
         * @param textViewResourceId
         *            the text view resource id
         * @param objects
         *            the objects
         */
        public CertificateDetailsAdapter(Context context, int textViewResourceId, List<CertificateField> objects) {
            // The paddings are converted from 16, 20 and 10 dp to pixels and rounded. At density
            // 2.0 they become 32, 40 and 20 px; at 1.5, (int)(24 + 0.5) = 24, then 30 and 15.
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;

            density = getContext().getResources().getDisplayMetrics().density;
            sidePadding = (int) (16.0f * density + 0.5f);
            topPadding = (int) (20.0f * density + 0.5f);
            bottomPadding = (int) (10.0f * density + 0.5f);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is the same kind (heading or row) as the entry
            // at this position.
            View v = convertView;

            CertificateField field = items.get(position); // Object to be displayed.
            boolean isTitleOnly = field.isTitleOnly(); // Type of layout to display.

            // Check if there is a view previously generated.
            if (v != null) {
                // For example, a recycled heading TextView offered for a row gives true ≠ false,
                // so a new row layout is inflated.
                if (isTitleOnly != isTitleView(v)) {
                    // Layout changed, do not reuse the view.
                    v = null;
                }
            }

            // If there is no previous view then create the new one.
            if (v == null) {
                if (field.isTitleOnly()) {
                    // Headings are plain TextViews built in code with the title color, 14 sp text
                    // and the padding computed in the constructor.
                    v = new TextView(context);
                    TextView textView = (TextView) v;
                    textView.setTextColor(getContext().getResources().getColor(R.color.titlecolor));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    v.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
                } else {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Rows are inflated from the item layout without a parent.
                    v = vi.inflate(R.layout.certificate_info_list_item, null);
                }
            }

            // If views and field exist, then populate them.
            if (field != null) {
                // A heading is the TextView itself, so its text is set directly.
                if (field.isTitleOnly()) { // If it is only title then do set parent view text.
                    ((TextView) v).setText(field.getLabel());
                } else { // Else find the individual views to populate.
                    // The label goes into the first child view and the value into the second; a
                    // missing child is skipped.
                    TextView tv = (TextView) v.findViewById(R.id.welcome_scr_add_server);
                    if (tv != null) {
                        tv.setText(field.getLabel());
                    }

                    tv = (TextView) v.findViewById(R.id.welcome_scr_welcome_msg);
                    if (tv != null) {
                        // A null or empty value hides the value view, so the row shows only its
                        // label.
                        if (field.getValue() != null && !field.getValue().isEmpty()) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(field.getValue());
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }

            return v;
        }

        /**
         * Checks if is title view.
         *
         * @param view
         *            the view
         * @return true, if is title view
         */
        private boolean isTitleView(View view) {
            // Headings are built without that child id, so the lookup returns null for them and
            // returns the child for inflated rows.
            return view.findViewById(R.id.welcome_scr_add_server) == null;
        }
    }
}
