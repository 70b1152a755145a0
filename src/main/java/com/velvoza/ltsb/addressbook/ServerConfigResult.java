/*
 * Holds the outcome of one configuration query, namely the parsed JSON response and the
 * OperationResult. The setters fill it from fetchSync's callback, and the getters pull fields out
 * of the JSON.
 */
package com.velvoza.ltsb.addressbook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvoza.xpmobilesdk.OperationResult;

public class ServerConfigResult {

    private JSONObject response = null;
    private OperationResult result = null;

    /*
    * Set server configuration response
    * */
    public void setResponse(JSONObject response) {
        this.response = response;
    }

    /*
    * Set the operation result
    * */
    public void setResult(OperationResult result) {
        this.result = result;
    }

    /*
    * Get the operation result
    * */
    public OperationResult getResult() {
        return result;
    }

    /*
    * Get the operation error code
    * */
    public int getErrorCode() {
        // Returns -1 when no result was set, which includes a successful reply, because
        // handleResponse delivers a null result in that case.
        return (result != null) ? result.getErrorCode() : -1;
    }

    /*
    * Get connections string
    * */
    public List<String> getConnections() {
        // Null when there is no response or no Connections array; the parser always creates that
        // array, so a parsed reply gives a list, possibly empty.
        if (response == null) {
            return null;
        }
        try {
            JSONArray array = response.getJSONArray("Connections");
            List<String> connections = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                connections.add(array.getString(i));
            }
            return connections;
        }
        catch (JSONException ex) {
            return null;
        }
    }

    /*
    * Whether the server is alive
    * */
    public boolean isAlive() {
        if (response == null) {
            return false;
        }
        try {
            // True only for the exact value Yes; a missing key counts as not alive.
            return response.getString("IsAlive").equals("Yes");
        }
        catch (JSONException ex) {
            return false;
        }
    }
}
