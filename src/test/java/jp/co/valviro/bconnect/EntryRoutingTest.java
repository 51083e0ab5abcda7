package jp.co.valviro.bconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilitySettingsActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.TutorialActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 start routing and version check, J2 tutorial, J3 deep link. */
public class EntryRoutingTest extends AppTestBase {
    /**
     * Compared with the data string of the view intent that the update dialog's positive button
     * starts.
     */
    static final String STORE_URL = "https://play.google.com/store/apps/details?id=jp.co.valviro.bconnect&hl=ja";

    static boolean tutorialShown() {
        // Reads false until the tutorial records that it was shown.
        return SPrefUtils.getSPref().getBoolean(TutorialActivity.SKEY_IS_TUTORIAL_ALREADY_SHOWN, false);
    }

    static String latestId() {
        return LoggedInFacilityLocalDataSource.getInstance().getLastLoggedInFacility().getFacilityId();
    }

    /** The URL the facility page's web view was last told to load. */
    static String pageUrl(Activity page) {
        assertEquals(FacilityActivity.class, page.getClass());
        WebView[] web = new WebView[1];
        // The array lets the lambda keep the WebView it found; the wait ends only once such a view
        // exists and has been asked to load a URL.
        waitUntil(() -> (web[0] = find(page.getWindow().getDecorView(), WebView.class)) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null);
        return shadowOf(web[0]).getLastLoadedUrl();
    }

    static Activity deepLink(String query) {
        return openLink("bconnect://open?" + query);
    }

