package jp.co.calretec.expert.android.commons.utils.date;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.calretec.expert.android.commons.utils.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Date関連のユーティリティ
 */
public class AioDateUtils {

    /** YYYYMMDDHHMMフォーマット */
    private static final String YYYY_MM_DD_HH_MM = "yyyyMMddHHmm";

    /** YYYYMMDDフォーマット */
    private static final String YYYY_MM_DD = "yyyyMMdd";

    /** GMT -> JSTの時差(9時間)のミリ秒 */
    public static final long GMT_TO_JST_ADJUST_HOURS = TimeUnit.HOURS.toMillis(9L);

    /** 時刻パターン(HH:mm:ss+09:00) */
    private static final Pattern TIME_NO_T_PATTERN
            = Pattern.compile("^[0-2][0-9]:[0-5][0-9]:[0-5][0-9]\\+09:00$");

    /** 日時パターン(yyyy-MM-ddTHH:mm:ss+09:00) */
    private static final Pattern DATETIME_PATTERN =
            Pattern.compile("\\d{4}-[0-1][0-9]-[0-3][0-9]T[0-2][0-9]:[0-5][0-9]:[0-5][0-9]\\+09:00$");

    /** 日付パターン(yyyy-MM-dd) */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-[0-1][0-9]-[0-3][0-9]$");

    /** 1 minute in millis */
    private static final long MINUTE_IN_MILLIS = DateUtils.MILLIS_PER_MINUTE;

    /**
     * Calendar型からYYYYMMDDHHMM型(12桁)の日付形式への変換
     * <p>Calendar型のカレンダーデータをYYYYMMDDHHMM型(12桁)の日付形式にフォーマットする</p>
     * @param calendar カレンダーデータ
     * @return 変換結果
     */
    public static String getYYYYMMDDHHMM(Calendar calendar) {
        // Goes through millis, so this formats in the device's default time zone.
        // getYYYYMMDD(Calendar) uses the calendar's own zone instead.
        return getYYYYMMDDHHMM(calendar.getTimeInMillis());
    }

    /**
     * ミリ秒の日時をYYYYMMDDHHMM型の (12桁)の日付形式にフォーマットする
     * @param dateTime 日時(ミリ秒)
     * @return 変換結果
     */
    public static String getYYYYMMDDHHMM(long dateTime) {
        // DateFormatUtils.format(long, String) uses the default time zone and locale.
        return DateFormatUtils.format(dateTime, YYYY_MM_DD_HH_MM);
    }

    /**
     * Calendar型からYYYYMMDD型(8桁)の日付形式への変換
     * <p>Calendar型のカレンダーデータをYYYYMMDD型(8桁)の日付形式にフォーマットする</p>
     * @param calendar カレンダーデータ
     * @return 変換結果
     */
    public static String getYYYYMMDD(Calendar calendar) {
        return DateFormatUtils.format(calendar, YYYY_MM_DD);
    }

    /**
     * ミリ秒の日時をYYYYMMDD型の (8桁)の日付形式にフォーマットして返す
     * @param dateTime 日時(ミリ秒)
     * @return 変換結果
     */
    public static String getYYYYMMDD(long dateTime) {
        return DateFormatUtils.format(dateTime,YYYY_MM_DD);
    }

    /**
     * 文字列引数の日付からYYYYMMDD型の (8桁)の部分を切り出して返す
     * @param arg yyyyMMddhhmm形式の文字列(12桁)
     * @return 変換結果
     * @throws IllegalArgumentException 仕様外のフォーマットの場合
     */
    public static String getYYYYMMDD(String arg) throws IllegalArgumentException {
        // Only the length is checked, so any 12 characters pass. Null has length 0 and throws.
        if(StringUtils.length(arg) != 12){
            throw new IllegalArgumentException("引数がyyyyMMddhhmmの形式ではありません。 arg=" + arg);
        }
        return StringUtils.substring(arg,0 ,8 );
    }

    /**
     * Calendar型から時間情報を取得し、HHmmの形式 (4桁)の文字列を返す
     * @param calendar カレンダーデータ
     * @return HHmmの形式 (4桁)の文字列
     */
    public static String getHHMM(Calendar calendar) {
        return DateFormatUtils.format(calendar,"HHmm");
    }

    /**
     * Date型から時間情報を取得し、HHmmの形式 (4桁)の文字列を返す
     * @param date カレンダーデータ
     * @return HHmmの形式 (4桁)の文字列
     */
    public static String getHHMM(Date date) {
        return DateFormatUtils.format(date,"HHmm");
    }

