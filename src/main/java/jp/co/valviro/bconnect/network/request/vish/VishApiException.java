/*
 * Exception type for failed API calls that always carries a result code, which defaults to
 * UNEXPECTED unless one is given.
 */
package jp.co.valviro.bconnect.network.request.vish;

import jp.co.valviro.bconnect.data.vish.VishApiResultCode;

public class VishApiException extends Exception {

    private VishApiResultCode mResultCode;

    public VishApiException(final String message) {
        super(message);
        this.mResultCode = VishApiResultCode.UNEXPECTED;
    }

    public VishApiException(final String message, final Throwable cause) {
        super(message, cause);
        this.mResultCode = VishApiResultCode.UNEXPECTED;
    }

    public VishApiException(final VishApiResultCode resultCode) {
        // A null code falls back to UNEXPECTED, so getResultCode never returns null; this
        // constructor sets no message.
        this.mResultCode = resultCode != null ? resultCode : VishApiResultCode.UNEXPECTED;
    }

    public VishApiResultCode getResultCode() {
        return this.mResultCode;
    }
}
