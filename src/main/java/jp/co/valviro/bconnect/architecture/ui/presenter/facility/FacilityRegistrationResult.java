/*
 * Holds the outcome of a facility registration as a status plus an optional error message. The
 * message stays null when the one-argument constructor is used.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility;

public class FacilityRegistrationResult {
    public enum RegistrationStatus{
        COMPLETE,
        NO_AUTHORITY,
        FAILED_TO_REGISTER_FCM_TOKEN,
        OTHERWISE
    }

    /**
     * Package-private, so classes in this package can read and change it directly.
     */
    RegistrationStatus mStatus;
    String mErrorMessage;

    public FacilityRegistrationResult(RegistrationStatus status) {
        this.mStatus = status;
    }

    public FacilityRegistrationResult(RegistrationStatus status, String errorMessage) {
        this.mStatus = status;
        this.mErrorMessage = errorMessage;
    }

    public RegistrationStatus getStatus() {
        return mStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
