package com.allero.privatebrowser.model;

import android.net.Uri;

import com.allero.privatebrowser.util.Utils;

public class MediaFile {

    @SuppressWarnings("unused")
    public static final String TAG = MediaFile.class.getName();

    private transient long orderId;

    private String filePath;

    private String origFilePath;

    private String origBucketName; // bucket name in original location

    private long videoLength;

    private String origUrl;

    private String origTitle;

    private String uuid;

    public MediaFile(String filePath,
                     String origFilePath,
                     String origBucketName) {
        this.filePath = filePath;
        this.origFilePath = origFilePath;
        this.origBucketName = origBucketName;
    }

    public MediaFile(String filePath,
                     String origFilePath,
                     String origBucketName,
                     long videoLength,
                     String origUrl,
                     String origTitle,
                     String uuid) {
        this(filePath, origFilePath, origBucketName);
        this.videoLength = videoLength;
        this.origUrl = origUrl;
        this.origTitle = origTitle;
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaFile mediaFile = (MediaFile) o;

        return filePath.equals(mediaFile.filePath);
    }

    public String getFilePath() {
        return filePath;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getOrigBucketName() {
        return origBucketName;
    }

    public String getOrigFilePath() {
        return origFilePath;
    }


    public String getOrigTitle() {
        return origTitle;
    }

    public String getOrigUrl() {
        return origUrl;
    }


    public Uri getUri() {
        return Utils.encryptedUriFromPath(filePath);
    }

    public String getUuid() {
        return uuid;
    }

    public long getVideoLength() {
        return videoLength;
    }

    @Override
    public int hashCode() {
        if (filePath != null) {
            return filePath.hashCode();
        } else {
            return super.hashCode();
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrigBucketName(String origBucketName) {
        this.origBucketName = origBucketName;
    }

    public void setOrigFilePath(String origFilePath) {
        this.origFilePath = origFilePath;
    }

    public void setOrigTitle(String origTitle) {
        this.origTitle = origTitle;
    }

    public void setOrigUrl(String origUrl) {
        this.origUrl = origUrl;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVideoLength(long videoLength) {
        this.videoLength = videoLength;
    }

    @Override
    public String toString() {
        return "MediaFile{" +
                "filePath='" + filePath + '\'' +
                ", origFilePath='" + origFilePath + '\'' +
                ", origBucketName='" + origBucketName + '\'' +
                '}';
    }
}
