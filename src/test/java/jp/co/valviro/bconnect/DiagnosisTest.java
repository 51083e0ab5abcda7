/*
 * Drives the settings tab's push diagnosis in Robolectric. Each test prepares a device with
 * registered facilities, optional Play services and an FCM token handed to the messaging service.
 * It then opens the diagnosis list, or one facility's diagnosis screen, and presses its button.
 * The tests read the result text and each row's status, progress or help view, and check the
 * server's list of push tests and its request counts. The server's holdPath/release and failPath
 * decide which step stays pending or fails, covering all facilities, one facility, a full-width
 * stored code, notifications off, missing Play services, leaving during a run and the first
 * failing step.
 */
package jp.co.valviro.bconnect;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import jp.co.valviro.bconnect.architecture.ui.views.fragment.diagnosis.DiagnosisFacilityListFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.diagnosis.DiagnosisFragment;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;

import static jp.co.valviro.bconnect.SettingsTest.alert;
import static jp.co.valviro.bconnect.SettingsTest.press;
import static jp.co.valviro.bconnect.SettingsTest.tapRow;
import static jp.co.valviro.bconnect.SettingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 and J22: push diagnosis from the settings tab, of all facilities and of one. */
public class DiagnosisTest extends AppTestBase {
    /**
     * Display names, looked for in the list text and in the toolbar title.
     */
    private static final String SAKURA = "さくら幼稚園", HIKARI = "ひかり自動車学校";

    /** Registered facilities (as the register screen stores them), Play services and the FCM token of this device. */
    private String deviceWith(boolean playServices, String... keyCodeName) {
        // Arguments come in triples of key, code and name, and the fifth argument to store is true
        // only for the first triple; a count not divisible by three throws
        // ArrayIndexOutOfBoundsException at i + 1 or i + 2.
        for (int i = 0; i < keyCodeName.length; i += 3) {
            store(server, keyCodeName[i], keyCodeName[i + 1], keyCodeName[i + 2], i == 0, false);
        }
        if (playServices) {
            installPlayServices();
        }
        // getResult is read without waiting on the Task, so the token must already be complete (an
        // unfinished Task throws IllegalStateException); onNewToken then hands it to the app's
        // messaging service as a token refresh would.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Robolectric.setupService(BConnectFirebaseMessagingService.class).onNewToken(token);
        return token;
    }

    /** Settings tab → 通知の診断. */
    private static AppCompatActivity openDiagnosis() {
        AppCompatActivity a = SettingsTest.openSettings();
        reopenDiagnosis(a);
        return a;
    }

    private static void reopenDiagnosis(Activity a) {
        // Passes 6 and the diagnosis row id to tapRow, with a condition that holds once the
        // facility list fragment is on top and resumed, so the test reads the views only after
        // that.
        tapRow(a, 6, R.id.settings_item_diagnosis, () -> top(a) instanceof DiagnosisFacilityListFragment && top(a).isResumed());
    }

    private static View row(Activity a, int recycler, int index) {
        // RecyclerView binds only rows near the visible range, so the list scrolls to the index
        // and waits for its view holder before reading it.
        RecyclerView list = top(a).getView().findViewById(recycler);
        list.scrollToPosition(index);
        waitUntil(() -> list.findViewHolderForAdapterPosition(index) != null);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String result(Activity a) {
        TextView text = top(a).getView().findViewById(R.id.diagnosis_text);
        // Waiting for the result text to be shown is how each test waits for a run to end before
        // comparing its message.
        waitUntil(text::isShown);
        return text.getText().toString();
    }

    private static boolean shown(View row, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void diagnosisOfAllFacilitiesRunsEveryFacility() {
        // Two facilities with Play services present; the push-test log must then list both keys
        // with this device's token, in the order they were stored.
        String token = deviceWith(true, "1012345678", "sakura01", SAKURA, "2033334444", "d2d001", HIKARI);
        AppCompatActivity a = openDiagnosis();
        assertNull(alert(a));
        // The facility names are expected as one text, joined by a newline.
        assertTrue(texts(top(a).getView()).contains(SAKURA + "\n" + HIKARI));
        top(a).getView().findViewById(R.id.diagnosis_facility_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_facility_finished_message), result(a));
        for (int i = 0; i < 2; i++) {
            assertTrue(shown(row(a, R.id.diagnosis_facility_recycler_view, i), R.id.diagnosis_facility_status));
        }
        assertEquals(Arrays.asList("1012345678:" + token, "2033334444:" + token), server.pushTests());
    }

    @Test
    public void diagnosisOfOneFacilityRunsItsStepsAgainstTheServer() {
        String token = deviceWith(true, "1012345678", "sakura01", SAKURA, "2033334444", "d2d001", HIKARI);
        AppCompatActivity a = openDiagnosis();
        // Index 1 is the second stored facility, whose name must then appear in the toolbar title.
        row(a, R.id.diagnosis_facility_recycler_view, 1).performClick();
        waitUntil(() -> top(a) instanceof DiagnosisFragment);
        assertTrue(texts(a.findViewById(R.id.tool_bar)).contains("通知の診断（" + HIKARI + "）"));
        top(a).getView().findViewById(R.id.diagnosis_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_finished_message), result(a));
        // The single-facility screen lists five steps, and after a pass each must show its status.
        for (int i = 0; i < 5; i++) {
            assertTrue(shown(row(a, R.id.diagnosis_recycler_view, i), R.id.diagnosis_status));
        }
        assertEquals(Collections.singletonList("2033334444:" + token), server.pushTests());
        // The help link starts a view intent whose data is the send-push help URL string resource.
        top(a).getView().findViewById(R.id.diagnosis_help_link).performClick();
        assertEquals(a.getString(R.string.url_diagnosis_help_send_push), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFacilityStoredWithAFullWidthCodeIsDiagnosedByItsHalfWidthCode() {
        // No facility is stored before the screen opens; one is stored afterwards with a
        // full-width code, and the list is reopened so it reads the stored facility again.
        String token = deviceWith(true);
        AppCompatActivity a = openDiagnosis();
        store(server, "1012345678", "ｓａｋｕｒａ０１", SAKURA, true, false); // as an earlier version stored the input
        a.onBackPressed();
        reopenDiagnosis(a);
        top(a).getView().findViewById(R.id.diagnosis_facility_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_facility_finished_message), result(a));
        assertEquals(Collections.singletonList("1012345678:" + token), server.pushTests());
    }

    @Test
    public void notificationsOffAskOncePerRunAndNoFacilityIsRefused() {
        // Notifications are turned off before the screen opens; press returns the dialog text
        // compared here, and the positive button must lead to this app's notification settings.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        deviceWith(true);
        AppCompatActivity a = openDiagnosis();
        assertEquals("プッシュ通知が許可されていません。端末の設定から許可してください。", press(a, R.id.positive_button));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("jp.co.valviro.bconnect", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // With no facility stored, running all facilities gives the no-facility error.
        top(a).getView().findViewById(R.id.diagnosis_facility_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_error_no_facility), press(a, R.id.positive_button));
        a.onBackPressed();
        // Reopening within the same activity shows no dialog, which is the once-per-run rule in
        // the test name.
        reopenDiagnosis(a);
        assertNull(alert(a));
    }

    @Test
    public void missingPlayServicesFailEveryFacilityAndOfferTheirDialog() {
        deviceWith(false, "1012345678", "sakura01", SAKURA);
        AppCompatActivity a = openDiagnosis();
        // The negative button closes the dialog the screen shows on opening without Play services.
        press(a, R.id.negative_button);
        // The count is taken before the run, so the final check shows the failing run made no
        // certifications_info request.
        int checks = server.requestCount("certifications_info");
        top(a).getView().findViewById(R.id.diagnosis_facility_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_facility_error_message), result(a));
        assertTrue(shown(row(a, R.id.diagnosis_facility_recycler_view, 0), R.id.diagnosis_facility_status));
        // The positive button of the latest AlertDialog leads to the Play services market listing;
        // the intent starts after the click returns, hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        waitUntil(() -> (store[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("market://details?id=com.google.android.gms", store[0].getDataString());
        assertEquals(checks, server.requestCount("certifications_info"));
    }

