/*
 * Holds the identifiers of event states the user has hidden and stores them as JSON with the
 * current server's settings. A state counts as allowed when its UUID string is not in the set, and
 * setAllowed adds or removes it. toJson and fromJson use the single key "AC_EVENT_FILTER_STATES".
 * save sets this object as the server's event filter, then writes the server through a
 * ServerRepository that it closes afterward.
 */
package com.velvoza.ltsb;

import android.content.Context;

import com.velvoza.ltsb.ux.SettingsUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the event filter. It contains a set
 * with the identifiers of the "hidden" states.
 */
public class EventFilter
{
    /**
     * Holds UUID.toString values of hidden states. The set form means hiding the same state twice
     * stores it once.
     */
    private Set<String> states = new HashSet<>();

    public EventFilter()
    {
    }


    /**
     * A null or empty string gives an empty filter, so every state is allowed.
     */
    public EventFilter( String json )
    {
        fromJson( json );
    }

    public String getStatesText() {
        return SettingsUtils.joinWithCommas(states);
    }

    /**
     * JSON encoding function
     * @return JSON encoded data string
     */
    public String toJson()
    {
        String resultData = "";
        try
        {
            JSONObject fFJsonObject = new JSONObject();
            fFJsonObject.put( "AC_EVENT_FILTER_STATES", new JSONArray( states ) );
            resultData = fFJsonObject.toString();
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return resultData;
    }


    /**
     * JSON deserialization function
     * @param json encoded data string
     */
    public void fromJson( String json )
    {
        // The set is cleared first, so null, empty or unparsable input leaves no hidden states. An
        // error partway through keeps only the entries read before it.
        states.clear();

        if (json == null || json.isEmpty()) {
            return;
        }

        try
        {
            JSONObject fFJsonObject = new JSONObject( json );
            JSONArray a = fFJsonObject.getJSONArray( "AC_EVENT_FILTER_STATES" );
            for( int i = 0; i < a.length(); i++ )
            {
                String elem = a.getString( i );

                // Empty entries are skipped, so they never match a UUID string anyway.
                if( !elem.isEmpty() )
                    states.add( elem );
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }

    public static EventFilter getCurrent(){
        return ConnectionManager.getCurrentServer().getEventFilter();
    }

    /**
     * The server object is updated before it is written, so the stored copy matches this filter.
     */
    public void save(Context context){
        ServerInfo server = ConnectionManager.getCurrentServer();
        server.setEventFilter(this);
        ServerRepository chm = new ServerRepository(context);
        chm.updateServer(server);
        chm.close();
    }

    /**
     * Example: after setAllowed(id, false), states holds id.toString() and this returns false.
     * After setAllowed(id, true), the string is removed and this returns true.
     */
    public boolean isAllowed( UUID state )
    {
        return !states.contains( state.toString() );
    }

    public void setAllowed( UUID state, boolean allowed )
    {
        if( allowed )
        {
            states.remove( state.toString() );
        }
        else
        {
            states.add( state.toString() );
        }
    }
}
