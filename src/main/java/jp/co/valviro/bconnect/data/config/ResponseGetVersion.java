/*
 * Holds the version response, with Gson mapping android_support_version to an Integer and
 * android_force_update_version to a String.
 */
package jp.co.valviro.bconnect.data.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseGetVersion implements Serializable {
    @SerializedName("android_support_version")
    private Integer mSupportVersion;
    /**
     * Unlike the support version, this is a String, so a numeric comparison against it needs
     * parsing first.
     */
    @SerializedName("android_force_update_version")
    private String mForceUpdateVersion;

    public Integer getSupportVersion() {
        return mSupportVersion;
    }

    public void setSupportVersion(Integer android_support_version) {
        mSupportVersion = android_support_version;
    }

    public String getForceUpdateVersion() {
        return mForceUpdateVersion;
    }

    public void setForceUpdateVersion(String android_force_update_version) {
        mForceUpdateVersion = android_force_update_version;
    }
}
