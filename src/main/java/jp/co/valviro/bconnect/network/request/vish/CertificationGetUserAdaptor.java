/*
 * Reads the user tied to a facility-registration QR code. After the API config loads, the QR URL
 * is passed to setUrlForQrUrl, and the code is rejected as not a registration QR unless mUrl is
 * then non-empty and mApiInfo is set. The last path segment of the QR URL is posted as serial_key
 * to mUrl itself, through a Retrofit built for that dynamic base URL. This class extends
 * AbsNetworkModule directly, so it has its own error mapping and its own Gson converter, and its
 * messages leave out the status code.
 */
package jp.co.valviro.bconnect.network.request.vish;

import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.data.vish.CertificationGetUser;
import jp.co.valviro.bconnect.network.request.AbsNetworkModule;
import jp.co.valviro.bconnect.network.service.CertificationService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CertificationGetUserAdaptor extends AbsNetworkModule<CertificationService, CertificationGetUser>
{
    /**
     * Creates a single-use adapter and returns its request Single.
     */
    public static Single<CertificationGetUser> getServiceSingle(String qrUrl)
    {
        return new CertificationGetUserAdaptor(qrUrl).getServiceSingle();
    }

    /**
     * Source of both the base URL lookup and the serial key.
     */
    private String mQrUrl;

    public CertificationGetUserAdaptor(String qrUrl)
    {
        super(CertificationService.class);
        mQrUrl = qrUrl;
    }

    /**
     * Same mapping as the facility adapters: UnknownHostException passes through, other non-HTTP
     * errors are wrapped, and 404/502 and 500/503 get separate messages. Other status codes get the
     * unknown-error message.
     */
    public SingleSource<CertificationGetUser> onHttpRequestError(Throwable error)
    {
        return Single.create(emitter -> {
            if(!(error instanceof HttpException))
            {
                if(error instanceof UnknownHostException)
                {
                    emitter.onError(error);
                    return;
                }
                else
                {
                    Log.d("エラー内容", error.toString());
                    emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", error));
                    return;
                }
            }
            HttpException httpError = (HttpException) error;
            switch(httpError.code())
            {
                case 404:
                case 502:
                    emitter.onError(new VishApiException("リクエスト中にアプリにエラーが発生しました", httpError));
                    return;
                case 500:
                case 503:
                    emitter.onError(new VishApiException("サーバにエラーが発生しました", httpError));
                    return;
                default:
                    // その他のステータスはアプリに不明なエラーとして通知する
                    emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", httpError));
            }
        });
    }

    @Override
    protected Single<CertificationGetUser> getServiceSingle()
    {
        if(!ConfigUseCase.getInstance().requestGetApi())
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("ネットワークエラー")));
        }
        // The check below reads mUrl and mApiInfo after this call, so the order matters.
        setUrlForQrUrl(mQrUrl);

        // A QR URL that leads to no URL or no API entry is reported as not being a registration QR
        // code.
        if(Objects.equals(mUrl, "") || mApiInfo == null)
        {
            return Single.create(emitter -> emitter.onError(new VishApiException("施設登録に使用するQRコードではありません。")));
        }
        // QRコードURLの末尾をシリアルキーとして使う
        String serial_key = mQrUrl.split("/")[mQrUrl.split("/").length - 1];
        // For a QR URL ending in "/reg/ABC123", the serial_key above is "ABC123". A trailing slash
        // is ignored because String.split drops trailing empty strings.
        HashMap<String, String> bodyContent = new LinkedHashMap<>();
        bodyContent.put("serial_key", serial_key);
        // Built from mUrl rather than the shared builder. The Gson converter is added here because
        // this class does not inherit the one from the Vish base adapter.
        Retrofit retrofit = createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build();
        // The @Url argument is an empty string, so the request goes to the base URL itself. It
        // carries no bearer token.
        String url = "";
        // The method reference sends any failure through this class's own onHttpRequestError.
        return createRetrofitService(retrofit).getUser(url, bodyContent)
                .onErrorResumeNext(this::onHttpRequestError);
    }

    /**
     * Only the Single form is implemented, and the other three forms return null.
     */
    @Override
    protected Completable getServiceCompletable()
    {
        return null;
    }

    @Override
    protected Observable<CertificationGetUser> getServiceObservable()
    {
        return null;
    }

    @Override
    protected Subject<CertificationGetUser> getServiceSubject()
    {
        return null;
    }
}
