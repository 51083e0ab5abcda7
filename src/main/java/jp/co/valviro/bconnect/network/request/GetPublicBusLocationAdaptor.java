/*
 * Fetches the location data for public buses on a route, decoded into the same response type the
 * locator lookup uses. The static factory puts the URL, facility key and route id into a new
 * adaptor. The instance method then builds a Retrofit service for that URL with Gson and calls
 * requestGetPublicLocation. Request errors are routed to onHttpRequestError. It turns HTTP status
 * failures and unexpected exceptions into VishApiException, but re-emits UnknownHostException as
 * it is.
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
import jp.co.valviro.bconnect.network.service.GetPublicBusLocationService;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The type arguments bind the public-bus service interface and a single decoded location response.
 */
public class GetPublicBusLocationAdaptor extends AbsNetworkModule<GetPublicBusLocationService, ResponseGetLocation> {

    /**
     * Unlike the locator-based lookup, this adaptor carries no locator id, only the facility key
     * and route id.
     */
    private String mUrl, mFacilityKey, mRouteId;

    /**
     * Singleを取得する
     */
    public static Single<ResponseGetLocation> getServiceSingle(String url, String facilityKey, String routeId) {

        // A new adaptor is built on each call, so every Single carries its own arguments.
        return new GetPublicBusLocationAdaptor(url, facilityKey, routeId).getServiceSingle();
    }

    /**
     * コンストラクタ
     */
    public GetPublicBusLocationAdaptor(final String url, final String facilityKey, final String routeId) {
        // Passes the service interface class to the base class before the fields are assigned.
        super(GetPublicBusLocationService.class);
        mUrl = url;
        mFacilityKey = facilityKey;
        mRouteId = routeId;
    }

    /**
     * エラーレスポンス制御
     */
    public SingleSource<ResponseGetLocation> onHttpRequestError(Throwable throwable) {
        // Every path out of this Single is an error signal. There is never a success value.
        return Single.create(complete -> {
            // The throwable comes from onErrorResumeNext, so it is the error the request produced.
            if (throwable instanceof HttpException) {
                final HttpException error = (HttpException) throwable;
                // Every code maps to VishApiException. 404 and 502 share one message, 500 and 503
                // another, and any other code gets the unknown-error one.
                switch (error.code()) {
                    // 404, ステータスコード処理. not found
                    case 404:
                        // 502, ステータスコード処理
                    case 502:
                        // A 404 has no body of its own, so it falls through to here and shares the
                        // 502 message.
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
                // This exception is not wrapped, so a host that cannot be resolved reaches
                // subscribers as itself rather than as a VishApiException.
                complete.onError(throwable);
            } else {
                // 不明の例外，アプリに不明なエラーが発生しました
                Log.d("エラー内容", throwable.toString());
                // Any other failure, such as a timeout or a body Gson cannot parse, is logged at
                // debug level before it is wrapped.
                complete.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            }
        });
    }


    @Override
    protected Single<ResponseGetLocation> getServiceSingle() {
        // Builds Retrofit for mUrl with a Gson converter, creates the service and calls
        // requestGetPublicLocation with the facility key and then the route id. onErrorResumeNext
        // sends every failure through onHttpRequestError.
        return createRetrofitService(
                createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build()).requestGetPublicLocation(mFacilityKey, mRouteId).onErrorResumeNext(this::onHttpRequestError);

    }

    @Override
    protected Observable getServiceObservable() {
        // Returns null because only getServiceSingle performs a request in this adaptor.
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
