/*
 * Defines the presenter and view pair for the facility top screen, where the view shows a facility
 * page in a WebView. The presenter supplies the WebView clients and the refresh icon. It reacts to
 * facility page load events, permission results, QR button clicks and load failures, and it calls
 * back into the view to load pages, show progress or snackbars, open dialogs, the file chooser,
 * the map or the QR reader. Password reset mirrors the password screen's contract, because this
 * presenter also extends the QR parsing contract.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility.detail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.FacilityPasswordByQrFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;

public interface FacilityTopFragmentContract {

    /**
     * The QR contract supplies provideImportedTextForQrCodeReader, whose String result has the
     * same type as the qrCodeText parameter of handlePasswordReset below.
     */
    interface IFacilityTopFragmentPresenter extends IBasePresenter<IFacilityTopFragmentView>, ISafetyProcessStreamHandler, FacilityPasswordByQrFragmentContract.IFacilityPasswordByQrFragmentPresenter {

        /**
         * Reports whether a FacilityPageLoadEvent is being held as sticky;
         * handingLoadFacilityPageRequestReceived takes the same event type.
         */
        boolean isFacilityPageLoadEventStickied();

        /**
         * 対象施設へ切り替えが発生したリクエスト処理
         *
         * @param event
         */
        void handingLoadFacilityPageRequestReceived(final FacilityPageLoadEvent event);

        /**
         * サイト情報のロードはPresenterで行う
         */
        void getInfo();

        /**
         * 最後にログインした施設をApp側で最新に更新する
         */
        void refreshLatestLoggedInFacilityOnApp();

        /**
         * 現在ロード中の施設を再度ロードする
         */
        void reloadLastLoggedInFacilityTop();

        /**
         * ロケーション機能の許可要求結果を処理する
         * @param isNecessaryRequest
         */
        void onRequestPermissionsResult(boolean isNecessaryRequest);

        /**
         * This is the presenter side of the QR flow; startQrCodeReaderActivity is the matching
         * call on the view.
         */
        void onClickStartQrCodeReaderButton();

        /**
         * The presenter builds the WebView clients. In turn, the view implements
         * CommonWebViewClient.ICommonWebViewUserView, so it can be handed to such a client.
         */
        WebViewClient provideWebViewClient();
        WebChromeClient provideWebChromeClient();
        /**
         * Takes the WebView instance directly, unlike the other calls, which reach the UI only
         * through the view interface.
         */
        void retryLoadUrl(final WebView webView);

        Drawable provideRefreshIcon();

        /**
         * There are two failure entries: one carries a Throwable, and one reports a WebView load
         * failure with no cause. The view offers showErrorSnackbar and showWebViewLoadingFailed as
         * the matching outputs.
         */
        void handleError(final Throwable throwable);
        void webViewLoadingFailed();

        /**
         * handlePasswordReset takes (qrCodeText, data), while the two per-kind reset methods
         * below take (data, passwordResetUrl). Check the order at each call site, because both
         * arguments are Strings or easily swapped.
         */
        void handlePasswordReset(final String qrCodeText, final FacilityDataForCertificationPassword certificationPasswordData);
        void resetPasswordKindergarten(final FacilityDataForCertificationPassword certificationPasswordData, final String passwordResetUrl);
        void resetPasswordDrivingSchool(final FacilityDataForCertificationPassword certificationPasswordData, final String passwordResetUrl);

        void sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility();

        void resubscribeSafetyProcessStreamIfNeeded();
    }

    /**
     * Besides the base view, this view type is a safety-process stream user and a common WebView
     * user view, so presenter streams and the WebView client can both call back into it.
     */
    interface IFacilityTopFragmentView extends IBaseView, ISafetyProcessStreamHandler.ISafetyProcessStreamUser, CommonWebViewClient.ICommonWebViewUserView {

        /**
         * One way to load a page is by four separate strings; loadFacilityWebPage below takes a
         * whole FacilityEntity instead.
         */
        void loadFacilityPage(final String name, final String facilityId, final String systemUseCode, final String pageUrl);

        void loadFacilityWebPage(final FacilityEntity facilityEntity);

        void executeStartActivity(final Intent intent);

        /**
         * 施設一覧タブのトップに遷移する
         */
        void transitToFacilityListTabTop();

        void showLoggedInFacilityNotExistsView();

        /**
         * The parameters are the types that WebChromeClient.onShowFileChooser passes. Android
         * expects the ValueCallback to be invoked once, with null when the user cancels, before
         * another file chooser can be served.
         */
        void showFileChooser(final ValueCallback<Uri[]> uploadFilePath, final WebChromeClient.FileChooserParams fileChooserParams);

        void showNotSupportedOperationSnackbar();

        void showErrorSnackbar(final String message);

        void showProgressBar();
        void hideProgressBar();

        void actionBarGray();

        /**
         * 画面の明るさを切り替える
         * @param isActivated
         */
        void changeBrightness(final boolean isActivated);

        /**
         * Together with the next three methods, this makes up the pieces of the Android runtime
         * permission flow for fine location: check the grant, decide whether to show the rationale
         * dialog, then request the permission.
         */
        boolean isFineLocationAccessAllowed();

        boolean shouldShowAccessFineLocationRequestPermissionRationale();

        void requestAccessFineLocationPermission();

        void showAccessFineLocationPermissionRationaleDialog();

        void startQrCodeReaderActivity();

        void showConfirmTelephoneDialog(final AlertDialogFragment.AlertDialogArguments argumentsGenerator);

        /**
         * Together with the next three methods, this switches the content area between the map, a
         * URL in the WebView, the load-failure state and the loading-progress state.
         */
        void showMapFragment();
        void showWebView(String url);
        void showWebViewLoadingFailed();
        void showWebViewLoadingProgress();
    }
}
