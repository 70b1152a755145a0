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
 * Class representing the alarm filter. It contains a set
 * with the identifiers of the "hidden" states and priorities.
 */
public class AlarmFilter
{
    /**
     * Both sets hold hidden ids as UUID strings. An id that is absent is visible.
     */
    private Set<String> stateIds = new HashSet<>();
    private Set<String> priorityIds = new HashSet<>();
    private boolean myAlarmsOnly = false;

    public AlarmFilter()
    {
    }


    public AlarmFilter( String json )
    {
        fromJson( json );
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

            // For example
            // {"MY_ALARMS_ONLY":false,"ALARM_FILTER_STATES":[...],"ALARM_FILTER_PRIORITIES":[...]}.
            fFJsonObject.put( "MY_ALARMS_ONLY", myAlarmsOnly );
            fFJsonObject.put( "ALARM_FILTER_STATES", new JSONArray( stateIds ) );
            fFJsonObject.put( "ALARM_FILTER_PRIORITIES", new JSONArray( priorityIds ) );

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
        // Fields are reset before parsing. Any JSONException leaves every field not yet read at
        // its default.
        myAlarmsOnly = false;
        stateIds.clear();
        priorityIds.clear();

        try
        {
            JSONObject fFJsonObject = new JSONObject( json );
            // All three keys are required. If MY_ALARMS_ONLY is missing, getBoolean throws before
            // either list is read, so both lists stay empty.
            myAlarmsOnly = fFJsonObject.getBoolean( "MY_ALARMS_ONLY" );

            JSONArray a = fFJsonObject.getJSONArray( "ALARM_FILTER_STATES" );
            for( int i = 0; i < a.length(); i++ )
            {
                String elem = a.getString( i );
                // Empty strings are skipped.
                if( !elem.isEmpty() )
                {
                    stateIds.add( elem );
                }
            }

            // A missing priorities key keeps the states already read but leaves the priorities
            // empty.
            a = fFJsonObject.getJSONArray( "ALARM_FILTER_PRIORITIES" );
            for( int i = 0; i < a.length(); i++ )
            {
                String elem = a.getString( i );
                if( !elem.isEmpty() )
                {
                    priorityIds.add( elem );
                }
            }

        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }


    /**
     * Updates if a state is "visible" or "hidden".
     * @param stateId Identifier of the state
     * @param visible True if visible, false if hidden
     */
    public void setStateAllowed( UUID stateId, boolean visible )
    {
        // visible removes the id from the hidden set. Hiding an id that is already hidden changes
        // nothing.
        if( visible )
        {
            stateIds.remove( stateId.toString() );
        }
        else
        {
            stateIds.add( stateId.toString() );
        }
    }


    /**
     * Updates if a priority is "visible" or "hidden".
     * @param priorityId Identifier of the priority
     * @param visible True if visible, false if hidden
     */
    public void setPriorityAllowed( UUID priorityId, boolean visible )
    {
        if( visible )
        {
            priorityIds.remove( priorityId.toString() );
        }
        else
        {
            priorityIds.add( priorityId.toString() );
        }
    }

    public String getStatesText() {
        return SettingsUtils.joinWithCommas(stateIds);
    }

    public String getPrioritiesText() {
        return SettingsUtils.joinWithCommas(priorityIds);
    }

    public boolean isStateAllowed( UUID stateId )
    {
        // Matches on UUID.toString(), which is lowercase.
        return !stateIds.contains( stateId.toString() );
    }


    /**
     * @param priorityId Identifier of the priority
     * @return True if a priority is visible, false otherwise.
     */
    public boolean isPriorityAllowed( UUID priorityId )
    {
        return !priorityIds.contains( priorityId.toString() );
    }


    public boolean isMyAlarmsOnly()
    {
        return myAlarmsOnly;
    }


    public void setMyAlarmsOnly( boolean myAlarmsOnly )
    {
        this.myAlarmsOnly = myAlarmsOnly;
    }

    /**
     * Returns null when no current server is set, and callers must handle that.
     */
    public static AlarmFilter getCurrent(){
        ServerInfo server = ConnectionManager.getCurrentServer();
        if( server != null ){
            return server.getAlarmFilter();
        } else{
            return null;
        }
    }

    /**
     * Assumes a current server is set. Updates it and persists it through a repository that is
     * closed afterwards.
     */
    public void save(Context context){
        ServerInfo server = ConnectionManager.getCurrentServer();
        server.setAlarmFilter(this);
        ServerRepository chm = new ServerRepository(context);
        chm.updateServer(server);
        chm.close();
    }

}
