/*
 * Uploads one file, given as a file: or content Uri, as a footage import. uploadFile reads the
 * name and size, asks the application to start the import through requestFootageStream, and maps
 * the reply's ErrorCode to a TransferStatus. On success it connects to the returned protocol,
 * address and port at the stream path. The file is then sent chunk by chunk, each chunk prefixed
 * with a 36-byte header filled by VideoCommand, while the progress dialog counts chunks and its
 * dismissal stops the loop. reportResult shows a message and asks the application to cancel the
 * import after cancellation or an upload error.
 */
package com.velvoza.ltsb.transfer;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvoza.ltsb.R;
import com.velvoza.ltsb.connection.HttpTransport;
import com.velvoza.ltsb.connection.VideoCommand;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class UploadThread extends BaseTransferThread {
    private final Uri uri;

    public UploadThread(@NonNull Activity context, Uri uri) {
        super(context);
        this.uri = uri;
        setName("UploadingImportFootageThread");
    }

    @Override
    protected String getTitle() {
        return context.getString(R.string.lbl_import);
    }

    @Override
    protected void doTransfer() {
        uploadFile();
    }

    private void uploadFile() {
        // True only for file: URIs, whose name, size and data are read straight from the
        // filesystem; every other scheme goes through the ContentResolver.
        boolean contentSchemeFile = "file".equals(uri.getScheme());

        File file = null;
        String fileName = null;
        String fileSize = null;
        InputStream inputStream = null;

        if (contentSchemeFile) {
            file = new File(uri.getPath());
            fileName = file.getName();
            fileSize = String.valueOf(file.length());
        } else {
            String[] projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE};
            // Only the display name and size are requested; a null or empty cursor leaves both
            // null.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                fileSize = cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE));
                cursor.close();
            }
        }
        // A file whose size the provider does not give cannot be uploaded, so the server is not asked.
        if (fileSize == null) {
            reportResult(TransferStatus.ERROR_UPLOADING, null);
            return;
        }

        // A null reply ends the method without any dialog or message.
        HashMap<String, String> exportStartStatus = app.requestFootageStream(fileName, fileSize, null);
        if (exportStartStatus != null) {
            // A reply without ErrorCode, or with any numeric code other than 38 and 39, counts as
            // success.
            TransferStatus status = parseErrorCode(exportStartStatus.get("ErrorCode"));
            String exportId = null;
            if (status == TransferStatus.STATUS_OK) {
                exportId = exportStartStatus.get("ExportId");
            }
            if (status == TransferStatus.STATUS_OK && exportStartStatus.get("Protocol") != null) {
                // Lowercased because createConnection matches only "http" and "https" exactly.
                String protocol = exportStartStatus.get("Protocol").toLowerCase();
                String address = exportStartStatus.get("Address");
                String port = exportStartStatus.get("Port");
                String streamId = exportStartStatus.get("StreamId");
                String videoId = exportStartStatus.get("VideoId");
                String path = "/" + context.getString(R.string.communication_alias) + "/Stream/" + streamId + "/";
                HttpTransport connection = createConnection(protocol, address, Integer.valueOf(port), path, 2);
                if (connection != null) {
                    try {
                        if (contentSchemeFile) {
                            inputStream = new FileInputStream(file);
                        } else {
                            inputStream = context.getContentResolver().openInputStream(uri);
                        }
                        if (inputStream != null) {
                            int bufferSize = getBufferSize();
                            // The dialog max is the expected chunk count rounded to nearest: a
                            // 1,000,000-byte file with 65,536-byte chunks gives 15.26, so 15. The
                            // count of reads can differ, since a read may return fewer bytes than
                            // the buffer holds.
                            int totalSize = Math.round((float) Long.valueOf(fileSize) / bufferSize);
                            showProgressDialog(totalSize);
                            byte[] buffer = new byte[bufferSize];
                            VideoCommand videoCommand = new VideoCommand(videoId);

                            int bytesRead;
                            int partNumber = 0;
                            ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
                            cancelled = false;
                            while (true) {
                                // Cancellation is checked before each read, so a dismissal stops
                                // the upload after the chunk in flight.
                                if (cancelled || (bytesRead = inputStream.read(buffer)) == -1) {
                                    break;
                                }
                                // The reused stream is cleared so each packet holds only its own
                                // header and data; a full 65,536-byte read makes a 65,572-byte
                                // packet.
                                packetStream.reset();
                                // reserve room for the 36-byte header, filled in below
                                packetStream.write(new byte[36]);
                                packetStream.write(buffer, 0, bytesRead);
                                byte[] data = packetStream.toByteArray();
                                videoCommand.fillHeader(data, 0, System.currentTimeMillis());
                                // Each packet is sent and openStream called before the next read,
                                // so chunks go out one at a time in file order.
                                connection.sendBytes(data);
                                connection.openStream();
                                partNumber++;

                                updateProgress(partNumber);
                            }
                            if (cancelled) {
                                status = TransferStatus.STATUS_CANCEL;
                            } else {
                                status = TransferStatus.STATUS_OK;
                            }
                        } else {
                            status = TransferStatus.ERROR_UPLOADING;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = TransferStatus.ERROR_UPLOADING;
                    } finally {
                        // Only the input stream is closed here; the connection is passed so
                        // closeStreams can save it.
                        closeStreams(connection, new Closeable[]{inputStream});
                        dismissProgressDialog();
                    }
                } else {
                    status = TransferStatus.ERROR_UPLOADING;
                }
            } else if (status == TransferStatus.STATUS_OK) {
                status = TransferStatus.ERROR_CONNECTION_REFUSED;
            }
            reportResult(status, exportId);
        }
    }

    private TransferStatus parseErrorCode(@Nullable String errorCode) {
        // A non-numeric code becomes ERROR_UPLOADING; for example, "38" gives
        // ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT.
        TransferStatus status = TransferStatus.STATUS_OK;
        if (errorCode != null) {
            try {
                int errorCodeInt = Integer.valueOf(errorCode);
                if (errorCodeInt == 38) {
                    status = TransferStatus.ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT;
                } else if (errorCodeInt == 39) {
                    status = TransferStatus.ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED;
                }
            } catch (NumberFormatException e) {
                status = TransferStatus.ERROR_UPLOADING;
            }
        }
        return status;
    }

    private void reportResult(TransferStatus status, String exportId) {
        // Only cancellation and ERROR_UPLOADING cancel the import, and exportId is null when the
        // failure came before a successful reply, as on the missing-size path.
        // ERROR_CONNECTION_REFUSED reuses the generic upload error text.
        switch (status) {
            case STATUS_OK:
                showMessage(context.getString(R.string.file_uploaded));
                break;
            case STATUS_CANCEL:
                app.cancelFootageImport(exportId);
                break;
            case ERROR_UPLOADING:
                app.cancelFootageImport(exportId);
                showMessage(context.getString(R.string.error_uploading));
                break;
            case ERROR_UPLOADING_FILE_SIZE_OVER_LIMIT:
                showMessage(context.getString(R.string.error_uploading_file_size_over_limit));
                break;
            case ERROR_UPLOADING_FILE_TYPE_NOT_ALLOWED:
                showMessage(context.getString(R.string.error_uploading_file_type_not_allowed));
                break;
            case ERROR_CONNECTION_REFUSED:
                showMessage(context.getString(R.string.error_uploading));
                break;
        }
    }
}
