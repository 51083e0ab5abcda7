/*
 * Builds a deferred request that removes a certification for one facility key and system code. The
 * static factory makes a single-use adapter and immediately asks it for its Single. That method
 * runs the config gate and checks the arguments. It then gathers the string parameters and a
 * separate integer reason, resolves the remove URL and adds JWT headers when required. Everything
 * goes to the Retrofit service, and request failures are translated by the inherited
 * onHttpRequestError.
 */
package jp.co.valviro.bconnect.network.request.vish;

import io.reactivex.Single;

import java.util.HashMap;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class CertificationRemoveApiAdapter extends AbsVishApiBaseAdapter<CertificationService, VishResponse> {

    public static Single<VishResponse> getServiceSingle(final VishServiceKind serviceKind,
                                                        final String facilityKey,
                                                        final String systemCode,
                                                        final Integer reason) {
        return new CertificationRemoveApiAdapter(serviceKind, facilityKey, systemCode, reason).getServiceSingle();
    }

    private String mFacilityKey;
    private String mSystemCode;
    private Integer mReason;
    public CertificationRemoveApiAdapter(final VishServiceKind serviceKind, final String facilityKey, final String systemCode, final Integer reason) {
        super(CertificationService.class, serviceKind, facilityKey);
        this.mFacilityKey = facilityKey;
        this.mSystemCode = systemCode;
        this.mReason = reason;
    }

    @Override
    protected Single<VishResponse> getServiceSingle() {
        // This runs before argument validation, so with the config gate closed callers get the
        // network error even when the keys are empty; the error reaches them only on subscription.
        if (!ConfigUseCase.getInstance().requestGetApi()) {
            return Single.create(subscriber -> {
                subscriber.onError(new VishApiException("ネットワークエラー"));
            });
        }

        // The reason is not checked, so a null reason is put into its map unchanged.
        if (StringUtils.isEmpty(this.mFacilityKey) || StringUtils.isEmpty(this.mSystemCode)) {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("facility_key", this.mFacilityKey);
        params.put("system_code", this.mSystemCode);

        // The reason has its own map because its value is an Integer, not a String.
        HashMap<String, Integer> reasonParams = new HashMap<>();
        reasonParams.put("reason", this.mReason);

        String urlFull = getSetUrl(this.mFacilityKey, AbsNetworkModule.ApiType.remove);
        Retrofit retrofit = createRetrofitBuilder()
                .build();

        HashMap<String, String> headers = new HashMap<>();
        if(mApiInfo.getIsJwt()) {
            // The auth login is called right here, while the Single is being built, not when it is
            // subscribed.
            headers = createHeader(BusCatchAuthUseCase.getInstance().requestAuthLogin(this.mFacilityKey, this.mSystemCode));
        }
        String installId = GlobalVar.getInstallId();

        // Both parameter maps, the install id and the headers (an empty map when JWT is off) go to
        // the service's remove call.
        return createRetrofitService(retrofit).remove(urlFull, headers,installId, params, reasonParams)
                .onErrorResumeNext(this::onHttpRequestError);
    }
}
