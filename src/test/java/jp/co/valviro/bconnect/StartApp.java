package jp.co.valviro.bconnect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app from its launcher intent with the stand-in server on
 * a device with Play services, acts on each item given in -Dtap (comma separated) as a user would, and
 * shows each screen that comes up: its visible texts on the console and a PNG in target/screens/.
 * An item holding "://" opens that link as a browser does; "label=text" types the text into the field
 * whose hint is the label, else the first field after the label; any other item taps the view showing it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.baseUrl());
        installPlayServices();
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(launch());
        int screen = 0;
        settle(stack);
        show(stack.peek(), screen++);
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            if (tap.contains("://")) {
                System.out.println("open: " + tap);
                stack.push(openLink(tap));
            } else if (tap.contains("=")) {
                String label = tap.substring(0, tap.indexOf('='));
                EditText field = field(screen(stack.peek()), label);
                if (field == null) {
                    throw new IllegalStateException("no field is labelled \"" + label + "\"");
                }
                System.out.println("type: " + tap);
                field.requestFocus();
                field.setText(tap.substring(label.length() + 1));
            } else {
                View view = find(screen(stack.peek()), tap);
                if (view == null) {
                    throw new IllegalStateException("no view shows \"" + tap + "\"");
                }
                System.out.println("tap: " + tap);
                // a label is tapped through the control that holds it
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
            settle(stack);
            show(stack.peek(), screen++);
        }
    }

    /** Starts what the top activity starts and hands results back, until the screen stays put. */
    private static void settle(Deque<Activity> stack) throws InterruptedException {
        for (int quiet = 0; quiet < 50; quiet++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Activity top = stack.peek();
            android.content.Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                stack.push(start(next));
                quiet = 0;
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                        shadowOf(top).getResultIntent());
                quiet = 0;
            }
        }
        while (stack.size() > 1 && stack.peek().isFinishing()) {
            stack.pop();
        }
    }

    private static View find(View root, String text) {
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    /** The field whose hint shows the label, else the first field after the view showing the label. */
    private static EditText field(View root, String label) {
        List<View> views = shown(root, new ArrayList<>());
        for (View view : views) {
            if (view instanceof EditText && label.contentEquals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        for (int i = views.indexOf(find(root, label)) + 1; i > 0 && i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                return (EditText) views.get(i);
            }
        }
        return null;
    }

    /** The views shown, in screen order. */
    private static List<View> shown(View view, List<View> views) {
        if (view.isShown()) {
            views.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }

    /** The window on top: a dialog when one shows, else the activity's. */
    private static View screen(Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void show(Activity activity, int index) throws Exception {
        View root = screen(activity);
        System.out.println("=== screen " + index + ": " + activity.getClass().getSimpleName()
                + (root == activity.getWindow().getDecorView() ? "" : " (dialog)"));
        System.out.print(texts(root));
        // a field's error shows in a popup of its own, beside the screen
        for (View view : shown(root, new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getError() != null) {
                System.out.println("error: " + ((TextView) view).getError());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, "screen" + index + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved " + png.getPath());
    }
}
