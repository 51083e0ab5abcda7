/*
 * Tests the facility settings list. It covers opening the list from the latest facility's page,
 * tapping a row to open that facility, deleting through the row's popup and confirm dialog, drag
 * reordering in sort mode, and the name sync when the page resumes. Helpers read the rows as names
 * with ✓ on the latest one, find views by predicate, and replay the touch events of a drag, idling
 * the main looper after each step so that posted work runs. Two tests sleep on the test thread
 * without idling the looper, to show that activity starts are posted to the main thread. Further
 * tests cover the empty-list register screen, a delete that finds no row, the sort-mode UI and
 * token removal failing at one server.
 */
package jp.co.valviro.bconnect;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRegisterUseCase;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilitySettingsActivity;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5–J7 and J15: the facility settings tab's list, delete, reorder and the facility name sync. */
public class FacilityListTest extends AppTestBase {
    private static final String SAKURA = "さくら幼稚園", MIDORI = "みどり学園", MINATO = "みなと自動車学校";
    /**
     * Guidance text shown in sort mode until its OK is tapped.
     */
    private static final String GUIDE = "長押しして上下にドラッグ";

    /** Three registered facilities, the first (さくら幼稚園) the latest; the tutorial already seen. */
    private void storeThree() {
        tutorialSeen();
        store(server, "1012345678", "sakura01", SAKURA, true, false);
        store(server, "5011112222", "edu2024", MIDORI, true, false);
        store(server, "2155556666", "route21", MINATO, true, false);
        // All three are stored with the same flags; passing 1 here makes the first stored facility
        // the latest, as the ✓ in the j5 checks shows.
        LoggedInFacilityLocalDataSource.getInstance().setLatestLoggedInFacility(1);
    }

    /** From the launcher: the latest facility's page, then the facility settings tab. */
    private static Activity openList() {
        // Since the tutorial is seen and facilities exist, the launch must lead to the facility
        // page.
        Activity page = follow(launch());
        assertEquals(FacilityActivity.class, page.getClass());
        return settingsTab(page);
    }

    private static Activity settingsTab(Activity from) {
        from.findViewById(R.id.bottom_navigation_tab_facility_setting).performClick();
        Activity list = follow(from);
        assertEquals(FacilitySettingsActivity.class, list.getClass());
        // The rows load after the activity opens, so the test waits until at least one name is
        // read.
        waitUntil(() -> !names(list).isEmpty());
        return list;
    }

