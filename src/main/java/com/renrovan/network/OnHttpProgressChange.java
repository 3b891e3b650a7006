/*
 * One method, given the bytes done so far and the total, serves uploads and downloads alike.
 */
package com.renrovan.network;

/**
 * Upload or download progress of an HTTP request, called on the request's thread after each
 * chunk. total is -1 when the size is not known.
 */
public interface OnHttpProgressChange {
    void onHttpProgressChange(long current, long total);
}
