/*
 * Fetches a certification password for a facility key, system code and uketsuke code. The factory
 * creates a single-use adapter and returns its Single. That method checks the config gate and
 * requires all three values to be non-empty. It refuses the call unless mApiInfo reports
 * getIsDriving as true. No headers or install id are sent, so the call depends only on the URL and
 * the three parameters.
 */
package jp.co.valviro.bconnect.network.request.vish;

import io.reactivex.Single;

import java.util.HashMap;

import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.data.vish.CertificationPassword;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;
import jp.co.valviro.bconnect.network.service.CertificationService;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class GetSerialKeyApiAdapter extends AbsVishApiBaseAdapter<CertificationService, CertificationPassword> {

    public static Single<CertificationPassword> getServiceSingle(final VishServiceKind serviceKind, final String facilityKey, final String systemCode, final String uketsukeCode) {
        return new GetSerialKeyApiAdapter(serviceKind, facilityKey, systemCode, uketsukeCode).getServiceSingle();
    }

    private String mSystemCode;
    private String mUketsukeCode;
    public GetSerialKeyApiAdapter(final VishServiceKind serviceKind, final String facilityKey, final String systemCode, final String uketsukeCode) {
        super(CertificationService.class, serviceKind, facilityKey);

        this.mSystemCode = systemCode;
        this.mUketsukeCode = uketsukeCode;
    }

    @Override
    protected Single<CertificationPassword> getServiceSingle() {
        if (!ConfigUseCase.getInstance().requestGetApi()) {
            return Single.create(subscriber -> {
                subscriber.onError(new VishApiException("ネットワークエラー"));
            });
        }

        // Any missing value, not just the facility key, produces the same
        // IllegalArgumentException.
        if (StringUtils.isEmpty(this.mFacilityKey) || StringUtils.isEmpty(this.mSystemCode) || StringUtils.isEmpty(this.mUketsukeCode)) {
            return Single.error(new IllegalArgumentException("facility key must be not null."));
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("facility_key", this.mFacilityKey);
        params.put("system_code", this.mSystemCode);
        params.put("uketsuke_serial_key", this.mUketsukeCode);

        String urlFull = getSetUrl(this.mFacilityKey, AbsNetworkModule.ApiType.qrPassword);
        Retrofit retrofit = createRetrofitBuilder()
                .build();

        // This is checked after the URL and Retrofit are built, so those steps still run for
        // unsupported facilities. The exception carries the kind and facility key but no system
        // code.
        if (!mApiInfo.getIsDriving()) {
            return Single.error(new VishApiNotSupportedException(this.mServiceKind, this.mFacilityKey));
        }

        // The body is parsed as CertificationPassword, and failures are mapped by the inherited
        // onHttpRequestError.
        return createRetrofitService(retrofit).qrPassword(urlFull, params)
                .onErrorResumeNext(this::onHttpRequestError);


    }
}
