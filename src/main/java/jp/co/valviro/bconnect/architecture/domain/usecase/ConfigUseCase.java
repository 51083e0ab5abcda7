/*
 * Loads the API endpoint configuration, serving it from SharedPreferences while it has not expired
 * and otherwise fetching it from mUrl and caching it. requestGetApi blocks the calling thread on a
 * latch while the fetch runs on RxJava threads, and both paths put the parsed result into
 * GlobalVar.apis. The preferences are looked up from the context supplied through setContext, so
 * that call comes first. requestGetVersion only builds the version request and leaves subscription
 * to the caller.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CountDownLatch;

import jp.co.valviro.bconnect.data.config.ResponseGetApi;
import jp.co.valviro.bconnect.data.config.ResponseGetVersion;
import jp.co.valviro.bconnect.network.request.GetApiAdaptor;
import jp.co.valviro.bconnect.network.request.GetVersionAdaptor;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

public class ConfigUseCase {

    public static ConfigUseCase instance = null;
    private Context context;
    public static String mUrl;
    private boolean result;

    public static ConfigUseCase getInstance() {
        if (instance == null) {
            instance = new ConfigUseCase();
            // The config URL is assigned only when the instance is first created, so a value set
            // on mUrl afterwards is kept.
            mUrl = "https://static.app-config.example/config/";
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * バージョン情報取得
     *
     * @return バージョン情報 {@link ResponseGetVersion}
     */
    public Single<ResponseGetVersion> requestGetVersion() {
        // バージョン情報取得
        return GetVersionAdaptor.getServiceSingle(mUrl);
    }

    /**
     * API情報取得
     *
     * @return 有効なAPI情報があればtrue
     */
    public Boolean requestGetApi() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // Expiry is stored in seconds since the epoch, so the current time is reduced to
            // seconds before comparing; a missing expiry reads as 0 and counts as expired.
            long expiration = sharedPreferences.getLong("api_expiration",  0);
            long now        = System.currentTimeMillis() / 1000;
            String apiInfoJson = sharedPreferences.getString("api_info", "");
            // The cache is used only with a future expiry and non-empty stored JSON; an exception
            // while reading or parsing falls through to a network fetch.
            if(expiration > now && !apiInfoJson.equals("")) {
                // 有効期限がまだあるので保存済みの情報を使って処理中断
                GlobalVar.apis = new Gson().fromJson(apiInfoJson, ResponseGetApi.class);
                return true;
            }
        } catch (Exception ignore) {}
        // Reset before the fetch so that a failed request returns false, not a value left by an
        // earlier call.
        result = false;

        CountDownLatch latch = new CountDownLatch(1);

        // API情報取得
        GetApiAdaptor.getServiceSingle(mUrl)
                .subscribeOn( Schedulers.newThread())
                .observeOn( Schedulers.io() )
                .flatMap(response -> {
                    // Apiの情報をSPに保存
                    Gson gson = new Gson();
                    String json = gson.toJson(response);
                    sharedPreferences.edit().putString("api_info", json).apply();
                    // 有効期限を設定
                    long now = (System.currentTimeMillis() / 1000);
                    // The interval is read as a count of seconds: an interval of 3600 fetched at
                    // now = 1000 stores an expiry of 4600. A non-numeric interval throws here
                    // after api_info has already been saved, sending the chain to doOnError with
                    // result still false.
                    long expiration = now + Long.parseLong(response.getGetInterval());
                    sharedPreferences.edit().putLong("api_expiration", expiration).apply();
                    sharedPreferences.edit().putLong("last_get_unix_time", now).apply();
                    sharedPreferences.edit().putString("last_modified", response.getLastModified()).apply();

                    sharedPreferences.edit().putString("getApiLastState", "OK").apply();
                    GlobalVar.apis = response;

                    result = true;
                    // Counted down only after result and GlobalVar.apis are set, so the waiting
                    // caller sees both.
                    latch.countDown();
                    return Single.just("");
                })
                .doOnError(e ->
                {
                    FirebaseUtil.getInstance().setRecordError(e);
                    // Records the failure for later readers of getApiLastState; the stored expiry
                    // is not changed.
                    sharedPreferences.edit().putString("getApiLastState", "NG").apply();

                    latch.countDown();
                })
                // doOnError above has already handled the error, so it ends here and does not
                // reach the global error handler.
                .subscribe(s -> {}, e -> {});

        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
