/*
 * Holds a login response whose fields Gson maps to the JSON keys access_token, token_type and
 * expires_in; the getters and setters only read and write those fields.
 */
package jp.co.valviro.bconnect.data.buscatch;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseAuthLogin implements Serializable {
    private static final long serialVersionUID = 4545089777731331414L;
    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("token_type")
    private String mTokenType;

    /**
     * This is a primitive int, so when expires_in is missing from the JSON it stays 0 instead of
     * null.
     */
    @SerializedName("expires_in")
    private int mExpiresIn;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String access_token) {
        this.mAccessToken = access_token;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public void setTokenType(String token_type) {
        this.mTokenType = token_type;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(int expires_in) {
        this.mExpiresIn = expires_in;
    }
}
