/*
 * Holds what the certification password settings screen needs about one facility. Instances come
 * only from the nested Builder, which takes a facility key, a system code and a
 * CertificationFacility. build() rejects an empty key, system code, facility name or redirect URL,
 * and also a key that VishServiceKind.getByFacilityKey maps to null. In those cases it logs and
 * returns null instead of throwing, so callers must null-check the result. Fields are set once in
 * the private constructor and are exposed only through getters.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility.setting;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

import org.apache.commons.lang3.StringUtils;

/**
 * 施設認証パスワード入力のための設定画面で使う
 */
public class FacilityDataForCertificationPassword extends AbsTypeSafeDataContainer {

    private static final long serialVersionUID = 5381477975416391547L;

    private String mFacilityKey;
    private String mSystemCode;
    private String mFacilityName;
    private String mRedirectUrl;
    private String mUserName;
    /**
     * The title comes from CertificationFacility.getAlertTitle and the body from getAlertMessage.
     * Neither is validated, so both may be null.
     */
    private String mFacilityCertificateAlertTitle;
    private String mFacilityCertificateAlertBody;
    /**
     * This value is derived from the facility key at build time, not read from
     * CertificationFacility, so it is never null in a built instance.
     */
    private VishServiceKind mVishServiceKind;
    // NOTE nullの場合は登録済みとして扱う
    private Boolean mIsPasswordRegisterd;

    /**
     * This constructor is private, so the Builder is the only way to create an instance. The
     * parameter order puts kind third, which differs from the field order. userName, the alert
     * texts and isRegistered arrive unchecked.
     */
    private FacilityDataForCertificationPassword(final String facilityKey,
                                                 final String systemCode,
                                                 final VishServiceKind kind,
                                                 final String facilityName,
                                                 final String redirectUrl,
                                                 final String userName,
                                                 final String facilityCertificateAlertTitle,
                                                 final String facilityCertificateAlertBody,
                                                 final Boolean isRegistered) {
        mFacilityKey = facilityKey;
        mSystemCode = systemCode;
        mVishServiceKind = kind;
        mFacilityName = facilityName;
        mRedirectUrl = redirectUrl;
        mUserName = userName;
        mFacilityCertificateAlertTitle = facilityCertificateAlertTitle;
        mFacilityCertificateAlertBody = facilityCertificateAlertBody;
        mIsPasswordRegisterd = isRegistered;
    }

    public String getFacilityKey() {
        return mFacilityKey;
    }

    public String getSystemCode() {
        return mSystemCode;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFacilityCertificateAlertTitle() {
        return mFacilityCertificateAlertTitle;
    }

    public String getFacilityCertificateAlertBody() {
        return mFacilityCertificateAlertBody;
    }

    public VishServiceKind getVishServiceKind() {
        return mVishServiceKind;
    }

    /**
     * The result is a boxed Boolean but is never null here. For example, isRegistered() returning
     * null gives true, and Boolean.FALSE gives false.
     */
    public Boolean isPasswordRegisterd() {
        return mIsPasswordRegisterd != null ? mIsPasswordRegisterd : true;
    }

    /**
     * Each setter returns this for chaining. Any setter can be skipped, but then build() returns
     * null.
     */
    public static class Builder {

        private String _facilityKey;
        private String _systemCode;
        private CertificationFacility _certificationFacility;

        public Builder setFacilityKey(final String facilityKey) {
            this._facilityKey = facilityKey;
            return this;
        }

        public Builder setSystemCode(final String systemCode) {
            this._systemCode = systemCode;
            return this;
        }

        public Builder setCertificationFacility(final CertificationFacility certificationFacility) {
            this._certificationFacility = certificationFacility;
            return this;
        }

        public FacilityDataForCertificationPassword build() {
            // StringUtils.isEmpty is true only for null and "", so a whitespace-only value such as
            // " " passes this check.
            if (StringUtils.isEmpty(_facilityKey)
                    || StringUtils.isEmpty(_systemCode)
                    || _certificationFacility == null
                    || StringUtils.isEmpty(_certificationFacility.getFacilityName())
                    || StringUtils.isEmpty(_certificationFacility.getRedirectUrl())) {
                LogEx.e("failed FacilityDataForCertificationPassword build. Invalid params.");
                return null;
            }

            // This second check runs only after the key is known to be non-empty. A key with no
            // matching kind still yields null rather than an instance with a null kind.
            final VishServiceKind kind = VishServiceKind.getByFacilityKey(_facilityKey);
            if (kind == null) {
                LogEx.e("failed FacilityDataForCertificationPassword build. VishServiceKind can't be identified.");
                return null;
            }
            // The CertificationFacility values are read at this moment. A facility set on the
            // builder later does not change an instance already built.
            return new FacilityDataForCertificationPassword(_facilityKey,
                    _systemCode,
                    kind,
                    _certificationFacility.getFacilityName(),
                    _certificationFacility.getRedirectUrl(),
                    _certificationFacility.getUserName(),
                    _certificationFacility.getAlertTitle(),
                    _certificationFacility.getAlertMessage(),
                    _certificationFacility.isRegistered());
        }
    }
}
