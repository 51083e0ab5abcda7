/*
 * Tests that drive the app's tab activities, facility page web view and its links the way a user
 * and the system would, then check fragments, dialogs, started intents and web view state. Most
 * tests begin with openPage, which registers a facility through the register form and waits for
 * the web view's first load. tapLink and pageLoads raise on the web view's client the callbacks a
 * real web view would raise. answerPermissions and installHandler play the system's permission
 * screen and other apps on the device. The shadow named in @Config applies to every test in the
 * class.
 */
package jp.co.valviro.bconnect;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.valviro.bconnect.architecture.ui.views.activity.AbsTabBaseActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilityActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.SettingActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.CommonWebViewFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.detail.FacilityTopFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityListFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.facility.setting.FacilityRegisterFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.map.MapFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.setting.SettingTopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 bottom tabs, J13 the facility page, J14 links from the page. */
@Config(shadows = FacilityPageTest.FileChooserResultShadow.class)
public class FacilityPageTest extends AppTestBase {
    /**
     * Must match the app's message exactly, since a test looks for it with contains among the
     * texts of the page's window.
     */
    private static final String NOT_INSTALLED = "この操作に対応したアプリがインストールされていません。";

    /** The web view's reading of a file chooser's result, missing in Robolectric's web view: the picked item, none for a photo. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResultShadow {
        /**
         * Robolectric calls this in place of the platform method when the app reads a chooser's
         * result.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** The system's permission screen answering the activity's pending request. */
    private static void answerPermissions(Activity a, int result) {
        // Pending started-for-result intents before the permission request are consumed and lost,
        // so a test must answer permissions before reading the chooser that is started after them.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(req.intent.getAction())) {
            req = shadowOf(a).getNextStartedActivityForResult();
        }
        // The granted or denied answer is echoed back under the same names, one result per name,
        // as the platform's permission screen does.
        String[] names = req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Only a grant is also recorded on the application, so a later permission check sees it;
        // after a denial the app will ask again.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result code is RESULT_OK even for a denial; the denial travels only in the results
        // array.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** From the start with the tutorial done and no facility: the facility settings tab. */
    private static Activity startWithoutFacility() {
        tutorialSeen();
        return follow(launch());
    }

    /** Registers the facility on the register screen that opens by itself, as a user does; returns its page. */
    private static FacilityActivity openPage(String key, String code) {
        // Returns the register screen's activity, which follow later leaves for the facility page.
        Activity settings = startWithoutFacility();
        View root = settings.getWindow().getDecorView();
        // The register fragment may not be attached yet when the activity is returned, so its form
        // is awaited before typing.
        waitUntil(() -> root.findViewById(R.id.facility_register_facility_id_form) != null);
        ((EditText) root.findViewById(R.id.facility_register_facility_id_form)).setText(key);
        ((EditText) root.findViewById(R.id.facility_register_system_use_code_form)).setText(code);
        root.findViewById(R.id.facility_register_submit_button).performClick();
        // The cast fails the test if submitting did not lead to the facility page, for example
        // when the key and code are refused.
        FacilityActivity page = (FacilityActivity) follow(settings);
        // Callers read the web view's last loaded URL and its client right away, so the first load
        // must have been issued.
        waitUntil(() -> shadowOf(web(page)).getLastLoadedUrl() != null);
        return page;
    }

    private static Fragment top(Activity a) {
        // Null while no fragment sits in the main frame; web, dialog and the tests' instanceof
        // checks all read through this.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static AlertDialogFragment dialog(Activity a) {
        // The app may show its dialog from the activity's manager or from the top fragment's child
        // manager, so both are searched.
        List<Fragment> all = new ArrayList<>(((FragmentActivity) a).getSupportFragmentManager().getFragments());
        if (top(a) != null) {
            all.addAll(top(a).getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            // A fragment whose Dialog is gone is skipped, so a dismissed dialog still listed does
            // not count; the first shown one is returned, or null when there is none.
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null) {
                return (AlertDialogFragment) f;
            }
        }
        return null;
    }

