/*
 * Gson-mapped response that adds a single string, read from the serialkey JSON key, to the common
 * VishResponse fields.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

/**
 * ID連携機能 パスワード変更APIレスポンス
 *
 *
 */
public class CertificationPassword extends VishResponse {
    private static final long serialVersionUID = -7912547478753430458L;

    @SerializedName("serialkey")
    private String mSerialKey;

    public String getSerialKey() {
        return mSerialKey;
    }

    public void setSerialKey(String serialKey) {
        mSerialKey = serialKey;
    }
}
