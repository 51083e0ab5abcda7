/*
 * Ties each service kind to the two-digit prefix that starts its facility keys, and finds a kind
 * from a key.
 */
package jp.co.valviro.bconnect.network.request.vish;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>VISHシステムサービス種別の定義を保持する。</p>
 * <p>サービス種別IDはfacilityIdブロックの先頭２桁で判断される。<br/>
 * {@link #getByFacilityKey(String)}でfacilityIdから種別IDを取得できる。</p>
 */
public enum VishServiceKind {
    KINDERGARTEN("10"),
    KINDERGARTEN_TEST("15"),
    DRIVING_SCHOOL_D2D("20"),
    DRIVING_SCHOOL_ON_ROUTE("21"),
    DRIVING_SCHOOL_D2D_TEST("25"),
    SWIMMING("30"),
    SWIMMING_TEST("35"),
    KINDERGARTEN_ASSOCIATION("40"),
    EDU("50"),
    EDU_TEST("55"),
    PLAT("60"),
    PLAT_TEST("65"),
    PLAT_DEV("67");

    private String mFacilityKeyPrefix;
    VishServiceKind(final String facilityIdPrefix) {
        this.mFacilityKeyPrefix = facilityIdPrefix;
    }

    public String getFacilityIdPrefix() {
        return this.mFacilityKeyPrefix;
    }

    /**
     * Returns the first kind, in declaration order, whose prefix starts the key; for example
     * "21..." gives DRIVING_SCHOOL_ON_ROUTE. Null or empty keys and keys with no matching prefix
     * give null. All prefixes are distinct two-digit strings, so declaration order does not change
     * the result.
     */
    public static VishServiceKind getByFacilityKey(final String facilityKey) {
        if (StringUtils.isEmpty(facilityKey)) {
            return null;
        }

        for (VishServiceKind serviceKind : values()) {
            if (StringUtils.startsWith(facilityKey, serviceKind.getFacilityIdPrefix())) {
                return serviceKind;
            }
        }

        return null;
    }
}
