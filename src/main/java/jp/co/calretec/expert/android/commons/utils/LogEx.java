package jp.co.calretec.expert.android.commons.utils;

import android.util.Log;

import com.annimon.stream.function.Supplier;

/**
 * Logクラスのラッパークラス
 * 本クラスを使用することでログ出力の有無とタグを単一で制御可能とする
 */
public final class LogEx {

    /**
     * AIOのログ出力Tag(変更されない限り共通利用)<br>
     * 変更を行う場合はむやみに変更しないこと<br>
     * 設定変更を行う場合はapiで行うこと
     */
    private static String sTag = "AIO";

    /**
     * ログ出力モード（trueの場合は出力する、falseの場合は出力しない）<br>
     * 変更を行う場合はむやみに変更しないこと<br>
     * 設定変更を行う場合はapiで行うこと
     */
    private static boolean sIsLogOutput = false;

    /**
     * ログのタグを変更する
     * @param tag タグ名
     */
    public static void changeTag(String tag) {
        // Applies to every later call at every level. The value is not checked, and until this is
        // called the tag is "AIO".
        sTag = tag;
    }

    /**
     * エラーを出力
     * @param message 引数
     */
    @Deprecated
    public static void e(String message) {
        // The String overloads build their message before this check, so any concatenation runs
        // even while output is off.
        if (sIsLogOutput) {
            Log.e(sTag, message);
        }
    }

    /**
     * 例外メッセージを出力
     * @param message 引数
     * @param tr 例外
     */
    @Deprecated
    public static void e(String message, Throwable tr) {
        if (sIsLogOutput) {
            Log.e(sTag, message, tr);
        }
    }

    /**
     * インフォメーションを出力
     * @param message 引数
     */
    @Deprecated
    public static void i(String message) {
        if (sIsLogOutput) {
            Log.i(sTag, message);
        }
    }

    /**
     * デバッグ情報を出力
     * @param message 引数
     */
    @Deprecated
    public static void d(String message) {
        if (sIsLogOutput) {
            Log.d(sTag, message);
        }
    }

    /**
     * 詳細なデバッグ情報を出力
     * @param message 引数
     */
    @Deprecated
    public static void v(String message) {
        if (sIsLogOutput) {
            Log.v(sTag, message);
        }
    }

    /**
     * 警告を出力
     * @param message 引数
     */
    @Deprecated
    public static void w(String message) {
        if (sIsLogOutput) {
            Log.w(sTag, message);
        }
    }

    /**
     * 例外を出力
     * @param message 引数
     * @param tr 例外
     */
    @Deprecated
    public static void w(String message, Throwable tr) {
        if (sIsLogOutput) {
            Log.w(sTag, message , tr);
        }
    }

    /**
     * エラーを出力 (Supplierを使用し、Log有効時のみ文字列組み立てを行う)
     * @param supplier 引数
     */
    public static void e(Supplier<String> supplier) {
        // get() runs only when output is on, so building the message is skipped entirely while
        // off. A null supplier is dereferenced only when on.
        if (sIsLogOutput) {
            Log.e(sTag, supplier.get());
        }
    }

    /**
     * 例外メッセージを出力 (Supplierを使用し、Log有効時のみ文字列組み立てを行う)
     * @param supplier 引数
     * @param tr 例外
     */
    public static void e(Supplier<String> supplier, Throwable tr) {
        if (sIsLogOutput) {
            Log.e(sTag, supplier.get(), tr);
        }
    }

    /**
     * インフォメーションを出力 (Supplierを使用し、Log有効時のみ文字列組み立てを行う)
     * @param supplier 引数
     */
    public static void i(Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.i(sTag, supplier.get());
        }
    }

    /**
     * デバッグ情報を出力 (Supplierを使用し、Log有効時のみ文字列組み立てを行う)
     * @param supplier 引数
     */
    public static void d(Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.d(sTag, supplier.get());
        }
    }

    /**
     * 詳細なデバッグ情報を出力 (Supplierを使用し、Log有効時のみ文字列組み立てを行う)
     * @param supplier 引数
     */
    public static void v(Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.v(sTag, supplier.get());
        }
    }

    /**
     * 警告を出力
     * @param supplier 引数
     */
    public static void w(Supplier<String> supplier) {
        if (sIsLogOutput) {
            Log.w(sTag, supplier.get());
        }
    }

    /**
     * 例外を出力
     * @param supplier 引数
     * @param tr 例外
     */
    public static void w(Supplier<String> supplier, Throwable tr) {
        if (sIsLogOutput) {
            Log.w(sTag, supplier.get() , tr);
        }
    }

    /**
     * Log出力モードの設定(Logを出力する・しないの設定)
     * @param isLogOutput ログ出力モード(trueの場合は出力する、falseの場合は出力しない)
     */
    public static void setMode(boolean isLogOutput){
        // Nothing is logged until this is called with true, because sIsLogOutput starts false. The
        // flag is one plain static shared by every caller and thread.
        sIsLogOutput = isLogOutput;
    }

}
