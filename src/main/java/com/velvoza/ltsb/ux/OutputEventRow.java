/*
 * Holds one row of the outputs-and-events list: its kind, the source id passed to the trigger
 * request, the shown title and whether the user may trigger it.
 */
package com.velvoza.ltsb.ux;

public class OutputEventRow
{
    public static final int TYPE_TITLE  = 1; // Title row
    public static final int TYPE_HEADER = 0; // Output, Event header row
    public static final int TYPE_OUTPUT = 2; // Output row
    public static final int TYPE_EVENT  = 3; // Event row

    /**
     * Rows made with the title-only constructor keep this default, so they are title rows with a
     * null source id and enabled set to false.
     */
    private int kind         = TYPE_TITLE;
    private String sourceId  = null;
    private String title     = null;
    private boolean enabled;


    public OutputEventRow(int aKind, String sourceId, String title, boolean enabled)
    {
        this.sourceId  = sourceId;
        this.title     = title;
        this.kind      = aKind;
        this.enabled   = enabled;
    }

    public OutputEventRow(String title)
    {
        this.title = title;
    }

    
    public boolean isEnabled() { return enabled; }
    public String getSourceId() { return sourceId; }
    public String getTitle() { return title; }
    public int getKind() { return kind; }

    public boolean isTitleRow()
    {
        return (kind == TYPE_TITLE) ? true : false;
    }

    public boolean isHeaderRow()
    {
        return (kind == TYPE_HEADER) ? true : false;
    }

}
