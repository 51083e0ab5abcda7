package jp.co.valviro.bconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.detail.FacilityTopFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.BusStopInfoFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 bus map and J17 route / stop list, reached from the PLAT facility's page link native://busmap/. */
public class BusMapTest extends AppTestBase {
    /**
     * The expected facility marker, in the "title|icon" form that markers() builds.
     */
    private static final String FACILITY = "あおば保育園|map_ic_rangerstation";
    /**
     * This is kept so the test can call recreate() and closeApp can destroy it; openMap builds it
     * directly, so it is not in the base class's list of started activities.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * This is reassigned after recreation, because recreate swaps in a new activity instance.
     */
    private FragmentActivity page;

    @Test
    public void mapFromThePageLinkShowsStopsBusInfoBarReloadLockAndFollowSwitch() {
        openMap();
        // The markers come in order: the facility, the five stops of the first route, then the
        // bus. The bus has a null title, which is how busLatitude finds it, and its icon name
        // carries the route colour e53935, which the info bar's background must match.
        assertEquals(Arrays.asList(FACILITY, "1. 本町一丁目|map_ic_busstop_1", "2. 駅前ロータリー|map_ic_busstop_2",
                "3. 花里町公園|map_ic_busstop_3", "4. 川原町|map_ic_busstop_4", "5. 市役所前|map_ic_busstop_5",
                "null|map_ic_bus_e53935"), markers());
        View root = top().getView();
        assertEquals(Color.parseColor("#e53935"), ((ColorDrawable) root.findViewById(R.id.view_bus_info).getBackground()).getColor());
        // Texts are joined one per line, so the regex matches the route name, the age of the
        // location and the clock time of the last update.
        assertTrue(texts(root), texts(root).matches("(?s).*登園 Aコース\n位置情報：\n1分以内\n更新：\n\\d\\d時\\d\\d分\\d\\d秒\n.*"));
        assertEquals(36.14610, camera(), 1e-9);

        // A reload right after the map appears is refused: the notice shows, and no extra
        // get_location.php request is made.
        int calls = server.requestCount("get_location.php");
        reload();
        waitUntil(() -> texts(page.getWindow().getDecorView()).contains("更新間隔が短すぎるためしばらくお待ち下さい"));
        assertEquals(calls, server.requestCount("get_location.php"));

        // follow switch off: the bus moves (list closed → new position) but the camera stays
        top().getView().findViewById(R.id.switch_bus_center).performClick();
        // Closing the list triggers a location fetch that moves the bus from 36.14610 to 36.14820
        // while the camera stays put. Switching follow back on recentres the camera on the bus.
        openList();
        top().getView().findViewById(R.id.button_close_modal).performClick();
        waitUntil(() -> top() instanceof MapFragment && busLatitude() == 36.14820);
        assertEquals(36.14610, camera(), 1e-9);
        top().getView().findViewById(R.id.switch_bus_center).performClick();
        assertEquals(36.14820, camera(), 1e-9);
    }

    @Test
    public void theListOverThePageSurvivesTwoRecreationsAndBackReturnsToThePage() {
        openMap();
        openList();
        // The test recreates twice in a row to check that the list fragment is restored every
        // time, not only once.
        controller.recreate();
        controller.recreate();
        // recreate replaces the activity, so page must be fetched again from the controller before
        // top() is used.
        page = (FragmentActivity) controller.get();
        assertTrue(top() instanceof BusStopInfoFragment);
        // Back is pressed twice, with one looper pass between so the first press's fragment change
        // runs. After that, the page must be on top with its view created.
        page.onBackPressed();
        waitUntil(() -> true);
        page.onBackPressed();
        waitUntil(() -> top() instanceof FacilityTopFragment && top().getView() != null);
    }

    @Test
    public void reloadIsRefusedFor15sAndTheMapPollsEvery30s() throws Exception {
        openMap();
        // shown and calls are taken after openMap has already drawn the bus, so they mark the end
        // of the first location fetch.
        long shown = System.currentTimeMillis();
        int calls = server.requestCount("get_location.php");
        // Reload is pressed every 500 ms until it finally sends a request. This must happen in
        // under 25 s and in no less than 15 s.
        while (server.requestCount("get_location.php") == calls) {
            assertTrue(System.currentTimeMillis() - shown < 25000);
            reload();
            Thread.sleep(500);
        }
        assertTrue(System.currentTimeMillis() - shown >= 15000);
        // The accepted reload moves the bus to 36.14820. The next move, to 36.15030, must come at
        // least 28 s later and within 45 s, with exactly two requests above the starting count.
        waitUntil(() -> busLatitude() == 36.14820);
        long updated = System.currentTimeMillis();
        waitFor(45000, () -> busLatitude() == 36.15030);
        assertEquals(calls + 2, server.requestCount("get_location.php"));
        assertTrue(System.currentTimeMillis() - updated >= 28000);
    }

