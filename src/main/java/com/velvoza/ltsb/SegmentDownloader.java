/*
 * A thread that downloads one video segment into a directory and reports the outcome to a Callback
 * on that same thread. The constructor takes the local file name from the last path part of the
 * segment URL and forms the remote URL by prefixing baseUrl. run creates the directory when needed
 * and downloads. It then sends onCancel2 if the thread was interrupted, otherwise onSuccess with
 * the segment renamed to the saved path, otherwise onEmpty.
 */
package com.velvoza.ltsb;

import android.content.Context;

import com.velvoza.ltsb.connection.FileDownloader;

import java.io.File;

import javax.net.ssl.X509TrustManager;

public class SegmentDownloader extends Thread{
	
	private FileDownloader downloader;
	private VideoClipInfo segment;
	private Callback<VideoClipInfo> callback;
	private String directory;

	public SegmentDownloader(Context context, VideoClipInfo segment, X509TrustManager trustManager, String baseUrl, String directory, Callback<VideoClipInfo> callback){
		super();
		
		this.callback = callback;
		this.segment = segment;
		this.directory = directory;
		
		String url = segment.getUrl();
		int urlNameIdx = url.lastIndexOf('/');
			
		// Example: url "a/b/seg1.ts" with directory "/d" gives "/d/seg1.ts". A URL with no '/'
		// gives index -1, so the whole URL becomes the name.
		String destinationFilepath = directory+File.separator+url.substring(urlNameIdx + 1,url.length());
		this.downloader = new FileDownloader(context, baseUrl + segment.getUrl(), destinationFilepath, trustManager, false);
	}
	
    @Override
	public void run() {
    	
    	//Check if output directory exists
    	File dir = new File(directory);
		// If the directory cannot be created, run reports onEmpty and returns.
		if (!dir.exists()){
			// mkdirs can return false because the directory appeared in the meantime. The
			// isDirectory check accepts that case.
			if(!dir.mkdirs() && !dir.isDirectory()) {
				LogHelper.logError("AsyncSegmentDownloader", "Could not create directory");
				if( callback != null )
					callback.onEmpty();
				return;
			}
		}
	
	   	String path = downloader.download();
         
        if( callback != null )
        {
        	if (Thread.currentThread().isInterrupted())
        		callback.onCancel2();
        	else {
	            if( path != null && !path.isEmpty() )
	            {
	            	segment.setName(path);
	                callback.onSuccess( segment );
	            }
	            else
	            {
	                callback.onEmpty();
	            }
        	}
        }
      }
    
    /**
     * Only sets the downloader quiet. It does not interrupt this thread, so run decides on
     * onCancel2 solely by the interrupt flag.
     */
    public void cancel(){
    	downloader.setQuiet();
    }
}
