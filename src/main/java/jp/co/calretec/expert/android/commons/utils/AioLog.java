/*
 * Forwards tagged messages to android.util.Log, but only while one process-wide static flag is
 * true. The flag starts false, so nothing is logged until setMode(true) is called, and one setMode
 * call switches every method here on or off at once. The Supplier overloads take the message as a
 * callback, so the text is only built when logging is on. info uses the caller's class as the tag
 * instead of a fixed one.
 */
package jp.co.calretec.expert.android.commons.utils;

import android.util.Log;

import com.annimon.stream.function.Supplier;

/**
 * タグ指定付きのLogクラスのラッパークラス
 * LogExと同様に、ログ出力の有無を単一で制御可能とする
 */
public final class AioLog {

    /**
     * ログ出力モード（trueの場合は出力する、falseの場合は出力しない）
     */
    private static boolean sIsLogOutput = false;

    public static void d(String tag, String msg) {
        if (sIsLogOutput) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sIsLogOutput) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sIsLogOutput) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sIsLogOutput) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sIsLogOutput) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sIsLogOutput) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sIsLogOutput) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * 以下、Supplierを使用し、Log有効時のみ文字列組み立てを行う
     */
    public static void d(String tag, Supplier<String> supplier) {
        // The supplier is only called inside the check, so while logging is off a costly message
        // is never built and the supplier is never invoked.
        if (sIsLogOutput) {
            Log.d(tag, supplier.get());
        }
    }

    public static void i(String tag, Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.i(tag, supplier.get());
        }
    }

    public static void v(String tag, Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.v(tag, supplier.get());
        }
    }

    public static void w(String tag, Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.w(tag, supplier.get());
        }
    }

    public static void e(String tag, Supplier<String> supplier, Throwable tr) {
        if (sIsLogOutput) {
            Log.e(tag, supplier.get(), tr);
        }
    }

    /**
     * 呼び出し元のクラス名をタグとしてインフォメーションを出力
     * @param caller 呼び出し元
     * @param supplier 引数
     */
    public static void info(Object caller, Supplier<String> supplier) {
        if (sIsLogOutput) {
            // The tag is the simple name of the caller's runtime class, so a subclass logs under
            // its own name. An anonymous class has an empty simple name. A null caller throws
            // NullPointerException, but only while logging is on.
            Log.i(caller.getClass().getSimpleName(), supplier.get());
        }
    }

    /**
     * Log出力モードの設定(Logを出力する・しないの設定)
     * @param isLogOutput ログ出力モード(trueの場合は出力する、falseの場合は出力しない)
     */
    public static void setMode(boolean isLogOutput) {
        // The flag is static, so it is shared by every caller in the process.
        sIsLogOutput = isLogOutput;
    }
}
