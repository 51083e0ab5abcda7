/*
 * Requests version information from the given URL and returns it as a Single. Unlike the other
 * requests, this one needs no query values, only the URL. The static factory creates an adaptor
 * that holds the URL, and getServiceSingle builds a Gson-backed Retrofit service for it and calls
 * requestGetVersion. Errors go to onHttpRequestError, which turns HTTP status failures and
 * unexpected exceptions into VishApiException while UnknownHostException passes through unchanged.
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

import jp.co.valviro.bconnect.data.config.ResponseGetVersion;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.GetVersionService;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The type arguments bind the version service interface and the decoded version response.
 */
public class GetVersionAdaptor extends AbsNetworkModule<GetVersionService, ResponseGetVersion> {

    /**
     * The URL is the only request input, and it is set once in the constructor.
     */
    private String mUrl;

    /**
     * Singleを取得する
     */
    public static Single<ResponseGetVersion> getServiceSingle(String url) {

        // Builds a new adaptor on each call, so each Single targets the URL it was given.
        return new GetVersionAdaptor(url).getServiceSingle();
    }

    /**
     * コンストラクタ
     */
    public GetVersionAdaptor(final String url) {
        // Hands the service interface class to the base class before the URL is stored.
        super(GetVersionService.class);
        mUrl = url;
    }

    /**
     * エラーレスポンス制御
     */
    public SingleSource<ResponseGetVersion> onHttpRequestError(Throwable throwable) {
        // The Single built here never delivers a value. It only reports an error, unlisted status
        // codes included.
        return Single.create(complete -> {
            // The throwable is whatever error the request emitted, forwarded by onErrorResumeNext.
            if (throwable instanceof HttpException) {
                final HttpException error = (HttpException) throwable;
                // Every code raises a VishApiException, with one message for 404 and 502, one for
                // 500 and 503 and one for the rest.
                switch (error.code()) {
                    // 404, ステータスコード処理. not found
                    case 404:
                        // 502, ステータスコード処理
                    case 502:
                        // A 404 falls through to here because its case has no statements, so it
                        // gets the same message as 502.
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
                // The exception is not wrapped, so callers still see the original error when the
                // host cannot be resolved.
                complete.onError(throwable);
            } else {
                // 不明の例外，アプリに不明なエラーが発生しました
                Log.d("エラー内容", throwable.toString());
                // Any other failure, such as a timeout or an undecodable body, is logged at debug
                // level and wrapped with the unknown-error message.
                complete.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            }
        });
    }


    @Override
    protected Single<ResponseGetVersion> getServiceSingle() {
        // Builds Retrofit for mUrl with a Gson converter, creates the service and calls
        // requestGetVersion with no arguments. onErrorResumeNext routes any failure through
        // onHttpRequestError.
        return createRetrofitService(
                createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build()).requestGetVersion().onErrorResumeNext(this::onHttpRequestError);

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
