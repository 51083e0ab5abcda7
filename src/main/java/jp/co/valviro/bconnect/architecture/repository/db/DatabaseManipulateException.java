/*
 * Checked exception that DAO methods may throw when a database operation fails. It carries a
 * DbManipulateResult naming the cause, which callers read back through getDbManipulateResult.
 */
package jp.co.valviro.bconnect.architecture.repository.db;

import androidx.annotation.NonNull;

/**
 *　データベースの操作で例外状態が発生時にスローされる例外
 * データーベースのＤＡＯインスタンスメソッドはこの例外をスロー可能(スローするか自分でハンドリングするかはDao本体次第）
 */
public class DatabaseManipulateException extends Exception
{

    /**
     * 操作結果の原因を保持
     */
    private DbManipulateResult mDbManipulateResult;

    /**
     * コンストラクタ
     * @param p_dbManipulateResult 操作結果の原因
     */
    public DatabaseManipulateException(@NonNull final DbManipulateResult p_dbManipulateResult)
    {
        // No message is passed to Exception, so getMessage() returns null and the cause is held
        // only in this field.
        mDbManipulateResult = p_dbManipulateResult;
    }

    public DbManipulateResult getDbManipulateResult()
    {
        return mDbManipulateResult;
    }
}
