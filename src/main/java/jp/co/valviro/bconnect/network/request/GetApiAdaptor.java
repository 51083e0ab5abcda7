/*
 * Calls GetApiService.requestGetApi at a URL given by the caller and returns the result as a
 * Single. getServiceSingle builds Retrofit on that URL through createRetrofitBuilderDynamicUrl
 * with Gson, logs the base URL, and maps failures through onHttpRequestError with the same rules
 * as the login adaptor. The Subject, Completable and Observable accessors return null.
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

import jp.co.valviro.bconnect.data.config.ResponseGetApi;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.GetApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ネットワーク層apiコールを担うGet.apiコール
 *
 */
public class GetApiAdaptor extends AbsNetworkModule<GetApiService, ResponseGetApi> {
  /**
   * This field hides the base class's mUrl, which this class never sets; the URL reaches Retrofit
   * only through createRetrofitBuilderDynamicUrl.
   */
  private String mUrl;

  public static Single<ResponseGetApi> getServiceSingle(String url) {
    return new GetApiAdaptor(url).getServiceSingle();
  }

  public GetApiAdaptor(String url) {
    super(GetApiService.class);
    this.mUrl = url;
  }

  public SingleSource<ResponseGetApi> onHttpRequestError(Throwable throwable) {
    return Single.create(emitter -> {

      // HTTP failures are wrapped in VishApiException with the original as cause: 404 and 502 give
      // the request-error message, 500 and 503 the server-error message, and other codes the
      // unknown-error message.
      if (throwable instanceof HttpException) {
        HttpException e = (HttpException) throwable;
        switch(e.code()) {
          case 404 :
          case 502 :
            //リクエスト時のエラーとして扱う
            emitter.onError(new VishApiException("リクエスト中にアプリにエラーが発生しました", e));
            break;
          case 500 :
          case 503 :
            //サーバ側のエラーとして扱う
            emitter.onError(new VishApiException("サーバにエラーが発生しました", e));
            break;
          default:
            //それ以外のエラーはアプリが想定していない種類のエラーとして扱う
            emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
            break;
        }
      } else if (throwable instanceof UnknownHostException) {
        // UnknownHostException is re-emitted unchanged, keeping its type for callers; all other
        // throwables are logged and wrapped.
        emitter.onError(throwable);
      } else {
        Log.d("エラー内容", throwable.toString());
        emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
      }
    });
  }

  @Override
  protected Single<ResponseGetApi> getServiceSingle() {
    Retrofit retrofit = createRetrofitBuilderDynamicUrl(mUrl).addConverterFactory(GsonConverterFactory.create()).build();
    Log.d("叩いているURL","getServiceSingle: " + retrofit.baseUrl());
    GetApiService service = createRetrofitService(retrofit);

    return service.requestGetApi().onErrorResumeNext(GetApiAdaptor.this::onHttpRequestError);
  }

  @Override
  protected Subject<ResponseGetApi> getServiceSubject() {
    return null;
  }

  @Override
  protected Completable getServiceCompletable() {
    return null;
  }

  @Override
  protected Observable<ResponseGetApi> getServiceObservable() {
    return null;
  }
}