    @Test
    public void closingTheMapStopsItsPendingRequests() {
        // get_routes.php replies are held so that the map closes while its first request is still
        // pending.
        server.holdPath("get_routes.php");
        openMap(false);
        waitUntil(() -> server.requestCount("get_routes.php") == 1);
        page.onBackPressed();
        waitUntil(() -> top() instanceof FacilityTopFragment);
        server.release();
        // After the release, two seconds of looper passes give any follow-up request time to go
        // out; no bus stop request may be made.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) waitUntil(() -> true);
        assertEquals(0, server.requestCount("get_bus_stops.php"));
    }

    @Test
    public void listShowsGroupsStopsAndBusAndSelectingRedrawsTheMap() {
        openMap();
        openList();
        // The list opens on a header, the day's route group, the running route, and its stops with
        // their times.
        assertTrue(texts(top().getView()).startsWith("路線選択\n本日の登園路線\n▶\n登園 Aコース\n【運行中】\n1.本町一丁目\n08:06\n2.駅前ロータリー\n08:12\n"));
        // Tag "3" is the third stop. Choosing it returns to the map with stop 1 passed and stop 3
        // selected, and the camera moves to the stop at 36.15240.
        clickRow("3");
        waitUntil(() -> top() instanceof MapFragment && busLatitude() == 36.14820);
        assertEquals(Arrays.asList(FACILITY, "1. 本町一丁目|map_ic_busstop_passed_1", "2. 駅前ロータリー|map_ic_busstop_2",
                "3. 花里町公園|map_ic_busstop_selected_3", "4. 川原町|map_ic_busstop_4", "5. 市役所前|map_ic_busstop_5",
                "null|map_ic_bus_e53935"), markers());
        assertEquals(36.15240, camera(), 1e-9);

        openList();
        // The first row that draws the bus icon must be the one tagged "1".
        assertEquals("1", busRows().get(0));
        // Tag "102" is a route row. Selecting it swaps in that route's five stops and a bus marker
        // in colour 1e88e5, fetched with one get_public_bus_location.php request.
        clickRow("102");
        waitUntil(() -> top() instanceof MapFragment && markers().contains("null|map_ic_bus_1e88e5"));
        assertEquals(Arrays.asList(FACILITY, "1. 天満町|map_ic_busstop_1", "2. 西小学校前|map_ic_busstop_2", "3. 松本町|map_ic_busstop_3",
                "4. 三福寺口|map_ic_busstop_4", "5. 総合病院前|map_ic_busstop_5", "null|map_ic_bus_1e88e5"), markers());
        assertEquals(1, server.requestCount("get_public_bus_location.php"));
        assertTrue(texts(top().getView()).contains("降園 Bコース"));

        openList();
        assertTrue(texts(top().getView()).contains("本日の降園路線\n▶\n降園 Bコース\n【運行中】\n1.天満町\n15:05\n"));
        // Closing the list refreshes the location for the selected route, so the bus moves to
        // 36.14270 and stop 2 (index 2, after the facility) becomes passed.
        top().getView().findViewById(R.id.button_close_modal).performClick();
        waitUntil(() -> top() instanceof MapFragment && busLatitude() == 36.14270);
        assertEquals("2. 西小学校前|map_ic_busstop_passed_2", markers().get(2));
    }

    @Test
    public void endOfServiceMarksEveryStopPassed() {
        openMap();
        // Route 101's service is ended on the server, and the list is reopened and closed to force
        // a fetch; all five stops must then show as passed while the bus marker stays.
        server.endService("101");
        openList();
        top().getView().findViewById(R.id.button_close_modal).performClick();
        waitUntil(() -> top() instanceof MapFragment && busLatitude() == 36.14820);
        assertEquals(Arrays.asList(FACILITY, "1. 本町一丁目|map_ic_busstop_passed_1", "2. 駅前ロータリー|map_ic_busstop_passed_2",
                "3. 花里町公園|map_ic_busstop_passed_3", "4. 川原町|map_ic_busstop_passed_4", "5. 市役所前|map_ic_busstop_passed_5",
                "null|map_ic_bus_e53935"), markers());
    }

    @Test
    public void serverMessagesAndFailuresShowDialogs() {
        // The notice set without a third argument shows OK and keeps the map. The notice set with
        // "t" offers 地図を閉じる instead, and closing it leaves the map.
        server.setBusNotice("101", "本日の運行はありません", null);
        openMap(false);
        closeDialog("本日の運行はありません", "OK");
        assertTrue(top() instanceof MapFragment);

        server.setBusNotice("101", "運行を終了しました", "t");
        reload();
        closeDialog("運行を終了しました", "地図を閉じる");
        waitUntil(() -> top() instanceof FacilityTopFragment);

        // When get_routes.php fails while the link is tapped again, the server-error dialog shows
        // and the app falls back to the page.
        server.failPath("get_routes.php");
        tapLink();
        closeDialog("サーバにエラーが発生しました", "OK");
        waitUntil(() -> top() instanceof FacilityTopFragment);
    }

