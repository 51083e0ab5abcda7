/*
 * Asks which check type a facility uses. An empty facility key is rejected, then the API config is
 * loaded and the type endpoint is resolved for the key. Facilities whose API entry is not flagged
 * as driving are refused. Otherwise checkSystemCodeType is called and its errors are mapped by
 * onHttpRequestError.
 */
package jp.co.valviro.bconnect.network.request.vish;

import android.util.Log;

import io.reactivex.Single;

import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.data.vish.CertificationCheckType;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationCheckTypeApiAdapter extends AbsVishApiBaseAdapter<CertificationService, CertificationCheckType>
{
    /**
     * Convenience entry point that builds a new adapter for each call and returns its request
     * Single.
     */
    public static Single<CertificationCheckType> getServiceSingle(VishServiceKind kind, String facilityKey)
    {
        return new CertificationCheckTypeApiAdapter(kind, facilityKey).getServiceSingle();
    }

    public CertificationCheckTypeApiAdapter(VishServiceKind kind, String facilityKey)
    {
        super(CertificationService.class, kind, facilityKey);
    }

    @Override
    protected Single<CertificationCheckType> getServiceSingle()
    {
        // An empty or null key fails at once with IllegalArgumentException, before any config load
        // or network access.
        if(StringUtils.isEmpty(mFacilityKey))
        {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }
        // getSetUrl looks the key up in the api.json entries, so they are loaded first.
        ConfigUseCase.getInstance().requestGetApi();
        String setUrl = getSetUrl(mFacilityKey, ApiType.type);
        Log.d("テストです", mUrl + setUrl);
        Retrofit retrofit = createRetrofitBuilder().build();
        // Only driving entries are served here. Any other facility fails with
        // VishApiNotSupportedException carrying the kind and key, and no request is sent.
        if(mApiInfo.getIsDriving() == false)
        {
            return Single.error(new VishApiNotSupportedException(mServiceKind, mFacilityKey));
        }
        // The facility key is used both to pick the URL and as a request argument.
        return createRetrofitService(retrofit).checkSystemCodeType(setUrl, mFacilityKey)
                        .onErrorResumeNext(throwable -> onHttpRequestError(throwable));
    }
}