    /**
     * ミリ秒の日時から時間情報を取得し、HHmmの形式 (4桁)の文字列を返す
     * @param dateTime 日時(ミリ秒)
     * @return HHmmの形式 (4桁)の文字列
     */
    public static String getHHMM(long dateTime) {
        return DateFormatUtils.format(dateTime,"HHmm");
    }

    /**
     * 引数の日付情報をCalendar型の日付に変換して返す
     * @param arg yyyyMMddHHmm形式(12桁) または yyyyMMdd形式(8桁)
     * @return 変換結果、変換失敗の場合はnull
     */
    public static Calendar toCalendar(String arg) {

        String pattern;

        // Dispatch is by length only. Null has length 0 and yields null.
        if(StringUtils.length(arg) == 8){
            pattern = AioDateUtils.YYYY_MM_DD;
        }else if(StringUtils.length(arg) == 12){
            pattern = AioDateUtils.YYYY_MM_DD_HH_MM;
        }else{
            return null;
        }

        try {
            // parseDate reads the text in the default time zone. setTime keeps that instant, so
            // the JST calendar shows the same wall time only on a device set to JST.
            Date date = DateUtils.parseDate(arg, pattern);
            Calendar calendar = CalendarJp.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            LogEx.e("Error",e);
        }
        return null;
    }

    /**
     * 文字列引数の日付同士の差を算出し、ミリ秒で返却する。
     * @param startDatetime yyyyMMddHHmm形式
     * @param endDatetime yyyyMMddHHmm形式
     * @return 差(ミリ秒)
     */
    public static  long getInterval(String startDatetime,String endDatetime){
        // An argument toCalendar cannot parse becomes null, and the Calendar overload then throws
        // NullPointerException. The result is end minus start.
        return getInterval(toCalendar(startDatetime), toCalendar(endDatetime));
    }

    /**
     * Calendar型引数の日付同士の差を算出し、ミリ秒で返却する。
     * @param startDatetime 起点日時
     * @param endDatetime 終点日時
     * @return 差(ミリ秒)
     */
    public static long getInterval(Calendar startDatetime, Calendar endDatetime) {
        return getInterval(startDatetime.getTime().getTime(),endDatetime.getTime().getTime());
    }

    /**
     * 引数の文字列をDate値に変換して返す。
     * @param isoDatetimeStr ISO 8601形式
     * @return 変換結果
     */
    public static Date convertDatetimeIsoStrToDate(String isoDatetimeStr){

        String pattern;

        // Only a +09:00 offset matches. DATETIME and DATE patterns lack ^, so find() also accepts
        // leading text, while the time pattern is anchored at both ends. Null input throws from
        // matcher().
        if(DATETIME_PATTERN.matcher(isoDatetimeStr).find()){
            //yyyy-MM-ddThh:mm:ss+09:00 yyyy-MM-dd"T"HH:mm:ssZ
            pattern = DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern();
        }else if(TIME_NO_T_PATTERN.matcher(isoDatetimeStr).find()){
            //"hh:mm:ss+09:00 HH:mm:ssZ
            pattern = DateFormatUtils.ISO_TIME_NO_T_TIME_ZONE_FORMAT.getPattern();
        }else if(DATE_PATTERN.matcher(isoDatetimeStr).find()){
            pattern = DateFormatUtils.ISO_DATE_FORMAT.getPattern();
        }else{
            throw new IllegalArgumentException("argument not date or time format ? argument=" + isoDatetimeStr);
        }

        // Can still return null, because toDate logs a ParseException and returns null instead of
        // throwing.
        return toDate(isoDatetimeStr,pattern);
    }

    /**
     * 文字列引数の日付をDate型に変換して返す
     * @param date date str
     * @param f format string
     * @return Dateインスタンス、変換できない場合はnull
     */
    private static Date toDate(String date,String pattern) {
        try {
            return DateUtils.parseDate(date, pattern);
        } catch (ParseException e) {
            LogEx.e("Error",e);
            return null;
        }
    }

    /**
     * 文字列フォーマットの日付形式を任意の形式にフォーマットする
     * @param format format
     * @param date date str(yyyyMMdd)
     * @param time time str(HHmm)
     * @return format結果、変換できない場合はnull
     */
    public static String toFormattedDateStr(String format, String date, String time) {
        // date and time should be 8 and 4 characters, so toCalendar sees the 12-character form.
        String dateTime = date + time;
        return toFormattedDateStr(format,dateTime);
    }

