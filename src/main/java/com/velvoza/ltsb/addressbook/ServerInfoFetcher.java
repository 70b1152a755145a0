/*
 * Queries a configuration service about one server. It builds a GetServerConfiguration XML request
 * naming the server, the device and the server's known endpoint URLs, POSTs it, and turns the XML
 * reply into a JSONObject for a ServerInfoCallback. Each instance is a one-shot Thread: run()
 * builds and sends the request, reads the reply and calls handleResponse, which parses it and
 * calls deliver. fetchAsync gives the fetcher a context, so the callback is posted to that
 * context's main looper. fetchSync gives no context and joins the thread, so the callback has
 * filled the ServerConfigResult by the time it returns.
 */
package com.velvoza.ltsb.addressbook;

import android.content.Context;
import android.os.Handler;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.ServerAddress;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.xpmobilesdk.OperationResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
* The class responsible to check which of the connections suitable for accessing the server
* ServerInfoFetcher - Generate an AddressBook request to http server waiting for an AddressBook response contains
* the server connection status and corresponding server url which available
* */
public class ServerInfoFetcher extends Thread {

    /**
     * Parser state between pull events: currentTag is the last opened element and currentText the
     * last text seen, and END_TAG handling reads both.
     */
    private String currentTag;
    private String currentText;
    private Context context = null;

    /**
     * Null for fetchAsync, so its request lists no endpoints; fetchSync takes them from
     * ServerInfo.
     */
    private Collection<ServerAddress> addresses;
    private String deviceId;
    private String serverId;
    private ServerInfoCallback callback;

    /*
    * Takes context, parent device Id, current server Id and registers callback to be invoked
    * after fetching completes
    * */
    private ServerInfoFetcher(Context ctx, String deviceId, String serverId, ServerInfoCallback callback) {
        this.context = ctx;
        this.deviceId = deviceId;
        this.serverId = serverId;
        this.addresses = null;
        this.callback = callback;
    }

    /**
     * Leaves context null, so deliver calls the callback directly on the fetcher thread.
     */
    private ServerInfoFetcher(String deviceId, ServerInfo serverInfo, ServerInfoCallback callback) {
        this.deviceId = deviceId;
        this.serverId = serverInfo.getServerId();
        this.addresses = serverInfo.getAddresses();
        this.callback = callback;
    }

    /*
    * Starts a separate thread which invokes the callback on an application thread using provided
    * context instance.
    * */
    public static void fetchAsync(Context ctx, String deviceId, String serverId, ServerInfoCallback callback) {
        new ServerInfoFetcher(ctx, deviceId, serverId, callback).start();
    }

    /*
    * Blocks calling thread till the results ready.
    * */
    public static ServerConfigResult fetchSync(String deviceId, ServerInfo serverInfo) throws InterruptedException {
        final ServerConfigResult result = new ServerConfigResult();
        LogHelper.logDebug("AddressBookService", "Start query for server " + serverInfo.getServerId());
        // The callback writes into result on the fetcher thread, and the join below makes those
        // writes visible to the caller.
        Thread qry = new ServerInfoFetcher(deviceId, serverInfo, new ServerInfoCallback() {
            @Override
            public void onResult(JSONObject response, OperationResult operationResult) {
                result.setResponse(response);
                result.setResult(operationResult);
            }
        });
        qry.start();
        qry.join();
        return result;
    }

    /*
    * Parses xml data into a JSONObject.
    * */
    private JSONObject parseResponse(String responseString) throws IOException, JSONException, XmlPullParserException {
        XmlPullParserFactory parserFactory;
        parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = parserFactory.newPullParser();
        xmlPullParser.setInput(new StringReader(responseString));
        LogHelper.logDebug("AddressBookService", "Response: " + responseString);
        int eventType = xmlPullParser.getEventType();
        JSONObject response = new JSONObject();
        response.put("Connections", new JSONArray());
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                this.currentTag = xmlPullParser.getName();

                // Each ConnectionString attribute of a Properties element is appended to
                // Connections in document order.
                if (this.currentTag.compareToIgnoreCase("Properties") == 0) {
                    int count = xmlPullParser.getAttributeCount();
                    if (count > 0) {
                        for (int currentAttribute = 0; currentAttribute < count; ++currentAttribute) {
                            if (xmlPullParser.getAttributeName(currentAttribute).compareToIgnoreCase("ConnectionString") == 0) {
                                response.getJSONArray("Connections").put(xmlPullParser.getAttributeValue(currentAttribute));
                            }
                        }
                    }
                } else if (this.currentTag.compareToIgnoreCase("Param") == 0) {
                    int count = xmlPullParser.getAttributeCount();
                    // A Param with at least two attributes becomes one JSON entry: Name="IsAlive"
                    // Value="Yes" gives IsAlive: Yes, which ServerConfigResult.isAlive reads.
                    if (count > 1) {
                        HashMap<String, String> param = new HashMap<String, String>(2);
                        for (int currentAttribute = 0; currentAttribute < count; ++currentAttribute) {
                            if (xmlPullParser.getAttributeName(currentAttribute).compareToIgnoreCase("Name") == 0) {
                                param.put("Name", xmlPullParser.getAttributeValue(currentAttribute));
                            } else if (xmlPullParser.getAttributeName(currentAttribute).compareToIgnoreCase("IsAlive") == 0) {
                                param.put("Name", xmlPullParser.getAttributeValue(currentAttribute));
                            } else if (xmlPullParser.getAttributeName(currentAttribute).compareToIgnoreCase("Value") == 0) {
                                // Value loses the prefix "Vendor Mobile Server - " wherever it
                                // occurs, so "Vendor Mobile Server - Main" becomes "Main".
                                param.put("Value", xmlPullParser.getAttributeValue(currentAttribute).replace("Vendor Mobile Server - ", ""));
                            }
                        }
                        response.put((String) param.get("Name"), param.get("Value"));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Because currentTag changes only on start tags, each later end tag re-runs this
                // branch; e.g. </Command> after </Result> writes Result again with the latest
                // text. run() joins lines without separators, so line breaks do not become that
                // text.
                if (this.currentTag.compareToIgnoreCase("Result") == 0) {
                    response.put("Result", this.currentText);
                } else if (this.currentTag.compareToIgnoreCase("ErrorCode") == 0) {
                    response.put("ErrorCode", this.currentText);
                }
            } else if (eventType == XmlPullParser.TEXT) {
                // Only the latest text event is kept, so an element's value is the text just
                // before its end tag.
                this.currentText = xmlPullParser.getText();
            }

            eventType = xmlPullParser.next();
        }
        return response;
    }

