/*
 * A plain holder of a download's state: the size downloaded, the total size and a file count, each
 * with its own getter and setter and no check between them.
 */
package com.garnonia.hyperion.core.hfcache.model;

public class DownloadProgress {
    private long downloadedSize;
    private int fileCount;
    private long totalSize;

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
