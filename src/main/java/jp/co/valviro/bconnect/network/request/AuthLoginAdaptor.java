/*
 * Calls the login API for one facility with a token and returns the response as an RxJava Single.
 * The static getServiceSingle builds an adaptor and calls the instance method, which finds the
 * facility's API entry, builds Retrofit on its auth-login URL through
 * createRetrofitBuilderDynamicUrl with Gson, and maps failures through onHttpRequestError. Only
 * the Single path is implemented; the Subject, Completable and Observable accessors return null.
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
import java.util.HashMap;

import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.data.buscatch.ResponseAuthLogin;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.service.AuthLoginService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ネットワーク層apiコールを担うログインAPIコール
 *
 */
public class AuthLoginAdaptor extends AbsNetworkModule<AuthLoginService, ResponseAuthLogin> {
  private String mJwtKey;
  private String mFacilityKey;

  public static Single<ResponseAuthLogin> getServiceSingle(String jwtKey,String key) {
    return new AuthLoginAdaptor(jwtKey,key).getServiceSingle();
  }

  public AuthLoginAdaptor(String jwtKey,String key) {
    super(AuthLoginService.class);
    this.mJwtKey = jwtKey;
    this.mFacilityKey = key;
  }


  @Override
  protected Single<ResponseAuthLogin> getServiceSingle() {
    ResponseGetApiInfo info = null;
    // Unlike getSetUrl, this loop does not stop at a match, so when several ids are prefixes of
    // the key the last one in the list is used.
    for(int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
      if (mFacilityKey.startsWith(GlobalVar.apis.getApiInfo().get(i).getId())) {
        info = GlobalVar.apis.getApiInfo().get(i);
      }
    }
    HashMap<String, String> params = new HashMap<>();
    // The token is sent in a map under "token", and the first argument of authLogin is passed as
    // "".
    params.put("token",mJwtKey);
    Retrofit retrofit = createRetrofitBuilderDynamicUrl(info.getAuthLogin()).addConverterFactory(GsonConverterFactory.create()).build();
    AuthLoginService service = createRetrofitService(retrofit);
    return service.authLogin("",params).onErrorResumeNext(AuthLoginAdaptor.this::onHttpRequestError);
  }

  public SingleSource<ResponseAuthLogin> onHttpRequestError(Throwable throwable) {
    return Single.create(emitter -> {

      // HTTP failures become VishApiException with the original as cause: 404 and 502 carry the
      // request-error message, 500 and 503 the server-error message, and any other code the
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
        // An UnknownHostException is passed on unwrapped so callers can still recognise a missing
        // connection by its type; every other throwable, timeouts included, is logged and wrapped.
        emitter.onError(throwable);
      } else {
        Log.d("エラー内容", throwable.toString());
        emitter.onError(new VishApiException("アプリに不明なエラーが発生しました", throwable));
      }
    });
  }

  @Override
  protected Subject<ResponseAuthLogin> getServiceSubject() {
    return null;
  }

  @Override
  protected Completable getServiceCompletable() {
    return null;
  }

  @Override
  protected Observable<ResponseAuthLogin> getServiceObservable() {
    return null;
  }
}
