/*
 * Downloads one file described by a CameraInfo (its Link, FileName and Size values) from the
 * current server into the public external-storage folder chosen by the file's extension.
 * downloadFile first checks that storage is writable and has room for Size bytes. It then opens
 * the connection and writes the body to a non-clashing file name while posting percent progress,
 * stopping early when the progress dialog is dismissed. reportResult shows a message and deletes
 * the partial file on cancellation or download error.
 */
package com.velvoza.ltsb.transfer;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velvoza.ltsb.ConnectionManager;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.ServerInfo;
import com.velvoza.ltsb.connection.HttpTransport;
import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadThread extends BaseTransferThread {
    private final CameraInfo response;

    public DownloadThread(@NonNull Activity context, CameraInfo cameraInfo) {
        super(context);
        response = cameraInfo;
        setName("DownloadingImportFootageThread");
    }

    @Override
    protected String getTitle() {
        return context.getString(R.string.lbl_download);
    }

    @Override
    protected void doTransfer() {
        downloadFile();
    }

    private void downloadFile() {
        // With no CameraInfo the thread ends without any dialog or message.
        if (response == null) {
            return;
        }

        String link = response.getValue("Link");

        try {
            // The whole link is encoded, so any slashes in it become %2F and it forms a single
            // path segment after the leading slash; if encoding fails, the raw link is kept.
            link = URLEncoder.encode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String fileName = response.getValue("FileName");
        // Size is parsed as a double and serves both the free-space check and the percentage
        // divisor.
        final double fileSize = Double.valueOf(response.getValue("Size"));
        final String folder = directoryFor(fileName);
        TransferStatus status = TransferStatus.STATUS_OK;
        // When storage fails either check, no connection is opened and no file is created, so file
        // stays null for reportResult.
        if (!isStorageWritable() || !hasEnoughSpace(fileSize, folder)) {
            status = TransferStatus.ERROR_DOWNLOADING_NOT_ENOUGH_SPACE;
        }
        File file = null;

        if (status == TransferStatus.STATUS_OK) {
            FileOutputStream outputStream = null;
            // The dialog's max is 100 because progress is posted as a percentage.
            showProgressDialog(100);
            cancelled = false;
            InputStream inputStream = null;

            ServerInfo currentServer = ConnectionManager.getCurrentServer();
            String protocol = currentServer.isHttps() ? "https" : "http";
            String host = currentServer.getHost();
            int port = currentServer.getPort();
            String path = "/" + link;

            HttpTransport connection = createConnection(protocol, host, port, path);

            if (connection != null) {
                try {
                    inputStream = connection.openStream2();

                    if (inputStream != null) {
                        File baseDir = Environment.getExternalStoragePublicDirectory(folder);
                        file = new File(baseDir, fileName);
                        // Rejects names whose canonical path leaves the target folder, such as
                        // ones containing "..". file is cleared first so the error path deletes
                        // nothing, and the thrown IOException becomes ERROR_DOWNLOADING.
                        if (!isInsideDirectory(baseDir, file)) {
                            file = null;
                            throw new IOException("Invalid file name");
                        }
                        file = uniqueFile(file, file.getName().lastIndexOf("."), 1);
                        outputStream = new FileOutputStream(file);
                        byte[] data = new byte[65536 + 1024];
                        long downloaded = 0;
                        while (!cancelled) {
                            int count = inputStream.read(data);
                            if (count == -1) {
                                break;
                            }
                            outputStream.write(data, 0, count);
                            downloaded += count;
                            // For example, 5,000,000 bytes read of a Size of 20,000,000 gives 25.
                            double progress = (downloaded / fileSize) * 100;
                            updateProgress((int) Math.round(progress));
                        }

                        // The loop ends either at end of stream or on cancellation, and only
                        // cancelled tells them apart.
                        if (cancelled) {
                            status = TransferStatus.STATUS_CANCEL;
                        } else {
                            status = TransferStatus.STATUS_OK;
                        }
                    } else {
                        status = TransferStatus.ERROR_DOWNLOADING;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    status = TransferStatus.ERROR_DOWNLOADING;
                } finally {
                    // Streams are closed and the connection saved before the dialog is dismissed;
                    // the dismissal sets cancelled, but the status is already fixed by then.
                    closeStreams(connection, new Closeable[]{inputStream, outputStream});
                    dismissProgressDialog();
                }
            } else {
                status = TransferStatus.ERROR_DOWNLOADING;
            }
        }
        reportResult(folder, status, file);
    }

    private void reportResult(String folder, TransferStatus status, File file) {
        // Cancellation deletes the partial file silently, and a download error deletes it and
        // shows a message; the not-enough-space case has no file to delete.
        switch (status) {
            case STATUS_OK:
                showMessage(context.getString(R.string.file_downloaded, folder));
                break;
            case STATUS_CANCEL:
                deleteFile(file);
                break;
            case ERROR_DOWNLOADING:
                deleteFile(file);
                showMessage(context.getString(R.string.error_downloading));
                break;
            case ERROR_DOWNLOADING_NOT_ENOUGH_SPACE:
                showMessage(context.getString(R.string.error_downloading_not_enough_space));
                break;
        }
    }

    // inserts or increments a "(n)" suffix before the extension until the name is free
    private File uniqueFile(File file, int dotPosition, int number) {
        // For example, with "clip.mp4" taken, the empty text between dot position 4 and the last
        // dot gives "clip(1).mp4"; if that is taken too, "(1)" is parsed to 1 and replaced with 2,
        // giving "clip(2).mp4". A name without a dot uses its length as the dot position, so
        // "clip" becomes "clip(1)" and then "clip(2)".
        if (file.exists()) {
            StringBuilder newName = new StringBuilder(file.getName());
            if (dotPosition < 0) {
                dotPosition = newName.length();
            }
            int numberStartIndex = newName.lastIndexOf(".");
            if (numberStartIndex < dotPosition) {
                numberStartIndex = newName.length();
            }
            if (numberStartIndex >= 0) {
                String numberStr = newName.substring(dotPosition, numberStartIndex);
                if (TextUtils.isEmpty(numberStr)) {
                    newName.insert(numberStartIndex, "(" + number + ")");
                } else {
                    try {
                        number = Integer.valueOf(numberStr.substring(1, numberStr.length() - 1)) + 1;

                        newName.replace(dotPosition + 1, numberStartIndex - 1, String.valueOf(number));
                    } catch (NumberFormatException e) {
                        // If the text before the dot is not a bracketed number, a fresh "(n)" is
                        // inserted instead.
                        newName.insert(numberStartIndex, "(" + number + ")");
                    }
                }
            }
            File file2 = new File(file.getParentFile(), newName.toString());
            return uniqueFile(file2, dotPosition, number + 1);
        }
        return file;
    }

    private boolean isStorageWritable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    private boolean hasEnoughSpace(double freeSpace, String folder) {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // Creates the folder first so StatFs gets a path that exists; the freeSpace argument is
        // the size needed, truncated to whole bytes.
        dir.mkdirs();
        StatFs stat = new StatFs(dir.getPath());
        long availableSpace;
        // API 18 added the long-valued getters; older releases cast to long before multiplying so
        // the product does not overflow int.
        if (Build.VERSION.SDK_INT >= 18) {
            availableSpace =  (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        } else {
            availableSpace =  ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        }
        if (availableSpace >= (long) freeSpace) {
            return true;
        }
        return false;
    }

    private boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling such as Movies2 from matching the Movies prefix.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void deleteFile(@Nullable File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private String directoryFor(String fileName) {
        // Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension, which
        // falls through to Downloads; matching ignores case.
        String fileExt = fileName.substring(fileName.lastIndexOf('.') + 1);

        if (fileExt.equalsIgnoreCase("mp4") || fileExt.equalsIgnoreCase("avi") || fileExt.equalsIgnoreCase("3gp")) {
            return Environment.DIRECTORY_MOVIES;
        } else if (fileExt.equalsIgnoreCase("png") || fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("gif") || fileExt.equalsIgnoreCase("bmp") || fileExt.equalsIgnoreCase("webp")) {
            return Environment.DIRECTORY_PICTURES;
        } else {
            return Environment.DIRECTORY_DOWNLOADS;
        }
    }
}
