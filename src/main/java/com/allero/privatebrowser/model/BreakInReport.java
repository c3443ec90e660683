package com.allero.privatebrowser.model;

import com.colintmiller.simplenosql.BaseModel;

public class BreakInReport extends BaseModel {

    @SuppressWarnings("unused")
    public static final String TAG = BreakInReport.class.getName();

    private long dateTaken;

    private String filePath;

    private double lat;
    private double lng;

    private Type type;

    public long getDateTaken() {
        return dateTaken;
    }

    public String getFilePath() {
        return filePath;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Type getType() {
        return type;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BreakInReport{" +
                "filePath='" + filePath + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", dateTaken=" + dateTaken +
                ", type=" + type +
                '}';
    }


    public enum Type {

        SUCCESS("Correct Login"),
        FAIL("Failed Login"),
        DECOY("Decoy Login");

        Type(String displayText) {
            this.displayText = displayText;
        }

        String displayText;

        public String getDisplayText() {
            return displayText;
        }
    }

}
