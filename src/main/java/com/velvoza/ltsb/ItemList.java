package com.velvoza.ltsb;

import com.velvoza.xpmobilesdk.communication.CameraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for a list of items.
 */
public class ItemList
{
    /**
     * Public and mutable. It starts empty and is non-null after construction.
     */
    public List<CameraInfo> items;
    public ItemList(){
        items  = new ArrayList<CameraInfo>();
    }
}
