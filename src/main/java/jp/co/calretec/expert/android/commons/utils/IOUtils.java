/*
 * Closes a Closeable without letting an IOException reach the caller; failures are only logged.
 */
package jp.co.calretec.expert.android.commons.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 入出力のユーティリティ
 */
public final class IOUtils {

    /**
     * 例外を出さずにクローズする（nullは何もしない）
     * @param closeable クローズ対象
     */
    public static void safetyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Only IOException is caught and logged through LogEx; a RuntimeException thrown by
            // close still reaches the caller.
            LogEx.w("close failed.", e);
        }
    }
}
