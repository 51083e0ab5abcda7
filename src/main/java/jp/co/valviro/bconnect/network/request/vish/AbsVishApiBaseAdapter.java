/*
 * Builds the shared base for the certification adapters. It holds the service kind and facility
 * key that each subclass request uses, adds a Gson converter to the inherited Retrofit builder,
 * and builds bearer-token headers. It also turns request failures into a Single that only ever
 * errors. Subclasses implement getServiceSingle and attach onHttpRequestError through
 * onErrorResumeNext, so callers get either the raw UnknownHostException or a VishApiException that
 * wraps the cause. The Observable, Subject and Completable forms return null here, so these
 * adapters work through the Single path.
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

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AbsVishApiBaseAdapter<S, R extends VishResponse> extends AbsNetworkModule<S, R>
{
    private static final String DOMAIN_JP = "https://alpha-app.example/";
    private static final String DOMAIN_NET = "https://beta-app.example/";
    private static final String DOMAIN_EDU_NET = "https://gamma-app.example/";
    // テスト用
    private static final String DOMAIN_NET_TEST = "https://beta-app-test.example/";
    private static final String DOMAIN_EDU_NET_TEST = "https://gamma-app-test.example/";

    /**
     * Service kind that subclasses pass into VishApiNotSupportedException when the configured API
     * cannot serve the request.
     */
    protected VishServiceKind mServiceKind;
    /**
     * Facility key. Subclasses check it with StringUtils.isEmpty before building a URL, so null
     * and "" are rejected the same way.
     */
    protected String mFacilityKey;

    protected AbsVishApiBaseAdapter(final Class<S> service, VishServiceKind kind, String facilityKey)
    {
        super(service);
        mServiceKind = kind;
        mFacilityKey = facilityKey;
    }

    /**
     * Never succeeds, because every branch calls emitter.onError and the returned source only
     * converts the error. UnknownHostException is re-emitted unchanged, so callers can tell an
     * unreachable host apart. Any other non-HTTP failure is wrapped with the unknown-app-error
     * message and keeps the original as its cause.
     */
    public SingleSource<R> onHttpRequestError(Throwable error)
    {
        return Single.create(emitter -> {
            if(!(error instanceof HttpException))
            {
                // サーバーだけじゃないよ
                LogEx.e("ERROR IS " + error.getClass().getSimpleName());
                if(error instanceof UnknownHostException)
                {
                    emitter.onError(error);
                    return;
                }
                else
                {
                    emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", error));
                    return;
                }
            }
            // Example: a 503 response becomes a VishApiException whose message ends with "(status:
            // 503)", with the HttpException as its cause.
            HttpException httpError = (HttpException)error;
            // 404 and 502 get the app-side message and 500 and 503 the server-side one, both with
            // the status code. Any other code gets the unknown-error message.
            switch(httpError.code())
            {
                case 404:
                case 502:
                    emitter.onError(new VishApiException(String.format("VISHへのリクエスト中にアプリにエラーが発生しました(status: %s)",
                                                                       httpError.code()), httpError));
                    return;
                case 500:
                case 503:
                    emitter.onError(new VishApiException(String.format("VISHサーバにエラーが発生しました(status: %s)", httpError.code()),
                                                         httpError));
                    return;
                default:
                    // その他のステータスはアプリに不明なエラーとして通知する
                    emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", httpError));
            }
        });
    }

    /**
     * Builds a new map on each call. With jwt "abc", the Authorization value is "Bearer abc".
     */
    public HashMap<String, String> createHeader(String jwt)
    {
        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + jwt);
        header.put("Accept", "application/json");
        return header;
    }

    @Override
    public Retrofit.Builder createRetrofitBuilder()
    {
        // The Gson converter is added on top of whatever the parent builder sets up, so response
        // bodies are parsed into the R types.
        return super.createRetrofitBuilder()
                .addConverterFactory(GsonConverterFactory.create());
    }

    @Override
    protected Observable<R> getServiceObservable()
    {
        return null;
    }

    @Override
    protected Subject<R> getServiceSubject()
    {
        return null;
    }

    @Override
    protected Completable getServiceCompletable()
    {
        return null;
    }
}