    /*
    * Invoke the callback on an application thread using provided context instance.
    * */
    private void deliver(final JSONObject response, final OperationResult result) {
        // With a context, the callback is posted to the main looper and this thread ends without
        // waiting for it; without one, the callback runs inline here.
        if (context != null) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(response, result);
                }
            });
        } else {
            callback.onResult(response, result);
        }
    }

    /*
    * Parses the xml response and calls back onResult with the JSONObject received
    * */
    private void handleResponse(String responseString) throws IOException, JSONException, XmlPullParserException {
        // UDN is set to the requested server id. A missing Result or a non-numeric ErrorCode
        // throws, which run() reports as code 7; e.g. Result Error with ErrorCode 12 delivers
        // OperationResult(12), and any other Result delivers a null result.
        JSONObject response = this.parseResponse(responseString);
        response.put("UDN", this.serverId);
        if (response.getString("Result").compareToIgnoreCase("Error") == 0) {
            deliver(response, new OperationResult(Integer.parseInt(response.getString("ErrorCode"))));
        } else {
            deliver(response, null);
        }


    }

    /*
    * Escapes a value for use inside an XML attribute
    * */
    private static String escapeXml(String value) {
        // Null passes through, and string concatenation in buildRequestXml then writes the text
        // null into the attribute.
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added afterwards are not escaped again: a<b&c
        // becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Each address adds up to two endpoint items, one for buildUrl(true) and one for
     * buildUrl(false), and skips a null URL; two addresses with both URLs give four items.
     */
    private String buildRequestXml() {
        String connectionsStr = "";
        if (addresses != null) {
            for(ServerAddress address : addresses) {
                if(address.buildUrl(true) != null) {
                    connectionsStr += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
                    connectionsStr += "<Properties ConnectionString=\"" + escapeXml(String.valueOf(address.buildUrl(true))) + "\" EndpointType=\"AutomaticUrl\" />\n";
                    connectionsStr += "<Items />\n";
                    connectionsStr += "</Item>\n";
                }

                if(address.buildUrl(false) != null) {
                    connectionsStr += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
                    connectionsStr += "<Properties ConnectionString=\"" + escapeXml(String.valueOf(address.buildUrl(false))) + "\" EndpointType=\"AutomaticUrl\" />\n";
                    connectionsStr += "<Items />\n";
                    connectionsStr += "</Item>\n";
                }
            }
        }

        // serverId and deviceId are escaped before they go into attribute values; the endpoints
        // are nested inside a single folder item.
        String xmlRequest  = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                "<Communication xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "<Command SequenceId=\"1\">\n" +
                "<Type>Request</Type>\n" +
                "<Name>GetServerConfiguration</Name>\n" +
                "<InputParams>" +
                "<Param Name=\"ServerId\" Value=\"" + escapeXml(this.serverId) + "\" />\n" +
                "<Param Name=\"DeviceId\" Value=\"" + escapeXml(this.deviceId) + "\" />\n" +
                "</InputParams>\n" +
                "<OutputParams />\n" +
                "<Items>\n" +
                "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\" Folder=\"Yes\">\n" +
                "<Properties />\n" +
                "<Items>\n" +
                connectionsStr +
                "</Items>\n" +
                "</Item>\n" +
                "</Items>\n" +
                "<Result>OK</Result>\n" +
                "</Command>\n" +
                "</Communication>\n";
        return xmlRequest;
    }

    @Override
    public void run() {
        try {
            // The endpoint comes from the ltsb.addressbook.url system property, with a built-in
            // default when that property is unset.
            URL url = new URL(System.getProperty("ltsb.addressbook.url", "https://config.service.example:443/api/v1/GetServerConfiguration"));
            HttpURLConnection conn1 = (HttpURLConnection) url.openConnection();
            // The connect timeout is 10 s; no read timeout is set here.
            conn1.setConnectTimeout(10000);
            conn1.setRequestMethod("POST");
            conn1.setUseCaches(false);
            conn1.setDoInput(true);
            conn1.setDoOutput(true);
            String request = this.buildRequestXml();
            conn1.setRequestProperty("Content-type", "text/xml");
            // Content-Length is the request's byte count in the platform default charset.
            conn1.setRequestProperty("Content-Length", Integer.toString(request.getBytes().length));
            DataOutputStream wr = new DataOutputStream(conn1.getOutputStream());
            try {
                wr.writeBytes(request);
            }
            finally {
                // Closing in finally releases the stream even if the write fails; the response is
                // read only after the request is fully written.
                wr.close();
            }
            BufferedReader in = null;
            StringBuilder sb = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators before parsing.
                    sb.append(line);
                }
            }

            finally {
                in.close();
            }
            handleResponse(sb.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            deliver(null, new OperationResult(7));
        }
    }
}
