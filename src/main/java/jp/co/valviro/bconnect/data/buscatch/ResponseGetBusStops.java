/*
 * Holds one bus stop entry whose fields Gson maps to the JSON keys number, latitude, longitude,
 * title, arrival_time and message. The accessors read and write the fields directly, and
 * Serializable lets the object be passed as a whole.
 */
package jp.co.valviro.bconnect.data.buscatch;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseGetBusStops implements Serializable{
    private static final long serialVersionUID = 3443087972024037219L;
    /**
     * Every numeric field here uses a wrapper type, so a key absent from the JSON leaves null.
     * Unboxing such a getter result into int or double then throws NullPointerException.
     */
    @SerializedName("number")
    private Integer mNumber;

    @SerializedName("latitude")
    private Double mLatitude;

    @SerializedName("longitude")
    private Double mLongitude;

    @SerializedName("title")
    private String mTitle;

    /**
     * This keeps the raw string from the JSON, and no time parsing happens in this class.
     */
    @SerializedName("arrival_time")
    private String mArrivalTime;

    @SerializedName("message")
    private String mMessage;

    public Integer getNumber() {
        return mNumber;
    }

    public void setNumber(Integer number) {
        mNumber = number;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArrivalTime() {
        return mArrivalTime;
    }

    public void setArrivalTime(String arrival_time) {
        mArrivalTime = arrival_time;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
