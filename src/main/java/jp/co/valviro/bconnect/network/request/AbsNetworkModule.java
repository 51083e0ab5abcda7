/*
 * Shared base for Retrofit adapters: it resolves the target URL, builds an OkHttp client and a
 * Retrofit builder wired for RxJava2, and creates the service proxy for the interface class given
 * to the constructor. A subclass either calls getSetUrl or setUrlForQrUrl, which pick an entry of
 * GlobalVar.apis and store mUrl and mApiInfo, and then createRetrofitBuilder, or calls
 * createRetrofitBuilderDynamicUrl with its own URL. It then adds a converter, builds, and passes
 * the result to createRetrofitService. Timeouts, cookie jar and network interceptor are read only
 * when a builder is created, so their setters must be called first.
 */
package jp.co.valviro.bconnect.network.request;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.Subject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * 各種外部公開されるAPIをコールするためのRetrofit2準拠のネットワークモジュールの基底クラス
 *
 */
public abstract class AbsNetworkModule<S, R> {
    /**
     * Each constant selects one URL getter of ResponseGetApiInfo in getSetUrl's switch; a constant
     * with no case there leaves the returned path as "".
     */
    public enum ApiType{
        facility,
        password,
        type,
        saveToken,
        remove,
        info,
        sendPushTest,
        getUser,
        getUnopenPushCount,
        qrPassword,
        authLogin
    }

    public static final String LOG_TAG = "NetworkLog";
    /**
     * Static, so one setLogLevel call changes logging for every adapter whose builder is created
     * afterwards; at NONE nothing is logged.
     */
    protected static HttpLoggingInterceptor.Level sLogLevel = HttpLoggingInterceptor.Level.NONE;
    /**
     * Sends each line OkHttp's logging interceptor produces to AioLog.d under LOG_TAG.
     */
    private final static HttpLoggingInterceptor.Logger DEFAULT_LOGGER = message -> {
        AioLog.d(LOG_TAG, message);
    };

    /**
     * Base URL read by createRetrofitBuilder; getSetUrl or setUrlForQrUrl must set it before that
     * builder is created.
     */
    protected String mUrl;

    protected ResponseGetApiInfo mApiInfo;

    protected Class<S> mService;

    /**
     * Both timeouts are in seconds, 30 by default.
     */
    private int mConnectionTimeout = 30;

    private int mReadTimeout = 30;

    private CookieJar mCookieJar;

    private Interceptor mInterceptor;


    public static void setLogLevel(HttpLoggingInterceptor.Level level) {
        sLogLevel = level;
    }

    protected abstract Single<R> getServiceSingle();

    protected abstract Subject<R> getServiceSubject();

    protected abstract Completable getServiceCompletable();

    protected abstract Observable<R> getServiceObservable();


    public AbsNetworkModule(Class<S> serviceClazz) {
        mService = serviceClazz;
    }

    /**
     * 施設キーに対応するAPI情報からベースURLを設定し、残りのパスを返す。
     */
    public String getSetUrl(String facilityKey,ApiType type) {
        String searchUrl = "";
        // Entries are tried in list order and the first whose id is a prefix of facilityKey is
        // used; with no match, mUrl and mApiInfo keep their old values and "" is returned.
        for(int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
            ResponseGetApiInfo apiInfo = GlobalVar.apis.getApiInfo().get(i);
            if (facilityKey.startsWith(apiInfo.getId())) {
                mApiInfo = apiInfo;
                switch (type) {
                    case facility:
                        searchUrl = mApiInfo.getCertificationsFacility();
                        break;
                    case password:
                        searchUrl = mApiInfo.getCertificationsPassword();
                        break;
                    case type:
                        searchUrl = mApiInfo.getCertificationsType();
                        break;
                    case saveToken:
                        searchUrl = mApiInfo.getCertificationsSaveAndroidDeviceToken();
                        break;
                    case remove:
                        searchUrl = mApiInfo.getCertificationsRemove();
                        break;
                    case info:
                        searchUrl = mApiInfo.getCertificationsInfo();
                        break;
                    case sendPushTest:
                        searchUrl = mApiInfo.getCertificationsSendPushTest();
                        break;
                    case getUser:
                        searchUrl = mApiInfo.getCertificationsGetUser();
                        break;
                    case getUnopenPushCount:
                        searchUrl = mApiInfo.getCertificationsGetUnopenPushCount();
                        break;
                    case qrPassword:
                        searchUrl = mApiInfo.getCertificationsQrPassword();
                        break;
                    case authLogin:
                        searchUrl = mApiInfo.getAuthLogin();
                        break;
                }


                if (searchUrl != null && !searchUrl.equals("")) {
                    int urlSlicePoint = searchUrl.lastIndexOf("/");
                    if (Objects.equals(urlSlicePoint, searchUrl.length() - 1)) {
                        this.mUrl = searchUrl;
                        searchUrl = "";
                    } else {
                        this.mUrl = searchUrl.substring(0, urlSlicePoint) + "/";
                        searchUrl = searchUrl.substring(urlSlicePoint + 1);
                    }
                }
                break;
            }
        }
        return searchUrl;
    }

