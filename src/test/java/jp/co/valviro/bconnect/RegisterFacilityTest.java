/*
 * Tests registering by facility ID and system use code, password login and bulk developer
 * registration. It also holds the static helpers other test classes import: registerScreen reaches
 * the register screen, and submit and login fill and press the forms. scan plays a QR through the
 * reader, while current, error, waitForText and stored observe the result. A typical test reaches
 * the register screen and submits, then either follows to FacilityActivity or waits for a message,
 * and ends by checking the rows in LoggedInFacilityLocalDataSource. Tests that need a device token
 * call deviceHasToken before the screen opens.
 */
package jp.co.valviro.bconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityListFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityPasswordFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityRegisterFragment;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 register by facility ID and system use code, J9 password login, J12 developer bulk registration. */
public class RegisterFacilityTest extends AppTestBase {
    /**
     * View ids of the facility ID and system use code fields, shared by submit and error.
     */
    static final int ID = R.id.facility_register_facility_id_form, CODE = R.id.facility_register_system_use_code_form;

    /** Past the tutorial, the app opens the facility settings tab and its register screen by itself. */
    static Activity registerScreen() {
        tutorialSeen();
        // A fixed ANDROID_ID is set before launch.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Activity settings = follow(launch());
        // Waits until the register fragment is on top before anything is typed.
        waitUntil(() -> current(settings) instanceof FacilityRegisterFragment);
        return settings;
    }

    /** The device has Play services and FCM hands the app its token. */
    static void deviceHasToken() {
        installPlayServices();
        // A service is built through create and handed the token as FCM would hand it.
        Robolectric.buildService(BConnectFirebaseMessagingService.class).create().get().onNewToken("fcm-token-of-this-device");
    }

