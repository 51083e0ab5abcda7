/*
 * Registers a device against a facility. Once the API config loads and the facility key and system
 * code are non-empty, it resolves the facility endpoint, gets a JWT if the entry needs one, and
 * posts the key and system code with the install id. Driving entries send the device id as
 * PHPSESSID in the body and no header map. Other entries send the header map, which stays empty
 * when the entry does not use JWT. Each early failure returns an erroring Single instead of
 * throwing.
 */
package jp.co.valviro.bconnect.network.request.vish;

import android.util.Log;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationFacilityApiAdapter extends AbsVishApiBaseAdapter<CertificationService, CertificationFacility>
{
    public static Single<CertificationFacility> getServiceSingle(VishServiceKind kind, String facilityKey,
                                                                 String systemCode, String deviceId)
    {
        return new CertificationFacilityApiAdapter(kind, facilityKey, systemCode, deviceId).getServiceSingle();
    }

    private String mSystemCode;
    private String mDeviceId;

    public CertificationFacilityApiAdapter(VishServiceKind kind, String facilityKey, String systemCode, String deviceId)
    {
        super(CertificationService.class, kind, facilityKey);
        mSystemCode = systemCode;
        mDeviceId = deviceId;
    }

    @Override
    protected Single<CertificationFacility> getServiceSingle()
    {
        // A false result means the config could not be loaded, and the caller sees it as a network
        // error.
        if(!ConfigUseCase.getInstance().requestGetApi())
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        // Both the facility key and the system code must be non-empty, and either one missing
        // gives the same IllegalArgumentException.
        if(StringUtils.isEmpty(mFacilityKey) || StringUtils.isEmpty(mSystemCode))
        {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }

        String setUrl = getSetUrl(mFacilityKey, ApiType.facility);

        // Checked after getSetUrl, because the JWT and driving flags read below come from this
        // entry.
        if(mApiInfo == null)
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        Log.d("ここにurl", mUrl + setUrl);
        Single<CertificationFacility> serviceSingle;
        // Stays empty unless the entry requires JWT.
        HashMap<String, String> authHeader = new HashMap<String, String>();
        if(mApiInfo.getIsJwt())
        {
            // The login runs synchronously when getServiceSingle is called, not when the returned
            // Single is subscribed.
            String jwt = BusCatchAuthUseCase.getInstance().requestAuthLogin(mFacilityKey, mSystemCode);
            // Both an empty and a null token stop the request.
            if(Objects.equals(jwt, "") || jwt == null)
            {
                return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
            }
            authHeader = createHeader(jwt);
        }

        HashMap<String, String> bodyContent = new HashMap<>();
        bodyContent.put("facility_key", mFacilityKey);
        bodyContent.put("system_code", mSystemCode);

        Retrofit retrofit = createRetrofitBuilder().build();
        String installId = GlobalVar.getInstallId();
        // The driving branch uses the certifyFacility overload without a header map, so a JWT
        // fetched above is not sent.
        if(mApiInfo.getIsDriving())
        {
            bodyContent.put("PHPSESSID", mDeviceId);
            serviceSingle = createRetrofitService(retrofit).certifyFacility(setUrl, installId, bodyContent)
                    .onErrorResumeNext(throwable -> onHttpRequestError(throwable));
        }
        else
        {
            serviceSingle =
                    createRetrofitService(retrofit).certifyFacility(setUrl, authHeader, installId, bodyContent)
                            .onErrorResumeNext(throwable -> onHttpRequestError(throwable));
        }
        return serviceSingle;
    }
}
