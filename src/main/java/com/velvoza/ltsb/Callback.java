package com.velvoza.ltsb;

/**
 * Interface to help facilitate async calls.  Success,
 * failure and (if cancellable) cancel callbacks.
 * @param <T>
 *     Type of the result delivered to the callbacks
 */
public interface Callback<T>{
    /**
     * DownloadStringTask and SegmentDownloader call at most one of these per run.
     */
    public void onSuccess(final T cargo);
    public void onEmpty();
    public void onCancel2();
}
