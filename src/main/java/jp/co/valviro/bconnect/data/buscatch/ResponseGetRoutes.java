/*
 * Holds one route entry whose fields Gson maps to the JSON keys id, name, status, initial,
 * theme_color, locator_id, sougei, relation_facility_id, relation_key and message. There is one
 * getter and setter per field and no other logic.
 */
package jp.co.valviro.bconnect.data.buscatch;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseGetRoutes implements Serializable{
    /**
     * Java serialization checks this value, so a saved instance still loads after fields are
     * added, as long as the number stays the same.
     */
    private static final long serialVersionUID = 8464212856425260634L;
    /**
     * The id arrives and is stored as a String, not a number, so comparisons must use equals
     * rather than ==.
     */
    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("status")
    private String mStatus;

    /**
     * This is an Integer rather than an int, so a missing initial key leaves null, and unboxing it
     * throws NullPointerException.
     */
    @SerializedName("initial")
    private Integer mInitial;

    /**
     * This keeps the raw string from the JSON; nothing here checks or converts its format.
     */
    @SerializedName("theme_color")
    private String mThemeColor;

    @SerializedName("locator_id")
    private String mLocatorId;

    @SerializedName("sougei")
    private String mSougei;

    @SerializedName("relation_facility_id")
    private String mRelationFacilityId;

    @SerializedName("relation_key")
    private String mRelationKey;

    @SerializedName("message")
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public Integer getInitial() {
        return mInitial;
    }

    public void setInitial(Integer initial) {
        mInitial = initial;
    }

    public String getThemeColor() {
        return mThemeColor;
    }

    public void setThemeColor(String theme_color) {
        mThemeColor = theme_color;
    }

    public String getLocatorId() {
        return mLocatorId;
    }

    public void setLocatorId(String locator_id) {
        mLocatorId = locator_id;
    }

    public String getSougei() {
        return mSougei;
    }

    public void setSougei(String sougei) {
        mSougei = sougei;
    }

    public String getRelationFacilityId() {
        return mRelationFacilityId;
    }

    public void setRelationFacilityId(String relation_facility_id) {
        mRelationFacilityId = relation_facility_id;
    }

    public String getRelationKey() {
        return mRelationKey;
    }

    public void setRelationKey(String relation_key) {
        mRelationKey = relation_key;
    }
}
