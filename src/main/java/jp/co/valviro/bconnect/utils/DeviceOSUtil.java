/*
 * Reports OS version checks: the two named pre-version checks return false on every device, and
 * only isDeviceApiLevelOrHigher reads the running API level.
 */
package jp.co.valviro.bconnect.utils;

import android.os.Build;

public class DeviceOSUtil
{
    public static boolean isPreMarshmallow() {
        return false;
    }

    public static boolean isPreLollipop() {
        return false;
    }

    /**
     * 動作中のOSのバージョンが引数に与えるOSのバージョンと同じかより高いかどうかを判定する
     * @return 動作中のOSのバージョンが引数に与えるOSのバージョンと同じかより高い場合はtrueを返す
     */
    public static boolean isDeviceApiLevelOrHigher(final int apiLevel) {
        // Example: on API 28, apiLevel 23 gives true and apiLevel 29 gives false.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