    /**
     * 文字列フォーマットの日付形式を任意の形式にフォーマットする
     * @param format format
     * @param dateTime date str(yyyyMMddHHmm)
     * @return format結果、変換できない場合はnull
     */
    public static String toFormattedDateStr(String format, String dateTime) {
        // toCalendar gives null for any length other than 8 or 12 or for unparsable text, and
        // then null is returned.
        Calendar cal = toCalendar(dateTime);
        return cal == null ? null : DateFormatUtils.format(cal,format);
    }

    /**
     *
     * 指定した日時2つの間の経過日数を返す
     * @param from 日時1(ミリ秒)
     * @param to 日時2(ミリ秒)
     * @return 経過日数(日時1-日時2)
     */
    public static int getDaysGap(long from, long to) {
        // Adding 9 hours moves the day boundary to JST midnight before whole days are counted.
        // Example: 00:30 JST and 23:30 JST on the previous day are one hour apart yet give 1.
        long fromDays = TimeUnit.MILLISECONDS.toDays(from + GMT_TO_JST_ADJUST_HOURS);
        long toDays = TimeUnit.MILLISECONDS.toDays(to + GMT_TO_JST_ADJUST_HOURS);

        return (int) (fromDays - toDays);
    }

    /**
     * 指定した日時2つの間の経過分を返す
     * @param from 日時1
     * @param to 日時2
     * @return 経過分(日時1-日時2)
     */
    public static long getGap(Date from, Date to) {
        // Integer division truncates toward zero: 119 999 ms gives 1 and -90 000 ms gives -1.
        return (from.getTime() - to.getTime()) / 1000 / 60;
    }

    /**
     * ミリ秒の時間を"時間, 分, 秒, ミリ秒"の形式の文字列に変換する
     * @param time ミリ秒の時間
     * @return 変換結果文字列
     */
    @Deprecated
    public static String convertTimeInMillisToReadableFormat(long time) {

        // Example: 3 723 004 ms gives 1 hour, 2 min, 3 s, 4 ms. Hours are not capped at 24.
        long hours = TimeUnit.MILLISECONDS.toHours(time);
        time -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);
        time -= TimeUnit.SECONDS.toMillis(seconds);

