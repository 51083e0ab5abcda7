/*
 * Creates Calendar objects for the current instant in Japan time, whatever the device's default
 * zone.
 */
package jp.co.calretec.expert.android.commons.utils.date;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * JSTのCalendarを生成するクラス<br>
 */
public class CalendarJp {
    /** 日本のタイムゾーンID (JST) */
    public static final String TIMEZONE_JAPAN = "Asia/Tokyo";

    /**
     * JSTの現在時間を返す.<br>
     * <p>JSTのタイムゾーン設定と日本ロケールを設定したCalendarを返す</p>
     * @return 現在時刻
     */
    public static Calendar getInstance() {
        // The zone decides which day and hour the fields report for an instant.
        return Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_JAPAN),
                Locale.JAPAN);
    }
}
