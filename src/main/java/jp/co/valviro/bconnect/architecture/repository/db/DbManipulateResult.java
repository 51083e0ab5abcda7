package jp.co.valviro.bconnect.architecture.repository.db;

/**
 * アプリ内で定義したデータベースの処理結果を返す（という名目でエラーハンドリングできる）
 * データベースの操作メソッドはこの戻り値を返すハズ
 */
public enum DbManipulateResult
{
    /**
     * 処理成功
     */
    SUCCESS       ,
    /**
     * 制限超過
     */
    LIMIT_OVER    ,
    /**
     * 二重登録
     */
    DUPLICATED    ,
    /**
     * 不正な入力
     */
    ILLEGAL_ARG   ,
    /**
     * 処理対象が無いため何も処理されなかった
     */
    @Deprecated
    NOT_EFFECTED  ,
    /**
     * 処理時にエラーが発生した
     */
    ERROR;
}
