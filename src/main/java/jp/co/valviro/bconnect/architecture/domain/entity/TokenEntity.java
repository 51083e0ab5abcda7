/*
 * Serializable holder for a bearer token, its expiry time, the facility key and system code, and a
 * separate facility key system code value. No field is derived from another; each has its own
 * getter and setter and is set on its own.
 */
package jp.co.valviro.bconnect.architecture.domain.entity;

import java.io.Serializable;
import java.util.Date;

public class TokenEntity implements Serializable {

    private String mBearerToken;

    /**
     * The setter stores and the getter returns the same Date object, so changes a caller makes to
     * that Date show up here.
     */
    private Date mTokenExpiresIn;

    private String mFacilityKey;

    private String mSystemCode;

    private String mFacilityKeySystemCode;

    private static final long serialVersionUID = 8511129463219555854L;

    public String getFacilityKeySystemCode() {
        return mFacilityKeySystemCode;
    }

    public void setFacilityKeySystemCode(final String facilityKeySystemCode) {
        mFacilityKeySystemCode = facilityKeySystemCode;
    }

    public String getFacilityKey() {
        return mFacilityKey;
    }

    public void setFacilityKey(final String facilityKey) {
        mFacilityKey = facilityKey;
    }

    public String getSystemCode() {
        return mSystemCode;
    }

    public void setSystemCode(final String systemCode) {
        mSystemCode = systemCode;
    }

    public String getBearerToken() {
        return mBearerToken;
    }

    public void setBearerToken(final String bearerToken) {
        mBearerToken = bearerToken;
    }

    public Date getTokenExpiresIn() {
        return mTokenExpiresIn;
    }

    public void setTokenExpiresIn(final Date tokenExpiresIn) {
        mTokenExpiresIn = tokenExpiresIn;
    }
}
