/*
 * Holds a location response whose fields Gson maps to the JSON keys current_bus_stop,
 * delay_interval, lat, lon, modified, drive_status, status, message, close_button and public_bus.
 * Each getter and setter only reads or writes its one field. Java serialization matches saved
 * copies against the fixed serialVersionUID rather than computing one from the class.
 */
package jp.co.valviro.bconnect.data.buscatch;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseGetLocation implements Serializable{
    private static final long serialVersionUID = 2009694764328588974L;
    /**
     * The Integer fields stay null when their key is missing, so a caller that compares or unboxes
     * them must check for null first.
     */
    @SerializedName("current_bus_stop")
    private Integer mCurrentBusStop;

    @SerializedName("delay_interval")
    private Integer mDelayInterval;

    /**
     * The JSON uses the short keys lat and lon here, unlike the latitude and longitude keys of the
     * bus stop response. Renaming the Java field does not change the key, because only the
     * annotation decides it.
     */
    @SerializedName("lat")
    private Double mLatitude;

    @SerializedName("lon")
    private Double mLongitude;

    /**
     * This is stored as the raw JSON string, and no date parsing happens in this class.
     */
    @SerializedName("modified")
    private String mModified;

    @SerializedName("drive_status")
    private Integer mDriveStatus;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("close_button")
    private String mCloseButton;

    @SerializedName("public_bus")
    private String mPublicBus;

    public Integer getCurrentBusStop() {
        return mCurrentBusStop;
    }

    public void setCurrentBusStop(Integer current_bus_stop) {
        mCurrentBusStop = current_bus_stop;
    }

    public Integer getDelayInterval() {
        return mDelayInterval;
    }

    public void setDelayInterval(Integer delay_interval) {
        mDelayInterval = delay_interval;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double lat) {
        mLatitude = lat;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double lon) {
        mLongitude = lon;
    }

    public String getModified() {
        return mModified;
    }

    public void setModified(String modified) {
        mModified = modified;
    }

    public Integer getDriveStatus() {
        return mDriveStatus;
    }

    public void setDriveStatus(Integer drive_status) {
        mDriveStatus = drive_status;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getCloseButton() {
        return mCloseButton;
    }

    public void setCloseButton(String closeButton) {
        mCloseButton = closeButton;
    }

    public String getPublicBus() {
        return mPublicBus;
    }

    public void setPublicBus(String public_bus) {
        mPublicBus = public_bus;
    }
}
