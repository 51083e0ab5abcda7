/*
 * Fixed set of test facilities, each bundling a display name, login URL, facility key, system code
 * and user name. getFacilityDataContainer turns one constant into a
 * FacilityDataForCertificationPassword by filling a CertificationFacility with the name, URL and
 * user name and passing the facility key and system code straight to the builder.
 */
package jp.co.valviro.bconnect.debug_tools;

import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;

@SuppressWarnings("PMD")
public enum DebugFacilityData {
    /**
     * テスト施設1
     */
    KINDERGARTEN("バスキャッチ幼稚園",
            "",
            "",
            "",
            ""),

    /**
     * テスト施設2
     */
    SWIMMING("バスキャッチスポーツ",
            "",
            "",
            "",
            ""),

    /**
     * テスト施設3
     */
    DRIVING_SCHOOL_D2D("バスキャッチ自動車学校(D2D)",
            "",
            "",
            "",
            ""),

    /**
     * テスト施設4
     */
    DRIVING_SCHOOL_ON_ROUTE("バスキャッチ自動車学校(ルート巡回)",
            "",
            "",
            "",
            ""),

    /**
     * テスト施設5
     */
    EDU("バスキャッチ小学校",
            "",
            "",
            "",
            ""),

    ;

    /**
     * Differs from Enum.name(), which returns the constant identifier such as KINDERGARTEN rather
     * than this display string.
     */
    private String name;
    private String loginUrl;
    private String facilityKey;
    private String systemCode;
    private String userName;

    DebugFacilityData(String name, String loginUrl, String facilityKey, String systemCode, String userName) {
        this.name = name;
        this.loginUrl = loginUrl;
        this.facilityKey = facilityKey;
        this.systemCode = systemCode;
        this.userName = userName;
    }

    /**
     * Builds a new CertificationFacility on every call, so a caller can change it without
     * affecting the enum or other callers. The registration flag is forced to 0, which
     * isRegistered reports as false, and the system code goes only to the builder, never onto the
     * facility object.
     */
    public static FacilityDataForCertificationPassword getFacilityDataContainer(DebugFacilityData type) {
        CertificationFacility facility = new CertificationFacility();
        facility.setFacilityName(type.name);
        facility.setRedirectUrl(type.loginUrl);
        facility.setUserName(type.userName);
        facility.setIsRegistered(0);

        return new FacilityDataForCertificationPassword.Builder()
                .setFacilityKey(type.facilityKey)
                .setSystemCode(type.systemCode)
                .setCertificationFacility(facility)
                .build();
    }

    public String getName() {
        return name;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getFacilityKey() {
        return facilityKey;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getUserName() {
        return userName;
    }

}