        return String.format("%d時間, %d分, %d秒, %dミリ秒",hours,minutes,seconds,time);
    }

    /**
     * ミリ秒の日時を yyyy/MM/dd HH:mm の形式の文字列に変換する
     * @param time 日時(ミリ秒)
     * @return 変換結果文字列
     */
    @Deprecated
    public static String convertDatetimeInMillisToReadableFormat(long time) {
        return DateFormatUtils.format(time, "yyyy/MM/dd HH:mm");
    }

    /**
     * 年月日(yyyymmdd)にHHmm形式の時刻を付けてCalendar型の日付に変換して返す<br/>
     * @param date yyyyMMdd
     * @param time HHmm
     * @return 結果
     * @throws IllegalArgumentException 引数が不正な場合
     */
    public static Calendar getCalendar(String date, String time)
            throws IllegalArgumentException {

        // A null part is concatenated as the text "null", which then fails the pattern check with
        // IllegalArgumentException.
        return getCalendar(date + time);
    }

    /**
     * 日付の文字列をもとにCalendar型の日付に変換して返す<br/>
     * <p>引数の文字列に関して、必ず以下いずれかの形式になっていることを前提とする</p>
     * <ul>
     *     <li>yyyymmdd</li>
     *     <li>yyyymmddhhmm</li>
     * </ul>
     * @param arg yyyymmdd or yyyymmddhhmm形式
     * @return calendar型の日時、引数が空の場合はNull
     * @throws IllegalArgumentException 不正な引数の場合
     */
    public static Calendar getCalendar(String arg)
            throws IllegalArgumentException{

        if(StringUtils.isEmpty(arg)) return null;

        // Both patterns require a leading 2, so only years 2000 to 2999 pass. matches() needs the
        // whole string to fit.
        Pattern longPattern = Pattern.compile("^2[0-9]{11}$");
        Pattern shortPattern = Pattern.compile("^2[0-9]{7}$");

        String year,month,day,hour,minute;
        if(longPattern.matcher(arg).matches()){
            year = arg.substring(0,4);
            month = arg.substring(4,6);
            day = arg.substring(6,8);
            hour = arg.substring(8,10);
            minute = arg.substring(10,12);
        }else if(shortPattern.matcher(arg).matches()){
            year = arg.substring(0,4);
            month = arg.substring(4,6);
            day = arg.substring(6,8);
            hour = "0";
            minute = "0";
        }else {
            throw new IllegalArgumentException("引数が日付の文字列として不正です。");
        }

        // Starts from the current JST time, and every field down to milliseconds is overwritten.
        // Calendar is lenient by default, so out-of-range values roll over: "20241301" becomes
        // January 1, 2025.
        Calendar cal = CalendarJp.getInstance();
        cal.set(Calendar.YEAR , NumberUtils.toInt(year));
        cal.set(Calendar.MONTH, NumberUtils.toInt(month) - 1);
        cal.set(Calendar.DATE, NumberUtils.toInt(day));
        cal.set(Calendar.HOUR_OF_DAY , NumberUtils.toInt(hour));
        cal.set(Calendar.MINUTE , NumberUtils.toInt(minute));
        cal.set(Calendar.SECOND , 0);
        cal.set(Calendar.MILLISECOND , 0);

        return cal;
    }

    /**
     * 現在日時をyyyyMMddHHmmssSSS形式で返す
     * @return yyyyMMddHHmmssSSS形式の現在日時
     */
    public static String getDetailDatetime(){
        Calendar cal = CalendarJp.getInstance();
        // Seconds and milliseconds are zero-padded to 2 and 3 digits, e.g. "202401011230" + "05" +
        // "007", 17 characters. The first 12 come from getYYYYMMDDHHMM, which formats in the
        // default zone.
        return String.format("%s%02d%03d" ,getYYYYMMDDHHMM(cal),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));
    }

    /**
     * 整数型の分数情報を以下フォーマット文字列に変換する
     * (例.680分 => 11時間20分、0分 => 0分 )
     *
     * @param context コンテキスト
     * @param minutes 分数（Integer型）
     * @return フォーマットされた分数文字列
     */
    public static String convertFormattedMinutes(Context context, int minutes) {
        // Example: 680 gives 11 hours 20 min, and 60 gives only the hour part. Negative input
        // makes both parts negative, nothing is appended, and the result is empty.
        if (minutes == 0) {
            return String.format("0%s", context.getString(R.string.cword_minute));
        }

        int hour = minutes / 60;
        int min = minutes % 60;
        StringBuilder sb = new StringBuilder();

        // 時間文字列生成
        if (hour > 0) {
            sb.append(hour);
            sb.append(context.getString(R.string.cword_hour));
        }
        // 分文字列生成
        if (min > 0) {
            sb.append(min);
            sb.append(context.getString(R.string.cword_minute));
        }
        return sb.toString();
    }
    /**
     * yyyymmdd形式の日付の文字列をミリ秒の値に変換して返す
     * @param s yyyyMMdd
     * @return ミリ秒の値、変換失敗の場合は0
     */
    public static long toMillis(String s) {
        try {
            // Parsed in the default time zone. On failure 0 is returned, which is the same value
            // as the epoch itself.
            return DateUtils.parseDate(s,AioDateUtils.YYYY_MM_DD).getTime();
        } catch (ParseException e) {
            LogEx.e("Error",e);
        }
        return 0;
    }

    /**
     * 年月日が同じかどうかを調べる
     * @param c1 c1
     * @param c2 c2
     * @return true or false
     */
    public static boolean isSameDate(Calendar c1, Calendar c2){
        // Fields are read in each calendar's own time zone, so two calendars holding the same
        // instant in different zones can compare unequal.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }


    /**
     * 年月日時分が同じかどうかを調べる
     * @param c1 c1
     * @param c2 c2
     * @return true or false
     */
    public static boolean isSameDatetime(Calendar c1, Calendar c2){
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DATE) == c2.get(Calendar.DATE)
                && c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
                && c1.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE);
    }

    /**
     * 時間を フォーマットする　( ms => d日h時間m分s秒sssミリ秒 )
     * @param ms ミリ秒の時間
     * @return 整形後の文字列
     */
    @Deprecated
    public static String formatTime(long ms){
        //1000 * 60 * 60 * 24
        long days = ms / TimeUnit.DAYS.toMillis(1);
        // Example: 90 061 001 ms gives 1日1時間1分1秒1ミリ秒. Each later unit works on the remainder of
        // the one before.
        long rest = ms - days * TimeUnit.DAYS.toMillis(1);

        //60 * 60 * 1000
        long hours = rest / TimeUnit.HOURS.toMillis(1);

        //rest % ( 60 * 60 * 1000)
        rest -= hours * TimeUnit.HOURS.toMillis(1);

        //60 * 1000
        long min = rest  / TimeUnit.MINUTES.toMillis(1);

        //rest % ( 60 * 1000 )
        rest -= min * TimeUnit.MINUTES.toMillis(1);

        long sec = rest  / TimeUnit.SECONDS.toMillis(1);

        //rest % (1000)
        rest -= sec * TimeUnit.SECONDS.toMillis(1);

        return String.format("%s日%s時間%s分%s秒%sミリ秒",days,hours,min,sec,rest);
    }

    /**
     * n2 が chkTime 以上、 n1 以下か
     * <p>
     * すべてミリ秒の日時で動作し、秒以下は切り捨てる
     * </p>
     * @param chkTime 比較対象（下限・ミリ秒）
     * @param n1 比較対象（上限・ミリ秒）
     * @param n2 判定対象のtime（ミリ秒）
     * @return true:範囲内 false:範囲外
     */
    public static boolean isBetween(long chkTime, long n1, long n2) {

        //秒以下切り捨て
        chkTime = trimmingSeconds(chkTime);
        n1 = trimmingSeconds(n1);
        n2 = trimmingSeconds(n2);

        // Argument order is lower bound, upper bound, then the value tested. Both ends are
        // inclusive after truncation, so 10:00:59 is within a range ending at 10:00.
        return chkTime <= n2 && n2  <= n1;
    }

    /**
     * 秒以下を切り捨て
     * @param src 変換対象
     * @return 変換後
     */
    public static long trimmingSeconds(long src){
        // Integer division drops the remainder: 125 000 becomes 120 000. Negative values move
        // toward zero, that is, to a later minute.
        return src / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS;
    }

    /**
     * ミリ秒を日数、時間、分、秒、ミリ秒に変換し
     * 0の単位を省略しながら指定言語でフォーマッティングする
     * <p>0ミリ秒の場合のみ、0秒表示</p>
     * @param ms 変換対象の値（ミリ秒）
     * @return 変換結果の文字列
     */
    public static String toRequiredTimeOfFriendlyFormat(Context context, long ms){

        // Each step splits the previous remainder. Example: 94 500 000 ms gives 1 day, 2 hours, 15
        // min and no seconds.
        long[] dayValues = calcValueAndFractionFromMilliSeconds(ms, TimeUnit.DAYS);
        long[] hourValues = calcValueAndFractionFromMilliSeconds(dayValues[1], TimeUnit.HOURS);
        long[] minuteValues = calcValueAndFractionFromMilliSeconds(hourValues[1], TimeUnit.MINUTES);
        long[] secondValues = calcValueAndFractionFromMilliSeconds(minuteValues[1], TimeUnit.SECONDS);

        StringBuilder sb = new StringBuilder();
        // Only exactly 0 shows as 0 seconds. A negative input leaves no part above zero yet not
        // all zero, so an empty string is returned.
        if(dayValues[0] == 0
                && hourValues[0] == 0
                && minuteValues[0] == 0
                && secondValues[0] == 0
                && secondValues[1] == 0){
            //すべて0の場合は0秒として表示する
            return String.format("0%s", context.getString(R.string.cword_second));
        }else{
            //X日
            if(dayValues[0] > 0)sb.append(dayValues[0])
                        .append(context.getString(R.string.cword_day));

            //X時間
            if(hourValues[0] > 0)sb.append(hourValues[0])
                        .append(context.getString(R.string.cword_hour));

            //X分
            if(minuteValues[0] > 0)sb.append(minuteValues[0])
                        .append(context.getString(R.string.cword_minute));

            //X秒
            if(secondValues[0] > 0)sb.append(secondValues[0])
                        .append(context.getString(R.string.cword_second));

            //X ミリ秒
            if(secondValues[1] > 0)sb.append(secondValues[1])
                        .append(context.getString(R.string.cword_millisecond));
        }

        return sb.toString();
    }

    /**
     * ミリ秒を時間単位の値と端数に分ける
     * 例.94500000ms を日単位で分ける場合、{1, 9000000} を返す
     * @param ms 変換するミリ秒
     * @param timeUnit 変換対象のTIME UNIT
     * @return {値, 端数(ミリ秒)}
     */
    private static long[] calcValueAndFractionFromMilliSeconds(long ms, TimeUnit timeUnit) {
        long t = timeUnit.toMillis(1);
        long value = ms / t;
        // The remainder keeps the sign of ms, since Java division truncates toward zero.
        return new long[]{ value, ms - t * value };
    }

    /**
     * 経過ミリ秒を計算して返す<br>
     * 両引数に大小関係がある必要なし
     * @param date1 日時1(ミリ秒)
     * @param date2 日時2(ミリ秒)
     * @return 経過ミリ秒（日時2-日時1)
     */
    public static long getInterval(long date1, long date2) {
        // Positive when date2 is later. The String and Calendar overloads pass start as date1 and
        // end as date2.
        return date2 - date1;
    }
}
