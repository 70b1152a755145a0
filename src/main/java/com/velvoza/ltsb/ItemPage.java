/*
 * Bundles a list of result items with the start and end values of their page.
 */
package com.velvoza.ltsb;

import java.util.List;

public class ItemPage{
    public List<ResultItem> items;
    public int start;
    public int end;
    public ItemPage(List<ResultItem> items, int start, int end ){
        this.items = items;
        this.start = start;
        this.end = end;
    }
}
