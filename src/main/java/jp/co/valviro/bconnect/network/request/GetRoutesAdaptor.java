/*
 * Requests the list of routes for a facility and system code, and returns it as a Single over
 * Retrofit and RxJava. The static getServiceSingle stores the URL, facility key and system code in
 * a new adaptor and calls the instance method. That method builds a Gson-backed service for the
 * URL and calls requestGetRoutes. Failures go through onHttpRequestError, which maps HTTP errors
 * and unexpected exceptions to VishApiException but passes UnknownHostException on unchanged.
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

import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.GetRoutesService;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The type arguments give the base class the routes service interface and the decoded body type, a
 * list of routes.
 */
public class GetRoutesAdaptor extends AbsNetworkModule<GetRoutesService, ArrayList<ResponseGetRoutes>> {

    /**
     * These fields are assigned only in the constructor and read when getServiceSingle builds the
     * call.
     */
    private String mUrl, mFacilityKey, mSystemCode;

    /**
     * Singleを取得する
     */
    public static Single<ArrayList<ResponseGetRoutes>> getServiceSingle(String url, String facilityKey, String systemCode) {

        // Each call creates its own adaptor, so no request state is shared between calls.
        return new GetRoutesAdaptor(url, facilityKey, systemCode).getServiceSingle();
    }

    /**
     * コンストラクタ
     */
    public GetRoutesAdaptor(final String url, final String facilityKey, final String systemCode) {
        // Passes the service interface class to the base class before the fields are stored.
        super(GetRoutesService.class);
        mUrl = url;
        mFacilityKey = facilityKey;
        mSystemCode = systemCode;
    }

    /**
     * エラーレスポンス制御
     */
    public SingleSource<ArrayList<ResponseGetRoutes>> onHttpRequestError(Throwable throwable) {
        // This handler's Single emits only errors. A status code outside the listed ones gets the
        // unknown-error message.
        return Single.create(complete -> {
            // onErrorResumeNext supplies the throwable, which is the error the request emitted.
            if (throwable instanceof HttpException) {
                final HttpException error = (HttpException) throwable;
                // 404 and 502 share one message, and 500 and 503 share another.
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
                // The exception is re-emitted unwrapped, so a host that cannot be resolved stays
                // distinct from API failures.
                complete.onError(throwable);
            } else {
                // 不明の例外，アプリに不明なエラーが発生しました
                Log.d("エラー内容", throwable.toString());
                // Other errors, such as a timeout or a response Gson cannot decode, are logged at
                // debug level and wrapped with the unknown-error message.
                complete.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            }
        });
    }


    @Override
    protected Single<ArrayList<ResponseGetRoutes>> getServiceSingle() {
        // Builds Retrofit for mUrl with Gson decoding and creates the service. It then calls
        // requestGetRoutes with the facility key and system code in that order, and
        // onErrorResumeNext sends every error to onHttpRequestError.
        return createRetrofitService(
                createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build()).requestGetRoutes(mFacilityKey, mSystemCode).onErrorResumeNext(this::onHttpRequestError);

    }

    @Override
    protected Observable getServiceObservable() {
        // Returns null because this adaptor offers only the Single form.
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