    /** The rows' names in order, the latest one marked with ✓. */
    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // Only attached children are read, so rows scrolled out of view are left out; a missing
        // RecyclerView gives an empty list, which keeps the wait in settingsTab going.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.facility_name)).getText()
                    + (row.findViewById(R.id.latest_loggein_check).isShown() ? "✓" : ""));
        }
        return names;
    }

    private static View row(Activity a, String name) {
        // Matching on the parent type picks the row's root view, so a click goes to the whole row
        // rather than to its name TextView.
        return find(a.findViewById(R.id.recycler_view), v -> v.getParent() instanceof RecyclerView
                && name.contentEquals(((TextView) v.findViewById(R.id.facility_name)).getText()));
    }

    private static View find(View v, Predicate<View> p) {
        // Depth-first: the root is tested first, then children in order; the first match is
        // returned, or null when nothing matches.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void idle() {
        // Runs the tasks due on the main looper now, leaving those posted for a later time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row "more" → the popup's 削除 → the confirm dialog, left open. */
    private static void askToDelete(Activity list, String name) {
        row(list, name).findViewById(R.id.btn_more).performClick();
        idle();
        // The popup is found through Robolectric's latest popup window; its first item must be the
        // delete entry, which is clicked through performItemClick as a tap on the list would be.
        ListView popup = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), v -> v instanceof ListView);
        assertEquals("削除", ((TextView) find(popup.getChildAt(0), v -> v instanceof TextView)).getText().toString());
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("この施設を削除しますか？"));
    }

    /** The toolbar's sort toggle. */
    private static ActionMenuItemView sortToggle(Activity list) {
        return (ActionMenuItemView) find(list.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView);
    }

    private static void toggleSort(Activity list) {
        sortToggle(list).performClick();
        idle();
    }

    /** Long-presses row `from` and drags it down onto row `to`, as a finger does. */
    private static void drag(RecyclerView rv, int from, int to) {
        View row = rv.getChildAt(from);
        // The touch starts at the row's centre and ends two pixels above the target row's bottom
        // edge.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        float target = rv.getChildAt(to).getBottom() - 2;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second held down passes the long-press timeout before any move, so dragging can begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            // Ten equal steps with 50 ms of looper time each let the list follow the finger; step
            // 10 lands on the target point.
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    y + (target - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // ---- one test a job ----

    @Test
    public void j5ListShowsTheStoredFacilitiesAndATapOpensTheTappedOne() {
        storeThree();
        Activity list = openList();
        // The latest facility is marked; tapping another row opens its page and makes it the
        // latest, which the list shows on return.
        assertEquals(asList(SAKURA + "✓", MIDORI, MINATO), names(list));
        row(list, MIDORI).performClick();
        Activity page = follow(list);
        assertEquals(FacilityActivity.class, page.getClass());
        WebView web = (WebView) find(page.getWindow().getDecorView(), v -> v instanceof WebView);
        // String.valueOf turns a null URL into text, so the wait does not throw before the page
        // starts loading.
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("pages/5011112222"));
        assertEquals(MIDORI, LoggedInFacilityLocalDataSource.getInstance().getLastLoggedInFacility().getName());
        Activity again = settingsTab(page);
        waitUntil(() -> names(again).contains(MIDORI + "✓"));
        assertEquals(asList(SAKURA, MIDORI + "✓", MINATO), names(again));
    }

    @Test
    public void j5TheTappedFacilityOpensFromTheMainThread() throws Exception {
        storeThree();
        Activity list = openList();
        row(list, MIDORI).performClick();
        FacilityEntity latest = null;
        // Polls the database on the test thread without idling the main looper, so anything posted
        // to the main looper stays queued.
        while (latest == null || !MIDORI.equals(latest.getName())) {
            Thread.sleep(20);
            latest = LoggedInFacilityLocalDataSource.getInstance().getLastLoggedInFacility();
        }
        Thread.sleep(500); // the main looper stays idle meanwhile, so nothing may have started yet
        // Nothing has started while the looper was idle, so the start is queued on the main
        // thread, and follow then finds the page.
        assertNull(shadowOf(list).peekNextStartedActivity());
        assertEquals(FacilityActivity.class, follow(list).getClass());
    }

    @Test
    public void j5ListTakesItsAdapterAgainAndLetsItGoOnNull() {
        storeThree();
        RecyclerView rv = openList().findViewById(R.id.recycler_view);
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        // The same adapter is set again and then null; afterwards it must have no observers, so
        // the list keeps no registration on it.
        rv.setAdapter(adapter);
        rv.setAdapter(null);
        assertFalse(adapter.hasObservers());
    }

    @Test
    public void j6DeleteRemovesTheFacilityOnTheServerAndFromTheList() {
        storeThree();
        Activity list = openList();
        askToDelete(list, SAKURA);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitUntil(() -> names(list).size() == 2);
        // the next facility takes the latest mark
        assertEquals(asList(MIDORI + "✓", MINATO), names(list));
        assertEquals(2, LoggedInFacilityLocalDataSource.getInstance().count());
        // The server's removal record may come after the list updates, hence the wait.
        waitUntil(() -> server.removals().contains("1012345678:1"));
    }

    @Test
    public void j7DraggedOrderIsSavedAndKeptAfterARestart() throws Exception {
        storeThree();
        Activity list = openList();
        toggleSort(list);
        // Sort mode changes the title and hides the add button.
        assertTrue(screen(list).contains("施設の並び替え"));
        assertFalse(list.findViewById(R.id.facility_list_add_facility_button).isShown());
        drag(list.findViewById(R.id.recycler_view), 0, 1);
        // Dragging row 0 onto row 1 swaps the first two; the wait on the stored order number makes
        // sure the new order is saved before the restart.
        waitUntil(() -> LoggedInFacilityLocalDataSource.getInstance().getAll().get(0).getOrderNo() == 1);
        restartApp();
        pointAppAt(server);
        // After the restart the order holds, and the ✓ stays with the same facility, now second.
        assertEquals(asList(MIDORI, SAKURA + "✓", MINATO), names(openList()));
    }

    @Test
    public void j15ThePageResumeTakesTheNewNameFromTheServer() {
        // The server holds a new name for the first facility before any page opens; opening the
        // page brings it into the database and then into the list.
        server.setFacilityName("1012345678", "さくら幼稚園 本園");
        storeThree();
        Activity page = follow(launch());
        waitUntil(() -> "さくら幼稚園 本園".equals(LoggedInFacilityLocalDataSource.getInstance().getLastLoggedInFacility().getName()));
        assertEquals(asList("さくら幼稚園 本園✓", MIDORI, MINATO), names(settingsTab(page)));
    }

    @Test
    public void j15ADrivingSchoolLeftOutOfTheSyncDoesNotStopTheOthers() {
        server.setFacilityName("1012345678", "さくら幼稚園 本園");
        // If the driving school's path were requested, its failure would show; the zero count
        // shows it is not, while the other name still syncs.
        server.failPath("21/certifications_info"); // driving schools take no part in the name sync
        storeThree();
        follow(launch());
        waitUntil(() -> "さくら幼稚園 本園".equals(LoggedInFacilityLocalDataSource.getInstance().getLastLoggedInFacility().getName()));
        assertEquals(0, server.requestCount("21/certifications_info"));
    }

    @Test
    public void j15AfterTheSyncTheLatestPageReopensFromTheMainThread() throws Exception {
        storeThree();
        FacilityEntity midori = LoggedInFacilityLocalDataSource.getInstance().getAll().get(1);
        // A serialkey is added to the second facility's login URL, and the sync is held while the
        // page launches.
        midori.setLoginUrl(midori.getLoginUrl() + "&serialkey=SK5011"); // as a password login stores it
        LoggedInFacilityLocalDataSource.getInstance().update(midori);
        server.holdPath("certifications_info");
        Activity page = follow(launch());
        server.release();
        Thread.sleep(1000); // the sync ends meanwhile, but the main looper stays idle, so nothing may have started yet
        assertNull(shadowOf(page).peekNextStartedActivity());
        // follow finds the queued start, which opens the facility page again.
        assertEquals(FacilityActivity.class, follow(page).getClass());
    }

    // ---- the rules and error paths these jobs rest on ----

    @Test
    public void withNoFacilityTheRegisterScreenOpensByItselfOnlyOnce() throws Exception {
        tutorialSeen();
        Activity settings = follow(launch());
        // With nothing stored the register form opens by itself, and back then shows the
        // empty-list message.
        waitUntil(() -> screen(settings).contains("施設ID"));
        settings.onBackPressed();
        waitUntil(() -> screen(settings).contains("施設が登録されていません"));
        restartApp();
        pointAppAt(server);
        Activity again = follow(launch());
        waitUntil(() -> screen(again).contains("施設が登録されていません"));
        // After the restart the empty message stays and the form is not opened again; this is
        // checked 50 times over about a second, with the looper idled each time.
        for (int i = 0; i < 50; i++) { // and it stays there
            Thread.sleep(20);
            idle();
            assertFalse(screen(again).contains("施設ID"));
        }
    }

    @Test
    public void aDeleteTheDatabaseRefusesShowsTheErrorSnackbarAndCancelKeepsTheRow() {
        storeThree();
        Activity list = openList();
        askToDelete(list, MINATO);
        // The negative button keeps all three rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        idle();
        assertEquals(3, names(list).size());
        askToDelete(list, MIDORI);
        // meanwhile the row has gone from the database, so the delete removes nothing
        FacilityEntity midori = LoggedInFacilityLocalDataSource.getInstance().getAll().get(1);
        // The second row is deleted straight from the database while its confirm dialog is open,
        // so confirming removes nothing and the error snackbar must appear.
        LoggedInFacilityLocalDataSource.getInstance().delete(midori);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitUntil(() -> screen(list).contains("施設の削除に失敗しました。"));
    }

    @Test
    public void sortModeTogglesTitleIconAndButtonAndItsGuidanceShowsUntilOk() {
        storeThree();
        Activity list = openList();
        int accent = ContextCompat.getColor(list, R.color.default_accent_color);
        // The icon's filter must equal the accent colour with SRC_IN only in sort mode; the
        // comparison is between filter objects by value.
        assertFalse(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN)
                .equals(sortToggle(list).getItemData().getIcon().getColorFilter()));
        toggleSort(list);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                sortToggle(list).getItemData().getIcon().getColorFilter());
        assertTrue(screen(list).contains(GUIDE));
        // performClick returns false when no click listener ran.
        assertFalse(row(list, MIDORI).performClick()); // rows don't open pages while sorting
        toggleSort(list);
        waitUntil(() -> !screen(list).contains(GUIDE));
        assertTrue(screen(list).contains("施設設定"));
        assertTrue(list.findViewById(R.id.facility_list_add_facility_button).isShown());
        // shown again until its OK is tapped, then never again
        toggleSort(list);
        waitUntil(() -> screen(list).contains(GUIDE));
        // The OK control is found by its visible text.
        find(list.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && "OK".contentEquals(((TextView) v).getText())).performClick();
        waitUntil(() -> !screen(list).contains(GUIDE));
        // After OK, sort mode is turned on and off again with no guidance shown.
        toggleSort(list);
        toggleSort(list);
        assertFalse(screen(list).contains(GUIDE));
    }

    @Test
    public void tokenRemovalForAllFacilitiesEndsWithAnErrorWhenAServerRefuses() {
        // Play services are not installed, so a token refresh removes the token at every facility
        store(server, "1012345678", "sakura01", SAKURA, true, false);
        // The second facility's code is wrong, so its server refuses: the result ends in
        // VishApiException, yet the first facility's removal is still recorded.
        store(server, "5011112222", "wrong-code", MIDORI, true, false);
        TestObserver<Void> result = DeviceTokenRegisterUseCase.getInstance(LoggedInFacilityLocalDataSource.getInstance())
                .registerAllFacilitiesTokenToApiServer("token-1").subscribeOn(Schedulers.io()).test();
        assertTrue(result.awaitTerminalEvent(10, TimeUnit.SECONDS));
        result.assertError(VishApiException.class);
        assertEquals(asList("1012345678:2"), server.removals());
    }
}
