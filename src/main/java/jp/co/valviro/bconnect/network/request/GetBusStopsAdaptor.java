/*
 * Requests the list of bus stops for a route over Retrofit and RxJava, and gives the result back
 * as a Single. The static getServiceSingle creates a new adaptor that holds the URL, facility key,
 * route id and system code, then calls the instance method to build the service and send the
 * request. Any error from the request goes to onHttpRequestError. That method turns HTTP status
 * failures and other exceptions into VishApiException, but lets UnknownHostException through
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
import java.util.ArrayList;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.GetBusStopsService;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The type arguments give the base class the Retrofit service interface and the decoded body type,
 * which is a list of bus stops.
 */
public class GetBusStopsAdaptor extends AbsNetworkModule<GetBusStopsService, ArrayList<ResponseGetBusStops>> {

    /**
     * These fields are set only by the constructor and read only by getServiceSingle when the
     * request is built.
     */
    private String mUrl, mFacilityKey, mRouteId, mSystemCode;

    /**
     * Singleを取得する
     */
    public static Single<ArrayList<ResponseGetBusStops>> getServiceSingle(String url, String facilityKey, String routeId, String systemCode) {

        // Each call creates a new adaptor, so each Single carries its own arguments and no state
        // is shared between requests.
        return new GetBusStopsAdaptor(url, facilityKey, routeId, systemCode).getServiceSingle();
    }

    /**
     * コンストラクタ
     */
    public GetBusStopsAdaptor(final String url, final String facilityKey, final String routeId, final String systemCode) {
        // Passes the service interface class to the base class before the request fields are
        // stored.
        super(GetBusStopsService.class);
        mUrl = url;
        mFacilityKey = facilityKey;
        mRouteId = routeId;
        mSystemCode = systemCode;
    }

    /**
     * エラーレスポンス制御
     */
    public SingleSource<ArrayList<ResponseGetBusStops>> onHttpRequestError(Throwable throwable) {
        // This runs through onErrorResumeNext, so throwable is the error the request emitted, and
        // the Single returned here takes its place.
        return Single.create(complete -> {
            if (throwable instanceof HttpException) {
                final HttpException error = (HttpException) throwable;
                // Every code becomes a VishApiException. 404 and 502 share one message, 500 and
                // 503 share another, and any other code gets the unknown-error one.
                switch (error.code()) {
                    // 404, ステータスコード処理. not found
                    case 404:
                        // 502, ステータスコード処理
                    case 502:
                        // A 404 has no statements of its own, so it falls through to this line and
                        // gets the 502 message, with the HttpException passed along.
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
                // This exception is not wrapped, so subscribers receive the raw exception for a
                // host that cannot be resolved, separate from API errors.
                complete.onError(throwable);
            } else {
                // 不明の例外，アプリに不明なエラーが発生しました
                Log.d("エラー内容", throwable.toString());
                // Any other failure reaches this branch, such as a timeout or a body Gson cannot
                // decode. It is logged at debug level and wrapped with the unknown-error message.
                complete.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            }
        });
    }


    @Override
    protected Single<ArrayList<ResponseGetBusStops>> getServiceSingle() {
        // Builds Retrofit for mUrl with a Gson converter and creates the service from it. It then
        // calls requestGetBusStops with the facility key, route id and system code, in that order.
        // Every upstream error is routed through onHttpRequestError.
        return createRetrofitService(
                createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build()).requestGetBusStops(mFacilityKey, mRouteId, mSystemCode).onErrorResumeNext(this::onHttpRequestError);

    }

    @Override
    protected Observable getServiceObservable() {
        // Returns null because only the Single form sends a request.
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
