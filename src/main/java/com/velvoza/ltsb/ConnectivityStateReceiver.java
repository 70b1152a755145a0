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
}
