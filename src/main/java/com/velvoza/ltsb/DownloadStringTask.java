/*
 * Runs a FileDownloader on AsyncTask's background thread and hands its string result to a Callback
 * on the UI thread. A non-null, non-empty result goes to onSuccess, while null or empty goes to
 * onEmpty. A cancelled task calls onCancel2 instead.
 */
package com.velvoza.ltsb;

import android.content.Context;
import android.os.AsyncTask;

import com.velvoza.ltsb.connection.FileDownloader;

import javax.net.ssl.X509TrustManager;

public class DownloadStringTask extends AsyncTask<Void, Void, String> {

    private FileDownloader downloader;
    private Callback<String> callback;

    public DownloadStringTask( Context context, String url, String destinationPath, X509TrustManager trustManager, boolean tempFile, Callback<String> callback )
    {
        super();
        this.callback = callback;
        downloader = new FileDownloader( context, url, destinationPath, trustManager, tempFile );
    }

    @Override
    protected String doInBackground( Void... voids )
    {
        return download( voids );
    }
    
    /**
     * doInBackground only delegates here, so a subclass can override this to change how the result
     * is produced.
     */
    protected String download( Void... voids )
    {
        return downloader.download();
    }

    /**
     * With a null callback the result is dropped. Example: a result of "" calls onEmpty, not
     * onSuccess.
     */
    protected void deliverResult( String result )
    {
        super.onPostExecute( result );

        if( callback != null )
        {
            if( result != null && !result.isEmpty() )
            {
                callback.onSuccess( result );
            }
            else
            {
                callback.onEmpty();
            }
        }
    }

    @Override
    protected void onPostExecute( String result )
    {
        deliverResult( result );
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if( callback != null )
        {
            callback.onCancel2();
        }
    }
}
