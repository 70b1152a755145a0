/*
 * Public data holders for result lists: each item has a key, three text fields and two camera
 * lists. ResultEntry adds one camera's names, a timestamp and a thumbnail, with date and time
 * formatters. ResultGroup adds a label and child cameras. Callers fill the fields directly, and
 * the constructors start with a null key, empty strings and a zero timestamp.
 */
package com.velvoza.ltsb;

import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ResultItem {
    /**
     * Read once when the class loads, so a later change of the default time zone does not affect
     * formatting.
     */
    private static TimeZone timeZone = TimeZone.getDefault();
    public String key;
    public String title;
    public String summary;
    public String details;

    public ArrayList<CameraInfo> items = new ArrayList<>();
    public ArrayList<CameraInfo> extras = new ArrayList<>();

    public ResultItem() {
        key = null;
        title = "";
        summary = "";
        details = "";
    }

    public static class ResultEntry extends ResultItem {
        public String cameraId;
        public String cameraName;
        public String sourceName;
		public long timestamp;
		public String description;
		public CameraInfo thumbnail;

		
        public ResultEntry() {
            super();
            cameraId = "";
            cameraName = "";
            sourceName = "";
    		timestamp = 0;
    		description = "";
    		thumbnail = null;
        }

        /**
         * The timestamp is read as milliseconds since the epoch. For example, 0 formats as the
         * start of 1970 in timeZone, in the default locale's medium style.
         */
        public String formatTime() {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            timeFormat.setTimeZone(timeZone);
            return timeFormat.format(new Date(timestamp));
        }
        public String formatDate() {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(new Date(timestamp));
        }
    }


    public static class ResultGroup extends ResultItem {
        public String label;
        public ArrayList<CameraInfo> children = new ArrayList<>();

        public ResultGroup() {
            super();
            label = "";
        }
    }

}
