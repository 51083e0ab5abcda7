/*
 * Serializable value holder for one facility's settings and login state: an id, login URL, display
 * name, order number, system use code and unique id. It also holds flags for whether it was the
 * latest logged-in facility and whether its token is registered. Each field is private and read or
 * written only through a plain getter or setter, with no checks.
 */
package jp.co.valviro.bconnect.architecture.domain.entity;

import java.io.Serializable;

public class FacilityEntity implements Serializable {

    private String mFacilityId;

    private String mLoginUrl;
    private String mName;
    private int mOrderNo;
    private String mSystemUseCode;
    private int mUniqueId;

    /**
     * On a new instance both flags are false, the ints are 0 and the Strings are null until set.
     */
    private boolean mIsLatestLoggedIn;

    private boolean mIsTokenRegistered;

    public String getFacilityId() {
        return mFacilityId;
    }

    public void setFacilityId(final String facilityId) {
        mFacilityId = facilityId;
    }

    public String getLoginUrl() {
        return mLoginUrl;
    }

    public void setLoginUrl(final String loginUrl) {
        mLoginUrl = loginUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public int getOrderNo() {
        return mOrderNo;
    }

    public void setOrderNo(final int orderNo) {
        mOrderNo = orderNo;
    }

    public String getSystemUseCode() {
        return mSystemUseCode;
    }

    public void setSystemUseCode(final String systemUseCode) {
        mSystemUseCode = systemUseCode;
    }

    public int getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(final int uniqueId) {
        mUniqueId = uniqueId;
    }

    public boolean getIsLatestLoggedIn() {
        return mIsLatestLoggedIn;
    }

    public void setIsLatestLoggedIn(final boolean isLatestLoggedIn) {
        mIsLatestLoggedIn = isLatestLoggedIn;
    }

    public boolean getIsTokenRegistered() {
        return mIsTokenRegistered;
    }

    public void setIsTokenRegistered(final boolean isTokenRegistered) {
        mIsTokenRegistered = isTokenRegistered;
    }
}
