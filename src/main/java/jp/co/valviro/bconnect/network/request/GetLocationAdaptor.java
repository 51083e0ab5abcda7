/*
 * Fetches the current location record for a locator on a route and returns it as a Single. The
 * static factory stores the URL, facility key, locator id and route id in a new adaptor.
 * getServiceSingle then builds a Gson-backed Retrofit service for that URL and calls
 * requestGetLocation. Errors from the call are remapped by onHttpRequestError: HTTP failures and
 * unexpected exceptions become VishApiException, while UnknownHostException is re-emitted
 * unchanged.
 */
package jp.co.valviro.bconnect.network.request;

import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.net.UnknownHostException;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.GetLocationService;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The type arguments bind the Retrofit service interface and the single decoded location response.
 */
public class GetLocationAdaptor extends AbsNetworkModule<GetLocationService, ResponseGetLocation> {

    /**
     * These fields are filled once in the constructor and used only when getServiceSingle builds
     * the request.
     */
    private String mUrl, mFacilityKey, mLocatorId, mRouteId;

    /**
     * Singleを取得する
     */
    public static Single<ResponseGetLocation> getServiceSingle(String url, String facilityKey, String locatorId, String routeId) {

        // Each call creates a fresh adaptor, so concurrent requests with different arguments do
        // not interfere.
        return new GetLocationAdaptor(url, facilityKey, locatorId, routeId).getServiceSingle();
    }

    /**
     * コンストラクタ
     */
    public GetLocationAdaptor(final String url, final String facilityKey, final String locatorId, final String routeId) {
        // Gives the base class the service interface before the fields are stored.
        super(GetLocationService.class);
        mUrl = url;
        mFacilityKey = facilityKey;
        mLocatorId = locatorId;
        mRouteId = routeId;
    }

    /**
     * エラーレスポンス制御
     */
    public SingleSource<ResponseGetLocation> onHttpRequestError(Throwable throwable) {
        // The returned Single never succeeds. It always errors, unlisted status codes included.
        return Single.create(complete -> {
            // The throwable here is whatever error the Retrofit Single emitted, handed over by
            // onErrorResumeNext.
            if (throwable instanceof HttpException) {
                final HttpException error = (HttpException) throwable;
                // 404 and 502 share one message, 500 and 503 share another, and every other code
                // gets the unknown-error message.
                switch (error.code()) {
                    // 404, ステータスコード処理. not found
                    case 404:
                        // 502, ステータスコード処理
                    case 502:
                        complete.onError(new VishApiException("リクエスト中にアプリにエラーが発生しました", error));
                        break;

                    // 500, 503, ステータスコード処理. system error
                    case 500:
                    case 503:
                        complete.onError(new VishApiException("サーバにエラーが発生しました", error));
                        break;
                    default:
                        // その他のステータスコードはアプリに不明なエラーとして通知する
                        complete.onError(new VishApiException("アプリに不明なエラーが発生しました", error));
                        break;
                }
            } else if (throwable instanceof UnknownHostException) {
                // The exception passes through unwrapped, so callers can still tell an
                // unresolvable host apart from a VishApiException.
                complete.onError(throwable);
            } else {
                // 不明の例外，アプリに不明なエラーが発生しました
                Log.d("エラー内容", throwable.toString());
                // Other failures, such as timeouts or an undecodable body, are logged at debug
                // level and then wrapped with the unknown-error message.
                complete.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            }
        });
    }


    @Override
    protected Single<ResponseGetLocation> getServiceSingle() {
        // The locator id and route id are passed positionally after the facility key, so their
        // order must match requestGetLocation. onErrorResumeNext sends any failure to
        // onHttpRequestError.
        return createRetrofitService(
                createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build()).requestGetLocation(mFacilityKey, mLocatorId, mRouteId).onErrorResumeNext(this::onHttpRequestError);

    }

    @Override
    protected Observable getServiceObservable() {
        // Returns null because this adaptor provides only the Single form.
        return null;
    }

    @Override
    protected Completable getServiceCompletable() {
        return null;
    }

    @Override
    protected Subject getServiceSubject() {
        return null;
    }
}
