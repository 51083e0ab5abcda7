/*
 * Decides whether a Calendar's date is a Japanese public holiday. Three rule sets check the date's
 * own fields: fixed month-day dates, nth Mondays of a month, and an equinox formula, which
 * isHolidayOnCurrentDate joins. isHoliday adds a day between two holidays, and a substitute day
 * found by walking back through a run of holidays to a Sunday. isHolidayOrSunday adds every
 * Sunday.
 */
package jp.co.calretec.expert.android.commons.utils.date;

import java.util.Calendar;

/**
 * 祝日判定のユーティリティ
 */
public class HolidayUtils {

    /**
     * 日付(月日)をベースにした祝日か
     * @param cal カレンダ
     * @return TRUEなら祝日
     */
    private static boolean isHolidayDateBase(Calendar cal) {
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        // 祝日のチェック(固定)
        //元日
        if (currentMonth == Calendar.JANUARY  && currentDay == 1) {
            return true;
        }
        //建国記念日
        if (currentMonth == Calendar.FEBRUARY && currentDay == 11) {
            return true;
        }
        //昭和の日
        if (currentMonth == Calendar.APRIL && currentDay == 29) {
            return true;
        }
        //憲法記念日
        if (currentMonth == Calendar.MAY && currentDay == 3) {
            return true;
        }
        //みどりの日
        if (currentMonth == Calendar.MAY && currentDay == 4) {
            return true;
        }
        //こどもの日
        if (currentMonth == Calendar.MAY && currentDay == 5) {
            return true;
        }
        //山の日
        if (currentMonth == Calendar.AUGUST && currentDay == 11) {
            return true;
        }
        //文化の日
        if (currentMonth == Calendar.NOVEMBER && currentDay == 3) {
            return true;
        }
        //勤労感謝の日
        if (currentMonth == Calendar.NOVEMBER && currentDay == 23) {
            return true;
        }
        // 天皇誕生日 (2018年までは12月23日、2020年からは2月23日)
        int currentYear = cal.get(Calendar.YEAR);
        if (currentYear <= 2018 && currentMonth == Calendar.DECEMBER && currentDay == 23) {
            return true;
        }
        if (currentYear >= 2020 && currentMonth == Calendar.FEBRUARY && currentDay == 23) {
            return true;
        }
        return false;
    }

    /**
     * 週をベースにした祝日
     * @param cal カレンダ
     * @return TRUEなら祝日
     */
    private static boolean isHolidayWeekBase(Calendar cal) {
        int currentMonth = cal.get(Calendar.MONTH);
        // DAY_OF_WEEK_IN_MONTH counts seven-day blocks from the 1st, so days 8 to 14 give 2, and a
        // Monday there is the second Monday.
        int weekOfMonth = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // 成人の日 (1月 の 第2月曜日)
        if (currentMonth == Calendar.JANUARY  && weekOfMonth == 2 && dayOfWeek == Calendar.MONDAY) {
            return true;
        }
        // 海の日 (7月 の 第3月曜日)
        if (currentMonth == Calendar.JULY && weekOfMonth == 3 && dayOfWeek == Calendar.MONDAY ) {
            return true;
        }

        // 敬老の日 (9月 の 第3月曜日)
        if (currentMonth == Calendar.SEPTEMBER && weekOfMonth == 3 && dayOfWeek == Calendar.MONDAY ) {
            return true;
        }

        // 体育の日 スポーツの日 (10月 の 第2月曜日)
        if (currentMonth == Calendar.OCTOBER && weekOfMonth == 2 && dayOfWeek == Calendar.MONDAY ) {
            return true;
        }
        return false;
    }

    /**
     * 年により日付が変わる祝日の判定
     * @param cal カレンダ
     * @return TRUEなら祝日
     */
    private static boolean isHolidayIrregular(Calendar cal) {

        int year = cal.get(Calendar.YEAR);
        // 春分の日
        if (cal.get(Calendar.MONTH) == Calendar.MARCH) {
            // year / 4 is integer division. For 2024: 0.24242*2024 = 490.658, minus 506, plus
            // 35.84 gives 20.498, which the cast cuts to March 20.
            int target = (int) (0.24242 * year - year / 4 + 35.84);
            if (cal.get(Calendar.DAY_OF_MONTH) == target) {
                return true;
            }
        }

        // 秋分の日
        if (cal.get(Calendar.MONTH) == Calendar.SEPTEMBER) {
            // Same form: 2015 gives 487.711 - 503 + 39.01 = 23.72, so September 23.
            int target = (int) (0.24204 * year - year / 4 + 39.01);
            if (cal.get(Calendar.DAY_OF_MONTH) == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当日の祝日判定
     * @param cal カレンダ
     * @return TRUEなら祝日
     */
    private static boolean isHolidayOnCurrentDate(Calendar cal) {
        // Stops at the first rule that matches; the order does not change the result.
        return isHolidayDateBase(cal) || isHolidayWeekBase(cal) || isHolidayIrregular(cal);
    }

    /**
     * 祝日判定処理の実装
     * @param cal カレンダ
     * @return TRUEなら祝日
     */
    public static boolean isHoliday(Calendar cal) {

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // 当日そのものが祝日か
        if (isHolidayOnCurrentDate(cal)) {
            return true;
        }

        // A Sunday counts only when it matches a rule itself, never as a substitute or in-between
        // day.
        if (dayOfWeek != Calendar.SUNDAY) {
            // 前日が祝日の場合、翌日も祝日なら祝日に挟まれた休日、
            // 前日から遡って続く祝日に日曜日が含まれていれば振替休日とする

            Calendar beforeCal = CalendarJp.getInstance();
            // Only the instant is copied. The copy reads Japan time, so its fields can differ from
            // cal's when cal uses another zone.
            beforeCal.setTimeInMillis(cal.getTimeInMillis());
            beforeCal.add(Calendar.DATE, -1);
            if (isHolidayOnCurrentDate(beforeCal)) {
                Calendar afterCal = CalendarJp.getInstance();
                afterCal.setTimeInMillis(cal.getTimeInMillis());
                afterCal.add(Calendar.DATE, 1);
                // In-between day: 2015-09-22 sits between the third Monday of September (the 21st)
                // and the equinox (the 23rd).
                if (isHolidayOnCurrentDate(afterCal)) {
                    return true;
                }
                // The day right after a Sunday that is a holiday is its substitute.
                if (beforeCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    return true;
                } else {
                    // Walks back while the days are still holidays. For 2020-05-06, the 5th and
                    // the 4th are holidays and the 3rd is a Sunday holiday, so the result is true.
                    // The walk ends at the first day that is not a holiday.
                    do {
                        if (beforeCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            return true;
                        }
                        beforeCal.add(Calendar.DATE, -1);
                    } while (isHolidayOnCurrentDate(beforeCal));
                }
            }
        }
        return false;

    }

    /**
     * 指定日付が日曜日または祝日か
     * @param cal 日付
     * @return true:日曜日orHoliday false:それ以外
     */
    public static boolean isHolidayOrSunday(Calendar cal) {
        // Sundays return true before isHoliday runs.
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || isHoliday(cal);
    }
}
