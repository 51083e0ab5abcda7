package jp.co.calretec.expert.android.commons.utils;

import android.os.Build;

/**
 * OS関連のutil
 */
public class OSUtil {

    /**
     * 現在の動作OSバージョンが、少なくとも指定されたバージョンにあるかを判定する共通関数。
     * @param requiredVersionSDK 判定対象のAPI SDK version
     * @return 動作OSバージョンが要件値未満の場合、FALSE
     */
    public static boolean isDeviceApiLevelOrHigher(int requiredVersionSDK) {
        // Inclusive: an SDK_INT equal to the requirement counts as met.
        return Build.VERSION.SDK_INT >= requiredVersionSDK;
    }

    /**
     * 現在、動作しているOS は、Lollipop よりも前のバージョンか？
     * @return 常にfalse
     */
    public static boolean isPreLollipop() {
        // Constant false, so callers' pre-Lollipop branches never run.
        return false;
    }

}
