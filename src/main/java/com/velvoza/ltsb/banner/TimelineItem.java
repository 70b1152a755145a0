/*
 * Holds one timeline entry whose fields arrive as text and are parsed, looked up or clamped by the
 * setters. Dates are parsed with one shared "yyyy-MM-dd HH:mm:ss" format, colors come by name from
 * a fixed table, and hours and font sizes are parsed as integers with fallback values. The String
 * overloads for hours, title size and detail size delegate to their int overloads, so both paths
 * apply the same limits. Items sort by date through compareTo, so every item being compared needs
 * a successfully parsed date.
 */
package com.velvoza.ltsb.banner;

import android.graphics.Color;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimelineItem implements Comparable {

    /**
     * SimpleDateFormat keeps mutable parsing state, so this shared instance must be used by only
     * one thread at a time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Maps a color name to an Android ARGB int. A name not in the table leaves the field at its
     * previous value, which starts as 0 (fully transparent).
     */
    private static final Map<String, Integer> colors = new HashMap<String, Integer>();
    /**
     * Upper limit for hours: 50 on SDK levels above 20, 40 otherwise.
     */
    private static final int maxHours = Build.VERSION.SDK_INT > 20 ? 50 : 40;

    static {
        colors.put("Red", Color.RED);
        colors.put("Blue", Color.BLUE);
        colors.put("Crimson", Color.argb(255, 220, 20, 60));
        colors.put("Chartreuse", Color.argb(255, 127, 255, 0));
        colors.put("Cornsilk", Color.argb(255, 255, 248, 220));
        colors.put("DarkGreen", Color.argb(255, 0, 100, 0));
        colors.put("DarkGray", Color.argb(255, 169, 169, 169));
        colors.put("DarkBlue", Color.argb(255, 0, 0, 139));
        colors.put("White", Color.WHITE);
    }

    private String title;
    private Date date;
    private int hours;
    private String label;
    private int titleSize;
    private int detailSize;
    private String note;
    private int backgroundColor;
    private int textColor;

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a TimelineItem throws ClassCastException here.
        TimelineItem item = (TimelineItem) another;
        return compareDate(item);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // title must be non-null, since trim is called on it directly.
        this.title = title.trim();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        // An unknown name such as "Purple" is ignored, so the background keeps its earlier value.
        Integer color = colors.get(backgroundColor);
        if (color != null) {
            this.backgroundColor = color;
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(String date) {
        try {
            // On a parse error the stack trace is printed and date keeps its previous value, which
            // is null if no date was ever parsed.
            this.date = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getHours() {
        return hours;
    }

    public void setHours(String hours) {
        try {
            // Text that is not a number sets 24 directly. It does not go through the clamp.
            setHours(Integer.parseInt(hours));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.hours = 24;
        }
    }

    public void setHours(int hours) {
            // For example 0 or -5 gives 24, 60 gives maxHours (50 on newer SDKs), and 30 is kept
            // as is.
            if (hours <= 0) {
                this.hours = 24;
                return;
            }
            if (hours > maxHours) {
                this.hours = maxHours;
                return;
            }
            this.hours = hours;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(String color) {
        Integer value = colors.get(color);
        if (value != null) {
            this.textColor = value;
        }
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int size) {
        // Zero or negative sizes fall back to 32.
        if(size <=0) {
            titleSize = 32;
        } else {
            titleSize = size;
        }
    }

    public void setTitleSize(String size) {
        try {
            setTitleSize(Integer.parseInt(size));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            titleSize = 32;
        }
    }

    public int getDetailSize() {
        return detailSize;
    }

    public void setDetailSize(String detailSize) {
        try {
            // Same rules as the title size: bad text or a non-positive value gives 32.
            setDetailSize(Integer.parseInt(detailSize));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.detailSize = 32;
        }
    }

    public void setDetailSize(int detailSize) {
        if(detailSize <=0) {
            this.detailSize = 32;
        } else {
            this.detailSize = detailSize;
        }
    }

    public String toString() {
        return "---------- ITEM START -------\n" + title + "\n" + backgroundColor + "\n" + date +
                "\n" + hours + "\n" + label + "\n" + note + "\n---------- ITEM END -------\n";
    }

    public int compareDate(TimelineItem another) {
        // Both items must have a date, or this throws NullPointerException.
        return this.date.compareTo(another.getDate());
    }
}
