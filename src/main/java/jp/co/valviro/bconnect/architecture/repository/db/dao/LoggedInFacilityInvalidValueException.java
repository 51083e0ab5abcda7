/*
 * Checked exception raised when a facility being registered holds an invalid value, carrying only
 * a message.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

/**
 * ログイン施設登録時に不正な値が含まれていた場合にスローされる
 */
public class LoggedInFacilityInvalidValueException extends Exception
{
    /**
     * コンストラクタ
     */
    public LoggedInFacilityInvalidValueException(final String msg)
    {
        super(msg);
    }
}
