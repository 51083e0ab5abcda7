/*
 * Maps the numeric status codes in API responses to named results, with a lookup from a number
 * back to its constant.
 */
package jp.co.valviro.bconnect.data.vish;

public enum VishApiResultCode {

    //正常
    OK(0),

    //権限無効
    NO_AUTHORITY(10),

    //キー欠落
    MISSING_KEY(20),

    //結果データが無い
    NO_RESULT(30),

    //対象無効
    INVALIDATE_ERROR(40),

    //登録に失敗
    ON_REGISTER_ERROR(50),

    //削除に失敗
    DELETE_ERROR(60),

    //更新に失敗
    UPDATE_ERROR(70),

    //ユニークチェックエラー
    NOT_UNIQUE(80),

    //想定外エラー
    UNEXPECTED(999)
    ;

    private final int mValue;


    VishApiResultCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Scans the constants in declaration order and returns null for any number not listed, such as
     * 15, so callers must handle a null result.
     */
    public static VishApiResultCode getByValue(int value){
        for(VishApiResultCode item : VishApiResultCode.values()){
            if(item.getValue() == value){
                return item;
            }
        }
        return null;
    }
}