    @Test
    public void statusesTheAppDoesNotListShowDialogsAndLeaveNoErrorUnhandled() {
        // Rx errors that reach no subscriber are collected here, and the test ends by requiring
        // there are none.
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        String unknown = "アプリに不明なエラーが発生しました";
        // Each path is made to return a status the app does not list (401, and later 400); every
        // one must surface as the unknown-error dialog.
        server.failPath("get_routes.php", 401);
        openMap(false);
        closeDialog(unknown, "OK");
        waitUntil(() -> top() instanceof FacilityTopFragment);

        // Failures are cleared so the map can open; then only the public bus location fails, which
        // is reached by selecting route 102.
        server.clearFailures();
        server.failPath("get_public_bus_location.php", 401);
        tapLink();
        waitUntil(() -> busLatitude() != 0);
        openList();
        clickRow("102");
        closeDialog(unknown, "OK");

        // With get_location.php failing, closing the list triggers the failing fetch.
        server.failPath("get_location.php", 401);
        openList();
        top().getView().findViewById(R.id.button_close_modal).performClick();
        closeDialog(unknown, "OK");

        // A 400 from get_bus_stops.php is reached by picking route 101 again.
        server.failPath("get_bus_stops.php", 400);
        openList();
        clickRow("101");
        closeDialog(unknown, "OK");
        assertTrue(unhandled.toString(), unhandled.isEmpty());
    }

