/*
 * Exercises the QR flows on the facility register and password screens. scan, imported from
 * RegisterFacilityTest, grants the camera and takes the reader activity the host started. It feeds
 * the reader a scanner result with the QR text and hands the reader's result back to the host, so
 * each test only clicks a QR button and scans. Results are checked through the next activity
 * started, the stored facility rows, messages found in the window, and request counts on the test
 * server. Those counts show whether a QR was resolved remotely or parsed locally. The permission
 * tests drive the reader's permission callback and its rationale dialog directly.
 */
package jp.co.valviro.bconnect;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityPasswordFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityRegisterFragment;

import static jp.co.valviro.bconnect.RegisterFacilityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 register by QR (and the reader's camera permission), J11 password reset by QR. */
public class RegisterByQrTest extends AppTestBase {

    /**
     * Registers an ID and code whose facility asks for a password, and returns the same activity,
     * now showing FacilityPasswordFragment.
     */
    private static Activity passwordScreen(String id, String code) {
        Activity settings = registerScreen();
        submit(settings, id, code);
        waitUntil(() -> current(settings) instanceof FacilityPasswordFragment);
        return settings;
    }

    @Test
    public void qrTextIsResolvedByTheServerAndRegistersTheFacility() {
        Activity settings = registerScreen();
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        // This lookup QR is resolved by the server through certifications_get_user and registers
        // facility 1012345678 with code sakura01, though neither was typed.
        scan(settings, "https://kids-qr.example/q/QK1012345678");
        assertEquals(FacilityActivity.class, follow(settings).getClass());
        FacilityEntity facility = stored().get(0);
        assertEquals("1012345678", facility.getFacilityId());
        assertEquals("sakura01", facility.getSystemUseCode());
    }

    @Test
    public void aStatusTheAppDoesNotListFromTheQrLookupIsShown() {
        Activity settings = registerScreen();
        // A 401 on the lookup is a status with no message of its own, so the generic unknown-error
        // message appears and nothing is stored.
        server.failPath("certifications_get_user", 401);
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        scan(settings, "https://kids-qr.example/q/QK1012345678");
        waitForText(settings, "アプリに不明なエラーが発生しました");
        assertTrue(stored().isEmpty());
    }

    @Test
    public void qrSerialUrlCarriesItsOwnIdAndAForeignQrIsRefused() {
        Activity settings = registerScreen();
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        // A URL of no known QR kind is refused with the not-a-registration-QR message.
        scan(settings, "https://shop.example/item/12345");
        waitForText(settings, "施設登録に使用するQRコードではありません。");
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        // A serial URL carries shisetsu_id and system_code in its query, so it leads straight to
        // the password screen without any lookup request.
        scan(settings, "https://edu-qr.example/join?shisetsu_id=5011112222&system_code=edu2024");
        waitUntil(() -> current(settings) instanceof FacilityPasswordFragment);
        assertEquals(0, server.requestCount("certifications_get_user"));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void qrSerialUrlWithoutItsIdOrQueryIsRefusedAndAPairWithoutValueIsSkipped() {
        Activity settings = registerScreen();
        // A missing system_code and a missing query are both refused. The message is left to time
        // out before the next scan so the same text can be found again.
        for (String qr : new String[]{"https://edu-qr.example/join?shisetsu_id=5011112222", "https://edu-qr.example/join"}) {
            settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
            scan(settings, qr);
            waitForText(settings, "施設登録に使用するQRコードではありません。");
            messageTimesOut();
        }
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        // from_app has no value and is skipped; the remaining pairs still supply the ID and code.
        scan(settings, "https://edu-qr.example/join?from_app&shisetsu_id=5011112222&system_code=edu2024");
        waitUntil(() -> current(settings) instanceof FacilityPasswordFragment);
    }

    @Test
    public void readerAsksForTheCameraExplainsOpensTheSettingsAndCancels() {
        Activity settings = registerScreen();
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        Activity reader = follow(settings);
        // The reader asks for the camera with request code 3671 as soon as it opens. The grant is
        // fed back by calling the callback directly, which then starts the scanner's
        // CaptureActivity.
        assertEquals(3671, shadowOf(reader).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        reader.onRequestPermissionsResult(3671, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        // The settings button opens this app's details page in system settings.
        reader.findViewById(R.id.open_system_setting_button).performClick();
        Intent system = shadowOf(reader).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:jp.co.valviro.bconnect", system.getDataString());

        // The toolbar's navigation icon is its ImageButton child; clicking it finishes the reader
        // with RESULT_CANCELED.
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
        // Handing the cancel back to the host leaves it on the register screen.
        shadowOf(settings).receiveResult(reader.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(current(settings) instanceof FacilityRegisterFragment);
    }

    @Test
    public void rationaleIsShownAndItsOkAsksForTheCamera() {
        // With the rationale flag set, the reader first shows an explanation dialog and requests
        // nothing until the dialog's positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity settings = registerScreen();
        settings.findViewById(R.id.facility_register_submit_qr_button).performClick();
        Activity reader = follow(settings);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("QRコードを読み取るため、カメラへのアクセスを許可してください。"));
        assertNull(shadowOf(reader).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(reader).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void passwordResetByQrOnTheDrivingSchoolPasswordScreen() {
        Activity settings = passwordScreen("2033334444", "d2d001");
        // On this driving-school facility's password screen, a valid reset QR logs in and opens
        // FacilityActivity.
        settings.findViewById(R.id.password_reset_btn).performClick();
        scan(settings, "https://drive-qr.example/u/UK2033RESET");
        assertEquals(FacilityActivity.class, follow(settings).getClass());
    }

    @Test
    public void passwordResetFailuresAreShown() {
        Activity settings = passwordScreen("2033334444", "d2d001");
        settings.findViewById(R.id.password_reset_btn).performClick();
        // A foreign QR fails locally without a certifications_qr_password request. A reset QR of
        // the right form that the server does not know makes one request and fails with the same
        // message.
        scan(settings, "https://shop.example/item/12345");
        waitForText(settings, "パスワードのリセットに失敗しました。");
        assertEquals(0, server.requestCount("certifications_qr_password"));
        messageTimesOut();
        settings.findViewById(R.id.password_reset_btn).performClick();
        scan(settings, "https://drive-qr.example/u/UK0000WRONG");
        waitUntil(() -> server.requestCount("certifications_qr_password") == 1);
        waitForText(settings, "パスワードのリセットに失敗しました。");
        assertTrue(stored().isEmpty());
    }

    @Test
    public void passwordResetByQrResetsThroughTheApiEntryOverHttps() {
        Activity settings = passwordScreen("5011112222", "edu2024");
        settings.findViewById(R.id.password_reset_btn).performClick();
        // For this facility the reset QR is a URL with shisetsu_id, sent through password_reset.
        // Success stores the facility and marks it latest.
        scan(settings, "https://edu-qr.example/entry/reset?shisetsu_id=5011112222");
        assertEquals(FacilityActivity.class, follow(settings).getClass());
        assertEquals(1, server.requestCount("password_reset"));
        FacilityEntity facility = stored().get(0);
        assertEquals("5011112222", facility.getFacilityId());
        assertTrue(facility.getIsLatestLoggedIn());
    }

    @Test
    public void aStatusTheAppDoesNotListFromTheResetIsShown() {
        Activity settings = passwordScreen("5011112222", "edu2024");
        // A 401 there has no message of its own and shows the registration failure with code 999.
        server.failPath("password_reset", 401);
        settings.findViewById(R.id.password_reset_btn).performClick();
        scan(settings, "https://edu-qr.example/entry/reset?shisetsu_id=5011112222");
        waitForText(settings, "施設の登録に失敗しました。（エラーコード：999）");
        assertTrue(stored().isEmpty());
    }

    @Test
    public void passwordResetByQrFromThePageLink() {
        tutorialSeen();
        store(server, "2033334444", "d2d001", "ひかり自動車学校", true, true);
        Activity page = follow(launch());
        WebView web = page.findViewById(R.id.web_view);
        // Waits until the page has loaded a URL before simulating the link.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://qrcode_reset/");
        scan(page, "https://shop.example/item/12345");
        waitForText(page, "パスワードのリセットに失敗しました。");
        assertEquals(0, server.requestCount("certifications_qr_password"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://qrcode_reset/");
        scan(page, "https://drive-qr.example/u/UK2033RESET");
        assertEquals(FacilityActivity.class, follow(page).getClass());
        assertEquals(1, server.requestCount("certifications_qr_password"));
    }
}
