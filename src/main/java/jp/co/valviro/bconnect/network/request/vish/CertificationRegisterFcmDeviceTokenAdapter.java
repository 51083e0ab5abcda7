/*
 * Registers a push device token for a facility. It loads the API config, requires a non-empty
 * facility key and system code, resolves the saveToken endpoint, and adds a JWT bearer header when
 * the entry needs one. It then sends the key, system code and device token with the install id.
 * The response is the plain VishResponse, and HTTP failures are mapped by onHttpRequestError.
 */
package jp.co.valviro.bconnect.network.request.vish;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationRegisterFcmDeviceTokenAdapter extends AbsVishApiBaseAdapter<CertificationService, VishResponse>
{
    /**
     * The value passed as deviceId is stored in mDeviceToken and sent as the token.
     */
    public static Single<VishResponse> getServiceSingle(VishServiceKind kind, String facilityKey, String systemCode, String deviceId)
    {
        return new CertificationRegisterFcmDeviceTokenAdapter(kind, facilityKey, systemCode, deviceId).getServiceSingle();
    }

    private final String mSystemCode;
    private final String mDeviceToken;

    public CertificationRegisterFcmDeviceTokenAdapter(VishServiceKind kind, String facilityKey, String systemCode, String deviceToken)
    {
        super(CertificationService.class, kind, facilityKey);
        mSystemCode = systemCode;
        mDeviceToken = deviceToken;
    }

    @Override
    protected Single<VishResponse> getServiceSingle()
    {
        if(!ConfigUseCase.getInstance().requestGetApi())
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        // The device token is not validated; only the key and the system code must be non-empty.
        if(StringUtils.isEmpty(mFacilityKey) || StringUtils.isEmpty(mSystemCode))
        {
            return Single.error(new IllegalArgumentException("facility key and system use code must be not null."));
        }
        String url = getSetUrl(mFacilityKey, ApiType.saveToken);
        HashMap<String, String> authMap = new HashMap<>();
        // When the entry does not use JWT, the map stays empty and is sent as is.
        if(mApiInfo.getIsJwt())
        {
            String jwt = BusCatchAuthUseCase.getInstance().requestAuthLogin(mFacilityKey, mSystemCode);

            // An empty token ends the flow with a network error before Retrofit is built.
            if(Objects.equals(jwt, ""))
            {
                return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
            }
            authMap = createHeader(jwt);
        }
        Retrofit retrofit = createRetrofitBuilder().build();
        String installId = GlobalVar.getInstallId();

        return createRetrofitService(retrofit)
            .createSaveDeviceToken(url, authMap, installId, mFacilityKey, mSystemCode, mDeviceToken)
            .onErrorResumeNext(throwable -> onHttpRequestError(throwable));
    }
}
