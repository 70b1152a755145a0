/*
 * Runs one file transfer on a background thread: run calls the subclass's doTransfer, and
 * subclasses also supply the progress dialog title through getTitle. Every UI call is posted to a
 * Handler on the activity's main looper, so the worker thread may call them directly and they run
 * in the order posted. The progressDialog field is only assigned inside the runnable posted by
 * showProgressDialog, so updateProgress and dismissProgressDialog rely on being posted after it.
 * The shared cancelled flag is set by the dialog's dismiss listener and polled by the subclasses'
 * transfer loops.
 */
package com.velvoza.ltsb.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.connection.HttpTransport;
import com.velvoza.ltsb.connection.HttpsTransport;
import com.velvoza.ltsb.ConnectivityStateReceiver;

import java.io.Closeable;
import java.io.IOException;

public abstract class BaseTransferThread extends Thread {
    protected static final String LOG_TAG = "a";

    protected ProgressDialog progressDialog;
    protected Context context;
    protected MainApplication app;
    /**
     * Set to true whenever the progress dialog is dismissed, whether by the Cancel button or by
     * dismissProgressDialog; subclasses reset it to false before their loops start.
     */
    protected boolean cancelled;

    /**
     * Bound to the activity's main looper in the constructor, so every runnable posted through it
     * runs on the UI thread.
     */
    private Handler handler;

    public BaseTransferThread(@NonNull Activity context) {
        this.context = context;
        app = (MainApplication)context.getApplication();
        handler = new Handler(context.getMainLooper());
    }

    @NonNull
    protected void showProgressDialog(final int max) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null number format hides the numeric counter and leaves only the bar.
                progressDialog.setProgressNumberFormat(null);
                // Back-press and outside touches cannot close the dialog, so the Cancel button is
                // the user's route to dismissal and so to setting cancelled.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getString(R.string.please_wait));
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelled = true;
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.setTitle(getTitle());
                progressDialog.setMax(max);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.dlgCancelBtn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                progressDialog.show();
            }
        });

    }

    protected void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    protected void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(R.string.dlgOKBtn, null)
                        .create();
                dialog.show();
            }
        });
    }

    @Override
    public void run() {
        super.run();
        doTransfer();
    }

    @Nullable
    protected HttpTransport createConnection(String protocol, String host, int port, String path) {
        // Delegates with operation 1; UploadThread passes 2 explicitly.
        return createConnection(protocol, host, port, path, 1);
    }

    @Nullable
    protected HttpTransport createConnection(String protocol, String host, int port, String path, int operation) {
        // Protocol matching is exact and case-sensitive, so callers must pass lowercase; any other
        // value yields null, which callers treat as a transfer error.
        if ("http".equals(protocol)) {
            return new HttpTransport(host, port, path, operation);
        }
        if ("https".equals(protocol)) {
            return new HttpsTransport(host, port, path, operation, app.getTrustManager());
        }
        return null;
    }

    protected void updateProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Picks the upload chunk size from the current network: 524288 on Wi-Fi; on mobile by radio
     * type (LTE 262144, HSPA+ 131072, HSDPA 65536, UMTS or EVDO 32768, EDGE 16384, other types
     * 8192); and 8192 bytes for other network types or no network.
     */
    protected int getBufferSize() {
        if (ConnectivityStateReceiver.isNetworkAvailable(context)) {
            if (ConnectivityStateReceiver.getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
                switch (ConnectivityStateReceiver.getNetworkSubtype(context)) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return 32768;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return 65536;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return 16384;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 131072;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 262144;
                    default:
                        return 8192;
                }
            } else if (ConnectivityStateReceiver.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                return 524288;
            }
        }
        return 8192;
    }

    /**
     * Closes every stream even if an earlier one fails, logging each failure, then calls save on
     * the connection in the finally block so it runs whatever the streams did.
     */
    protected void closeStreams(HttpTransport connection, Closeable[] streams) {
        try {
            for (Closeable stream : streams) {
                try {
                    closeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                connection.save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected void closeStream(Closeable stream) throws IOException {
        // Null entries are skipped, so callers may pass streams that were never opened.
        if (stream != null) {
            stream.close();
            Log.d(LOG_TAG, "stream closed");
        }
    }

    protected abstract void doTransfer();

    protected abstract String getTitle();

    /**
     * Outcomes of one transfer; each subclass's reportResult turns them into messages and cleanup.
     */
    protected enum TransferStatus {
        STATUS_OK,
        STATUS_CANCEL,
        ERROR_DOWNLOADING,
        ERROR_DOWNLOADING_NOT_ENOUGH_SPACE,
        ERROR_CONNECTION_REFUSED,
        ERROR_UPLOADING,
        ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT,
        ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED
    }
}
