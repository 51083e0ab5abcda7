/*
 * Holds one diagnosis step: which check it is and its current status, which starts as NO_STARAT.
 * DiagnosisType ties each check to string resources for its display name and help URL, read
 * through getNameId and getHelpUrlId. setStatus updates the status as the check runs. Both enums
 * and the entity are Serializable, so the entity can go into an Intent or Bundle.
 */
package jp.co.valviro.bconnect.architecture.domain.entity;

import java.io.Serializable;

import jp.co.valviro.bconnect.R;

public class DiagnosisEntity implements Serializable {

    /**
     * 状態
     */
    public enum DiagnosisStatus {
        SUCCESS,        // 成功
        FAILER,          // 失敗
        PROGRESS,        // 実行中
        NO_STARAT;        // 未実行
    }

    /**
     * 診断タイプ
     */
    public enum DiagnosisType {
        /**
         * The other five constants pair a name string resource with a help URL string resource;
         * this one passes 0 for both, so both getters return 0 for it.
         */
        GOOGLE_PLAY_SERVICE_SETTING(0, 0),   // Google Play Service設定
        OS_SETTING(R.string.diagnosis_name_os_setting, R.string.url_diagnosis_help_os_setting),   // OS設定
        GET_TOKEN(R.string.diagnosis_name_get_token, R.string.url_diagnosis_help_get_token),   // トークン取得
        CHECK_FACILITY(R.string.diagnosis_name_check_facility, R.string.url_diagnosis_help_check_facility),   // 施設設定チェック
        SEND_TOKEN(R.string.diagnosis_name_send_token, R.string.url_diagnosis_help_send_token),   // トークン送信
        SEND_PUSH(R.string.diagnosis_name_send_push, R.string.url_diagnosis_help_send_push);   // Push到達確認

        private int mDiagnosisNameId;
        private int mHelpUrlId;

        DiagnosisType(int diagnosisNameId, int helpUrlId) {
            mDiagnosisNameId = diagnosisNameId;
            mHelpUrlId = helpUrlId;
        }

        public int getNameId() {
            return mDiagnosisNameId;
        }

        public int getHelpUrlId() {
            return mHelpUrlId;
        }
    }

    /**
     * 診断種類
     */
    private DiagnosisType mType;

    /**
     * 状態
     */
    private DiagnosisStatus mStatus;

    /**
     * コンストラクタ
     */
    public DiagnosisEntity(DiagnosisType type) {
        // Every new entry starts as not yet run, whatever its type.
        mStatus = DiagnosisStatus.NO_STARAT;
        mType = type;
    }

    /**
     * 種類 getter
     *
     * @return mType
     */
    public DiagnosisType getType() {
        return mType;
    }

    /**
     * 状態 getter
     *
     * @return mStatus
     */
    public DiagnosisStatus getStatus() {
        return mStatus;
    }

    /**
     * 状態 setter
     *
     * @param status 状態
     */
    public void setStatus(DiagnosisStatus status) {
        mStatus = status;
    }

}
