/*
 * Signals that an operation is not available for a given service kind and facility key, optionally
 * with a system code. It keeps those values for callers and formats them into its message.
 */
package jp.co.valviro.bconnect.network.request.vish;

public class VishApiNotSupportedException extends Exception {

    private VishServiceKind mServiceKind;
    private String mFacilityKey;
    private String mSystemCode;

    /**
     * This form leaves the system code null, and getMessage then prints it as null.
     */
    public VishApiNotSupportedException(final VishServiceKind serviceKind, final String facilityKey) {
        this.mServiceKind = serviceKind;
        this.mFacilityKey = facilityKey;
    }

    public VishApiNotSupportedException(final VishServiceKind serviceKind, final String facilityKey, final String systemCode) {
        this.mServiceKind = serviceKind;
        this.mFacilityKey = facilityKey;
        this.mSystemCode = systemCode;
    }

    public VishServiceKind getServiceKind() {
        return this.mServiceKind;
    }

    public String getFacilityKey() {
        return this.mFacilityKey;
    }

    public String getSystemCode() {
        return this.mSystemCode;
    }

    @Override
    public String getMessage() {
        // The message is built from the fields on each call instead of being passed to the
        // superclass constructor.
        return String.format("ErrorDetail(kind=%s, facilityId=%s, systemCode=%s)", this.mServiceKind, this.mFacilityKey, this.mSystemCode);
    }
}
