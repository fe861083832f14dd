/*
 * Drives MainActivity under Robolectric as a user would. start() brings up the portal stub and a
 * fresh activity, step() parses one text command and carries it out, settle() lets the main looper
 * and background threads catch up, and screen() renders what is visible as text. The static
 * counters are shared between start() and screen(), so each report lists only the toasts,
 * downloads and print jobs that appeared since the previous one. The system's side of WebView page
 * loads and DownloadManager fetches is replayed here over real HTTP against the stub, with cookies
 * carried through CookieManager.
 */
package de.dorrelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches MainActivity under Robolectric, plays a user's steps from the file
 * named by -Dsteps (tap NAME, type NAME TEXT, back; the system's part: downloaded, page, link URL)
 * against the portal stub and prints what the user sees after each step; at the end it writes
 * target/screenshot.png. Its step and screen helpers serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /**
     * Order in which tap() searches dialog buttons and screen() lists them: positive, neutral,
     * negative.
     */
    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
    /**
     * Number of toasts already reported; screen() prints a toast only when ShadowToast's total has
     * grown past this, so each toast is reported once.
     */
    private static int toastsSeen;
    /**
     * Index of the next DownloadManager request that screen() has not yet listed.
     */
    private static int downloadsSeen;
    /**
     * Index into RecordingPrintManager.jobs of the next job to report; the job list is static and
     * outlives one activity, so start() sets this from the list's current size.
     */
    private static int printsSeen;

    /**
     * Script entry point. It reads the file named by the steps property line by line, skips blank
     * lines and lines starting with #, echoes each step with a "> " prefix, runs it and prints the
     * screen after it.
     */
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
        // The decor view is drawn into an ARGB bitmap at its laid-out size; the NATIVE graphics
        // mode on the class is what makes this drawing produce real pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so target must exist under the working directory; PNG is lossless
        // and ignores the quality value of 100.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /**
     * Each call builds a new activity, so a test that calls start() twice sees a restart with
     * whatever preferences and server state the first activity left behind.
     */
    static MainActivity start() throws Exception {
        startPortal();
        // Toasts are counted from zero, while prints take the current size of the static job list,
        // so jobs from earlier activities are never reported as new.
        toastsSeen = 0;
        printsSeen = RecordingPrintManager.jobs.size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is read after setup(), so downloads enqueued while the activity was being created
        // count as already seen and screen() never lists them.
        downloadsSeen = shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount();
        // Lets start-up network work finish, such as the update check whose dialog PraxisTest
        // expects right after start().
        settle();
        return activity;
    }

    /** Starts stubs/portal/PortalStub as its own process, serving target/portal-app (made from stubs/app), unless it is running. */
    static void startPortal() throws Exception {
        // Any listener on local port 443 counts as the stub, so a stub left running by an earlier
        // test or run is reused.
        if (portalRunning()) return;
        Path appDir = Paths.get("target/portal-app");
        Files.createDirectories(appDir);
        // Only files missing from target/portal-app are copied, so files a test has edited there
        // (PraxisTest rewrites version.json) survive later starts.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/app"))) {
            for (Path file : files) {
                if (!Files.exists(appDir.resolve(file.getFileName()))) Files.copy(file, appDir.resolve(file.getFileName()));
            }
        }
        // The stub runs in a separate JVM from the same java.home and writes its output to
        // target/portal-stub.log; the shutdown hook kills it when the test JVM exits.
        Process portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dportal.app=" + appDir,
                "-cp", "target/test-classes", "portal.PortalStub").redirectErrorStream(true).redirectOutput(new File("target/portal-stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
        // Polls at most 100 times with 100 ms pauses, about ten seconds in all; if the port never
        // opens, the method returns anyway.
        for (int i = 0; i < 100 && !portalRunning(); i++) Thread.sleep(100);
    }

    private static boolean portalRunning() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, gives background requests time and lets delayed posts run. */
    static void settle() throws InterruptedException {
        // Runs 30 rounds of 100 ms looper time plus 80 ms of real sleep. The looper clock advances
        // 3 s in total, and background threads get about 2.4 s of wall time to post their results
        // back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(80);
        }
    }

    /**
     * Splits off the command word at the first space only. The remainder keeps its inner spaces,
     * so "type NAME TEXT" can enter text that contains spaces, and a missing remainder becomes the
     * empty string.
     */
    static void step(MainActivity activity, String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                tap(activity, rest);
                break;
            case "type":
                // "type NAME" with no text clears the field; the profile tests use this to test
                // their empty-input checks.
                String[] field = rest.split(" ", 2);
                ((TextView) view(activity, field[0])).setText(field.length > 1 ? field[1] : "");
                break;
            // Calls onBackPressed directly instead of dispatching a key event.
            case "back":
                activity.onBackPressed();
                break;
            case "downloaded":
                downloaded(activity);
                break;
            // Replays the loading of the URL the WebView was last told to load; before any load it
            // does nothing.
            case "page":
                String url = ((WebView) view(activity, "webView")).getUrl();
                if (url != null) page(activity, url);
                break;
            case "link":
                link(activity, rest);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        // Every step ends with settle(), so callers can assert right after step() returns.
        settle();
    }

    /** The system's part of a download: fetches the newest request to its destination, then broadcasts its completion. */
    private static void downloaded(MainActivity activity) throws IOException {
        // Only the newest request is fetched; older requests are left as they are.
        ShadowDownloadManager.ShadowRequest request = newestDownload(activity);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // The headers the app attached to the request, such as its session Cookie, are sent again,
        // so the portal serves the fetch as the logged-in user.
        for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        // The destination URI's path is used as a local file path, and its parent folders are
        // created first.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("  downloaded: " + request.getUri() + " -> " + file + " (" + file.length() + " bytes)");
        // The completion broadcast carries the request's id, which is how the app's receiver
        // matches it to the download it enqueued.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
    }

    /**
     * Callers must have enqueued at least one download, because the index asked for is the request
     * count minus one.
     */
    static ShadowDownloadManager.ShadowRequest newestDownload(MainActivity activity) {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)); // the shadow numbers requests from 0
    }

    /** The WebView's part of loading a page: cookies, redirects offered to the app, then onPageFinished and the title. */
    private static void page(MainActivity activity, String url) throws IOException {
        WebView webView = (WebView) view(activity, "webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // open() sends the stored cookies and stores any Set-Cookie headers, so a session cookie
        // set on a redirect hop is already in CookieManager for the next hop.
        HttpURLConnection connection = open(url);
        // Follows 3xx responses by hand. Each Location is resolved against the current URL and
        // offered to the app's shouldOverrideUrlLoading; if the app takes it over, the walk stops
        // and the page is never finished. For example, a 302 from the demo login to the portal
        // page ends with the WebView at the portal URL.
        while (connection.getResponseCode() / 100 == 3) {
            url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
            if (client.shouldOverrideUrlLoading(webView, request(url))) return;
            connection = open(url);
        }
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The match is non-greedy and does not span lines, so a title split across lines or a
        // title tag with attributes is not found, and the empty string is reported instead.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        // loadUrl is called only when the final URL differs, so a redirect moves the WebView to
        // the new URL while an unchanged page is not loaded a second time.
        if (!url.equals(webView.getUrl())) webView.loadUrl(url);
        client.onPageFinished(webView, url);
        // If the app asked for document.title through evaluateJavascript during onPageFinished,
        // its callback receives the title as a quoted JSON string, the same form a real WebView
        // returns.
        if ("document.title".equals(shadowOf(webView).getLastEvaluatedJavascript())) {
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(title.find() ? title.group(1) : ""));
        }
    }

    /** What the portal answers for a page asked for with the given cookie (a logged-out session: 302). */
    static int responseCode(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a logged-out session shows up as the 302 itself rather
        // than as the login page it points to.
        connection.setInstanceFollowRedirects(false);
        // Only the given cookie is sent and CookieManager is bypassed, so a cookie captured before
        // logout can still be tried after the app has cleared it.
        connection.setRequestProperty("Cookie", cookie);
        return connection.getResponseCode();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        // getHeaderFields() sends the request and waits for the response, so the Cookie header has
        // to be set above. Every Set-Cookie value is then stored under the requested URL.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) CookieManager.getInstance().setCookie(url, value);
            }
        }
        return connection;
    }

    /** A tap on a link in the page: the app decides, and the page loads when the app lets it. */
    private static void link(MainActivity activity, String url) throws IOException {
        WebView webView = (WebView) view(activity, "webView");
        // As with a real tap, the app's shouldOverrideUrlLoading decides first. Only a false
        // answer makes page() fetch and finish the URL, so a refused or external link leaves the
        // WebView's URL unchanged.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url))) {
            page(activity, url);
        }
    }

    /**
     * A minimal main-frame GET with a user gesture and no headers, as the WebView passes for a
     * tapped link. isRedirect stays false even when page() uses this for a redirect hop.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The name is resolved in order. A view with that resource id is clicked; otherwise a
     * bottom-navigation item with that id is selected; otherwise the name is matched against the
     * button texts of the showing dialog, as in "tap Jetzt aktualisieren".
     */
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
            // Nothing matched, so the step fails instead of silently doing nothing.
            throw new IllegalArgumentException("nothing to tap: " + name);
        }
    }

    /**
     * getIdentifier returns 0 for a name that is not an id resource, which view() turns into null.
     */
    private static int id(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static View view(MainActivity activity, String name) {
        int id = id(activity, name);
        // findViewById can also return null when the id exists but is not part of the current
        // layout.
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * Throws NullPointerException for a name with no view. isShown also requires every ancestor to
     * be visible, not only the view itself.
     */
    static boolean shown(MainActivity activity, String name) {
        return view(activity, name).isShown();
    }

    /**
     * The cast requires a TextView; for an EditText this returns the current input.
     */
    static String text(MainActivity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /** What a user sees: each shown view of the app with its text or state, tab, toast, dialog, page. */
    static String screen(MainActivity activity) {
        // Collects the names of all R.id fields; describe() reports only views whose resource
        // entry name is among them, which leaves out views that have no entry in R.id.
        Set<String> names = new HashSet<>();
        for (Field field : R.id.class.getFields()) names.add(field.getName());
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), names, out);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        // Title of the selected bottom-navigation item; describe() skips the navigation view
        // itself, so the tab is reported only here.
        out.append("  tab: ").append(nav.getMenu().findItem(nav.getSelectedItemId()).getTitle()).append('\n');
        // Only the latest toast's text is printed, so two toasts in one step report just the last
        // one.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Lists each new request once, together with any Cookie header, and advances the shared
        // index.
        for (; downloadsSeen < downloads.getRequestCount(); downloadsSeen++) {
            out.append("  download: ").append(shadowOf(downloads.getRequest(downloadsSeen)).getUri());
            for (Pair<String, String> header : shadowOf(downloads.getRequest(downloadsSeen)).getRequestHeaders()) {
                if (header.first.equals("Cookie")) out.append(" (Cookie: ").append(header.second).append(')');
            }
            out.append('\n');
        }
        for (; printsSeen < RecordingPrintManager.jobs.size(); printsSeen++) {
            out.append("  printed: ").append(RecordingPrintManager.jobs.get(printsSeen)).append('\n');
        }
        // getNextStartedActivity removes each intent from the shadow's queue, so every started
        // activity appears in one report only.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            out.append("  started: ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
        }
        // Reports only the latest dialog, and only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage());
            for (int which : DIALOG_BUTTONS) {
                // Buttons with empty text are left out.
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                    out.append(" [").append(dialog.getButton(which).getText()).append(']');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, Set<String> names, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // A view with no id (id 0 or less) gets the empty name, which is never an R.id field name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (names.contains(name)) {
            // CompoundButton is a TextView, so it is tested first; otherwise checkboxes and
            // switches would lose their [x] mark.
            if (view instanceof CompoundButton) {
                out.append("  ").append(name).append(": ").append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((TextView) view).getText()).append('\n');
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An empty field shows its hint in parentheses.
                out.append("  ").append(name).append(": ").append(text.length() > 0 ? text.getText() : "(" + text.getHint() + ")").append('\n');
            } else if (view instanceof ImageButton) {
                out.append("  ").append(name).append(": ").append(view.getContentDescription()).append('\n');
            } else if (view instanceof WebView) {
                out.append("  ").append(name).append(": ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
            }
        }
        // The bottom navigation's children are not walked; its state is reported as the tab line
        // in screen().
        if (view instanceof ViewGroup && !(view instanceof BottomNavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), names, out);
            }
        }
    }
}
