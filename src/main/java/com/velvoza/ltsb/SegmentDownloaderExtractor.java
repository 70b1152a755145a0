/*
 * A thread that makes sure one video segment exists locally, then has a SegmentExtractor send
 * frames from startFrame to endFrame to the FrameCallback. The local path is the directory plus
 * the last part of the segment URL, and a file already there is reused without downloading.
 * Afterwards the file is deleted if extraction threw, if the thread was interrupted, or when mode
 * is ONLY_FIRST_FRAME_REDUCING. Otherwise it stays and can be reused later. Results reach the
 * caller only as frames and log lines.
 */
package com.velvoza.ltsb;

import android.content.Context;

import com.velvoza.ltsb.connection.FileDownloader;
import com.velvoza.ltsb.video.segmented.SegmentExtractor;

import java.io.File;

import javax.net.ssl.X509TrustManager;

public class SegmentDownloaderExtractor extends Thread{
	
	private FileDownloader downloader;
	private VideoClipInfo segment;
	private String directory;
	private Context context;
	private X509TrustManager trustManager;
	int startFrame;
	int endFrame;
	private String baseUrl;
	private SegmentExtractor extractor;

    private SegmentExtractor.FrameCallback listener;
    private SegmentExtractor.ExtractionMode mode;
	
	public SegmentDownloaderExtractor(Context context, VideoClipInfo segment, X509TrustManager trustManager, String directory, String baseUrl, int startFrame, int endFrame, SegmentExtractor.ExtractionMode mode, SegmentExtractor.FrameCallback listener){
		super();
		
		this.context = context;
		this.segment = segment;
		this.trustManager = trustManager;
		this.directory = directory;
		this.endFrame = endFrame;
		this.startFrame = startFrame;

		this.listener = listener;

		this.baseUrl = baseUrl;
		this.mode = mode;
	}
	
    @Override
	public void run() {
    	// start to end times the download, which is near zero for a reused file. end to end2 times
    	// the extraction, and both are logged at the finish.
    	long start = System.currentTimeMillis();
    	
		String url = segment.getUrl();
		int urlNameIdx = url.lastIndexOf('/');
		String destPath = directory+File.separator+url.substring(urlNameIdx + 1,url.length());
		// an already downloaded segment is reused
		String path = destPath;
    		// Existence is checked before anything else, so a reused file skips both the directory
    		// step and the download.
    		if(!(new File(destPath)).exists()) {
				//Check if output directory exists

				File dir = new File(directory);
				if (!dir.exists()) {
					if (!dir.mkdirs() && !dir.isDirectory()) {
						LogHelper.logError("AsyncSegmentDownloaderAndExtractor", "Could not create directory");
						// Returns without telling the listener, so a caller sees no frames and no
						// error.
						return;
					}
				}


				downloader = new FileDownloader(context, baseUrl + segment.getUrl(), destPath, trustManager, false);
				// A null result skips extraction below and leaves nothing to delete.
				path = downloader.download();
			}

    	long end = System.currentTimeMillis();
        
        // setName points the segment at the local file before the extractor is built to read it.
        // An interrupted thread skips extraction entirely.
        if( (path != null)&&(!Thread.currentThread().isInterrupted()) ){
			segment.setName(path);
			extractor = new SegmentExtractor(segment, startFrame, endFrame, mode, listener);
        	
        	try {
        		extractor.extract();
        	} catch (Exception e) {
        		LogHelper.logError("AsyncSegmentDownloaderAndExtractor", "Error while extracting framess of file "+this.segment.getFirstFrameTimestampUtc(), e);
        		deleteFile(path);
        		return;
        	}
        	
        }
        
        // A null path has nothing to delete, and deleteFile also ignores null.
        if( (Thread.currentThread().isInterrupted()&&(path != null)) || SegmentExtractor.ExtractionMode.ONLY_FIRST_FRAME_REDUCING.equals(mode)){
        	LogHelper.logDebug("AsyncSegmentDownloaderAndExtractor", "Will delete created file "+path);
        	deleteFile(path);
        }
        
        long end2 = System.currentTimeMillis();
        

        LogHelper.logDebug("AsyncSegmentDownloaderAndExtractor", "Downloading took "+(end-start)+" extracting took "+(end2-end)+"ms");
      }

	/**
	 * Ignores null and missing files. The result of delete is not checked.
	 */
	private void deleteFile(String file){
		if(file == null){
			return;
		}
		File f = new File(file);
		if(f.exists()){
			f.delete();
		}
	}
}
