/*
 * Gson-mapped response carrying a facility key and a system code on top of the common VishResponse
 * status and alert fields, exposed through plain getters and setters with no checks.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("PMD")
public class CertificationGetUser extends VishResponse {

    private static final long serialVersionUID = -5391544565933225652L;
    @SerializedName("facility_key")
    private String mFacilityKey;

    @SerializedName("system_code")
    private String mSystemCode;

    public String getFacilityKey() {
        return mFacilityKey;
    }

    public void setFacilityKey(String facility_key) {
        mFacilityKey = facility_key;
    }

    public String getSystemCode() {
        return mSystemCode;
    }

    public void setSystemCode(String system_code) {
        mSystemCode = system_code;
    }
}
