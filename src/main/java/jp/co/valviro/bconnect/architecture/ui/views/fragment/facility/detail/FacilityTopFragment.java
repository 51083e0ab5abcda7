/*
 * Shows a facility's web page in a WebView inside a tab screen and follows the MVP split: a
 * presenter supplies the WebView and Chrome clients and decides what to load, and calls back into
 * this fragment to switch between four panes (page, progress, load failure, no logged-in
 * facility), load URLs, open dialogs and start other activities. Page-load requests arrive as
 * sticky EventBus events, which are received only while the fragment is registered between onStart
 * and onStop. Dialog, QR-scanner and permission results come back by request code through
 * onActivityResult and onRequestPermissionsResult. The current facility name, ID, system use code
 * and a URL-to-title map are saved with the WebView history in onSaveInstanceState, then read back
 * in onCreate and createContentViews after the process is recreated.
 */
package jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.detail;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.domain.viewmodel.CurrentFacilityNameViewModel;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.detail.FacilityTopFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.detail.FacilityTopFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.QrCodeReaderActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.SettingActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.NotificationDialog;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.AbsWithToolbarBaseFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.MapFragment;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.event.FailedToFcmDeviceTokenRegistrationEvent;
import jp.co.valviro.bconnect.event.SettingStartFragmentEvent;
import jp.co.valviro.bconnect.utils.DeviceOSUtil;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;
import jp.co.valviro.bconnect.view.anim.TransactionAnimationSet;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 施設ページを WebView で表示する Fragment です。<br>
 *
 * 本 Fragment は MVP パターンでの実装が行われるように {@link FacilityTopFragmentContract} に沿う形での実装が
 * 行われます。<br>
 *
 */
