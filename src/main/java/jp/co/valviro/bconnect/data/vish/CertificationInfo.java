/*
 * Gson-mapped response holding only a redirect URL and a facility name in addition to the common
 * VishResponse fields; it reads the same url and facility_name keys as CertificationFacility but
 * carries none of its user or registration data.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

/**
 * ID連携APIから呼び出される施設情報を
 * 格納するクラス
 *
 *
 */
@SuppressWarnings("PMD")
public class CertificationInfo extends VishResponse {
    private static final long serialVersionUID = -3420239870852153175L;

    @SerializedName("url")
    private String mRedirectUrl;

    @SerializedName("facility_name")
    private String mFacilityName;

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
}
