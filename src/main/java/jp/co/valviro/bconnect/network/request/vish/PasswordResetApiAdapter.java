/*
 * Sends a password reset for one facility key and system code to a URL chosen by the caller. It
 * uses a JWT-authenticated or a plain endpoint, depending on the facility's API info. Unlike the
 * certification adapters it extends AbsNetworkModule directly. It therefore finds the API info
 * itself by scanning GlobalVar.apis, builds its own Retrofit with a Gson converter, makes its own
 * auth header map and supplies its own HTTP error translation. getServiceSingle ties these
 * together, and onHttpRequestError is attached as the fallback for whichever endpoint is called.
 */
package jp.co.valviro.bconnect.network.request.vish;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;
import jp.co.valviro.bconnect.network.service.PasswordResetService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PasswordResetApiAdapter extends AbsNetworkModule<PasswordResetService, VishResponse> {

    public static Single<VishResponse> getServiceSingle(final String url, final String facilityKey, final String systemCode, final VishServiceKind serviceKind) {
        return new PasswordResetApiAdapter(url, facilityKey, systemCode, serviceKind).getServiceSingle();
    }

    private String mFacilityKey;
    private String mSystemCode;
    private VishServiceKind mServiceKind;

    private String mUrl;
    public PasswordResetApiAdapter(final String url, final String facilityKey, final String systemCode, final VishServiceKind serviceKind) {
        super(PasswordResetService.class);
        this.mUrl = url;
        this.mFacilityKey = facilityKey;
        this.mSystemCode = systemCode;
        this.mServiceKind = serviceKind;
    }

    /**
     * An UnknownHostException is passed through unchanged, and other non-HTTP errors are wrapped.
     * HTTP 404 and 502 are reported as app-side errors, 500 and 503 as server errors, and any other
     * status as an unknown error.
     */
    public SingleSource<VishResponse> onHttpRequestError(Throwable error) {
        // The translation is wrapped in Single.create, so the mapped error is emitted to whoever
        // subscribes to the fallback source returned to onErrorResumeNext.
        return Single.create(subscriber -> {
            if (!(error instanceof HttpException)) {
                // 不明なエラーが発生したので、そのまま知らせる
                if (error instanceof UnknownHostException) {
                    subscriber.onError(error);
                    return;
                }
                subscriber.onError(new VishApiException("アプリに不明なエラーが発生しました", error));
                return;
            }

            HttpException httpException = (HttpException) error;
            switch (httpException.code()) {
                case 404:
                case 502:
                    subscriber.onError(new VishApiException("VISHへのリクエスト中にアプリにエラーが発生しました",
                            httpException));
                    break;
                case 500:
                case 503:
                    subscriber.onError(new VishApiException("VISHサーバにエラーが発生しました",
                            httpException));
                    break;
                default:
                    subscriber.onError(new VishApiException("アプリに不明なエラーが発生しました", httpException));
                    break;
            }
        });
    }

    @Override
    protected Completable getServiceCompletable() {
        return null;
    }

    @Override
    protected Observable getServiceObservable() {
        return null;
    }

    @Override
    protected Subject getServiceSubject() {
        return null;
    }

    @Override
    protected Single<VishResponse> getServiceSingle() {
        HashMap<String, String> headers = new HashMap<>();

        // The lookup matches on the facility key prefix; a null getIsJwt value is treated the same
        // as false in both checks below.
        ResponseGetApiInfo apiInfo = getApiInfo(this.mFacilityKey);
        if(apiInfo.getIsJwt() != null && apiInfo.getIsJwt()) {
            // The token is requested right away, while the Single is built. An empty token aborts
            // before any Retrofit setup, and subscribers then receive a network error.
            String auth = BusCatchAuthUseCase.getInstance().requestAuthLogin(this.mFacilityKey, this.mSystemCode);
            if(Objects.equals(auth, "")) {
                return Single.create(subscriber -> {
                    subscriber.onError(new VishApiException("ネットワークエラー"));
                });
            }
            headers = createHeader(auth);
        }

        // The base for the request is the caller's URL, passed to createRetrofitBuilderDynamicUrl,
        // and responses are converted to VishResponse by Gson.
        final Retrofit retrofit = createRetrofitBuilderDynamicUrl(mUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        String installId = GlobalVar.getInstallId();

        // JWT対応の場合は認証ヘッダ付きのリセットURLを使う
        if(apiInfo.getIsJwt() != null && apiInfo.getIsJwt()) {
            // The JWT endpoint also takes the headers and receives the facility key and system
            // code twice. Both branches pass an empty string and the literal "1" in the same
            // positions.
            return createRetrofitService(retrofit).resetPasswordUsePasswordResetUrl(headers, "", installId, this.mFacilityKey, this.mSystemCode, this.mFacilityKey, this.mSystemCode, "1").onErrorResumeNext(this::onHttpRequestError);
        } else {
            return createRetrofitService(retrofit).resetPassword("", installId, this.mFacilityKey, this.mSystemCode, "1")
                    .onErrorResumeNext(this::onHttpRequestError);
        }

    }

    /**
     * A linear scan that returns the first entry whose id begins the facility key, so the order of
     * GlobalVar.apis decides between ids that prefix one another. It returns null when no id
     * matches.
     */
    private ResponseGetApiInfo getApiInfo(String facilityKey) {
        int apiCount = GlobalVar.apis.getApiInfo().size();
        for (int i = 0; i < apiCount; i++) {
            ResponseGetApiInfo info = GlobalVar.apis.getApiInfo().get(i);
            if(facilityKey.startsWith(info.getId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * A fresh map is built on each call with a Bearer token and a JSON Accept header, so callers
     * may change the result freely.
     */
    public HashMap<String, String> createHeader(String auth) {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer " + auth);
        headers.put("Accept", "application/json");

        return headers;
    }
}
