/*
 * Room type converters that store a Date as its epoch-millisecond Long and read it back, mapping
 * null to null in both directions.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.TypeConverter;

import java.util.Date;

public class Converters
{
    @TypeConverter
    public static Date fromTimestamp(Long p_value)
    {
        return p_value == null ? null : new Date(p_value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date p_date)
    {
        return p_date == null ? null : p_date.getTime();
    }
}
