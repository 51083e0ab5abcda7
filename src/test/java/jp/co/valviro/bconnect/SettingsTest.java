/*
 * Tests the settings tab. openSettings goes from the launcher to SettingActivity, and tapRow
 * scrolls the settings ListView and taps a row until a condition holds. alert and press find the
 * AlertDialogFragment, read its message, press a button and wait until it is gone. Results are
 * read from the fragment in main_frame, the WebView's last loaded URL, the next started intent,
 * and the test server's request count for config/api.json.
 */
package jp.co.valviro.bconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;

import java.util.function.BooleanSupplier;

import jp.co.valviro.bconnect.architecture.ui.views.activity.SettingActivity;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.architecture.ui.views.fragment.CommonWebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the settings tab (SettingTopFragment) reached from the launcher. */
public class SettingsTest extends AppTestBase {

    /** From the launcher (tutorial already seen) to the settings tab. */
    static AppCompatActivity openSettings() {
        tutorialSeen();
        Activity tab = follow(launch());
        tab.findViewById(R.id.bottom_navigation_tab_setting).performClick();
        Activity settings = follow(tab);
        assertEquals(SettingActivity.class, settings.getClass());
        return (AppCompatActivity) settings;
    }

    static Fragment top(Activity a) {
        // A tapped row replaces this fragment, and back returns to the list.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Scrolls the settings list to the row and taps it until done holds (the list takes one tap a second). */
    static void tapRow(Activity a, int position, int id, BooleanSupplier done) {
        // The list and row are looked up again on each pass, because a row view exists only while
        // on screen. The main looper is idled after the scroll so the row is laid out, and again
        // after the click so done can see its effect.
        waitUntil(() -> {
            ListView list = a.findViewById(R.id.settings_list);
            if (list != null && list.isShown()) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
                View row = a.findViewById(id);
                if (row != null && row.isShown()) {
                    row.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            return done.getAsBoolean();
        });
    }

    static AlertDialogFragment alert(Activity a) {
        for (Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            // Returns the first dialog fragment that is added, or null when none is.
            if (f instanceof AlertDialogFragment && f.isAdded()) {
                return (AlertDialogFragment) f;
            }
        }
        return null;
    }

    static String press(Activity a, int button) {
        waitUntil(() -> alert(a) != null);
        AlertDialogFragment dialog = alert(a);
        // The message is read before pressing, since the dialog is gone afterwards.
        String message = ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString();
        dialog.getDialog().findViewById(button).performClick();
        waitUntil(() -> alert(a) == null);
        return message;
    }

    private static String pageUrl(Activity a) {
        WebView web = top(a).getView().findViewById(R.id.web_view);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void versionHelpTermsAndLicences() {
        AppCompatActivity a = openSettings();
        // The version row's right-hand text shows the app version.
        TextView version = a.findViewById(R.id.settings_item_version).findViewById(R.id.right_text);
        assertEquals("2.22.3", version.getText().toString());

        tapRow(a, 1, R.id.settings_item_help, () -> top(a) instanceof CommonWebViewFragment);
        assertEquals(a.getString(R.string.settings_item_help_uri), pageUrl(a));
        assertTrue(texts(a.findViewById(R.id.tool_bar)).contains("ヘルプ"));
        a.onBackPressed();
        tapRow(a, 2, R.id.settings_item_terms, () -> top(a) instanceof CommonWebViewFragment);
        assertEquals(a.getString(R.string.settings_item_terms_uri), pageUrl(a));
        assertTrue(texts(a.findViewById(R.id.tool_bar)).contains("利用規約"));
        a.onBackPressed();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        tapRow(a, 3, R.id.settings_item_copyright, () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        Activity licences = start(next[0]);
        assertEquals(OssLicensesMenuActivity.class, licences.getClass());
        assertTrue(texts(licences.getWindow().getDecorView()).contains("Apache License 2.0"));
    }

    @Test
    public void inquiryAsksThenOpensTheFormWithTheDeviceFields() {
        AppCompatActivity a = openSettings();
        tapRow(a, 4, R.id.settings_item_inquiry, () -> alert(a) != null);
        assertEquals(a.getString(R.string.inquiry_dlg_message), press(a, R.id.positive_button));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The form URL is prefilled with Android, the device model, Android plus the OS release,
        // and the app version in fixed entry fields.
        assertEquals(a.getString(R.string.settings_item_inquiry_url) + "?usp=pp_url&entry.1834648356=Android&entry.307913469="
                + Build.MODEL + "&entry.456510348=Android" + Build.VERSION.RELEASE + "&entry.785884853=2.22.3",
                browser.getDataString());
    }

    @Test
    public void systemStatusShowsTheLastFetchAndItsUpdateButtonRefetches() {
        AppCompatActivity a = openSettings();
        // The positive button refetches config/api.json, and the dialog always shows the last
        // stored result. So the first open shows nothing fetched, and pressing update makes one
        // failing fetch.
        server.failPath("config/api.json");
        tapRow(a, 8, R.id.settings_item_system_status, () -> alert(a) != null);
        assertEquals("time stamp: 0\nmodified: 取得なし\nstatus: 取得なし", press(a, R.id.positive_button));
        assertEquals(1, server.requestCount("config/api.json"));

        server.clearFailures();
        long before = System.currentTimeMillis() / 1000;
        // Reopening shows NG from that failed fetch, and closing with the negative button makes no
        // request.
        assertEquals("time stamp: 0\nmodified: 取得なし\nstatus: NG", statusAfterTap(a, R.id.negative_button));
        assertEquals(1, server.requestCount("config/api.json")); // 閉じる only closes
        // The update button's dialog still shows the old NG text, then fetches with the failure
        // cleared.
        assertEquals("time stamp: 0\nmodified: 取得なし\nstatus: NG", statusAfterTap(a, R.id.positive_button));
        assertEquals(2, server.requestCount("config/api.json"));
        // The next open shows that fetch: a time stamp in seconds between before and now, the
        // server's modified value, and OK.
        String[] shown = statusAfterTap(a, R.id.negative_button).split("\n");
        long time = Long.parseLong(shown[0].substring("time stamp: ".length()));
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
        assertEquals("modified: 2024-04-01 09:00:00", shown[1]);
        assertEquals("status: OK", shown[2]);
        assertEquals(2, server.requestCount("config/api.json"));
    }

    /**
     * Reopens the status dialog, presses the button and returns the message shown before the
     * press.
     */
    private static String statusAfterTap(Activity a, int button) {
        tapRow(a, 8, R.id.settings_item_system_status, () -> alert(a) != null);
        return press(a, button);
    }
}
