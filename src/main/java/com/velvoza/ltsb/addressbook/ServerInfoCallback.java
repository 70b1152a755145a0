/*
 * Receives a configuration response and an error result, either of which may be null.
 */
package com.velvoza.ltsb.addressbook;

import org.json.JSONObject;

import com.velvoza.xpmobilesdk.OperationResult;

public interface ServerInfoCallback {
    public void onResult(JSONObject response, OperationResult result);
}
