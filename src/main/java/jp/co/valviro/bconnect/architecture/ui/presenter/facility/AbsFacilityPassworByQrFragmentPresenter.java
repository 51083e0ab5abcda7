/*
 * A shared base for presenters that handle QR-read facility passwords. It recognizes
 * password-reset text by matching it against the QR URLs in the global API list. It pulls the read
 * text from the QR reader's result intent and builds a Single that registers this device's
 * messaging token for a facility. Subclasses fill the protected use-case fields.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility;

import android.content.Intent;
import android.util.Log;

import io.reactivex.Single;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.FacilityPasswordByQrFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.QrCodeReaderActivityContract;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsFacilityPassworByQrFragmentPresenter implements FacilityPasswordByQrFragmentContract.IFacilityPasswordByQrFragmentPresenter {

    protected FirebaseEventUseCase mFirebaseEventUseCase;
    protected FacilityInfoUseCase mFacilityInfoUseCase;
    protected FacilityRegisterUseCase mRegisterUseCase;

    private static final String LOG_TAG = "AbsFacilityPassworByQrFragmentPresenter";

    /**
     * Returns true when the text contains any comma-separated entry of any API's QR URL. For
     * example, entries "a,b" match text containing "b". Empty or null text returns false before
     * GlobalVar.apis is read.
     */
    protected static boolean isPasswordResetUrl(final String textForQrCodeReader){
        if (StringUtils.isEmpty(textForQrCodeReader)) {
            return false;
        }

        Log.d("アプリのAPI結果", GlobalVar.apis.toString());
        for(ResponseGetApiInfo api: GlobalVar.apis.getApiInfo()){
            // The split does not trim, so a space after a comma becomes part of that entry.
            String[] qrUrls = api.getQrUrl().split(",");
            for(String qrUrl: qrUrls){
                if (textForQrCodeReader.contains(qrUrl))
                    return true;
            }
        }

        return false;
    }

    @Override
    public String provideImportedTextForQrCodeReader(final Intent data) {
        if (data != null) {
            QrCodeReaderActivityContract.ReadQrCodeUketsukeKey key = ITypeSafeDataContainer.exporting(data);
            return key.getReadText();
        } else {
            return null;
        }
    }

    /**
     * Always emits success and never an error: COMPLETE only when the token registration returns
     * status OK, and FAILED_TO_REGISTER_FCM_TOKEN for any other status or any exception.
     * blockingGet makes the work run on whichever thread subscribes.
     */
    protected Single<FacilityRegistrationResult> createRegisterFcmTokenSingle(final FacilityDataForCertificationPassword facilityData){
        return Single.create(emitter -> {
            DeviceTokenRegisterUseCase deviceTokenRegisterUseCase = DeviceTokenRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
            String fcmToken = BConnectFirebaseMessagingService.getToken();
            try {
                VishResponse response = deviceTokenRegisterUseCase.registerTokenFacility(facilityData.getVishServiceKind(),
                        facilityData.getFacilityKey(),
                        facilityData.getSystemCode(),
                        fcmToken).blockingGet();
                if (response.getStatus() == VishApiResultCode.OK) {
                    FacilityRegistrationResult resultAfterRegister =
                            new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.COMPLETE);
                    emitter.onSuccess(resultAfterRegister);
                    // Returning here keeps the failure result below from being emitted a second
                    // time.
                    return;
                }
            } catch (Exception e) {
                AioLog.e(LOG_TAG, "Error", e);
            }

            FacilityRegistrationResult resultAfterRegister =
                    new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.FAILED_TO_REGISTER_FCM_TOKEN);
            emitter.onSuccess(resultAfterRegister);
        });
    }
}
