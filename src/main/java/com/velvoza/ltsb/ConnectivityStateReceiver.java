package com.velvoza.ltsb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver
{
    public enum State {
        DISCONNECTED, HAS_NETWORK, RECONNECTING, CONNECTED
    };

    private static final String TAG = ConnectivityStateReceiver.class.getName();

    /**
     * Starts as CONNECTED, so a first connected broadcast notifies nobody. Only a disconnect can
     * start a transition.
     */
    private static State state = State.CONNECTED;
    /**
     * Weak keys let a Handler be collected without removeHandler. The value is always 0.
     */
    private static WeakHashMap<Handler, Integer> handlers = new WeakHashMap<Handler, Integer>();;

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        if( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
        {
            if( intent.hasExtra( ConnectivityManager.EXTRA_OTHER_NETWORK_INFO ) )
            {
                // A connection that is not the default one is handled as a disconnect
                onDisconnected();
            }
            else {
                    NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra( ConnectivityManager.EXTRA_NETWORK_INFO );
                    
                    if( currentNetworkInfo.isConnected() )
                        onConnected();
                    else {
                        onDisconnected();
                    }
                }
            }
    }

    /**
     * Adding the same handler twice keeps a single entry.
     */
    public static void addHandler(Handler handler){
        synchronized (handlers){
            handlers.put(handler, 0);
        }
    }

    public static void removeHandler(Handler handler){
        synchronized (handlers){
            handlers.remove(handler);
        }
    }

    /**
     * Holds the map lock while sending. sendEmptyMessage only posts, so each handler processes the
     * code later on its own looper.
     */
    private static void notifyHandlers(int status){
        synchronized (handlers){
            for(Handler handler :handlers.keySet())
            handler.sendEmptyMessage(status);
        }
    }

    /**
     * Only a move out of DISCONNECTED notifies. Repeated connect broadcasts send no second 1001.
     */
    public static synchronized void onConnected()
    {
        if (state == State.DISCONNECTED) {
            state = State.HAS_NETWORK;
            // message code for "network available"
            notifyHandlers(1001);
        }
    }

    /**
     * Any other state drops to DISCONNECTED once. Duplicate disconnect broadcasts send no second
     * 1000.
     */
    public static synchronized void onDisconnected()
    {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED;
            // message code for "network lost"
            notifyHandlers(1000);
        }
    }

    public static synchronized State getState()
    {
        return state;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 when there is none.
     */
    public static int getNetworkType(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* of the active network, -1 when there is none.
     */
    public static int getNetworkSubtype(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? -1 : info.getSubtype();
    }

    /**
     * The server session is up again. Coming from any other state sends 1003 (reconnect
     * completed).
     */
    public static synchronized void notifyConnected()
    {
        if (state != State.CONNECTED) {
            state = State.CONNECTED;
            notifyHandlers(1003);
        }
    }

    /**
     * A reconnect attempt failed: 1004, and the state machine goes back to its start.
     */
    public static synchronized void notifyConnectionFailed()
    {
        if (state == State.RECONNECTING) {
            state = State.CONNECTED;
            notifyHandlers(1004);
        }
    }

    /**
     * The server refused the session while it was lost or being restored: 1005 (unable to
     * reconnect), then back to the start.
     */
    public static synchronized void notifyConnectionStopped()
    {
        if (state != State.CONNECTED) {
            state = State.CONNECTED;
            notifyHandlers(1005);
        }
    }

    /**
     * The session cannot be restored without asking the user for credentials: 1005.
     */
    public static synchronized void notifyLoginRequired()
    {
        state = State.CONNECTED;
        notifyHandlers(1005);
    }

    /**
     * 1002 (reconnecting); ConnectionManager's handler then connects to the current server again.
     */
    public static synchronized void reconnect()
    {
        state = State.RECONNECTING;
        notifyHandlers(1002);
    }

    /**
     * 1001 makes ConnectionManager's handler check the session with the server.
     */
    public static void checkConnection()
    {
        notifyHandlers(1001);
    }

    /**
     * Reports the session as lost (1000), as a network loss does.
     */
    public static synchronized void showConnectionError()
    {
        state = State.DISCONNECTED;
        notifyHandlers(1000);
    }
}
