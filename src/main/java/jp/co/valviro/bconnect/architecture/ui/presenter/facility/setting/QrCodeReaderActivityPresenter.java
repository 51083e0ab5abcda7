/*
 * Drives the camera-permission and QR-scan flow for equipment registration, keeping only a
 * reference to the attached view. startQrCodeReader opens the scanner, asks for a rationale dialog
 * through the request stream, or asks the system for permission. The answers come back through
 * onRequestPermissionsResult and callbackFromQrCodeReader, which both route by request code.
 * attachView must run before any other method, since every path calls the view without a null
 * check.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Intent;
import android.os.Message;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.functions.Consumer;

import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.QrCodeReaderActivityContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;

/**
 * 設備登録用QRコードスキャンアクティビティPresenter
 */
public class QrCodeReaderActivityPresenter implements QrCodeReaderActivityContract.IQrCodeReaderActivityPresenter {

    /**
     * Built once when the presenter is created and returned unchanged by getMessageReceiver.
     */
    private final CacheRelay<Message> mMessageCacheRelay = generateMessageReceiver();
    private QrCodeReaderActivityContract.IQrCodeReaderActivityView mView;

    @Override
    public void attachView(final QrCodeReaderActivityContract.IQrCodeReaderActivityView view) {
        mView = view;
    }

    @Override
    public Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> getRequestHandler() {
        // Only the rationale request is acted on; any other request code is ignored.
        return request -> {
            switch (request.getWhat()) {
                case QrCodeReaderActivityContract.ShowPermissionRationaleRequest.WHAT_SHOW_PERMISSION_RATIONALE_MESSAGE:
                    mView.showCameraPermissionRationaleDialog();
                    break;
                default:
                    break;
            }
        };
    }

    @Override
    public CacheRelay<Message> getMessageReceiver() {
        return mMessageCacheRelay;
    }

    @Override
    public void startQrCodeReader() {
        if (mView.isAllowedCameraPermission()) {
            mView.startUpQrReaderScreen();
        } else {
            // When the system says a rationale should be shown, the permission request waits until
            // that dialog closes, as handled by the rationale case in callbackFromQrCodeReader.
            if (mView.shouldShowCameraRequestPermissionRationale()) {
                sendRequest(new QrCodeReaderActivityContract.ShowPermissionRationaleRequest());
            } else {
                mView.requestCameraPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final int[] grantResults) {
        switch (requestCode) {
            // Only results under this code can open the scanner; a denial leaves the screen as it
            // is.
            case QrCodeReaderActivityContract.REQ_CODE_SHOW_ANDROID_OPTION_DIALOG:
                // An interrupted permission request delivers an empty result array
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    mView.startUpQrReaderScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void callbackFromQrCodeReader(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Closing the rationale dialog leads straight to the system permission prompt.
            case QrCodeReaderActivityContract.ShowPermissionRationaleRequest.REQ_CODE_SHOW_CAMERA_PERMISSION_RATIONALE:
                mView.requestCameraPermission();
                break;
            case QrCodeReaderActivityContract.REQ_CODE_SHOW_ANDROID_OPTION_DIALOG:
                break;
            default:
                // Any other code is treated as a scan result; a null result or null contents, as
                // when the user backs out of the scanner, counts as a cancel.
                final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if ((scanResult != null) && (scanResult.getContents() != null)) {
                    mView.callbackToResultQrCodeScanning(scanResult.getContents());
                } else {
                    mView.callbackToCancelQrCodeScanning();
                }
                break;
        }
    }

    @Override
    public void onClickToolbarCloseButton() {
        mView.callbackToCancelQrCodeScanning();
    }

    @Override
    public void onClickSystemSettingButton() {
        mView.startActivitySystemSetting();
    }
}
