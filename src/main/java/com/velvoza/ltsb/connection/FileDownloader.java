/*
 * Downloads a URL to a file and returns the absolute path of the stored file, or null on any
 * failure. In direct mode it writes into a new file at path, which must not already exist. In temp
 * mode it writes into a temp file in the cache directory and then renames it onto path. A supplied
 * X509TrustManager is used only for HTTPS connections. Interrupting the calling thread stops the
 * copy and deletes the partial file, and exceptions are logged unless setQuiet was called.
 */
package com.velvoza.ltsb.connection;

import android.content.Context;

import com.velvoza.ltsb.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileDownloader {

	private String url = null;
	private boolean quiet = false;
	private X509TrustManager trustManager = null;
	private String path = null;
	private File target = null;
	private boolean useTempFile = false;
	private Context context = null;
	private long startTime = 0;

	public FileDownloader(Context context, String url, String file, X509TrustManager trustManager, boolean useTempFile) {
		this.url = url;
		this.trustManager = trustManager;
		this.context = context;
		this.path = file;
		this.useTempFile = useTempFile;
	}

	public String download() {
		try {
			startTime = System.currentTimeMillis();

			if (useTempFile) {
				// The temp file goes in the app cache directory with an icon_ prefix and a .png
				// suffix.
				target = File.createTempFile("icon_", ".png", context.getCacheDir());
			} else {
				target = new File(path);
				// createNewFile returns false when the file already exists, so an existing file is
				// never overwritten and the method returns null instead.
				if (!target.createNewFile()) {
					return null;
				}
			}

			URL u = new URL(url);
			URLConnection c = u.openConnection();

			if (trustManager != null) {
				SSLContext sslc = null;
				try {
					// If TLS setup fails, sslc stays null and the connection keeps its default
					// socket factory.
					sslc = SSLContext.getInstance("TLS");
					sslc.init(null, new TrustManager[] { trustManager }, null);
				} catch (Exception e) {
					sslc = null;
				}
				// Connections that are not HTTPS ignore the trust manager.
				if (sslc != null && c instanceof HttpsURLConnection) {
					HttpsURLConnection conn = (HttpsURLConnection) c;
					conn.setSSLSocketFactory(sslc.getSocketFactory());
				}
			}

			c.connect();

			InputStream inputStream = c.getInputStream();
			BufferedInputStream reader = new BufferedInputStream(inputStream, 10 * 1024);
			try {
				FileOutputStream writer = new FileOutputStream(target);
				try {
					byte[] buff = new byte[10 * 1024];

					int len = 0;
					// Copies in 10 KB chunks until read returns -1 at end of stream or the thread
					// is interrupted.
					while ((len = reader.read(buff)) > 0 && !isCancelled()) {
						writer.write(buff, 0, len);
					}
					writer.flush();
				} finally {
					writer.close();
				}
			} finally {
				reader.close();
			}

			// On cancellation this returns null, and the finally block below deletes the partial
			// file.
			if (isCancelled()) {
				return null;
			}

			if (useTempFile) {
				File dest = new File(path);
				// If the rename fails, the temp file is deleted and null is returned.
				if (target.renameTo(dest)) {
					if (!quiet)
						LogHelper.logDebug("FileDownloader", "Download completed. File stored to " + path);
					return dest.getAbsolutePath();
				} else {
					if (!quiet)
						LogHelper.logError("FileDownloader", "Failed to copy downloaded file to " + dest.getAbsolutePath());
					target.delete();
					return null;
				}
			} else {
				if (!quiet)
					LogHelper.logDebug("FileDownloader", "Download completed for file " + path + ". Size = " + (target.length() / 1024)
							+ " KBs. Downloading finished for " + (System.currentTimeMillis() - startTime) + " ms");
				return target.getAbsolutePath();
			}
		} catch (Exception e) {
			if (!quiet)
				LogHelper.logError("FileDownloader", "Counld not download file" + path, e);
			// Removes the partially written file so a later direct-mode call can create it again.
			if (target != null && target.exists()) {
				target.delete();
			}
		} finally {
			// Runs after every return. After a successful rename target no longer exists, so
			// nothing is deleted.
			if (isCancelled() && target != null && target.exists()) {
				target.delete();
			}
		}
		return null;
	}

	private boolean isCancelled() {
		// Reads the interrupt flag without clearing it, so repeated checks keep seeing the
		// cancellation.
		return Thread.currentThread().isInterrupted();
	}

	public void setQuiet() {
		quiet = true;
	}
}
