package com.allero.privatebrowser.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.BaseModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTimeUtils;

public class Album extends BaseModel {

    @SuppressWarnings("unused")
    public static final String TAG = Album.class.getName();

    private String encryptedPassword;

    private boolean isDownloads = false;

    private List<MediaFile> mediaFiles = new LinkedList<>();

    private String name;

    private long orderNumber;  // newer > older


    private String previewImagePath;


    private PreviewImageType previewImageType = PreviewImageType.NONE;


    public Album() {
    }

    public Album(String name) {
        this.name = name;
        orderNumber = DateTimeUtils.currentTimeMillis();
    }


    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public String getListDisplayName() {
        String result = name;

        if (!isEncrypted()) {
            result += " (" + mediaFiles.size() + ")";
        }

        return result;
    }

    public List<String> getMediaFilePaths() {
        List<String> list = new LinkedList<>();
        for (MediaFile mediaFile : mediaFiles) {
            list.add(mediaFile.getFilePath());
        }

        return list;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }


    /**
     * @return No. photos and No. videos in an album.
     */
    @NonNull
    public Pair<Integer, Integer> getMediaTypeCounts() {
        List<MediaFile> mediaFiles = getMediaFiles();

        int picturesCount = 0;
        int videosCount = 0;

        for (MediaFile mediaFile : mediaFiles) {
            UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromFileName(mediaFile.getFilePath());

            if (mediaType == UiUtils.MediaType.VIDEO) {
                videosCount++;
            } else {
                // count anything but videos as pictures
                picturesCount++;
            }
        }

        return new Pair<>(picturesCount, videosCount);
    }


    public List<String> getMediaUriStrs() {
        List<String> list = new ArrayList<>();
        for (String filePath : getMediaFilePaths()) {
            list.add(Utils.encryptedUriFromPath(filePath).toString());
        }

        return list;
    }

    public String getName() {
        return name;
    }

    public long getOrderNumber() {
        return orderNumber;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public PreviewImageType getPreviewImageType() {
        return previewImageType;
    }


    public Uri getPreviewImageUri() {
        Uri result = null;

        if (!TextUtils.isEmpty(getPreviewImagePath())) {
            result = Utils.encryptedUriFromPath(getPreviewImagePath());
        }

        return result;
    }

    public boolean isDownloads() {
        return isDownloads;
    }

    public boolean isEncrypted() {
        return (encryptedPassword != null);
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public void setIsDownloads(boolean downloads) {
        isDownloads = downloads;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setOrderNumber(long orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public void setPreviewImageType(PreviewImageType previewImageType) {
        this.previewImageType = previewImageType;
    }

    @Override
    public String toString() {
        return "Album{" +
                "name='" + name + '\'' +
                ", previewImagePath='" + previewImagePath + '\'' +
                ", encryptedPassword='" + encryptedPassword + '\'' +
                ", orderNumber=" + orderNumber +
                ", previewImageType=" + previewImageType +
                ", mediaFiles=" + mediaFiles +
                '}';
    }



    public enum PreviewImageType {
        NONE,
        LOCK_FOLDER,
        LAST_PHOTO,
        PICKED
    }

}
