/*
 * Base for the Gson-mapped API responses: it holds the numeric status plus optional alert title,
 * alert message and error text, and each subclass adds its own payload fields. Because it
 * implements Serializable, each subclass declares its own serialVersionUID.
 */
package jp.co.valviro.bconnect.data.vish;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("PMD")
public class VishResponse implements Serializable {

    private static final long serialVersionUID = -5723251406089819695L;
    @SerializedName("status")
    private int mStatus;

    @SerializedName("alert_title")
    private String mAlertTitle;

    @SerializedName("alert_message")
    private String mAlertMessage;

    @SerializedName("error")
    private String mErrorMessage;

    /**
     * Translates the stored number through VishApiResultCode.getByValue, so an unlisted code
     * yields null, while a response with no status key keeps the int default 0 and reads as OK.
     */
    public VishApiResultCode getStatus() {
        return VishApiResultCode.getByValue(mStatus);
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getAlertTitle() {
        return mAlertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        mAlertTitle = alertTitle;
    }

    public String getAlertMessage() {
        return mAlertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        mAlertMessage = alertMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
