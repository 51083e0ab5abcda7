/*
 * Scans a QR code through the ZXing IntentIntegrator, acting as the view of an MVP pair with
 * QrCodeReaderActivityPresenter. The presenter drives the flow. The activity forwards lifecycle
 * steps, button taps, permission results and activity results to it, and carries out its
 * callbacks: checking or requesting the camera permission, showing a rationale dialog, launching
 * the scanner, or opening the app's system settings page. A scan ends the activity with RESULT_OK
 * and the read text in the result intent, or with RESULT_CANCELED. The presenter's stream
 * subscription lives from onStart to onStop.
 */
package jp.co.valviro.bconnect.architecture.ui.views.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.disposables.Disposable;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.QrCodeReaderActivityContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting.QrCodeReaderActivityPresenter;
import jp.co.valviro.bconnect.architecture.ui.views.ISchedulerProvider;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.NotificationDialog;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

/**
 * for QrCodeReaderActivityContract.IQrCodeReaderActivityView
 * The Activity of QR-Code-Scanner Activity
 */
public class QrCodeReaderActivity extends AppCompatActivity
        implements QrCodeReaderActivityContract.IQrCodeReaderActivityView {
    public static final int REQ_CODE_READ_QR_CODE_START = 4072;
    public static final int REQ_CODE_READ_QR_CODE_START_DEVELOP = 4073;

    // for Android
    private Toolbar mToolbar;
    private Button mTransitToSystemSettingButton;

    // for RxJava
    private AndroidLifecycleScopeProvider mScopeProvider;
    /**
     * Created in onStart and disposed in onStop, so each return to the foreground makes a new
     * subscription.
     */
    private Disposable mSubscribeSafetyProcessStreamDisposable;

    // for MVPDriven
    private QrCodeReaderActivityContract.IQrCodeReaderActivityPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);

        mScopeProvider = AndroidLifecycleScopeProvider.from(this);
        mPresenter = new QrCodeReaderActivityPresenter();
        // The view is attached before any other presenter call, because the presenter answers
        // through this activity's view methods.
        mPresenter.attachView(this);

        this.mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolbar.setNavigationOnClickListener(v -> mPresenter.onClickToolbarCloseButton());

        this.mTransitToSystemSettingButton = findViewById(R.id.open_system_setting_button);
        mTransitToSystemSettingButton.setOnClickListener(v -> mPresenter.onClickSystemSettingButton());

        // Hands the start of scanning to the presenter, which replies through the permission and
        // scanner methods below.
        mPresenter.startQrCodeReader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSubscribeSafetyProcessStreamDisposable = mPresenter.subscribeSafetyProcessStream(mScopeProvider);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseUtil.getInstance().setFragmentName(this.getClass().getName());
    }

    @Override
    protected void onStop() {
        // Paired with onStart. Without it, each restart would leave the previous subscription
        // running beside the new one.
        mSubscribeSafetyProcessStreamDisposable.dispose();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the scanner result and any other activity result go to the presenter, which tells
        // them apart by request code. super is not called here.
        mPresenter.callbackFromQrCodeReader(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPresenter.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public LifecycleScopeProvider getScopeProvider() {
        return mScopeProvider;
    }

    @Override
    public IResourceManager getResourceManager() {
        return null;
    }

    @Override
    public ISchedulerProvider getSchedulerProvider() {
        return null;
    }

    @Override
    public boolean isAllowedCameraPermission() {
        // Checked at call time, so it reflects a grant the user made in system settings while the
        // activity was away.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public boolean shouldShowCameraRequestPermissionRationale() {
        // Android returns true when the user has denied the camera before and has not chosen to
        // stop being asked.
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
    }

    @Override
    public void requestCameraPermission() {
        // The grant result returns through onRequestPermissionsResult with this request code and
        // is passed to the presenter.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, QrCodeReaderActivityContract.REQ_CODE_SHOW_ANDROID_OPTION_DIALOG);
    }

    @Override
    public void showCameraPermissionRationaleDialog() {
        NotificationDialog
                .newInstance(R.string.permission_rationale_message_camera)
                .show(getSupportFragmentManager(), QrCodeReaderActivityContract.ShowPermissionRationaleRequest.REQ_CODE_SHOW_CAMERA_PERMISSION_RATIONALE, HostType.ACTIVITY, null);
    }

    @Override
    public void startUpQrReaderScreen() {
        // 画面の向きを固定してスキャンを開始する
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setOrientationLocked(true);
        // Starts the scanner activity. Its result comes back through onActivityResult.
        intentIntegrator.initiateScan();
    }

    @Override
    public void callbackToCancelQrCodeScanning() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void callbackToResultQrCodeScanning(final String readText) {
        // Wraps the text in the contract's container, whose importing call writes it as extras
        // into the result intent.
        QrCodeReaderActivityContract.ReadQrCodeUketsukeKey readQrCodeUketsukeKey =
                new QrCodeReaderActivityContract.ReadQrCodeUketsukeKey(readText);
        Intent intent = new Intent();
        readQrCodeUketsukeKey.importing(intent);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void startActivitySystemSetting() {
        String packageName = BConnectApplication.getContext().getPackageName();
        // Builds a "package:<name>" URI for the app-details settings screen. For example, package
        // "a.b" gives "package:a.b".
        String url = String.format("package:%s", packageName);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse(url));

        startActivity(intent);
    }
}
