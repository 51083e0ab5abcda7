package jp.co.calretec.expert.android.commons.utils.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付関連のユーティリティ
 */
public class DateUtil {

    /**
     *  日付型を指定した日付書式に変換
     *
     * @param date 日付
     * @param format 日付書式
     * @return 変換後の日付書式
     */
    public static String dateToString(Date date, String format) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Formats in the
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
        return sdf.format(date);
    }
}