public class FacilityTopFragment extends AbsWithToolbarBaseFragment<FacilityTopFragmentContract.IFacilityTopFragmentPresenter>
        implements FacilityTopFragmentContract.IFacilityTopFragmentView {

    /** 本 Fragment 上で主に使用する WebView */
    private WebView mWebView;
    /** 本 Fragment で使用する CoordinatorLayout */
    private CoordinatorLayout mCoordinatorLayout;
    /** WebViewロード中を示す ProgressBar */
    private View mProgressView;
    /** ログイン済みの施設が存在しない場合に表示する View */
    private View mLoggedInFacilityNotExistsView;
    /**
     * Client returned by the presenter and installed in setupWebView; the field keeps the same
     * instance the WebView uses.
     */
    private WebChromeClient mWebChromeClient;

    /** ロード読み込み失敗時に表示する画面への View */
    private View mWebViewLoadingFailedView;
    /** ロードに失敗した場合に、再度 URL 読み込みを行うリロードボタンのクリックリスナ */
    private View.OnClickListener mOnWebViewLoadingFailedRetryClicked;
    /** ロードに失敗した際に出現するヘルプボタンがクリックされた時の処理 */
    private View.OnClickListener mOnWebViewLoadingFailedHelpClicked;

    /** 読み込んだ URL と、その画面の タイトル を Key/Value のペアで保持する Map */
    private HashMap<String, String> mUrlAndTitleMap;
    /** 現在の施設名を表す */
    private String mCurrentFacilityName;
    /**
     * Facility ID of the page last loaded; onStart compares it with the display facility to decide
     * whether to reload, and it is saved across process death.
     */
    private String mCurrentFacilityId;
    /**
     * System use code paired with mCurrentFacilityId in the same reload check, JWT request and
     * saved state.
     */
    private String mCurrentSystemUseCode;

    /** 画面の右上部分に表示されるリフレッシュアイコンがクリックされた時の ClickListener */
    private MenuItem.OnMenuItemClickListener mOnRefreshButtonClicked;

    /** 位置情報パーミッションを要求する際のリクエストコード */
    public static final int REQ_CODE_REQUEST_ACCESS_FINE_LOCATION = 255;

    //位置情報パーミッションが必要な理由を説明するダイアログのリクエストコード
    private static final int REQ_CODE_SHOW_ACCESS_FINE_LOCATION_PERMISSION_RATIONALE = 161;

    /* 電話をかける前、確認ダイアログを表示した際のリクエストコード */
    private static final int REQ_CODE_SHOW_CONFIRM_TELEPHONE_DLG = 162;

    /** QRの取得のお願いを不許可にした場合の、ダイアログの拒否リクエストコード */
    private static final int CAMERA_DISAPPROVAL = 287;

    /** QRコード読み取り画面を起動する際のリクエストコード */
    private static final int REQ_CODE_QR_CODE_SCANNED_RESULT = 4072;

    /**
     * Activity-scoped holder of the toolbar title; apply() pushes a name that reaches
     * mFacilityPagesObserver.
     */
    private CurrentFacilityNameViewModel mFacilityPagesViewModel;

    /**
     * URL of the last page loaded; it becomes the redirect URL when a QR scan result is handled.
     */
    private String mCurrentPageUrl;
    private FacilityDataForCertificationPassword mFacilityData;
    /**
     * Copies each facility name published by the ViewModel into the toolbar; it is observed with
     * this fragment as lifecycle owner, so updates stop once the fragment is destroyed.
     */
    private final Observer<String> mFacilityPagesObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable final String s) {
            getToolbar().setTitle(s);
        }
    };

    /**
     * このフラグメントのインスタンスを作って返します。
     *
     * @return このフラグメントのインスタンス
     */
    public static FacilityTopFragment newInstance() {
        FacilityTopFragment fragment = new FacilityTopFragment();

        // An empty argument bundle is attached; no arguments are read back in the shown code.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false before createContentViews has created the WebView, so callers can ask at any
     * time.
     */
    @Override
    public boolean canGoBack() {
        return (mWebView != null) && mWebView.canGoBack();
    }

    @Override
    public void historyBack() {
        if (mWebView != null) {
            // The history snapshot is taken before goBack(), so its current index still points at
            // the page being left. For example, with the current index at 3, the entry at index 2
            // is the page now shown. At index 0 the entry at 0 is read. Only URLs already in
            // mUrlAndTitleMap update the toolbar title.
            WebBackForwardList backForwardList = mWebView.copyBackForwardList();
            //back前のWebHistoryItem取得
            final int backPosition = backForwardList.getCurrentIndex();
            mWebView.goBack();
            WebHistoryItem item = backForwardList.getItemAtIndex(backPosition > 0 ? backPosition - 1 : 0);
            if (item == null) {
                //履歴項目が取得できない場合は何もしない
                return;
            }
            String url = item.getUrl();
            //back後（正しくは前）のURLでtitleを取得してセット
            if (mUrlAndTitleMap.containsKey(url)) {
                mFacilityPagesViewModel.apply(mUrlAndTitleMap.get(url));
            }
        }
    }

    /**
     * Sticky and main-thread: a request posted before this fragment registers is delivered when
     * onStart registers it. Removing the sticky event afterwards stops the same request from being
     * handled again on the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoadFacilityPageRequestReceived(final FacilityPageLoadEvent event) {
        mPresenter.handingLoadFacilityPageRequestReceived(event);
        // 施設ページのロード要求を処理したので、Sticky イベントを削除する。
        EventBus.getDefault().removeStickyEvent(FacilityPageLoadEvent.class);
    }

    /**
     * WebView の初期化処理を行います。
     *
     */
    private void setupWebView() {
        // Called from createContentViews after restoreState and after the presenter exists. The
        // WebView and Chrome clients come from the presenter, so page events go there, and it
        // calls back into showWebView, showWebViewLoadingFailed, showFileChooser and similar
        // methods.
        WebSettings webSettings = mWebView.getSettings();

        //共通の WebView 設定を適用する
        setupDefaultWebViewSettings(getContext(), webSettings);

        //JavaScript を有効にする
        webSettings.setJavaScriptEnabled(true);
        // ウィンドウを自動的に開く JavaScript (window.open()) を許可する
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //位置情報の利用を許可する
        webSettings.setGeolocationEnabled(true);
        //データベースストレージを有効にする
        webSettings.setDatabaseEnabled(true);
        //DOM ストレージを有効にする
        webSettings.setDomStorageEnabled(true);
        // Installing the presenter's WebViewClient keeps navigation and load errors in the
        // presenter rather than in this view.
        mWebView.setWebViewClient(mPresenter.provideWebViewClient());
        mWebChromeClient = mPresenter.provideWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    /**
     * Runs after onCreate and createContentViews, so the ViewModel can be bound and the restored
     * facility name re-applied to the toolbar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Activity のスコープで ViewModel を参照する。
        mFacilityPagesViewModel = AbsTabBaseActivity.obtainViewModel(getActivity());
        // The observer is registered before any apply() below, so the title pushed in this method
        // reaches the toolbar.
        mFacilityPagesViewModel.getFacilityNameLiveData().observe(this, mFacilityPagesObserver);

        // On a fresh start with no pending sticky load request, the presenter is asked to load the
        // last logged-in facility. After recreation, or when a request is already waiting, only
        // the saved name is shown, because the page comes from restored history or from the
        // pending event.
        if ((savedInstanceState == null) && !mPresenter.isFacilityPageLoadEventStickied()) {
            mPresenter.sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility();
        } else {
            // 保持している施設名をツールバーに反映する。
            mFacilityPagesViewModel.apply(mCurrentFacilityName);
        }
    }

    @Override
    protected View createContentViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the base class decides where the view is attached.
        View v = inflater.inflate(R.layout.fragment_facility_top, null);
        mProgressView = v.findViewById(R.id.web_view_loading_progress_view);
        mWebViewLoadingFailedView = v.findViewById(R.id.web_view_loading_failed_view);
        // The click listeners were built in onCreate, which runs before this method, so they are
        // non-null here.
        v.findViewById(R.id.web_view_refresh_button).setOnClickListener(mOnWebViewLoadingFailedRetryClicked);
        v.findViewById(R.id.web_view_help_button).setOnClickListener(mOnWebViewLoadingFailedHelpClicked);
        mLoggedInFacilityNotExistsView = v.findViewById(R.id.loggedin_facility_not_exists);
        // The WebView must exist before setupWebView and restoreState below; both dereference it.
        mWebView = (WebView) v.findViewById(R.id.web_view);
        mCoordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinator);


        // アプリがバックグラウンドに行ってプロセス落ちしたときの対応
        if (savedInstanceState != null) {
            // WebView history is restored here, from the bundle onSaveInstanceState wrote.
            mWebView.restoreState(savedInstanceState);
        }

        // Settings and clients are applied after restoreState, so the restored history is rendered
        // by the presenter's clients.
        setupWebView();

        return v;
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.facility_top_toolbar_title);
    }


    /**
     * Each of the four "show" methods sets exactly one of the WebView, progress, not-logged-in and
     * failure views visible. Here the WebView is hidden while loading.
     */
    @Override
    public void showWebViewLoadingProgress() {
        mWebView.setVisibility(View.GONE);

        // The progress view is shown only on API 17 and above; on older devices every pane is
        // hidden during loading.
        if (DeviceOSUtil.isDeviceApiLevelOrHigher(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            mProgressView.setVisibility(View.VISIBLE);
        } else {
            mProgressView.setVisibility(View.GONE);
        }

        mLoggedInFacilityNotExistsView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.GONE);
    }

    @Override
    public void showNotSupportedOperationSnackbar() {
        // A caution snackbar anchored to the CoordinatorLayout, which lets it move other children
        // out of its way.
        Snackbar snackbar =
                new AioSnackbarWrapper.Builder(mCoordinatorLayout,
                        AioSnackbarWrapper.Type.Caution,
                        getString(R.string.common_not_installed_operation_supported_app),
                        Snackbar.LENGTH_LONG).build();

        snackbar.show();
    }

    /**
     * Used only when dialog callback data cannot be read back from the result intent in
     * onActivityResult.
     */
    private void showUnexpectedErrorOccurredSnackbar() {
        Snackbar snackbar =
                new AioSnackbarWrapper.Builder(mCoordinatorLayout,
                        AioSnackbarWrapper.Type.Error,
                        getString(R.string.common_unexpected_error_occurred),
                        Snackbar.LENGTH_LONG).build();

        snackbar.show();
    }

    /**
     * The empty-state pane replaces the WebView when no logged-in facility exists.
     */
    @Override
    public void showLoggedInFacilityNotExistsView() {
        mLoggedInFacilityNotExistsView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.GONE);
    }

    /**
     * 指定の URL の WebView 上へのロード処理を行います。
     *
     * @param name          施設名
     * @param facilityId    施設 ID
     * @param systemUseCode システム利用コード
     * @param pageUrl       読み込みをする Url
     */
    @Override
    public void loadFacilityPage(String name, String facilityId, String systemUseCode, String pageUrl) {
        ((AbsTabBaseActivity) getActivity()).updateFacilityTabName();
        // Loads a page and records its name in the toolbar, in the fields that are saved for
        // recreation, and in the URL-to-title map. When the facility ID and system use code are
        // non-empty and the facility's API entry is marked JWT, the page is requested with a
        // bearer token. Otherwise it is loaded without extra headers.
        LogEx.v(String.format("loadFacilityPage. name=%s, facilityId=%s, systemUseCode=%s, url=%s", name, facilityId, systemUseCode, pageUrl));
        if (facilityId != null) {
            // Looks up the API entry whose ID is a prefix of this facility ID; null means no entry
            // matched.
            ResponseGetApiInfo apiInfo = getApiInfo(facilityId);

            if (!Objects.equals(facilityId, "")
                    && !Objects.equals(systemUseCode, "")
                    && apiInfo != null
                    && apiInfo.getIsJwt()) {
                /**JWTのAPIである場合、JWTの取得を行う*/
                String jwt = BusCatchAuthUseCase.getInstance().requestAuthLogin(facilityId, systemUseCode);
                /**JWTを使用しAPIリソースへアクセスする必要がある場合、WebViewの場合は以下を使用*/
                Map<String, String> headers = new HashMap<>();
                // For a token "abc" the header sent is "Authorization: Bearer abc", added only to
                // this first request.
                headers.put("Authorization", "Bearer " + jwt);
                mWebView.loadUrl(pageUrl, headers);
            } else {
                mWebView.loadUrl(pageUrl);
            }
        } else {
            mWebView.loadUrl(pageUrl);
        }

        // Pushes the name through the ViewModel, so mFacilityPagesObserver sets the toolbar title.
        mFacilityPagesViewModel.apply(name);

        //バックグラウンドに行った時に取得するために保持
        mCurrentFacilityName = name;
        mCurrentFacilityId = facilityId;
        mCurrentSystemUseCode = systemUseCode;
        mCurrentPageUrl = pageUrl;

        // Keeps the map near ten entries. Once it holds ten or more, the first key its iterator
        // yields is removed before the new URL is stored. With exactly ten entries and a new URL,
        // it stays at ten.
        String permanentItem = "";
        //クリアするときのKey指定
        if (mUrlAndTitleMap.size() < 10) {
        } else {
            //10項目以上ある場合は先頭のKeyをクリア対象にする
            Set<String> keySet = mUrlAndTitleMap.keySet();
            Iterator<String> ite = keySet.iterator();
            if (ite.hasNext()) {
                permanentItem = ite.next();
            }
        }
        // Runs before put, so a re-added URL is stored again after any removal.
        mUrlAndTitleMap.remove(permanentItem);
        mUrlAndTitleMap.put(pageUrl, name);
    }

    /**
     * Public entry for the host activity to reload the last logged-in facility's top page through
     * the presenter.
     */
    public void reloadFacilityTopPage() {
        mPresenter.reloadLastLoggedInFacilityTop();
    }

    /**
     * WebView 表示状態に切り替えます。
     *
     */
    @Override
    public void showWebView(String originalUrl) {
        //アクションバーの戻るボタンの色を変える
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // getActivity() is null once detached, so the action-bar update is skipped then.
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            // A blue back arrow signals WebView history to go back to; gray means the first page
            // of history.
            if (mWebView.canGoBack()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_blue);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_gray);
            }
        }

        //URLに対応した画面名を表示
        if (!mUrlAndTitleMap.containsKey(originalUrl)) {
            // A URL seen here for the first time is titled with the current facility name, using
            // the same ten-entry trim as loadFacilityPage.
            String permanentItem = "";
            //クリアするときのKey指定
            if (mUrlAndTitleMap.size() < 10) {
            } else {
                //10項目以上ある場合は先頭のKeyをクリア対象にする
                Set<String> keySet = mUrlAndTitleMap.keySet();
                Iterator<String> ite = keySet.iterator();
                if (ite.hasNext()) {
                    permanentItem = ite.next();
                }
            }
            mUrlAndTitleMap.remove(permanentItem);
            mUrlAndTitleMap.put(originalUrl, mCurrentFacilityName);
        }

        mWebView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mLoggedInFacilityNotExistsView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.GONE);

        // Screen brightness returns to the device setting whenever a page is shown, undoing any
        // maximum brightness set earlier.
        changeBrightness(false);

    }

    /**
     * Shows the failure pane, whose retry and help buttons use the listeners built in onCreate.
     */
    @Override
    public void showWebViewLoadingFailed() {
        mWebView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);
        mLoggedInFacilityNotExistsView.setVisibility(View.GONE);
        mWebViewLoadingFailedView.setVisibility(View.VISIBLE);

        // The presenter is told after the pane is visible, so its follow-up work sees the failed
        // state.
        mPresenter.webViewLoadingFailed();
    }

    @Override
    public void executeStartActivity(Intent intent) {
        startActivity(intent);
    }

    /**
     * 電話連絡を促すダイアログを表示する
     *
     * @param args ダイアログのパラメータ
     */
    @Override
    public void showConfirmTelephoneDialog(AlertDialogFragment.AlertDialogArguments args) {
        // Shown as a child dialog with request code 162. Its OK result returns through
        // onActivityResult, which opens the dialer.
        AlertDialogFragment.newInstance(args).showViaChildFragment(this.getChildFragmentManager(), REQ_CODE_SHOW_CONFIRM_TELEPHONE_DLG);
    }

    /**
     * Overrides only this window's brightness. BRIGHTNESS_OVERRIDE_FULL is 1.0 and
     * BRIGHTNESS_OVERRIDE_NONE is -1, which returns control to the device setting.
     */
    @Override
    public void changeBrightness(boolean isMaximum) {
        Activity activity = getActivity();
        if (activity == null) 
            return;

        //画面の明るさを変えるのに、今のパラメーターが必要で、今の値を取得する。
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if (layoutParams == null) 
            return;


        // Maximum brightness is requested by callers through the view contract; showWebView and
        // onStop both pass false to undo it.
        if (isMaximum) {
            // 明るさを最大にする
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            //BRIGHTNESS_OVERRIDE_NONE すると、端末の設定値に従う。
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }

        //設定したparamsをウィンドウにセット。
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void showAccessFineLocationPermissionRationaleDialog() {
        // The dialog's result comes back with code 161; OK leads to
        // requestAccessFineLocationPermission.
        NotificationDialog.newInstance(R.string.access_fine_location_permission_rationale).showViaChildFragment(this.getChildFragmentManager(), REQ_CODE_SHOW_ACCESS_FINE_LOCATION_PERMISSION_RATIONALE);
    }


    /**
     * ダイアログで許可の許諾をとる
     */
    @Override
    public void requestAccessFineLocationPermission() {
        LogEx.i("🐤 requestAccessFineLocationPermission");
        // Fine and coarse location are requested together under code 255. The grant results arrive
        // in onRequestPermissionsResult.
        requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQ_CODE_REQUEST_ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean shouldShowAccessFineLocationRequestPermissionRationale() {
        // True when the system advises a rationale for either location permission. The presenter
        // then shows the rationale dialog instead of asking directly.
        boolean retVal = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);

        LogEx.v("shouldShowAccessFineLocationRequestPermissionRationale() invoked. result = " + retVal);
        return retVal;
    }

    @Override
    public boolean isFineLocationAccessAllowed() {
        // Either permission counts as allowed, so approximate-only location is treated the same as
        // precise.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogEx.i(String.format("🐶 onActivityResult. req=%s, res=%s", requestCode, resultCode));

        // Routes results by the request codes this fragment used for dialogs and the QR scanner.
        // Unknown codes are ignored.
        switch (requestCode) {
            case REQ_CODE_SHOW_ACCESS_FINE_LOCATION_PERMISSION_RATIONALE:
                if (resultCode == Activity.RESULT_OK) {
                    requestAccessFineLocationPermission();
                }
                break;

            case REQ_CODE_QR_CODE_SCANNED_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful scan is combined with the current facility name, page URL, ID
                    // and system code, so the presenter's password reset knows the facility and
                    // the page to return to.
                    CertificationFacility certificationFacility = new CertificationFacility();
                    //QRスキャナーへとぶ前に施設情報を保持する。
                    certificationFacility.setFacilityName(mCurrentFacilityName);
                    certificationFacility.setRedirectUrl(mCurrentPageUrl);

                    FacilityDataForCertificationPassword.Builder builder = new FacilityDataForCertificationPassword.Builder()
                            .setFacilityKey(mCurrentFacilityId)
                            .setSystemCode(mCurrentSystemUseCode)
                            .setCertificationFacility(certificationFacility);

                    // QRコードのスキャン結果を取得
                    String qrValue = mPresenter.provideImportedTextForQrCodeReader(data);

                    // The presenter receives the scanned text and the bundled facility data. Its
                    // handling is not done in this view.
                    mPresenter.handlePasswordReset(qrValue, builder.build());

                }
                break;

            case CAMERA_DISAPPROVAL:
                //許可されなかった場合のダイアログで「許可」をクリックして設定アプリに遷移させる
                if (resultCode == Activity.RESULT_OK) {
                    // Opens this app's details page in system settings, so the user can grant the
                    // camera permission by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:jp.co.valviro.bconnect"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Some devices have no app-details screen; the fallback opens the top of the
                    // settings app.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 該当画面がない場合、設定アプリのトップに遷移させる
                        intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            case REQ_CODE_SHOW_CONFIRM_TELEPHONE_DLG:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the typed callback data the dialog put in the result intent. A null
                    // result means the phone number cannot be recovered, so an error is shown
                    // instead of dialing.
                    FacilityTopFragmentPresenter.ConfirmTelephoneCallbackData cbData = ITypeSafeDataContainer.exporting(data);
                    if (cbData == null) {
                        showUnexpectedErrorOccurredSnackbar();
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; the
                    // user still places the call.
                    intent.setData(Uri.parse(String.format("tel:%s", cbData.getTelNum())));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogEx.i("onRequestPermissionsResult calledback.");

        // Runs before the switch, so it happens for every permission result, not just location.
        mPresenter.resubscribeSafetyProcessStreamIfNeeded();

        switch (requestCode) {
            case REQ_CODE_REQUEST_ACCESS_FINE_LOCATION:

                // Allowed if the result array is non-empty and any entry is granted. For example,
                // fine denied and coarse granted gives true. An empty array, as when the request
                // is interrupted, gives false.
                boolean isAllowed = false;
                Boolean isFlg = false;
                for (int i = 0; i < grantResults.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        isFlg = true;
                    }
                }
                if (grantResults.length > 0 && isFlg) {
                    isAllowed = true;
                }

                LogEx.i("REQUEST_ACCESS_FINE_LOCATION. isAllowed = " + isAllowed);

                // The presenter receives a single yes/no for the location request and continues
                // whatever was waiting on it.
                mPresenter.onRequestPermissionsResult(isAllowed);

                break;
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // The WebView state itself is restored in createContentViews.
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The body is empty, so the event is accepted without any action. It is not removed from the
     * sticky store here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onFailedFcmDeviceTokenRegistration(final FailedToFcmDeviceTokenRegistrationEvent event) {
    }

    /**
     * Holds the most recent non-null bundle passed to onSaveInstanceState; it is written into only
     * there.
     */
    Bundle onetimeOutStateBundle = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //渡された outState を保持し、WebView と施設情報の保存先として使う
        if (outState != null) {
            // A null outState leaves the previously held bundle as the write target.
            onetimeOutStateBundle = outState;
        }

        super.onSaveInstanceState(outState);

        // アプリがバックグラウンドに行ってプロセス落ちしたときの対応
        if (onetimeOutStateBundle != null) {
            // ビューが作られていない(バックスタック内の)場合も施設情報は必ず保存する
            if (mWebView != null) {
                // The WebView is null when this fragment's view was never created, for example
                // while it sits in the back stack. Only the facility fields are saved then.
                mWebView.saveState(onetimeOutStateBundle);
            }

            // Packs the map and the three current fields into a typed container that writes itself
            // into the bundle. onCreate reads it back with ITypeSafeDataContainer.exporting.
            FacilityTopFragmentInstanceState instanceState =
                    new FacilityTopFragmentInstanceState(mUrlAndTitleMap, mCurrentFacilityName, mCurrentFacilityId, mCurrentSystemUseCode);
            instanceState.importing(onetimeOutStateBundle);
        }
    }

    /**
     * Each menu build resets the back arrow to gray and shows the refresh action. showWebView
     * later switches it to blue when there is history.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // リフレッシュアイコンを挿入します
        Drawable refresh = mPresenter.provideRefreshIcon();

        //アクションバーの戻るボタンの色を変える
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_gray);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The refresh item uses the listener from onCreate, which asks the presenter to retry the
        // current URL.
        MenuItem menuItem = menu.add(R.string.word_refresh).setIcon(refresh).setOnMenuItemClickListener(mOnRefreshButtonClicked);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    /**
     * Loads the bundled sample.html asset into the WebView. Returning true marks a menu click as
     * consumed.
     */
    private boolean loadSampleHtmlPage(MenuItem item) {
        mWebView.loadUrl("file:///android_asset/html/sample.html");
        return true;
    }

    /**
     * WebView内で管理されているHistoryの中身をログ出力します。（デバッグ用）
     *
     */
    private boolean logBackForwardList(MenuItem item) {
        // Walks a snapshot of the WebView history and logs each entry's title, URL and original
        // URL, marking the current one; returns true like a menu click handler.
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();

        for (int i = 0; i < backForwardList.getSize(); i++) {
            boolean isCurrent = (i == backForwardList.getCurrentIndex());
            String title = backForwardList.getItemAtIndex(i).getTitle();
            String orgUrl = backForwardList.getItemAtIndex(i).getOriginalUrl();
            AioLog.d("CommonWebViewClient", String.format("[%s] %s, url=%s, orgUrl=%s", isCurrent ? "current" : "not current", title, backForwardList.getItemAtIndex(i).getUrl(), orgUrl));
        }

        return true;
    }

    /**
     * Runs before createContentViews, so the map, the restored fields and the listeners exist
     * before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 新規に生成される場合
        if (savedInstanceState == null) {
            mUrlAndTitleMap = new HashMap<>();
        }
        //作り直される場合は保存済みのsavedInstanceStateから復旧
        else {
            // A non-null bundle is taken to hold the container written by onSaveInstanceState; the
            // map and fields come back from it.
            FacilityTopFragmentInstanceState instanceState = ITypeSafeDataContainer.exporting(savedInstanceState);
            mUrlAndTitleMap = instanceState.getUrlAndTitleMap();
            mCurrentFacilityName = instanceState.getCurrentFacilityName();
            mCurrentFacilityId = instanceState.getCurrentFacilityId();
            mCurrentSystemUseCode = instanceState.getCurrentSystemUseCode();
        }

        // The lambdas read mWebView when clicked, not when created, so they act on the WebView
        // that exists at that time.
        mOnRefreshButtonClicked = item -> {
            // リフレッシュがクリックされた時の処理を実装します
            mPresenter.retryLoadUrl(mWebView);
            return true;
        };

        mOnWebViewLoadingFailedRetryClicked = view -> mPresenter.retryLoadUrl(mWebView);

        mOnWebViewLoadingFailedHelpClicked = view -> {
            // The help request is posted as sticky before SettingActivity starts, so the settings
            // screen can still receive it when it registers.
            EventBus.getDefault().postSticky(
                    new SettingStartFragmentEvent(SettingStartFragmentEvent.FragmentType.NETWORK_ERROR_HELP));
            Intent intent = new Intent(getContext(), SettingActivity.class);
            ((AbsTabBaseActivity) getActivity()).startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
        };
    }

    /**
     * Shows a 600 ms progress flash, registers for events, and reloads when the facility meant for
     * display differs from the one shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        //プログレスを0.6秒だけ表示する
        showProgressBar();

        // A Handler built without arguments posts to the current thread's looper, here the main
        // thread, so hideProgressBar runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideProgressBar();
            }
        }, 600);

        // Registering here delivers any pending sticky FacilityPageLoadEvent to
        // onLoadFacilityPageRequestReceived right away.
        registerToEventBusIfNotRegistered();

        // The display facility is compared with what this fragment last loaded. No facility, or a
        // different ID or system code, triggers a load request.
        FacilityEntity luFacility =
                FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()).getDisplayFacility();
        if (luFacility == null) {
            // 表示対象の施設がない場合は、最終ログイン施設のロードを要求する
            mPresenter.sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility();
        } else {
            // StringUtils.equals treats two nulls as equal, so a fragment that never loaded
            // compares unequal only when the display facility has non-null values.
            if (!StringUtils.equals(mCurrentFacilityId, luFacility.getFacilityId())
                    || !StringUtils.equals(mCurrentSystemUseCode, luFacility.getSystemUseCode())) {
                mPresenter.sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags analytics with the current facility and this class name each time the fragment
        // resumes.
        FirebaseUtil.getInstance().setFacilityInfo(mCurrentFacilityName, mCurrentFacilityId, mCurrentSystemUseCode);
        FirebaseUtil.getInstance().setFragmentName(getClass().getName());
        mPresenter.getInfo();
    }

    @Override
    public void onStop() {
        LogEx.d("FacilityTopFragment. onStop");
        // Brightness is reset before events stop arriving, so a maximized screen never outlasts
        // the visible fragment.
        changeBrightness(false);
        unregisterFromEventBusIfRegistered();
        super.onStop();
    }

    @Override
    protected FacilityTopFragmentContract.IFacilityTopFragmentPresenter obtainPresenter() {
        // Creates the presenter with the resource manager; the base class calls this to fill
        // mPresenter.
        return new FacilityTopFragmentPresenter(getResourceManager());
    }

    @Override
    public void startQrCodeReaderActivity() {
        // Results come back in onActivityResult under code 4072.
        startActivityForResult(new Intent(getActivity(), QrCodeReaderActivity.class), REQ_CODE_QR_CODE_SCANNED_RESULT);
    }

    @Override
    public void showProgressBar() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void showErrorSnackbar(@NonNull final String errorMessage) {
        // An error snackbar with the presenter's message, anchored to the CoordinatorLayout.
        AioSnackbarWrapper.show(mCoordinatorLayout, AioSnackbarWrapper.Type.Error, errorMessage, Snackbar.LENGTH_LONG);
    }

    @Override
    public void loadFacilityWebPage(@NonNull final FacilityEntity latestLoggedInFacility) {
        // イベントを発行して施設詳細画面へ遷移する
        FacilityPageLoadEvent event =
                FacilityPageLoadEvent.createFacility(
                        latestLoggedInFacility.getLoginUrl(),
                        latestLoggedInFacility.getName(),
                        latestLoggedInFacility.getFacilityId(),
                        latestLoggedInFacility.getSystemUseCode(),
                        "FacilityTopFragment"
                );
        // Posted as sticky so FacilityActivity can pick up the login URL, name, ID and system code
        // after it starts.
        EventBus.getDefault().postSticky(event);
        Intent intent =
                new Intent(requireContext(), FacilityActivity.class);
        ((AbsTabBaseActivity) getActivity()).startActivityWithAnimation(intent, TransactionAnimationSet.NONE);
    }

    @Override
    public void showMapFragment() {
        // The map is opened for the facility currently shown, using the saved ID and system code.
        MapFragment mapFragment = MapFragment.newInstance(mCurrentFacilityId, mCurrentSystemUseCode);
        ((AbsTabBaseActivity) getActivity()).replaceFragment(mapFragment);
    }

    @Override
    public void transitToFacilityListTabTop() {
        ((AbsTabBaseActivity) getActivity()).transitToTabTopFragment();
    }

    /**
     * The cast requires the host activity to be a FacilityActivity.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ((FacilityActivity) getActivity()).showFileChooser(filePathCallback, fileChooserParams);
    }

    @Override
    public void actionBarGray() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            // Used to force the gray back arrow without checking WebView history.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_gray);
        }
    }

    /**
     * Matches by prefix: the first entry in list order whose ID starts the given ID is returned.
     * For example, an entry "AB" matches the ID "AB123". Null means no entry matched.
     */
    private ResponseGetApiInfo getApiInfo(String apiId) {
        // After a restart the api.json entries are restored (or fetched) first.
        ConfigUseCase.getInstance().requestGetApi();
        for (int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
            ResponseGetApiInfo apiInfo = GlobalVar.apis.getApiInfo().get(i);
            if (apiId.startsWith(apiInfo.getId())) {
                return apiInfo;
            }
        }

        return null;
    }


    /**
     * 施設固有の情報を保持する。
     */
    private static final class FacilityTopFragmentInstanceState extends AbsTypeSafeDataContainer {

        /** シリアライズ ID */
        private static final long serialVersionUID = 7785859327510025085L;

        /**
         * Four fields mirror the fragment state that must survive process death; the getters hand
         * them back unchanged.
         */
        private HashMap<String, String> _mUrlAndTitleMap;
        private String _mCurrentFacilityName;
        private String _mCurrentFacilityId;
        private String _mCurrentSystemUseCode;

        /**
         * 主に施設の情報を保持する
         */
        public FacilityTopFragmentInstanceState(final HashMap<String, String> urlAndTitleMap, final String currentFacilityName, final String currentFacilityId, final String currentSystemUseCode) {

            // The fragment's map instance is stored as given and restored as mUrlAndTitleMap in
            // onCreate.
            this._mUrlAndTitleMap = urlAndTitleMap;
            this._mCurrentFacilityName = currentFacilityName;
            this._mCurrentFacilityId = currentFacilityId;
            this._mCurrentSystemUseCode = currentSystemUseCode;
        }

        public String getCurrentFacilityName() {
            return _mCurrentFacilityName;
        }

        public String getCurrentFacilityId() {
            return _mCurrentFacilityId;
        }

        public String getCurrentSystemUseCode() {
            return _mCurrentSystemUseCode;
        }

        public HashMap<String, String> getUrlAndTitleMap() {
            return _mUrlAndTitleMap;
        }
    }

}
