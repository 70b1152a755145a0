/*
 * A mutable container for one request or response message. It holds a type, name, result, error
 * code and text, and a sequence number. It also holds input and output key-value parameters,
 * several lists of typed items, and an optional payload decoded from Base64. Callers fill it
 * through the constructors and the add and set methods, and the getters return the live
 * collections rather than copies. toString gives a one-line summary that adds error details only
 * when result is "Error" and adds counts only for non-empty collections. OutputItem and ExportItem
 * are inner classes and need an enclosing Command instance to be created, while SubItem is static
 * and Serializable.
 */
package com.velvoza.ltsb.connection;

import android.util.Base64;

import com.velvoza.ltsb.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.communication.CameraInfo;
import com.velvoza.xpmobilesdk.communication.Investigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Command {
    private String requestId = null;
    private String type = null;
    private String name = null;
    private String result = null;
    /**
     * Stays 0 unless the error constructor or setErrorCode sets it.
     */
    private int errorCode = 0;
    private String errorString = null;
    /**
     * Read only by toString, where it appears as "seq".
     */
    private int sequence = 0;
    /**
     * Both parameter maps are HashMaps, so adding a key a second time replaces its earlier value.
     */
    private HashMap<String, String> inputParams = new HashMap<String, String>();
    private HashMap<String, String> outputParams = new HashMap<String, String>();
    /**
     * The addInputItem overloads fill different lists: CameraInfo objects go here and SubItem
     * objects go to subItems.
     */
    private List<CameraInfo> inputItems = new ArrayList<CameraInfo>();
    private Vector<SubItem> subItems = new Vector<SubItem>();
    private List<RecentHistoryDialog.HistoryEntry> historyEntries = new ArrayList<RecentHistoryDialog.HistoryEntry>();
    /**
     * Each element is one whole group of output items added by addOutputItems, not a single item.
     */
    private List<List<OutputItem>> outputItems = new ArrayList<List<OutputItem>>();
    private List<List<OutputItem>> eventItems = new ArrayList<List<OutputItem>>();
    private List<ExportItem> exportItems = new ArrayList<ExportItem>();
    private List<Investigation> notifications = new ArrayList<Investigation>();
    private byte[] data = null;

    // error response
    public Command (int errorCode) {
        // Builds an error response, so toString will print errorCode.
        this.type = "Response";
        this.result = "Error";
        this.errorCode = errorCode;
    }

    public Command (String type, String name ) {
        this.name = name;
        this.type = type;
    }

    /**
     * Unlike the error constructor, this leaves errorCode at 0 even when result is "Error".
     */
    public Command (String type, String result, String errorString) {
        this.type = type;
        this.result = result;
        this.errorString = errorString;
    }

    public Command() {

    }

    public void setSequence (int sequence) {
        this.sequence = sequence;
    }

    public String getType() {
        return this.type;
    }

    public void setType (String type) {
        this.type = type;
    }

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public void setResult (String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode (int code) {
        this.errorCode = code;
    }

    public int getErrorCode () {
        return errorCode;
    }

    public void setErrorString (String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString () {
        return errorString;
    }

    public void setData (String data) {
        // Clearing first means a null argument, or a decode that throws, leaves data null instead
        // of the old payload.
        this.data = null;
        if (data == null) return;
        // Flag 0 selects Base64.DEFAULT decoding.
        this.data = Base64.decode (data, 0);
    }

    public void addInputParam (String key, String value) {
        inputParams.put (key, value);
    }

    /**
     * Returns the map held by this command, so changes made by the caller show up in toString.
     */
    public HashMap<String, String> getInputParams() {
        return inputParams;
    }

    public void addOutputParam (String key, String value) {
        outputParams.put (key, value);
    }

    public HashMap<String, String> getOutputParams() {
        return outputParams;
    }

    /**
     * Items added here are not returned by getInputItems, which only lists CameraInfo entries.
     */
    public void addInputItem (SubItem item) {
        subItems.addElement (item);
    }

    public void addInputItem (CameraInfo item) {
        inputItems.add(item);
    }

    public List<CameraInfo> getInputItems () {
        return inputItems;
    }

    public void addHistoryEntry (RecentHistoryDialog.HistoryEntry entry) {
        historyEntries.add (entry);
    }

    public List<RecentHistoryDialog.HistoryEntry> getHistoryEntries () {
        return historyEntries;
    }


    /**
     * The list is stored as one group, so toString's output_items size counts groups rather than
     * items.
     */
    public void addOutputItems (List<OutputItem> items) {
        outputItems.add(items);
    }

    public void addEventItems (List<OutputItem> items) {
        eventItems.add(items);
    }

    public void addExportItem (ExportItem item) {
        exportItems.add(item);
    }

    public List<ExportItem> getExportItems () {
        return exportItems;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder ("Command { seq: ");
        builder.append (sequence);
        builder.append (", name: ");
        builder.append (name);
        builder.append (", type: ");
        builder.append (type);
        builder.append (", result: ");
        builder.append (result);

        // Calling equals on the literal is null-safe when result was never set.
        if ("Error".equals (result)) {
            builder.append (", error_code: ");
            builder.append (errorCode);
            if (errorString != null) {
                builder.append(", error_string: ");
                builder.append(errorString);
            }
        }

        // Empty maps are left out. A HashMap prints its own braces, so a map holding a=1 appears
        // as "inputParams: { {a=1} }".
        if (inputParams != null && inputParams.size() > 0) {
            builder.append (", inputParams: { ");
            builder.append (inputParams);
            builder.append (" }");
        }

        if (outputParams != null && outputParams.size() > 0) {
            builder.append (", outputParams: { ");
            builder.append (outputParams);
            builder.append (" }");
        }

        // Only the count of sub-items is printed, not their contents.
        if (subItems != null && subItems.size() > 0) {
            builder.append (", subItems size: ");
            builder.append (subItems.size());
        }

        if (outputItems != null && outputItems.size() > 0) {
            builder.append (", output_items size: ");
            builder.append (outputItems.size());
        }

        if (eventItems != null && eventItems.size() > 0) {
            builder.append (", events_items size: ");
            builder.append (eventItems.size());
        }

        builder.append (" }");

        return builder.toString();
    }

    /**
     * One label, value and kind entry. The public constructor leaves index at 1, and the protected
     * one sets it explicitly.
     */
    public class OutputItem {
        private int index = 1;
        private String label;
        private String value;
        private String kind;

        protected OutputItem (int index, String label, String value, String kind) {
            this.index = index;
            this.label = label;
            this.value = value;
            this.kind = kind;
        }

        public OutputItem (String label, String value, String kind) {
            this.label = label;
            this.value = value;
            this.kind = kind;
        }
    }

    /**
     * Sizes and count default to 0 and keep that value when their text is null or not a number.
     */
    public static class SubItem implements Serializable {
        private int count = 0;
        private int width = 0;
        private int height = 0;

        private String name;
        private String kind;
        private String value;

        public SubItem (String name, String kind, String value, String count) {
            this.name = name;
            this.kind = kind;
            this.value = value;

            if (count != null) {
                try {
                    // For example "12" gives 12, while "x" is swallowed and count stays 0.
                    this.count = Integer.parseInt(count);
                } catch (Exception e) {}
            }
        }

        /**
         * Each dimension is parsed on its own, so a bad height does not undo a good width.
         */
        public void setSize (String width, String height) {
            if (width != null) {
                try {
                    this.width = Integer.parseInt(width);
                } catch (Exception e) {}
            }

            if (height != null) {
                try {
                    this.height = Integer.parseInt(height);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Metadata for one export, with every value taken from the constructor as given and no checks
     * applied.
     */
    public class ExportItem {
        private String id;
        private String name;
        private String cameraId;
        private String cameraName;
        private String exportType;
        private long startTime = -1;
        private long endTime = -1;
        private long queuedTime = -1;
        private long completedTime = -1;
        private long size = -1;
        private String user;
        private String link;
        private String thumbnailLink;
        private int state = 0;

        public ExportItem(String id, String name, String cameraId, String cameraName, String exportType,
                          long startTime, long endTime, long queuedTime, long completedTime, long size,
                          String user, String thumbnailLink, int state, String link) {
            this.id = id;
            this.name = name;
            this.cameraId = cameraId;
            this.cameraName = cameraName;
            this.exportType = exportType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.queuedTime = queuedTime;
            this.completedTime = completedTime;
            this.size = size;
            this.user = user;
            this.thumbnailLink = thumbnailLink;
            this.state = state;
            this.link = link;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCameraId() {
            return cameraId;
        }

        public String getExportType() {
            return exportType;
        }

        public String getUser() {
            return user;
        }

        public String getCameraName() {
            return cameraName;
        }

        public String getThumbnailLink() {
            return thumbnailLink;
        }

        public String getLink() {
            return link;
        }

        public int getState() {
            return state;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getQueuedTime() {
            return queuedTime;
        }

        public long getCompletedTime() {
            return completedTime;
        }

        public long getSize() {
            return size;
        }

        @Override
        public String toString() {
            // Ends with Object's toString, which adds the class name and hash code.
            return "ExportSubItem[ Name: " + getName() + ", " +
                    "Id: " + getId() + ", " +
                    "ExportType: " + getExportType() + ", " +
                    "Size: " + getSize() + ", " +
                    "User: " + getUser() + ", " +
                    "State: " + getState() + ", " +
                    "StartTime: " + getStartTime() + ", " +
                    "EndTime: " + getEndTime() + ", " +
                    "QueuedTime: " + getQueuedTime() + ", " +
                    "CompletedTime: " + getCompletedTime() + ", " +
                    "CameraName: " + getCameraName() + ", " +
                    "CameraId: " + getCameraId() + ", " +
                    "Link: " + getLink() + ", " +
                    "ThumbnailLink: " + getThumbnailLink() + "] " + super.toString();
        }
    }
}
