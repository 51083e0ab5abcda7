/*
 * Supplies a shared instance that computes a Date a given number of seconds after the current
 * time.
 */
package jp.co.valviro.bconnect.utils;

import java.util.Calendar;
import java.util.Date;

public class Config
{
	private static final Config sInstance = new Config();

	public static Config getInstance()
	{
		return sInstance;
	}

	/**
	 * @param seconds 加算する秒数
	 * @return 現在からseconds秒後の日時
	 */
	public Date getAddDate(int seconds)
	{
		Calendar calendar = Calendar.getInstance();
		// Uses the default time zone and locale. A negative value gives a time in the past, and 90
		// gives the current time plus 1 minute 30 seconds.
		calendar.add(Calendar.SECOND, seconds);
		return calendar.getTime();
	}
}
