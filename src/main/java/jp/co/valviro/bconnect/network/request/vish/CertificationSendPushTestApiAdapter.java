/*
 * Builds a deferred request that asks the server to send a test push to one device for a facility
 * key and system code. The factory creates a single-use adapter and returns its Single. That
 * method checks the config gate and requires a non-empty facility key and system code. It then
 * builds the parameters and, when JWT is on, gets a token and turns it into headers. The facility
 * key is read from an inherited field, since this class keeps no copy of its own.
 */
package jp.co.valviro.bconnect.network.request.vish;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationSendPushTestApiAdapter extends AbsVishApiBaseAdapter<CertificationService, VishResponse> {

    public static Single<VishResponse> getServiceSingle(final VishServiceKind serviceKind,
                                                        final String facilityKey,
                                                        final String systemCode,
                                                        final String deviceId) {
        return new CertificationSendPushTestApiAdapter(serviceKind, facilityKey, systemCode, deviceId).getServiceSingle();
    }

    private String mSystemCode;
    private String mDeviceId;
    public CertificationSendPushTestApiAdapter(final VishServiceKind serviceKind, final String facilityKey, final String systemCode, final String deviceId) {
        super(CertificationService.class, serviceKind, facilityKey);

        this.mSystemCode = systemCode;
        this.mDeviceId = deviceId;
    }

    @Override
    protected Single<VishResponse> getServiceSingle() {
        if (!ConfigUseCase.getInstance().requestGetApi()) {
            return Single.create(subscriber -> {
                subscriber.onError(new VishApiException("ネットワークエラー"));
            });
        }

        // The device id is not validated; a null or empty id still goes into the parameters.
        if (StringUtils.isEmpty(this.mFacilityKey) || StringUtils.isEmpty(this.mSystemCode)) {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("facility_key", this.mFacilityKey);
        params.put("system_code", this.mSystemCode);
        params.put("android_deviceid", this.mDeviceId);

        String urlFull = getSetUrl(this.mFacilityKey, AbsNetworkModule.ApiType.sendPushTest);
        final Retrofit retrofit = createRetrofitBuilder()
                .build();

        HashMap<String, String> headers = new HashMap<>();
        if(mApiInfo.getIsJwt()) {
            String auth = BusCatchAuthUseCase.getInstance().requestAuthLogin(this.mFacilityKey, this.mSystemCode);
            // An empty token from the login stops the request before it is sent, and subscribers
            // receive a network error instead.
            if(Objects.equals(auth, "")) {
                return Single.create(subscriber -> {
                    subscriber.onError(new VishApiException("ネットワークエラー"));
                });
            }
            headers = createHeader(auth);
        }
        String installId = GlobalVar.getInstallId();

        // Only the string parameters are sent here, together with the headers and install id;
        // there is no separate integer map as in the removal request.
        return createRetrofitService(retrofit).certifySendPushTest(urlFull, headers, installId, params)
                        .onErrorResumeNext(this::onHttpRequestError);


    }
}
