/*
 * Sends requests to one fixed host and path through Apache HttpClient and returns numeric codes
 * plus the response body as a stream. Text goes through getInt with ServerClient.TERMINATOR
 * appended, and bytes through sendBytes. Both reach executePost via sendEntity, which drains the
 * previous response, sets headers from contentMode and customHeaders, and stores the new response.
 * openStream then checks status and content type before returning the body, while openStream2
 * issues a GET instead. response and responseStream hold only the latest exchange, so a body must
 * be read before the next send; save aborts and clears it.
 */
package com.velvoza.ltsb.connection;

import android.support.annotation.Nullable;
import android.util.Log;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpTransport implements Store {

    protected String logTag = HttpTransport.class.getSimpleName();

    private final String xmlContentType = "text/xml";
    private final String jpegContentType = "image/jpeg";
    /**
     * Response types are matched by prefix, so application/octet-stream also matches this value.
     */
    private final String octetContentType = "application/octet";
    private final String jsonContentType = "application/json";

    // 0: XML requests and responses; 1: image, binary or JSON responses; 2: binary request body
    private int contentMode = 0;

    private HttpClient httpClient = null;
    private HttpPost postRequest = null;
    private String url = null;
    /**
     * Latest response; replaced by each request and drained before the next one.
     */
    private HttpResponse response = null;
    /**
     * Cached body stream of response, so repeated openStream calls return the same stream; reset
     * to null when a new request starts.
     */
    private InputStream responseStream = null;

    protected HttpHost host = null;
    protected HttpParams httpParams = null;
    /**
     * Null here, so the plain client gets its default connection manager; HttpsTransport sets one
     * and calls createClient again.
     */
    protected ClientConnectionManager connectionManager = null;

    /**
     * Set by setEnabled; when true, save drops the connection manager without shutting it down.
     */
    private boolean keepAlive = false;
    private boolean suppressReconnect = false;
    /**
     * Extra headers set on every POST after the content headers, so a matching key overrides them;
     * filled by putString.
     */
    private Map<String, String> customHeaders = new HashMap<String, String>();
    
    public HttpTransport(String address, int port, String urlPath, int mode) {
        contentMode = mode;
        url = urlPath;
        host = new HttpHost(address, port, "http");

        httpParams = new BasicHttpParams();
        // Connect timeout 10 s and read timeout 12 s, given in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 12 * 1000);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);

        createClient();
    }

    protected void createClient() {
        if (connectionManager == null) {
            httpClient = new DefaultHttpClient(httpParams);
        } else {
            httpClient = new DefaultHttpClient(connectionManager, httpParams);
        }
    }

    /**
     * Sends a GET on the same path and reads it without a content-type check. A non-200 status
     * thrown from getResponseContent lands in the IOException branch, and any failure returns the
     * current responseStream, which is null after consumePreviousResponse.
     */
    public synchronized InputStream openStream2() {
        try {
            consumePreviousResponse();

            HttpGet getRequest = new HttpGet(url);
            response = httpClient.execute(host, getRequest);
            return getResponseContent(false);

        } catch (ConnectTimeoutException e) {
            Log.e(logTag, "Connection  Timeout!", e);
            // A connect timeout also reports the app as disconnected.
            ConnectivityStateReceiver.onDisconnected();
        } catch (OutOfMemoryError oom) {
            LogHelper.logVerbose(logTag, "Out of memory while sending request!", oom);
        } catch (IOException e) {
            Log.e(logTag, "Exception while sending request!: ", e);
        }

        return responseStream;
    }

    /**
     * Returns 0 once any response arrives, whatever its HTTP status. Socket timeout, host-connect
     * failure and out-of-memory give 9997, and a connect timeout gives 1000; other IOExceptions
     * propagate to sendEntity.
     */
    protected synchronized int executePost(HttpEntity entity) throws IOException {
        try {
            consumePreviousResponse();

            postRequest = new HttpPost(url);
            postRequest.setEntity(entity);
            // Mode 0 sends and accepts XML, mode 2 sends a raw octet body, and mode 1 adds no
            // content headers.
            if (contentMode == 0) {
                postRequest.setHeader("Content-type", xmlContentType);
                postRequest.setHeader("Accept", xmlContentType);
            } else if (contentMode == 2) {
                postRequest.setHeader("Content-type", "application/octet-stream");
            }

            for(Map.Entry<String, String> entry : customHeaders.entrySet()) {
                LogHelper.logDebug(logTag, "Adding custom header: " + entry.getKey() + ":" + entry.getValue());
                postRequest.setHeader(entry.getKey(), entry.getValue());
            }
            response = httpClient.execute(host, postRequest);
            return 0;

        } catch (SocketTimeoutException e) {
            Log.e(logTag, "Socket Timeout Exception " + e.getMessage());
            return 9997;
        } catch (HttpHostConnectException e) {
            Log.d(logTag, "Host Connection Exception - " + e.getMessage());
            return 9997;
        } catch (SocketException e) {
        } catch (ConnectTimeoutException e) {
        	Log.e(logTag, "Connection  Timeout!", e);
        	if (!suppressReconnect)
        	    ConnectivityStateReceiver.onDisconnected();
        	return 1000;
        } catch (OutOfMemoryError oom) {
            LogHelper.logVerbose(logTag, "Out of memory while sending request!", oom);
            return 9997;
        }

        // Reached only when a SocketException was caught above.
        return 9997;
    }

    /**
     * Consumes the unread entity of the previous response so the connection it holds is released
     * before the next execute.
     */
    private void consumePreviousResponse() throws IOException {
        responseStream = null;
        if (response != null) {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
    }

    /**
     * Converts an IOException from executePost into 9997; HttpsTransport overrides this to map TLS
     * failures.
     */
    protected int sendEntity(HttpEntity entity) {
        try {
        	return executePost(entity);
        } catch (IOException e) {
            Log.e(logTag, "Exception while sending request!: ", e);
            return 9997;
        }
    }

    @Override
    public int getInt(String text) {
        try {
        	// The body is the text followed by ServerClient.TERMINATOR, encoded as UTF-8.
        	return sendEntity(new StringEntity(text + String.copyValueOf(ServerClient.TERMINATOR), "UTF-8"));
        	
        } catch (UnsupportedCharsetException e) {
        	LogHelper.logError(logTag, "Enconding is not supported!", e);
        }

        return 9997;
    }

    public int sendBytes(byte[] bytes) {
    	return sendEntity(new ByteArrayEntity(bytes));
    }

    /**
     * Strict read: the body is returned only when its content type fits contentMode.
     */
    @Override
    public InputStream openStream() {
        return getResponseContent(true);
    }

    @Nullable
    @SneakyThrows
    private InputStream getResponseContent(boolean strict) {
        if (response == null) {
            LogHelper.logDebug(logTag, "No response!!!");
            return null;
        }

        StatusLine statusLine = response.getStatusLine();
        int connectionStatusCode = statusLine.getStatusCode();
        if (connectionStatusCode != 200) {
            String msg = "Connection refused: " + connectionStatusCode + ", " + statusLine.getReasonPhrase() + ".";
            LogHelper.logError(logTag, msg);
            throw new IOException(msg);
        }

        HttpEntity entity = response.getEntity();
        if (entity == null)
            return null;

        try {
            Header contentType = entity.getContentType();
            boolean validContentType = strict? isContentTypeValid(contentType) : true;
            if (validContentType) {
                // The stream is opened once per response and reused after that.
                if (responseStream == null) {
                    responseStream = entity.getContent();
                }
                return responseStream;
            } else {
                Log.e(logTag, "Content type is not correct '" + contentType + "'!");
                String content = EntityUtils.toString(entity);
                Log.e(logTag, "Content type is not correct!\nReceived error: " + content);
            }
        } catch (IOException e) {
            Log.e(logTag, "Exception while consuming response!", e);
        } catch (IllegalStateException e) {
            Log.e(logTag, "IllegalException while consuming response!", e);
        }

        return null;
    }

    /**
     * Does prefix checks per mode: 0 wants text/xml, so text/xml; charset=utf-8 passes; 1 accepts
     * jpeg, octet or json; 2 accepts octet only. A missing header or unknown mode fails.
     */
    private boolean isContentTypeValid(Header contentType) {
        if (contentType == null) {
            return false;
        }

        String strValue = contentType.getValue();
        switch (contentMode) {
            case 0:
                if (strValue.startsWith(xmlContentType))
                    return true;
                break;
            case 1:
                boolean contentTypeIsValid = strValue.startsWith(jpegContentType)
                        || strValue.startsWith(octetContentType)
                        || strValue.startsWith(jsonContentType);
                return contentTypeIsValid;
            case 2:
                return strValue.startsWith(octetContentType);
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        keepAlive = enabled;
    }

    /**
     * Tears down the current exchange. It aborts a pending POST and closes the body stream,
     * ignoring errors. It also drops the connection manager, shutting it down unless keepAlive is
     * set, and forgets the response.
     */
    @Override
    public void save() throws IOException {
        if (postRequest != null) {
            postRequest.abort();
            postRequest = null;
        }

        try {
            if (responseStream != null){
                responseStream.close();
            }
        } catch (IOException e) {
        } finally {
            responseStream = null;
        }

        if (connectionManager != null) {
            if (!keepAlive) {
                connectionManager.shutdown();
            }
            connectionManager = null;
        }

        response = null;
    }

    /**
     * Stores a header for every later POST; a repeated key replaces the earlier value.
     */
    @Override
    public void putString(String key, String value) {
        customHeaders.put(key, value);
    }
}
