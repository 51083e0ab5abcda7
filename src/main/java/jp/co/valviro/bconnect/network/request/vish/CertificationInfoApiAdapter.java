/*
 * Fetches facility information for a key and system code. The API config loads at once, and all
 * other work runs inside Single.create at subscription time. There the key is validated, the info
 * endpoint is resolved, a JWT is obtained when the entry needs one, and getInformation runs
 * through blockingGet, with its result or mapped error passed to the outer emitter. The
 * subscribing thread is therefore blocked for both the login and the HTTP call.
 */
package jp.co.valviro.bconnect.network.request.vish;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.data.vish.CertificationInfo;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationInfoApiAdapter extends AbsVishApiBaseAdapter<CertificationService, CertificationInfo>
{
    public static Single<CertificationInfo> getServiceSingle(VishServiceKind kind, String facilityKey, String systemCode)
    {
        return new CertificationInfoApiAdapter(kind, facilityKey, systemCode).getServiceSingle();
    }

    private String mSystemCode;

    public CertificationInfoApiAdapter(VishServiceKind kind, String facilityKey, String systemCode)
    {
        super(CertificationService.class, kind, facilityKey);
        mSystemCode = systemCode;
    }

    @Override
    protected Single<CertificationInfo> getServiceSingle()
    {
        // The config load happens as soon as getServiceSingle is called, while the later steps
        // wait for subscription.
        if(!ConfigUseCase.getInstance().requestGetApi())
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        // Single.create turns any exception thrown in this lambda before the try block into an
        // onError.
        return Single.create(emitter -> {
                if(StringUtils.isEmpty(mFacilityKey))
                {
                    emitter.onError(new IllegalArgumentException("facility key must be not null."));
                    return;
                }
                String setUrl = getSetUrl(mFacilityKey, ApiType.info);
                HashMap<String, String> authMap = new HashMap<>();
                if(mApiInfo.getIsJwt())
                {
                    String jwt = BusCatchAuthUseCase.getInstance().requestAuthLogin(mFacilityKey, mSystemCode);

                    // An empty token stops the request, and the auth header is built only from a
                    // non-empty token.
                    if(Objects.equals(jwt, ""))
                    {
                        emitter.onError(new VishApiException("ネットワークエラー"));
                        return;
                    }
                    authMap = createHeader(jwt);
                }
                Retrofit retrofit = createRetrofitBuilder().build();
                try
                {
                    // blockingGet waits for the inner request. An error mapped by
                    // onHttpRequestError is thrown here and handled by the catch below.
                    emitter.onSuccess(createRetrofitService(retrofit)
                            .getInformation(setUrl, authMap, mFacilityKey, mSystemCode)
                            .onErrorResumeNext(this::onHttpRequestError)
                            .blockingGet());
                }
                catch(Exception e)
                {
                    // Logs the error before passing it on, so the caller still receives it through
                    // onError.
                    AioLog.e("NetworkLog",() -> "Error",  e);
                    emitter.onError(e);
                }
        });
    }
}
