package de.dorrelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches MainActivity under Robolectric, plays a user's steps from the file
 * named by -Dsteps (tap NAME, type NAME TEXT, back) and prints what the user sees after each
 * step; at the end it writes target/screenshot.png. Its step and screen helpers serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
    private static int toastsSeen;

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        System.out.println(screen(activity));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(activity, line);
            System.out.println(screen(activity));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    static MainActivity start() throws InterruptedException {
        toastsSeen = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, gives background requests time and lets delayed posts run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(80);
        }
    }

    static void step(MainActivity activity, String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                tap(activity, rest);
                break;
            case "type":
                String[] field = rest.split(" ", 2);
                ((TextView) view(activity, field[0])).setText(field.length > 1 ? field[1] : "");
                break;
            case "back":
                activity.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    private static void tap(MainActivity activity, String name) {
        View view = view(activity, name);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        if (view != null) {
            view.performClick();
        } else if (nav.getMenu().findItem(id(activity, name)) != null) {
            nav.setSelectedItemId(id(activity, name));
        } else {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            for (int which : DIALOG_BUTTONS) {
                if (dialog != null && dialog.isShowing() && dialog.getButton(which) != null && name.equals(dialog.getButton(which).getText().toString())) {
                    dialog.getButton(which).performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("nothing to tap: " + name);
        }
    }

    private static int id(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static View view(MainActivity activity, String name) {
        int id = id(activity, name);
        return id == 0 ? null : activity.findViewById(id);
    }

    /** What a user sees: each shown view of the app with its text or state, tab, toast, dialog, page. */
    static String screen(MainActivity activity) {
        Set<String> names = new HashSet<>();
        for (Field field : R.id.class.getFields()) names.add(field.getName());
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), names, out);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        out.append("  tab: ").append(nav.getMenu().findItem(nav.getSelectedItemId()).getTitle()).append('\n');
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage());
            for (int which : DIALOG_BUTTONS) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                    out.append(" [").append(dialog.getButton(which).getText()).append(']');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, Set<String> names, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (names.contains(name)) {
            if (view instanceof CompoundButton) {
                out.append("  ").append(name).append(": ").append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append('\n');
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append("  ").append(name).append(": ").append(text.length() > 0 ? text.getText() : "(" + text.getHint() + ")").append('\n');
            } else if (view instanceof ImageButton) {
                out.append("  ").append(name).append(": ").append(view.getContentDescription()).append('\n');
            } else if (view instanceof WebView) {
                out.append("  ").append(name).append(": ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            }
        }
        if (view instanceof ViewGroup && !(view instanceof BottomNavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), names, out);
            }
        }
    }
}
