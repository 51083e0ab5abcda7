/*
 * Defines the presenter and view pair for the QR code reader screen. It checks and requests camera
 * permission, starts the reader, and returns either the scanned text or a cancellation. The
 * presenter receives permission results and the reader's activity result together with their
 * codes, and it drives the view to show the rationale dialog, request permission, open system
 * settings or finish scanning. ReadQrCodeUketsukeKey carries read text, and
 * ShowPermissionRationaleRequest is a typed request whose getWhat identifies the rationale
 * message.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.facility.setting;

import android.content.Intent;

import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface QrCodeReaderActivityContract {

    interface IQrCodeReaderActivityPresenter extends IBasePresenter<IQrCodeReaderActivityView>, ISafetyProcessStreamHandler {

        void startQrCodeReader();

        /**
         * grantResults follows Android's onRequestPermissionsResult, with one entry per requested
         * permission; it can be empty when the request is interrupted.
         */
        void onRequestPermissionsResult(final int requestCode, final int[] grantResults);

        void callbackFromQrCodeReader(final int requestCode, final int resultCode, final Intent data);

        void onClickToolbarCloseButton();

        void onClickSystemSettingButton();
    }

    int REQ_CODE_SHOW_ANDROID_OPTION_DIALOG = 3671;

    interface IQrCodeReaderActivityView extends IBaseView {

        /**
         * QRコード読み取りActivityの起動
         */
        void startUpQrReaderScreen();

        /**
         * QRコードの読み取り結果をレシーバーに戻す
         *
         * @param readText 読み取った文字列
         */
        void callbackToResultQrCodeScanning(final String readText);

        void callbackToCancelQrCodeScanning();

        /**
         * Together with the next three methods, this forms the camera permission check: test the
         * grant, decide whether a rationale is needed, then show the dialog or request the
         * permission.
         */
        boolean shouldShowCameraRequestPermissionRationale();

        void showCameraPermissionRationaleDialog();

        void requestCameraPermission();

        boolean isAllowedCameraPermission();

        void startActivitySystemSetting();
    }

    class ReadQrCodeUketsukeKey extends AbsTypeSafeDataContainer {

        private static final long serialVersionUID = -268865326417006349L;
        private String mReadText;

        public ReadQrCodeUketsukeKey(final String readText) {
            mReadText = readText;
        }

        public String getReadText() {
            return mReadText;
        }
    }

    /**
     * Has no instance state beyond the constants, so every instance reports the same what value.
     */
    class ShowPermissionRationaleRequest implements ISafetyProcessStreamHandler.ITypeSafeRequest {
        private static final long serialVersionUID = 2589347688114302570L;
        public static final int WHAT_SHOW_PERMISSION_RATIONALE_MESSAGE = 3226;
        public static final int REQ_CODE_SHOW_CAMERA_PERMISSION_RATIONALE = 3414;

        @Override
        public int getWhat() {
            return WHAT_SHOW_PERMISSION_RATIONALE_MESSAGE;
        }
    }
}