    /**
     * QRから取得されたurlで対象apiの中からQRから登録された施設の設定を行う。
     * @param url QRから取得されたurl
     */
    public void setUrlForQrUrl(String url) {
        // The first entry with one of its comma-separated QR URLs occurring in url wins, and mUrl
        // takes the full GetUser URL without splitting. With no match nothing changes.
        for(int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
            ResponseGetApiInfo apiInfo = GlobalVar.apis.getApiInfo().get(i);
            // Each comma-separated piece is matched literally as a substring of url without
            // trimming, so spaces around commas become part of the pattern.
            for (String qrUrl : apiInfo.getQrUrl().split(",")) {
                if (url.contains(qrUrl)) {
                    mUrl = apiInfo.getCertificationsGetUser();
                    mApiInfo = apiInfo;
                    return;
                }
            }
        }
    }



    /**
     * このクラスがネットワークアクセス時に使うネットワークロガーを組み立てる
     *
     * @return sLogLevelを設定したHttpLoggingInterceptor
     */
    protected Interceptor getLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(DEFAULT_LOGGER);
        interceptor.setLevel(sLogLevel);
        return interceptor;
    }

    public void setConnectionTimeout(int timeoutInSeconds) {
        mConnectionTimeout = timeoutInSeconds;
    }

    public void setReadTimeout(int timeoutInSeconds) {
        mReadTimeout = timeoutInSeconds;
    }

    protected CookieJar getCookieJar() {
        return mCookieJar;
    }

    public void setCookieJar(CookieJar jar) {
        mCookieJar = jar;
    }

    protected Interceptor getNetworkInterceptor() {
        return mInterceptor;
    }

    public void setInterceptor(Interceptor interceptor) {
        mInterceptor = interceptor;
    }

    /**
     * Each call builds a separate OkHttpClient. The logging interceptor is an application
     * interceptor and sees each call once, while the optional network interceptor runs for each
     * network request, redirects included.
     */
    protected Retrofit.Builder createRetrofitBuilder() {
        //接続時間とHTTPのLog出力切り替えを行う
        OkHttpClient.Builder okHttpClientBuilder =  new OkHttpClient.Builder()
            .connectTimeout(mConnectionTimeout, TimeUnit.SECONDS)
            .readTimeout(mReadTimeout, TimeUnit.SECONDS)
            .addInterceptor(getLoggingInterceptor());

        //クッキー指定があるばあいはクッキーを使う
        CookieJar jar = getCookieJar();
        if (jar != null) {
            okHttpClientBuilder.cookieJar(jar);
        }

        //ネットワークインタセプタの実装がある場合はそれを合体
        Interceptor networkInterceptor = getNetworkInterceptor();
        if (networkInterceptor != null) {
            okHttpClientBuilder.addNetworkInterceptor(networkInterceptor);
        }

        return new Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClientBuilder.build())
            .baseUrl(mUrl);
    }

    /**
     * Same client setup as createRetrofitBuilder, but the base URL comes from the argument, and
     * mUrl and mApiInfo are neither read nor changed.
     */
    protected Retrofit.Builder createRetrofitBuilderDynamicUrl(String dynamicUrl) {
        //接続時間とHTTPのLog出力切り替えを行う
        OkHttpClient.Builder okHttpClientBuilder =  new OkHttpClient.Builder()
                .connectTimeout(mConnectionTimeout, TimeUnit.SECONDS)
                .readTimeout(mReadTimeout, TimeUnit.SECONDS)
                .addInterceptor(getLoggingInterceptor());

        //クッキー指定があるばあいはクッキーを使う
        CookieJar jar = getCookieJar();
        if (jar != null) {
            okHttpClientBuilder.cookieJar(jar);
        }

        //ネットワークインタセプタの実装がある場合はそれを合体
        Interceptor networkInterceptor = getNetworkInterceptor();
        if (networkInterceptor != null) {
            okHttpClientBuilder.addNetworkInterceptor(networkInterceptor);
        }

        // URLチェック
        if (!dynamicUrl.contains("?") && !dynamicUrl.endsWith("/")) {
            dynamicUrl = String.format("%s/",dynamicUrl);
        }

        return new Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClientBuilder.build())
            .baseUrl(dynamicUrl);
    }

    /**
     * Returns Retrofit's generated implementation of the interface class passed to the
     * constructor.
     */
    protected S createRetrofitService(Retrofit retrofit) {
        return retrofit.create(mService);
    }
}
