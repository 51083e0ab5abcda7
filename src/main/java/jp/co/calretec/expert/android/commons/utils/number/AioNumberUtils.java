/*
 * Formats double values as strings with all fraction digits removed by rounding, either as
 * Japanese currency or as a grouped plain number.
 */
package jp.co.calretec.expert.android.commons.utils.number;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 数字のUtility
 */

public class AioNumberUtils
{

  /** 与えられたdoubleの値を通貨表現に整形する。
   * @param target 整形対象のdouble値
   * */
  public static String applyMoneyFormat(double target)
  {
    NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.JAPAN);
    // NumberFormat rounds half-even by default, so 1234.6 gives a yen-prefixed "1,235" while
    // 1234.5 gives "1,234".
    fmt.setMaximumFractionDigits(0);
    return fmt.format(target);
  }

  /** 与えられたdoubleの値を数字表現に整形する。少数は丸める
   * @param target 整形対象のdouble値
   * */
  public static String applyCommaSeparatedIntegerFormat(double target)
  {
    // Uses the device's default locale, so grouping and decimal symbols vary with the device
    // settings.
    NumberFormat fmt = NumberFormat.getNumberInstance();
    fmt.setMaximumFractionDigits(0);
    return fmt.format(target);
  }


}
