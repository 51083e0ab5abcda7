/*
 * Gson-mapped facility record that adds a redirect URL, facility name, system code, user name and
 * a numeric registration flag to the common VishResponse fields. The flag is kept as the raw int
 * from the JSON and is only turned into a boolean when it is read.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.BooleanUtils;

/**
 * ID連携APIから呼び出される施設情報を
 * 格納するクラス
 *
 *
 */
public class CertificationFacility extends VishResponse {
    private static final long serialVersionUID = -3420239870852153175L;

    @SerializedName("url")
    private String mRedirectUrl;

    @SerializedName("facility_name")
    private String mFacilityName;


    @SerializedName("system_code")
    private String mSystemCode;

    @SerializedName("user_name")
    private String mUserName;

    /**
     * Holds the JSON number as is; if the key is absent it keeps the int default 0, which
     * isRegistered reads as not registered.
     */
    @SerializedName("is_registered")
    private int mIsRegistered;


    public String getFacilityName() {
        return mFacilityName;
    }

    public void setFacilityName(String facilityName) {
        mFacilityName = facilityName;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public String getSystemCode() {
        return mSystemCode;
    }

    public void setSystemCode(String systemCode) {
        mSystemCode = systemCode;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Maps 1 to true and 0 to false; BooleanUtils.toBoolean(int, int, int) throws
     * IllegalArgumentException for any other value, such as 2.
     */
    public boolean isRegistered() {
        return BooleanUtils.toBoolean(mIsRegistered,1,0);
    }

    public void setIsRegistered(int isRegistered) {
        mIsRegistered = isRegistered;
    }
}
