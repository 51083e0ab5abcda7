/*
 * Serializable carrier for a facility's updated details: id, name, system use code, unique id and
 * login URL, without FacilityEntity's order number or login flags.
 */
package jp.co.valviro.bconnect.architecture.domain.entity;

import java.io.Serializable;

public class FacilityNameUpdateEntity implements Serializable {

    private String mFacilityId;
    private String mName;
    private String mSystemUseCode;
    private int mUniqueId;
    private String mLoginUrl;
    /**
     * A fixed serialVersionUID keeps instances serialized earlier readable after compatible
     * changes to the class, instead of relying on a computed one.
     */
    private static final long serialVersionUID = 8845259210989698156L;

    public String getFacilityId() {
        return mFacilityId;
    }

    public void setFacilityId(final String facilityId) {
        mFacilityId = facilityId;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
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

    public String getLoginUrl() {
        return mLoginUrl;
    }

    public void setLoginUrl(final String loginUrl) {
        mLoginUrl = loginUrl;
    }
}