    /** Presses a button of the app's dialog shown now; returns the dialog's texts. */
    private static String press(Activity a, int button) {
        waitUntil(() -> dialog(a) != null);
        // Texts are read before the click, because the dialog's window is gone once the button
        // dismisses it.
        String texts = texts(dialog(a).getDialog().getWindow().getDecorView());
        dialog(a).getDialog().findViewById(button).performClick();
        // Waiting for the dismissal lets the button's action run before the caller checks its
        // effect, such as isFinishing.
        waitUntil(() -> dialog(a) == null);
        return texts;
    }

    private static Activity tab(Activity from, int id) {
        // A tab may belong to a different activity, so follow returns whichever activity the click
        // leads to.
        from.findViewById(id).performClick();
        return follow(from);
    }

    private static CharSequence tabName(Activity a) {
        // The facility tab's title is the registered facility's name once it is known, and the
        // default title without a facility.
        return ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).getMenu()
                .findItem(R.id.bottom_navigation_tab_facility).getTitle();
    }

    private static WebView web(Activity a) {
        // Fails with an exception if the top fragment has no view or there is no top fragment.
        return top(a).getView().findViewById(R.id.web_view);
    }

    private static CharSequence title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle();
    }

    /** The toolbar's view of the given class (the refresh item, the up button). */
    private static View toolbarView(Activity a, String className) {
        // Breadth-first walk: children are appended to the list while it is iterated, so the index
        // loop reaches every view of the toolbar.
        List<View> views = new ArrayList<>(Collections.singletonList(a.findViewById(R.id.tool_bar)));
        for (int i = 0; i < views.size(); i++) {
            // Matched by simple class name because the action item and up button are appcompat's
            // own views; the first match in breadth order is returned.
            if (views.get(i).getClass().getSimpleName().equals(className)) {
                return views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
        }
        // Fails the test when the toolbar has no view of that class.
        throw new AssertionError("no " + className);
    }

    /** A link the user taps in the page, handed to the page's client as the web view does. */
    private static boolean tapLink(Activity page, String url) {
        WebView web = web(page);
        // The request looks like a user's main-frame GET with a gesture and no headers, and goes
        // straight to the client the app set on the web view.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Idling lets the dialogs, fragment changes and started activities the app posted run
        // before the caller asserts. The result is true when the app took the link itself and
        // false when the web view should load it.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The page (re)loads url as the web view reports it, with the history the web view keeps. */
    private static void pageLoads(WebView web, String url, boolean fails) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Order mirrors a real load: started, then an error or a history entry, then finished.
        client.onPageStarted(web, url, null);
        if (fails) {
            // The legacy error overload, with a host lookup failure; a failed load adds no history
            // entry.
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        } else if (web.copyBackForwardList().getSize() == 0 || !url.equals(web.getUrl())) {
            shadowOf(web).pushEntryToHistory(url);
        }
        client.onPageFinished(web, url);
        if (!fails && web.copyBackForwardList().getSize() == 0) {
            shadowOf(web).pushEntryToHistory(url); // clearHistory keeps the page shown
        }
    }

    /** An app on the device that handles the action for the scheme (and type). */
    private static void installHandler(String action, String scheme, String type) throws Exception {
        // A typed handler gets its own component, with Pdf added, so it sits beside the untyped
        // one: https with application/pdf gives com.example.apps.httpsPdf.
        ComponentName app = new ComponentName("com.example.apps", "com.example.apps." + scheme + (type == null ? "" : "Pdf"));
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents only resolve to activities whose filter has the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        // The activity is added first so the filter attaches to a known component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void tabsOpenTheirTopsReselectReturnsAndBackAtTopAsksToExit() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        waitUntil(() -> "さくら幼稚園".contentEquals(tabName(page)));
        // The bus map link swaps the facility tab's top for the map, and pressing the facility tab
        // again brings back the facility top.
        tapLink(page, "native://busmap/");
        assertTrue(top(page) instanceof MapFragment);
        page.findViewById(R.id.bottom_navigation_tab_facility).performClick();
        waitUntil(() -> top(page) instanceof FacilityTopFragment);

        Activity facilities = tab(page, R.id.bottom_navigation_tab_facility_setting);
        assertTrue(top(facilities) instanceof FacilityListFragment);
        waitUntil(() -> "さくら幼稚園".contentEquals(tabName(facilities)));
        facilities.findViewById(R.id.facility_list_add_facility_button).performClick();
        waitUntil(() -> top(facilities) instanceof FacilityRegisterFragment);
        // Pressing the current settings tab goes back from the register screen to the list, as
        // back does below, and back there shows no dialog.
        facilities.findViewById(R.id.bottom_navigation_tab_facility_setting).performClick();
        waitUntil(() -> top(facilities) instanceof FacilityListFragment);
        facilities.findViewById(R.id.facility_list_add_facility_button).performClick();
        waitUntil(() -> top(facilities) instanceof FacilityRegisterFragment);
        facilities.onBackPressed();
        waitUntil(() -> top(facilities) instanceof FacilityListFragment);
        assertNull(dialog(facilities));

        Activity settings = tab(facilities, R.id.bottom_navigation_tab_setting);
        assertTrue(top(settings) instanceof SettingTopFragment);
        waitUntil(() -> "さくら幼稚園".contentEquals(tabName(settings)));
        // Back at the settings top asks before leaving: the negative button keeps the activity,
        // the positive one finishes it.
        settings.onBackPressed();
        assertEquals("アプリを終了しますか？\nキャンセル\n終了\n", press(settings, R.id.negative_button));
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        press(settings, R.id.positive_button);
        assertTrue(settings.isFinishing());

        // The facility settings activity is still alive and its facility tab still opens the
        // facility top.
        assertTrue(top(tab(facilities, R.id.bottom_navigation_tab_facility)) instanceof FacilityTopFragment);
    }

    @Test
    public void clearingTheStackUnderANewTopShowsTheRequestedScreenAboveTheTop() {
        Activity facilities = startWithoutFacility();
        waitUntil(() -> top(facilities) instanceof FacilityRegisterFragment);
        ((AbsTabBaseActivity) facilities).replaceFragmentClearStack(FacilityRegisterFragment.newInstance(), true);
        waitUntil(() -> true);
        assertTrue(top(facilities) instanceof FacilityRegisterFragment);
        facilities.onBackPressed();
        waitUntil(() -> top(facilities) instanceof FacilityListFragment);
    }

    @Test
    public void aTabOpenedAgainAfterTheExitNoticeStaysOpen() {
        Activity facilities = startWithoutFacility();
        ((AbsTabBaseActivity) facilities).activityFinishForObserver();
        waitUntil(facilities::isFinishing);
        assertFalse(startWithoutFacility().isFinishing());
    }

    @Test
    public void facilityPageLoadsTheLatestFacilityWithTitleRefreshAndHistory() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        WebView web = web(page);
        // Built from the server's HTTPS base, the facility key and the code as system_code; a
        // facility without a token sends no extra headers.
        String url = server.httpsBaseUrl() + "pages/1012345678?system_code=sakura01";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        waitUntil(() -> "さくら幼稚園".contentEquals(title(page)));

        // The toolbar's action item is the refresh, and each click reloads the web view once.
        toolbarView(page, "ActionMenuItemView").performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        pageLoads(web, url, false);
        pageLoads(web, "https://kids.example/news", false);
        pageLoads(web, "https://kids.example/news/1", false);
        page.onBackPressed();
        assertEquals("https://kids.example/news", web.getUrl());
        // The up button returns to the facility URL, two entries back from news/1, and the title
        // stays the facility's name.
        toolbarView(page, "AppCompatImageButton").performClick();
        assertEquals(url, web.getUrl());
        assertTrue("さくら幼稚園".contentEquals(title(page)));
        assertNull(dialog(page));
        // Back at the facility's first page shows the same exit question as the settings top.
        page.onBackPressed();
        assertEquals("アプリを終了しますか？\nキャンセル\n終了\n", press(page, R.id.negative_button));
    }

    @Test
    public void jwtFacilityPageCarriesTheLoginTokenAfterARestartAndHandsItToThePage() throws Exception {
        openPage("6077778888", "plat60");
        // The token survives a restart of the app, so the relaunched page is loaded with it.
        restartApp();
        pointAppAt(server);
        FacilityActivity page = (FacilityActivity) follow(launch());
        waitUntil(() -> shadowOf(web(page)).getLastLoadedUrl() != null);
        WebView web = web(page);
        String auth = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        assertTrue(auth, auth.startsWith("Bearer "));
        // The same header must be accepted by the server over its plain base URL, answering 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "pages/6077778888").openConnection();
        connection.setRequestProperty("Authorization", auth);
        assertEquals(200, connection.getResponseCode());

        assertTrue(tapLink(page, "native://requestToken?callback=onToken"));
        // substring(7) drops the seven characters of "Bearer ", so the page's callback gets the
        // bare token inside a javascript: URL.
        assertEquals("javascript:onToken(\"" + auth.substring(7) + "\");", shadowOf(web).getLastLoadedUrl());
        String notice = server.httpsBaseUrl() + "pages/6077778888/notice";
        // A page of the facility's own HTTPS site is loaded by the app itself, so that the token
        // header goes with it.
        assertTrue(tapLink(page, notice));
        assertEquals(notice, shadowOf(web).getLastLoadedUrl());
        assertEquals(auth, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void jwtTokenGoesOnlyToTheFacilitysOwnHttpsPages() {
        FacilityActivity page = openPage("6077778888", "plat60");
        WebView web = web(page);
        // Another host and the plain HTTP base are both left to the web view, so no token header
        // is attached.
        assertFalse(tapLink(page, "https://plat.example/notice"));
        assertFalse(tapLink(page, server.baseUrl() + "pages/6077778888/notice"));
        // Once the shown page is on another host, a token request is not handled and no
        // javascript: URL is loaded.
        pageLoads(web, "https://plat.example/notice", false);
        assertFalse(tapLink(page, "native://requestToken?callback=onToken"));
        assertFalse(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void withoutFacilityTheFacilityTabShowsTheNoFacilityView() {
        Activity facility = tab(startWithoutFacility(), R.id.bottom_navigation_tab_facility);
        // Without a facility the facility tab shows the no-facility view and hides the web view.
        waitUntil(() -> facility.findViewById(R.id.loggedin_facility_not_exists).isShown());
        assertFalse(web(facility).isShown());
        assertEquals("施設", tabName(facility).toString());
    }

    @Test
    public void failedLoadShowsTheFailureViewWhoseRetryReloadsAndHelpOpensNetworkHelp() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        WebView web = web(page);
        String url = shadowOf(web).getLastLoadedUrl();
        // A failed load hides the web view behind the failure view.
        pageLoads(web, url, true);
        assertTrue(page.findViewById(R.id.web_view_loading_failed_view).isShown());
        assertFalse(web.isShown());

        // The retry button reloads once, and only a successful load brings the web view back.
        page.findViewById(R.id.web_view_refresh_button).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        pageLoads(web, url, false);
        assertTrue(web.isShown());
        assertFalse(page.findViewById(R.id.web_view_loading_failed_view).isShown());

        pageLoads(web, url, true);
        // Help leaves for the settings activity, whose common web view loads the network help
        // page.
        page.findViewById(R.id.web_view_help_button).performClick();
        Activity settings = follow(page);
        assertEquals(SettingActivity.class, settings.getClass());
        waitUntil(() -> top(settings) instanceof CommonWebViewFragment);
        assertEquals("https://help.bconnect.example/help/network/", shadowOf(web(settings)).getLastLoadedUrl());
    }

    @Test
    public void telLinkAsksThenOpensTheDialer() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        // A tel link is taken by the app and first asks for confirmation.
        assertTrue(tapLink(page, "tel:0577000000"));
        assertEquals("確認\n0577000000に電話をかけますか？\nキャンセル\nOK\n", press(page, R.id.negative_button));
        // Cancelling starts nothing; confirming starts ACTION_VIEW with the tel URI.
        assertNull(shadowOf(page).getNextStartedActivity());
        tapLink(page, "tel:0577000000");
        press(page, R.id.positive_button);
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0577000000", dial.getDataString());
    }

    @Test
    public void linksOpenTheirAppsOrSayNoneIsInstalled() throws Exception {
        FacilityActivity page = openPage("1012345678", "sakura01");
        String[] links = {"mailto:office@facility.example", "sms:0577000000", "geo:36.146,137.252", "market://details?id=x",
                "native://newBrowser/?https://kids.example/a.pdf", "native://newBrowser/?https://kids.example/a?b=1"};
        // With no app installed, every link is still taken by the app, starts nothing and shows
        // the not-installed message.
        for (String link : links) {
            assertTrue(tapLink(page, link));
            assertNull(link, shadowOf(page).getNextStartedActivity());
        }
        assertTrue(texts(page.getWindow().getDecorView()).contains(NOT_INSTALLED));

        installHandler(Intent.ACTION_SENDTO, "mailto", null);
        installHandler(Intent.ACTION_SENDTO, "sms", null);
        installHandler(Intent.ACTION_VIEW, "geo", null);
        installHandler(Intent.ACTION_VIEW, "market", null);
        installHandler(Intent.ACTION_VIEW, "https", null);
        // mailto and sms go out as ACTION_SENDTO, the rest as ACTION_VIEW, one entry for each link
        // in the same order.
        String[] expected = {Intent.ACTION_SENDTO, Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < links.length; i++) {
            tapLink(page, links[i]);
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(links[i], expected[i], started.getAction());
            // For newBrowser links the prefix is dropped, so the wrapped URL becomes the intent's
            // data, with no MIME type set.
            assertEquals(links[i].replace("native://newBrowser/?", ""), started.getDataString());
            assertNull(started.getType());
        }
        // Once a PDF handler exists, the .pdf link is sent with the application/pdf type.
        installHandler(Intent.ACTION_VIEW, "https", "application/pdf");
        tapLink(page, links[4]);
        assertEquals("application/pdf", shadowOf(page).getNextStartedActivity().getType());
        // An ftp URL inside newBrowser is still taken by the app but starts nothing.
        assertTrue(tapLink(page, "native://newBrowser/?ftp://kids.example/a"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // The brightness link sets the window's screen brightness override to full, and none
        // clears it.
        tapLink(page, "native://brightness/?full");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, page.getWindow().getAttributes().screenBrightness, 0);
        tapLink(page, "native://brightness/?none");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.getWindow().getAttributes().screenBrightness, 0);
        // Ordinary links and a token request on a facility without a token are left to the web
        // view.
        assertFalse(tapLink(page, "https://kids.example/other"));
        assertFalse(tapLink(page, "native://requestToken?callback=onToken"));
    }

    /** A page's file input that accepts images. */
    private static final WebChromeClient.FileChooserParams IMAGE_INPUT = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };

    @Test
    public void fileInputAsksForTheCameraThenOffersPhotoOrFileAndGeolocationAsksForLocation() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        WebView web = web(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // Returning true tells the web view the app owns the callback, which is first asked for
        // the camera permission.
        assertTrue(chrome.onShowFileChooser(web, picked::add, IMAGE_INPUT));
        answerPermissions(page, PackageManager.PERMISSION_GRANTED);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With the camera granted, the chooser's first extra intent is an image capture with an
        // output URI.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        // A camera result with no data is answered with the capture's output URI, since the shadow
        // returns null there.
        assertEquals(Collections.singletonList(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)),
                Arrays.asList(picked.get(0)));
        // The camera is already granted, so no permission request comes first and the next started
        // intent is the chooser.
        chrome.onShowFileChooser(web, picked::add, IMAGE_INPUT);
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(1)[0]);

        List<String> geolocation = new ArrayList<>();
        // A denied location permission answers the page's prompt with false.
        chrome.onGeolocationPermissionsShowPrompt("https://kids.example", (origin, allow, retain) -> geolocation.add(origin + " " + allow));
        answerPermissions(page, PackageManager.PERMISSION_DENIED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        chrome.onGeolocationPermissionsShowPrompt("https://kids.example", (origin, allow, retain) -> geolocation.add(origin + " " + allow));
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(page, PackageManager.PERMISSION_GRANTED);
        // Once granted, a later prompt is answered true without another request, giving three
        // answers in all.
        chrome.onGeolocationPermissionsShowPrompt("https://kids.example", (origin, allow, retain) -> geolocation.add(origin + " " + allow));
        assertEquals(Arrays.asList("https://kids.example false", "https://kids.example true", "https://kids.example true"), geolocation);
    }

    @Test
    public void fileInputWithTheCameraDeniedStillOffersFiles() {
        FacilityActivity page = openPage("1012345678", "sakura01");
        WebView web = web(page);
        List<Uri[]> picked = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, IMAGE_INPUT);
        // A denied camera only drops the capture intent: the chooser still starts without initial
        // intents, and a picked file still reaches the page.
        answerPermissions(page, PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0)[0]);
    }
}
