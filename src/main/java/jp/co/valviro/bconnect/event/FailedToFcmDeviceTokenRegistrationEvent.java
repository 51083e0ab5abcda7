/*
 * Event raised when a facility was registered or migrated but sending the device token failed;
 * getMessageResId picks the matching user message string, and the no-argument constructor selects
 * the registration message.
 */
package jp.co.valviro.bconnect.event;

import jp.co.valviro.bconnect.R;

/**
 * 施設登録後、デバイストークンの送信登録が成功しなかった場合にイベントを発火させるための
 * イベントクラスです。
 *
 */
public class FailedToFcmDeviceTokenRegistrationEvent {
    private boolean mIsSourceMigration;

    public FailedToFcmDeviceTokenRegistrationEvent() {
        mIsSourceMigration = false;
    }

    public FailedToFcmDeviceTokenRegistrationEvent(boolean isSourceMigration) {
        mIsSourceMigration = isSourceMigration;
    }

    public int getMessageResId() {
        if (mIsSourceMigration) {
            return R.string.succeeded_migration_facility_but_failed_token_registration_msg;
        }
        return R.string.succeeded_register_facility_but_failed_token_registration_msg;
    }
}
