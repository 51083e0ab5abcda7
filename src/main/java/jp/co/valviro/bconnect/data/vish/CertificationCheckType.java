/*
 * Gson-mapped response that adds one integer, read from facility_type_id, to the common
 * VishResponse fields; the two constants name the values this type defines for it, 0 when a system
 * use code must be entered and 1 when it need not be.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

/**
 * ID連携機能 施設のログイン必要無無確認APIレスポンス
 *
 *
 */
@SuppressWarnings("PMD")
public class CertificationCheckType extends VishResponse {
    private static final long serialVersionUID = 3745808239920992214L;
    /**
     * システム利用番号入力要
     */
    public static final int NEED_SYSTEM_USE_CODE_INPUT = 0;

    /**
     * システム利用番号入力無し
     */
    public static final int NOT_NEED_SYSTEM_USE_CODE_INPUT = 1;

    @SerializedName("facility_type_id")
    private int mFacilityTypeId;


    public int getFacilityTypeId() {
        return mFacilityTypeId;
    }

    public void setFacilityTypeId(int facilityTypeId) {
        mFacilityTypeId = facilityTypeId;
    }

}
