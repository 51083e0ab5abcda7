/*
 * Drives BConnectFirebaseMessagingService directly under Robolectric. Push payloads built by push
 * go to onMessageReceived, and the posted notifications are read back from the shadow
 * NotificationManager. tap then follows the notification's content intent through the via activity
 * into Bconnect and on to the page it opens. Token tests call onNewToken and poll the test
 * server's per-facility token records and its removal log with waitUntil, because sending and
 * removing tokens completes after the call returns.
 */
package jp.co.valviro.bconnect;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.views.activity.NotificationActionViaActivity;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import static jp.co.valviro.bconnect.EntryRoutingTest.latestId;
import static jp.co.valviro.bconnect.EntryRoutingTest.pageUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J18 push notification and its tap, J19 FCM token refresh. */
public class PushNotificationTest extends AppTestBase {
    /**
     * The shadow of this manager lists every posted notification and lets a test switch
     * notifications off.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    private static BConnectFirebaseMessagingService service() {
        // A fresh service is set up for each delivery or token event.
        return Robolectric.setupService(BConnectFirebaseMessagingService.class);
    }

    /**
     * The URL points at the test server's page for the facility with notice query 7. minAppVer is
     * added only when given, so null makes a push with no version limit.
     */
    private Map<String, String> push(String key, String code, String minAppVer) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "お知らせ");
        data.put("message", "明日は遠足です");
        data.put("url", server.baseUrl() + "pages/" + key + "?notice=7");
        data.put("page_title", "遠足のお知らせ");
        data.put("facility_id", key);
        data.put("system_code", code);
        if (minAppVer != null) data.put("minAppVer", minAppVer);
        return data;
    }

    /**
     * Returns every notification posted so far, not only this delivery's, so a list that stays
     * empty proves no earlier push posted either.
     */
    private List<Notification> deliver(Map<String, String> data) {
        service().onMessageReceived(new RemoteMessage("sender", data));
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the notification: its intent starts the via activity, which hands on to Bconnect. */
    private static Activity tap(Notification notification) {
        // The PendingIntent is not sent; its saved intent is started directly, and each following
        // activity is reached with follow.
        Activity via = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(NotificationActionViaActivity.class, via.getClass());
        Activity entry = follow(via);
        assertEquals(Bconnect.class, entry.getClass());
        return follow(entry);
    }

    @Test
    public void aPushIsNotifiedAndItsTapOpensTheStoredFacilitysPage() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, true);
        store(server, "2155556666", "route21", "みなと自動車学校", false, true);
        // minAppVer 2.22.3 equals the app version the settings test shows, so an equal version
        // still lets the push post.
        List<Notification> posted = deliver(push("2155556666", "route21", "2.22.3"));
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("bconnect_default_channel", notification.getChannelId());
        assertEquals("お知らせ", shadowOf(notification).getContentTitle().toString());
        assertEquals("明日は遠足です", shadowOf(notification).getContentText().toString());

        // The tap both loads the pushed page URL and makes the pushed facility the latest one.
        assertEquals(server.baseUrl() + "pages/2155556666?notice=7", pageUrl(tap(notification)));
        assertEquals("2155556666", latestId());
    }

    @Test
    public void invalidPushesPostNothingAndAnUnknownFacilityIsShownAsACustomOne() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, true);
        Map<String, String> noTitle = push("5011112222", "edu2024", null);
        noTitle.remove("title");
        // A push without a title posts nothing.
        assertTrue(deliver(noTitle).isEmpty());
        // A minAppVer above 2.22.3 posts nothing, whether the last part is higher (2.22.4) or the
        // middle one is (2.23).
        assertTrue(deliver(push("5011112222", "edu2024", "2.22.4")).isEmpty());
        assertTrue(deliver(push("5011112222", "edu2024", "2.23")).isEmpty());

        // 2.9.10 posts, so versions are compared part by part as numbers: 9 is less than 22 in the
        // second part, whereas a plain string comparison would put 2.9.10 after 2.22.3.
        List<Notification> posted = deliver(push("5011112222", "edu2024", "2.9.10"));
        assertEquals(1, posted.size());
        assertEquals(server.baseUrl() + "pages/5011112222?notice=7", pageUrl(tap(posted.get(0))));
        // The pushed facility was never stored, so the displayed facility is made up from the
        // push: page_title becomes its name and facility_id its ID. The stored latest facility and
        // the row count stay unchanged.
        FacilityEntity shown = FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource())
                .getDisplayFacility();
        assertEquals("遠足のお知らせ", shown.getName());
        assertEquals("5011112222", shown.getFacilityId());
        assertEquals("1012345678", latestId());
        assertEquals(1, LoggedInFacilityLocalDataSource.getInstance().count());
    }

    @Test
    public void aNewTokenIsSavedAndSentToEveryFacility() {
        // Play services are installed here; the last test shows that once the gms package is gone,
        // tokens are removed instead of sent.
        installPlayServices();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, false);
        store(server, "2155556666", "route21", "みなと自動車学校", false, false);
        // The token is in shared preferences as soon as onNewToken returns. Registration with each
        // facility is awaited until no facility is left marked as not registered.
        service().onNewToken("token-new");
        assertTrue(SPrefUtils.getSPref().getAll().containsValue("token-new"));
        waitUntil(() -> server.deviceTokens("1012345678").containsValue("token-new")
                && server.deviceTokens("2155556666").containsValue("token-new")
                && LoggedInFacilityLocalDataSource.getInstance().getTokenNotRegisteredFacilities().isEmpty());
    }

    @Test
    public void withNotificationsOffOrWithoutPlayServicesEachFacilitysTokenIsRemoved() {
        installPlayServices();
        store(server, "1012345678", "sakura01", "さくら幼稚園", true, true);
        store(server, "2155556666", "route21", "みなと自動車学校", false, true);
        service().onNewToken("token-1");
        waitUntil(() -> !server.deviceTokens("2155556666").isEmpty());

        // With notifications off, a new token removes each facility's token instead of registering
        // it, so each of the two facilities appears once in the removal log.
        shadowOf(manager).setNotificationsEnabled(false);
        service().onNewToken("token-2");
        waitUntil(() -> server.removals().size() == 2);
        assertTrue(server.removals().containsAll(Arrays.asList("1012345678:2", "2155556666:2")));
        assertTrue(server.deviceTokens("1012345678").isEmpty() && server.deviceTokens("2155556666").isEmpty());

        shadowOf(manager).setNotificationsEnabled(true);
        // Notifications are back on, but without the gms package tokens are still removed, adding
        // one removal per facility, so the log grows from 2 to 4.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        service().onNewToken("token-3");
        waitUntil(() -> server.removals().size() == 4);
        assertTrue(server.deviceTokens("1012345678").isEmpty());
    }
}