    @Test
    @Config(qualifiers = "land")
    public void scrolledListRowsKeepTheirDividers() {
        openMap();
        openList();
        RecyclerView list = top().getView().findViewById(R.id.recycler_view_bus_stop_info);
        // The list scrolls 600 px down and back in 10 px steps. After every step, each shown row
        // draws its divider line except the one tagged "0"; the tag is the failure message.
        for (int step = 0; step < 120; step++) {
            list.scrollBy(0, step < 60 ? 10 : -10);
            waitUntil(() -> true);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                assertEquals(String.valueOf(row.getTag()), !"0".equals(row.getTag()), row.findViewById(R.id.view_line).isShown());
            }
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void rowsReboundAfterJumpsShowTheBusOnlyAtItsStop() {
        openMap();
        openList();
        // Closing the list once moves the bus to 36.14820 before the list is reopened for the
        // jumps.
        top().getView().findViewById(R.id.button_close_modal).performClick();
        waitUntil(() -> top() instanceof MapFragment && busLatitude() == 36.14820);
        openList();
        RecyclerView list = top().getView().findViewById(R.id.recycler_view_bus_stop_info);
        for (int jump = 0; jump < 12; jump++) {
            // Even jumps go to the last row; odd jumps go to row 0 when jump % 4 == 1 and to row 4
            // otherwise. For example, jump 0 goes to the last row, jump 1 to row 0 and jump 3 to
            // row 4. After each jump, only the row tagged "1" may show the bus.
            list.scrollToPosition(jump % 2 == 0 ? list.getAdapter().getItemCount() - 1 : jump % 4 == 1 ? 0 : 4);
            waitUntil(() -> true);
            for (String row : busRows()) assertEquals("1", row);
        }
    }

    @Test
    @Config(qualifiers = "h440dp")
    public void withOneGroupTheFirstHeaderKeepsItsTitleWhenScrolledBack() throws Exception {
        // The data file is rewritten so the 降園 group becomes 登園, which leaves a single group; the
        // h440dp screen is short.
        restartStandInWith("\"sougei\": \"降園\"", "\"sougei\": \"登園\"");
        openMap();
        openList();
        RecyclerView list = top().getView().findViewById(R.id.recycler_view_bus_stop_info);
        // The list scrolls 800 px down and back; whenever row 0 is laid out, its only text must
        // still be the group title.
        for (int step = 0; step < 160; step++) {
            list.scrollBy(0, step < 80 ? 10 : -10);
            waitUntil(() -> true);
            View first = list.getLayoutManager().findViewByPosition(0);
            if (first != null) assertEquals("本日の登園路線\n", texts(first));
        }
    }

    /** Ends the activity, as leaving the app does, so that the map's timers stop before the next test. */
    @After
    public void closeApp() {
        // Only this controller is destroyed here; activities started through the base class's
        // start() are ended by its own @After.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- helpers ----

    private void openMap() {
        openMap(true);
    }

    /** Stores the facility as a login does (row stored as latest), launches the app and taps the page's map link. */
    private void openMap(boolean waitForBus) {
        tutorialSeen();
        // The facility is stored as the latest logged-in one with its token unsent. Its key and
        // system code go into its page URL.
        store(server, "6077778888", "plat60", "あおば保育園", true, false);
        Activity entry = launch();
        Intent[] next = new Intent[1];
        // The entry activity starts the facility page. The page is built here with its own
        // controller, instead of through follow(), so that the test can recreate and destroy it.
        waitUntil(() -> (next[0] = shadowOf(entry).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(FacilityActivity.class, next[0]).setup();
        page = (FragmentActivity) controller.get();
        tapLink();
        // A non-zero bus latitude means the first location reply has drawn the bus marker.
        if (waitForBus) {
            waitUntil(() -> busLatitude() != 0);
        }
    }

    private void tapLink() {
        WebView web = page.findViewById(R.id.web_view);
        // The page must have loaded a URL before its WebViewClient is asked to handle the map
        // link, as a tap in the page would.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://busmap/");
        waitUntil(() -> top() instanceof MapFragment);
    }

    private Fragment top() {
        // The fragment shown in main_frame: the page, the map or the list.
        return page.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private GoogleMap map() {
        // getMapAsync delivers on the main looper, so one idle pass fills the array; it stays null
        // if the map is not ready.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Each marker as "title|icon name". */
    private List<String> markers() {
        List<String> out = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            String d = shadowOf(m.getIcon().getBitmap()).getDescription();
            // The icon name is cut out of the shadow bitmap's description, from just after
            // "drawable/" (9 characters) up to " scaled".
            out.add(m.getTitle() + "|" + d.substring(d.indexOf("drawable/") + 9, d.indexOf(" scaled")));
        }
        return out;
    }

    private double busLatitude() {
        // A result of 0 means no bus yet: the map is not on top, the map is not ready, or no
        // marker has a null title.
        if (!(top() instanceof MapFragment) || map() == null) return 0;
        for (Marker m : map().getMarkers()) if (m.getTitle() == null) return m.getPosition().latitude;
        return 0;
    }

    private double camera() {
        return map().getCameraPosition().target.latitude;
    }

    private void reload() {
        // The reload button is the first ActionMenuItemView in the window's view tree.
        find(top().getView().getRootView(), ActionMenuItemView.class).performClick();
        waitUntil(() -> true);
    }

    private void openList() {
        top().getView().findViewById(R.id.button_show_modal).performClick();
        waitUntil(() -> top() instanceof BusStopInfoFragment && top().getView() != null);
    }

    /** Scrolls the list until the row tagged with the route id or stop number shows, then taps it. */
    private void clickRow(String tag) {
        RecyclerView list = top().getView().findViewById(R.id.recycler_view_bus_stop_info);
        // Up to 20 scrolls of 40 px are tried, with the laid-out rows checked before each scroll;
        // a missing tag fails the test.
        for (int step = 0; step < 20; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (tag.equals(list.getChildAt(i).getTag())) {
                    list.getChildAt(i).performClick();
                    waitUntil(() -> top() instanceof MapFragment);
                    return;
                }
            }
            list.scrollBy(0, 40);
            waitUntil(() -> true);
        }
        throw new AssertionError("no row " + tag);
    }

    /** Tags of the shown list rows whose bus icon is drawn. */
    private List<String> busRows() {
        RecyclerView list = top().getView().findViewById(R.id.recycler_view_bus_stop_info);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.image_current_bus_stop);
            // A row counts only if its bus icon is shown and also has a drawable.
            if (icon.isShown() && icon.getDrawable() != null) out.add((String) list.getChildAt(i).getTag());
        }
        return out;
    }

    private void closeDialog(String message, String button) {
        AlertDialogFragment[] dialog = new AlertDialogFragment[1];
        // Any AlertDialogFragment with a live dialog is taken; if several exist, the last one in
        // the manager's list wins.
        waitUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null) dialog[0] = (AlertDialogFragment) f;
            }
            return dialog[0] != null;
        });
        assertEquals(message, ((TextView) dialog[0].getDialog().findViewById(R.id.dialog_message)).getText().toString());
        TextView positive = dialog[0].getDialog().findViewById(R.id.positive_button);
        assertEquals(button, positive.getText().toString());
        // Only the 地図を閉じる dialog may be non-cancelable; every other dialog must be cancelable.
        assertEquals(!button.equals("地図を閉じる"), dialog[0].isCancelable());
        positive.performClick();
        // The test waits until the dialog fragment is removed, so that the next step sees the
        // screen behind it.
        waitUntil(() -> !page.getSupportFragmentManager().getFragments().contains(dialog[0]));
    }

    /**
     * Unlike waitUntil, the caller sets the deadline, so the 30 s poll can be awaited past
     * waitUntil's 10 s limit; the condition is checked before each idle.
     */
    private static void waitFor(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
