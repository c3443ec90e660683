/*
 * Holds one download's request details, progress counters and lifecycle state, shared between the
 * manager's workers and its readers. Identity depends only on uuid, so two objects with the same
 * uuid count as one in sets, contains and remove.
 */
package com.allero.privatebrowser.toolbox;

import androidx.annotation.NonNull;

public class DownloadStatus implements Comparable<DownloadStatus> {
    public String downloadUrl;
    public String pageUrl;
    public String title;
    public String albumId;
    public long totalSizeInBytes;
    public long downloadedBytes;
    public long startTime;
    public String uuid;
    @State
    public int state;

    /**
     * State values run from queued to cancelled, and compareTo relies on their numeric order.
     */
    public static final int QUEUED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int FINISHED = 2;
    public static final int FAILED = 3;
    public static final int CANCELLED = 4;

    public @interface State {}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadStatus that = (DownloadStatus) o;

        return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "url='" + downloadUrl + '\'' +
                ", title='" + title + '\'' +
                ", albumId='" + albumId + '\'' +
                ", totalSizeInBytes=" + totalSizeInBytes +
                ", downloadedBytes=" + downloadedBytes +
                ", startTime=" + startTime +
                ", uuid='" + uuid + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public int compareTo(@NonNull DownloadStatus o) {
        // Orders by descending state: a CANCELLED entry (4) sorts before a QUEUED one (0), since 0
        // - 4 is negative.
        return o.state - this.state;
    }
}
