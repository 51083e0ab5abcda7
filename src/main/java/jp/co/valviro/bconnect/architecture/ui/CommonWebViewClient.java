/*
 * Wraps the platform WebViewClient so that page-load events drive the UI through the
 * ICommonWebViewUserView passed to the constructor. During a load, onPageStarted shows progress
 * and onReceivedError sets a shared error flag. onPageFinished then reads that flag and shows
 * either the failure view or the loaded page. A new load never clears the flag, so after one
 * error, later loads skip the progress view and end in the failure view until resetErrorStatus is
 * called.
 */
package jp.co.valviro.bconnect.architecture.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.application.BConnectApplication;

/**
 * WebViewClientのラッパー
 * WebViewClient内ではUIに関わる処理はできないので、Viewに依存したロジックを実行するためのViewのベースクラスを作成
 */
public class CommonWebViewClient extends WebViewClient
{
    protected static final String LOG_TAG = "CommonWebViewClient";

    protected static final String SCHEME_OPEN_BROWSER = "native://newBrowser/?";

    protected static final String SCHEME_DISPLAY_BRIGHTNESS = "native://brightness/?";

    protected static final String SCHEME_QRCODE_RESET = "native://qrcode_reset/";

    /**
     * SPA用認証機能用スキーマ定義
     */
    protected static final String SCHEME_SPA_REQUEST_TOKEN = "native://requestToken?";

    /**
     * 地図画面へ遷移するためのスキーマ
     */
    protected static final String SCHEME_OPEN_MAP = "native://busmap/";

    /**
     * ETCの場合IntentによるActivityの展開を行うために、スキーマを補完し判定する必要がある
     * テレホンをスキーマ補完 -> tel:xxxxxxx
     */
    protected static final String SCHEME_TEL = "tel:";

    /**
     * SMSをスキーマ補完 -> sms:xxxxxxx
     */
    protected static final String SCHEME_SMS = "sms:";

    /**
     * MailをToで使用している場合mailtoスキームでのリクエストが投げられる
     * -> mailto:xxxxx@xxx.comxxxxxxx
     */
    protected static final String SCHEME_MAILTO = "mailto:";

    /**
     * Map機能でのgeolocation
     */
    protected static final String SCHEME_GEO = "geo:";

    /**
     * httpでのリクエスト
     */
    protected static final String SCHEME_HTTP = "http://";

    /**
     * httpsでのリクエスト
     */
    protected static final String SCHEME_HTTPS = "https://";

    /**
     * MarketのリクエストもIntentで展開したいため
     */
    protected static final String SCHEME_MARKET = "market:";


    /**
     * Set by onReceivedError and read by onPageStarted and onPageFinished; only resetErrorStatus
     * turns it from true back to false.
     */
    private boolean mIsLoadingErrorOccurred = false;

    /**
     * Receives every UI call. onPageFinished calls it unconditionally, so a null user view makes
     * it throw NullPointerException.
     */
    private ICommonWebViewUserView mUserView;


    /**
     * WebViewの読み込み状態によってUIを変更するために {@link ICommonWebViewUserView}
     * インターフェースの実装をコンストラクタで受け取るようにする
     */
    public CommonWebViewClient(final ICommonWebViewUserView userView)
    {
        this.mUserView = userView;
    }

    /**
     * Must run before a reload that follows a failure; otherwise that reload shows no progress and
     * finishes in the failure view even when it succeeds.
     */
    public void resetErrorStatus()
    {
        mIsLoadingErrorOccurred = false;
    }

    /**
     * 人によって実装内容を上書きする必要のあるメソッド
     * 引数の型だけの違いなため、wrapしておく
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Both overloads only log and return the default decision, which lets the WebView load the
        // URL itself.
        AioLog.v(LOG_TAG, "(shouldOverrideUrlLoading [old api]) url=" + url);
        return super.shouldOverrideUrlLoading(view, url);
    }
    /**
     * The WebResourceRequest overload is delivered from API 24 on; the String overload serves
     * older versions.
     */
    @TargetApi(android.os.Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        AioLog.v(LOG_TAG, "(shouldOverrideUrlLoading [new api]) url=" + request.getUrl().toString());
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * WebViewが読み込み開始された時
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);

        AioLog.v(LOG_TAG, "(onPageStarted) ... ⏳ url = " + url);
        // When an earlier error is still flagged, the progress view is skipped and the flag stays
        // true.
        if(!mIsLoadingErrorOccurred)
        {
            AioLog.v(LOG_TAG, "\t\t... initialize");
            mIsLoadingErrorOccurred = false;
            mUserView.showWebViewLoadingProgress();
        }
    }

    /**
     * WebView表示完了後に呼び出されるイベント
     *
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        AioLog.v(LOG_TAG, "(onPageFinished) ... hasError = " + mIsLoadingErrorOccurred);
        // For example, start then finish with no error calls showWebView with the finished URL,
        // while start, an error report, then finish calls showWebViewLoadingFailed.
        if(mIsLoadingErrorOccurred)
        {
            mUserView.showWebViewLoadingFailed();
        }
        else
        {
            mUserView.showWebView(url);
        }
    }

    /**
     * WebViewの読み込み時のエラーが発生した時
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AioLog.e(LOG_TAG, String.format("(onReceivedError) ... ❌. errorCode = %s\ndescription = %s\nfailingUrl = %s", errorCode, description, failingUrl));
        // Only records the failure; the UI switches when onPageFinished follows.
        mIsLoadingErrorOccurred = true;
    }

    protected String getLogTag()
    {
        return LOG_TAG;
    }

    public interface ICommonWebViewUserView
    {
        /**
         * Stores geolocation data under the app-private directory named geolocation and uses the
         * default cache mode. It builds the user agent from the fixed prefix, the app version
         * name, a hyphen and the current agent, so version 2.1 with agent Mozilla/5.0 ends in
         * 2.1-Mozilla/5.0. Because it reads the current agent, a second call on the same settings
         * adds the prefix twice.
         */
        default void setupDefaultWebViewSettings(Context context, WebSettings settings)
        {
            settings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            String userAgent = String.format("Buscatch%s-%s", BConnectApplication.getAppVerName(), settings.getUserAgentString());
            AioLog.i(LOG_TAG, "userAgent = " + userAgent);
            settings.setUserAgentString(userAgent);
        }
        /**
         * onPageStarted calls this method, and onPageFinished calls either showWebView or
         * showWebViewLoadingFailed.
         */
        void showWebViewLoadingProgress();
        void showWebView(String url);
        void showWebViewLoadingFailed();
        boolean canGoBack();
        void historyBack();
    }
}