    static AlertDialog clickAlert(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as an activity start or a new
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Lets the pager's smooth scroll run to its end, as frames would on a device. */
    static void scrolled(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the scroller's final position, so getCurrentItem then reads the
        // new page.
        pager.computeScroll();
    }

    @Test
    public void startOpensTheLatestFacilitysPage() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", "さくら幼稚園", false, true);
        store(server, "2155556666", "route21", "みなと自動車学校", true, true);
        Activity entry = launch();
        // The entry finishes after starting the page, so it is not left underneath.
        assertTrue(pageUrl(follow(entry)).endsWith("/pages/2155556666?system_code=route21"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void versionCheckHoldsOnANewerForceVersionRunsOnceADayAndAFailureStillOpens() {
        // A failed version request still lets the app go on, here to the tutorial, since no
        // tutorial has been seen.
        server.failPath("config/version.json");
        assertEquals(TutorialActivity.class, follow(launch()).getClass());

        server.clearFailures();
        // The dialog this version brings is not cancelable, and no activity may start while it is
        // open.
        server.setForceUpdateVersion("2.23.0");
        Activity entry = launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アップデートのお願い", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());
        assertNull(shadowOf(entry).getNextStartedActivity());
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
        // the button checks again: still too old, so the dialog comes back
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != update);

        // At this forced version the launch goes through; the next launch adds no version request,
        // which is the once-a-day rule in the test name.
        server.setForceUpdateVersion("2.22.3");
        assertEquals(TutorialActivity.class, follow(launch()).getClass());
        int checks = server.requestCount("config/version.json");
        assertEquals(TutorialActivity.class, follow(launch()).getClass());
        assertEquals(checks, server.requestCount("config/version.json"));
    }

    @Test
    public void aVersionCheckAnsweredWithAStatusTheAppDoesNotListStillOpensAndLeavesNoErrorUnhandled() {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors RxJava could not deliver to a subscriber; an empty list means the 401
        // answer was handled inside the chain.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        server.failPath("config/version.json", 401);
        assertEquals(TutorialActivity.class, follow(launch()).getClass());
        assertTrue(unhandled.toString(), unhandled.isEmpty());
    }

    @Test
    public void anUpdatedAppComparesItsOwnVersion() {
        // The installed package's versionName is set equal to the forced version, and the launch
        // still goes through, so equal versions count as current.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("jp.co.valviro.bconnect").versionName = "2.23.0";
        server.setForceUpdateVersion("2.23.0");
        assertEquals(TutorialActivity.class, follow(launch()).getClass());
    }

    @Test
    public void tutorialPagesThroughToTheFacilitySettingsTab() {
        Activity entry = launch();
        Activity tutorial = follow(entry);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_viewpager);
        Button next = tutorial.findViewById(R.id.tutorial_next_btn);
        // Each tap moves one page and the button text changes on the last page; the shown flag is
        // set only once the final tap closes the tutorial.
        next.performClick();
        scrolled(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("次へ", next.getText().toString());
        next.performClick();
        scrolled(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("閉じる", next.getText().toString());
        assertFalse(tutorialShown());
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(tutorialShown());

        // Robolectric does not return activity results by itself, so the tutorial's result code is
        // handed back to the entry, which then starts the facility settings screen.
        shadowOf(entry).receiveResult(shadowOf(entry).peekNextStartedActivityForResult().intent,
                shadowOf(tutorial).getResultCode(), null);
        assertEquals(FacilitySettingsActivity.class, follow(entry).getClass());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void tutorialWithNotificationsOffAsksForThemAndBackLeavesUnseen() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, skipping shows a dialog whose positive button opens the app's
        // notification settings and leaves the tutorial open.
        shadowOf(manager).setNotificationsEnabled(false);
        Activity tutorial = follow(launch());
        tutorial.findViewById(R.id.tutorial_skip_btn).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("プッシュ通知が許可されていないため"));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(tutorial).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("jp.co.valviro.bconnect", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertFalse(tutorial.isFinishing());
        // Back closes the tutorial without RESULT_OK and without setting the shown flag.
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertFalse(tutorialShown());

        // notifications on, but the app's channel turned off: "了承する" finishes the tutorial
        shadowOf(manager).setNotificationsEnabled(true);
        // The channel's importance NONE makes it off even though notifications are enabled; the
        // negative button then finishes with RESULT_OK.
        manager.getNotificationChannel(tutorial.getString(R.string.default_notification_channel_id))
                .setImportance(NotificationManager.IMPORTANCE_NONE);
        Activity again = follow(launch());
        again.findViewById(R.id.tutorial_next_btn).performClick();
        clickAlert(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(tutorialShown());
    }

    @Test
    public void deepLinkMakesTheStoredFacilityLatestAndOpensItsPage() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, true);
        store(server, "2155556666", "route21", "みなと自動車学校", false, true);
        // The linked facility was stored with false, yet afterwards latestId must hold its id.
        assertTrue(pageUrl(follow(deepLink("f=2155556666"))).endsWith("/pages/2155556666?system_code=route21"));
        assertEquals("2155556666", latestId());
    }

    @Test
    public void deepLinkToAnUnknownFacilityOffersItsRegistration() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, true);
        // An unknown facility id leads to the settings screen, not to a page.
        FragmentActivity settings = (FragmentActivity) follow(deepLink("f=2033334444"));
        assertEquals(FacilitySettingsActivity.class, settings.getClass());
        AlertDialogFragment[] ask = new AlertDialogFragment[1];
        // This dialog is an AlertDialogFragment found in the fragment manager, so
        // ShadowAlertDialog does not see it; the wait also requires its Dialog to exist.
        waitUntil(() -> {
            for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
                if (f instanceof AlertDialogFragment) ask[0] = (AlertDialogFragment) f;
            }
            return ask[0] != null && ask[0].getDialog() != null;
        });
        assertTrue(texts(ask[0].getDialog().getWindow().getDecorView())
                .contains("呼び出された施設が登録されていません。登録しますか？"));
        ask[0].getDialog().findViewById(R.id.positive_button).performClick();
        // The positive button must lead to the register form, filled with the linked id, while the
        // latest facility stays the one stored earlier.
        waitUntil(() -> {
            EditText id = settings.findViewById(R.id.facility_register_facility_id_form);
            return id != null && id.isShown() && "2033334444".equals(id.getText().toString());
        });
        assertEquals("1012345678", latestId());
    }
}