    static Fragment current(Activity activity) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        // The last of the manager's fragments, treated as the screen on show. It is null while
        // none is added, which lets waitUntil keep polling.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    static void submit(Activity activity, String id, String code) {
        ((EditText) activity.findViewById(ID)).setText(id);
        ((EditText) activity.findViewById(CODE)).setText(code);
        // Submit is clicked even with empty fields, so the input checks can be tested.
        activity.findViewById(R.id.facility_register_submit_button).performClick();
    }

    static void login(Activity activity, String password) {
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.password_login_btn).performClick();
    }

    static void waitForText(Activity activity, String text) {
        // Polls until the text appears anywhere under the window's decor view.
        waitUntil(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** The user reads the message before trying again, and it times out: a snackbar shown while another is
     *  still up waits behind it, held only weakly by the library, so a garbage collection can drop it. */
    static void messageTimesOut() {
        // Runs four seconds of main-looper time, executing every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    static List<FacilityEntity> stored() {
        return LoggedInFacilityLocalDataSource.getInstance().getAll();
    }

    /** The reader starts the scanner; the scan result comes back to it, and its result to the host. */
    static void scan(Activity host, String text) {
        // The camera is granted first so the reader goes straight to the scanner instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity reader = follow(host);
        Intent scanner = shadowOf(reader).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // The scanner's result carries the text in the SCAN_RESULT extra.
        shadowOf(reader).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(reader.isFinishing());
        // The reader's result code and intent are relayed to the host, as the system would do when
        // the reader finishes.
        shadowOf(host).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    @Test
    public void facilityWithoutPasswordIsStoredAndOpensAndCannotBeAddedTwice() {
        Activity settings = registerScreen();
        // This facility needs no password, so it is stored at once, marked latest logged in, and
        // opened.
        submit(settings, "1012345678", "sakura01");
        Activity page = follow(settings);
        assertEquals(FacilityActivity.class, page.getClass());
        FacilityEntity facility = stored().get(0);
        assertEquals("さくら幼稚園", facility.getName());
        assertTrue(facility.getIsLatestLoggedIn());

        ((BottomNavigationView) page.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_tab_facility_setting);
        Activity list = follow(page);
        waitUntil(() -> current(list) instanceof FacilityListFragment);
        list.findViewById(R.id.facility_list_add_facility_button).performClick();
        waitUntil(() -> current(list) instanceof FacilityRegisterFragment);
        submit(list, "1012345678", "sakura01");
        waitForText(list, "既に登録されている施設です");
        assertEquals(1, stored().size());
    }

    @Test
    public void inputChecksShowTheirMessages() {
        Activity settings = registerScreen();
        // Empty fields give an error on each field.
        submit(settings, "", "");
        assertEquals("施設IDを入力してください。", error(settings, ID));
        assertEquals("システム利用コードを入力してください。", error(settings, CODE));
        // 9912345678 is refused by the local ID check before any request. The two submits below
        // reach the server and come back with codes 20 and 30.
        submit(settings, "9912345678", "x");
        assertEquals("施設IDが正しくありません。", error(settings, ID));
        submit(settings, "1099999999", "x");
        waitForText(settings, "施設の登録に失敗しました。（エラーコード：20）");
        messageTimesOut();
        submit(settings, "1012345678", "wrong");
        waitForText(settings, "施設の認証に失敗しました。（エラーコード：30）");
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aStatusTheAppDoesNotListShowsTheCommonMessage() {
        Activity settings = registerScreen();
        // A 401 has no message of its own, so code 999 is shown.
        server.failPath("certifications_facility", 401);
        submit(settings, "1012345678", "sakura01");
        waitForText(settings, "施設の登録に失敗しました。（エラーコード：999）");
        assertTrue(stored().isEmpty());
    }

    @Test
    public void testKindAsksTheDeveloperPasswordAndRefusesAWrongOne() {
        Activity settings = registerScreen();
        // This ID and code open a developer password dialog. A wrong password is refused without
        // any certification request for that kind.
        submit(settings, "1500000001", "test15");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("開発者モードで施設登録", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("developer?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(settings, "管理パスワードが違います");
        assertEquals(0, server.requestCount("vish/15/certifications_facility"));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void drivingKindsAskTheTypeAndARouteSchoolNeedsNoCodeEvenIfItsServerRefusesTheToken() {
        deviceHasToken();
        Activity settings = registerScreen();
        View code = settings.findViewById(CODE);
        ((EditText) settings.findViewById(ID)).setText("2155556666");
        // Typing 2155556666 hides the code field and 2033334444 shows it again, so the field
        // follows the ID as it is typed.
        waitUntil(() -> code.getVisibility() == View.GONE);
        ((EditText) settings.findViewById(ID)).setText("2033334444");
        waitUntil(() -> code.getVisibility() == View.VISIBLE);
        ((EditText) settings.findViewById(ID)).setText("2155556666");
        waitUntil(() -> code.getVisibility() == View.GONE);
        // The token save answers status 30, yet registration succeeds, so a refused token does not
        // block it; the request count proves the token was still sent.
        server.answerStatus("vish/21/certifications_save_Android_device_token", 30);
        settings.findViewById(R.id.facility_register_submit_button).performClick();
        Activity page = follow(settings);
        assertEquals(FacilityActivity.class, page.getClass());
        // route21 is stored even though no code was typed.
        assertEquals("route21", stored().get(0).getSystemUseCode());
        assertTrue(server.requestCount("vish/21/certifications_save_Android_device_token") > 0);
    }

    @Test
    public void passwordLoginStoresTheFacilitySendsTheTokenAndOpensThePage() {
        deviceHasToken();
        Activity settings = registerScreen();
        submit(settings, "2033334444", "d2d001");
        waitUntil(() -> current(settings) instanceof FacilityPasswordFragment);
        String shown = texts(settings.getWindow().getDecorView());
        // The password screen shows the facility name, the user's name and the prompt for the
        // student-number password.
        assertTrue(shown, shown.contains("ひかり自動車学校") && shown.contains("鈴木 花子 様") && shown.contains("教習生番号のパスワードを入力してください"));
        login(settings, "drive2033");
        Activity page = follow(settings);
        assertEquals(FacilityActivity.class, page.getClass());
        // The stored login URL carries a serialkey parameter, and the device token reaches the
        // server afterwards.
        assertTrue(stored().get(0).getLoginUrl().contains("&serialkey="));
        waitUntil(() -> !server.deviceTokens("2033334444").isEmpty());
    }

    @Test
    public void passwordChecksAndAHashedPassword() {
        Activity settings = registerScreen();
        submit(settings, "5011112222", "edu2024");
        waitUntil(() -> current(settings) instanceof FacilityPasswordFragment);
        // An empty password is caught on the field; a wrong one reaches the server and is refused;
        // the right one logs in.
        login(settings, "");
        assertEquals("パスワードを入力してください。", error(settings, R.id.password_input));
        login(settings, "pass5012");
        waitForText(settings, "パスワードが正しくありません。");
        assertTrue(stored().isEmpty());
        login(settings, "pass5011");
        assertEquals(FacilityActivity.class, follow(settings).getClass());
        assertEquals("みどり学園", stored().get(0).getName());
    }

    @Test
    public void developerQrRegistersEachTripleAndKeepsOneRowPerFacility() {
        deviceHasToken();
        Activity settings = registerScreen();
        // An empty ID with this code starts developer QR registration, which opens the reader.
        submit(settings, "", "かいはつ");
        // An ID_code pair without a password is refused, and the message asks for normal
        // registration instead.
        scan(settings, "5011112222_edu2024");
        waitForText(settings, "エラーが発生したため、通常登録で登録してください");
        submit(settings, "", "かいはつ");
        // Three ID_code_password triples, the third repeating 5011112222, give two rows, one per
        // facility.
        scan(settings, "5011112222_edu2024_pass5011_2033334444_d2d001_drive2033_5011112222_edu2024_pass5011");
        waitUntil(() -> current(settings) instanceof FacilityListFragment);
        List<String> keys = new ArrayList<>();
        for (FacilityEntity f : stored()) keys.add(f.getFacilityId());
        Collections.sort(keys);
        assertEquals(Arrays.asList("2033334444", "5011112222"), keys);
    }

    @Test
    public void developerQrWhoseCertificationIsRefusedShowsWhy() {
        Activity settings = registerScreen();
        submit(settings, "", "かいはつ");
        // edu2025 is not this facility's code, so certification returns code 30 and nothing is
        // stored.
        scan(settings, "5011112222_edu2025_pass5011");
        waitForText(settings, "施設の認証に失敗しました。（エラーコード：30）");
        assertTrue(stored().isEmpty());
    }
}