    @Test
    public void leavingARunningDiagnosisStopsIt() {
        deviceWith(true, "1012345678", "sakura01", SAKURA);
        AppCompatActivity a = openDiagnosis();
        // Holding certifications_info keeps the run in flight, so the wait sees exactly one new
        // request and the row's progress indicator.
        server.holdPath("certifications_info");
        int checks = server.requestCount("certifications_info");
        top(a).getView().findViewById(R.id.diagnosis_facility_button).performClick();
        waitUntil(() -> server.requestCount("certifications_info") == checks + 1
                && shown(row(a, R.id.diagnosis_facility_recycler_view, 0), R.id.diagnosis_facility_progress));
        // The screen is left and reopened while the request is held; after the release the new row
        // shows neither progress nor status, so the abandoned run left no result on it.
        a.onBackPressed();
        reopenDiagnosis(a);
        View row = row(a, R.id.diagnosis_facility_recycler_view, 0);
        server.release();
        assertTrue(!shown(row, R.id.diagnosis_facility_progress) && !shown(row, R.id.diagnosis_facility_status));
    }

    @Test
    public void theFirstFailingStepStopsTheRunAndShowsItsHelp() {
        // Without Play services step 0 fails: its help button shows, step 1 gets no status and a
        // dialog is left showing.
        deviceWith(false, "1012345678", "sakura01", SAKURA);
        AppCompatActivity a = openDiagnosis();
        press(a, R.id.negative_button);
        row(a, R.id.diagnosis_facility_recycler_view, 0).performClick();
        waitUntil(() -> top(a) instanceof DiagnosisFragment);
        top(a).getView().findViewById(R.id.diagnosis_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_failer_message), result(a));
        assertTrue(shown(row(a, R.id.diagnosis_recycler_view, 0), R.id.diagnosis_help_button));
        assertTrue(!shown(row(a, R.id.diagnosis_recycler_view, 1), R.id.diagnosis_status));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Now Play services pass and certifications_info fails, so steps 0 and 1 get a status,
        // step 3 none, and step 2's help button opens the check-facility help URL.
        installPlayServices();
        server.failPath("certifications_info");
        // Counted before this run, so the unchanged count and the empty push-test list show that
        // no step after the failing one ran.
        int sends = server.requestCount("certifications_save_Android_device_token");
        a.onBackPressed();
        row(a, R.id.diagnosis_facility_recycler_view, 0).performClick();
        waitUntil(() -> top(a) instanceof DiagnosisFragment);
        top(a).getView().findViewById(R.id.diagnosis_button).performClick();
        assertEquals(a.getString(R.string.diagnosis_failer_message), result(a));
        assertTrue(shown(row(a, R.id.diagnosis_recycler_view, 1), R.id.diagnosis_status));
        assertTrue(!shown(row(a, R.id.diagnosis_recycler_view, 3), R.id.diagnosis_status));
        row(a, R.id.diagnosis_recycler_view, 2).findViewById(R.id.diagnosis_help_button).performClick();
        assertEquals(a.getString(R.string.url_diagnosis_help_check_facility), shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(sends, server.requestCount("certifications_save_Android_device_token"));
        assertTrue(server.pushTests().isEmpty());
    }
}
