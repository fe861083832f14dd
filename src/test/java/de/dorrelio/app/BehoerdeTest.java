/*
 * Tests the agency login tab end to end against the portal stub: password login with and without a
 * second factor, the four demo buttons, which links the portal WebView may load, printing, CSV
 * export, reload, back handling, logout, and the WebView's file chooser and location prompt. Each
 * test starts a fresh activity through AppRunner.start(), drives it with text steps, and asserts
 * on views, shadows and the stub's HTTP answers.
 */
package de.dorrelio.app;

import static de.dorrelio.app.AppRunner.responseCode;
import static de.dorrelio.app.AppRunner.shown;
import static de.dorrelio.app.AppRunner.start;
import static de.dorrelio.app.AppRunner.step;
import static de.dorrelio.app.AppRunner.text;
import static de.dorrelio.app.AppRunner.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BehoerdeTest {

    /**
     * Opens a demo agency portal and replays its first page load, so the redirect from the demo
     * login to the portal has happened and the session cookie is stored.
     */
    private static MainActivity demo(String button) throws Exception {
        MainActivity activity = start();
        step(activity, "tap nav_behoerde");
        step(activity, "tap " + button);
        step(activity, "page");
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) view(activity, "webView");
    }

    /**
     * Fills in the agency step-one form and submits it; the caller checks whether an error, the
     * second-factor step or the portal follows.
     */
    private static MainActivity login(String email, String password) throws Exception {
        MainActivity activity = start();
        step(activity, "tap nav_behoerde");
        step(activity, "type etBehoerdeEmail " + email);
        step(activity, "type etBehoerdePassword " + password);
        step(activity, "tap btnBehoerdeLogin");
        return activity;
    }

    @Test
    public void loginShowsServerErrorOrOpensPortalWithoutTwoFactor() throws Exception {
        // A wrong password must put the server's message in the error view. The second attempt
        // reuses the same activity and changes only the password.
        MainActivity activity = login("amt@portal.example", "falsch");
        assertEquals("Dienst-E-Mail oder Passwort ist falsch.", text(activity, "tvBehoerdeError"));

        step(activity, "type etBehoerdePassword amt123");
        step(activity, "tap btnBehoerdeLogin");
        assertTrue(shown(activity, "layoutPortalContainer"));
        // Logging in only sets the WebView's URL; the agency name is filled in after the page
        // step, when onPageFinished and the title callback have run.
        assertEquals("https://portal.example/health_portal.php?app=1", webView(activity).getUrl());
        step(activity, "page");
        assertEquals("Gesundheitsamt Demo · Frühwarnsystem", text(activity, "tvBehoerdeAgencyName"));
    }

    @Test
    public void twoFactorStepChecksCodeAndReturnsToStepOne() throws Exception {
        // This account needs a second factor, so the login stops at step two.
        MainActivity activity = login("kasse@portal.example", "kasse123");
        assertTrue(shown(activity, "layoutBehoerdeStep2"));
        // Back from step two returns to step one instead of leaving the tab.
        step(activity, "back");
        assertTrue(shown(activity, "layoutBehoerdeStep1"));

        step(activity, "tap btnBehoerdeLogin");
        step(activity, "type etBehoerdeTotp 123");
        step(activity, "tap btnBehoerdeVerifyTotp");
        assertEquals("Bitte geben Sie den 6-stelligen Behörden-Code ein.", text(activity, "tvBehoerdeTotpError"));
        // PraxisTest.totp gives the code valid for this secret in the current 30-second window.
        // The wrong code is chosen to differ from it, so the test sees the "invalid" message and
        // never a lucky match.
        String wrong = PraxisTest.totp("KRSXG5CTMVRXEZLU").equals("000000") ? "111111" : "000000";
        step(activity, "type etBehoerdeTotp " + wrong);
        step(activity, "tap btnBehoerdeVerifyTotp");
        assertEquals("Ungültiger 6-stelliger Behörden-Code.", text(activity, "tvBehoerdeTotpError"));
        step(activity, "tap btnBehoerdeBackToStep1");
        assertTrue(shown(activity, "layoutBehoerdeStep1"));

        step(activity, "tap btnBehoerdeLogin");
        step(activity, "type etBehoerdeTotp " + PraxisTest.totp("KRSXG5CTMVRXEZLU"));
        step(activity, "tap btnBehoerdeVerifyTotp");
        assertTrue(shown(activity, "layoutPortalContainer"));
        step(activity, "page");
        assertEquals("🛡️ Kostenträger-Monitor", text(activity, "tvPortalTitle"));
    }

    @Test
    public void demoButtonsOpenTheirAgencyPortal() throws Exception {
        // Each row holds the button id, the demo name the app puts in the login URL, and the
        // expected portal title. The title is set on the tap and must still be there after the
        // page load.
        String[][] demos = {
            {"btnDemoGesundheitsamt", "gesundheitsamt", "🏛️ Versorgungs-Monitor"},
            {"btnDemoJugendamt", "jugendamt", "🧒 Schulbegleitungs- & Jugendamt-Monitor"},
            {"btnDemoKrankenkasse", "krankenkasse", "🛡️ Kostenträger-Monitor"},
            {"btnDemoSozialamt", "sozialamt", "🏛️ Sozialamt-Monitor"},
        };
        for (String[] demo : demos) {
            MainActivity activity = start();
            step(activity, "tap nav_behoerde");
            step(activity, "tap " + demo[0]);
            assertEquals(demo[2], text(activity, "tvPortalTitle"));
            // Before the page step the WebView holds the demo login URL. page() follows the stub's
            // redirect, so the app ends at the portal URL with the demo name after app=1.
            assertEquals("https://portal.example/health_login.php?demo=" + demo[1] + "&app=1", webView(activity).getUrl());
            step(activity, "page");
            assertEquals("https://portal.example/health_portal.php?app=1&demo=" + demo[1], webView(activity).getUrl());
            assertEquals(demo[2], text(activity, "tvPortalTitle"));
        }
    }

    @Test
    public void portalUrlRulesDecideWhatLoads() throws Exception {
        MainActivity activity = demo("btnDemoGesundheitsamt");
        // A page on the portal host is allowed to load.
        step(activity, "link https://portal.example/health_portal.php?app=1&tab=3");
        assertEquals("https://portal.example/health_portal.php?app=1&tab=3", webView(activity).getUrl());
        // Another host, a portal file name that appears only in the query, and a file URL are all
        // refused, so the URL stays at the tab=3 page.
        step(activity, "link https://example.org/");
        step(activity, "link https://example.org/?next=health_portal.php");
        step(activity, "link file:///sdcard/health_login.php");
        assertEquals("https://portal.example/health_portal.php?app=1&tab=3", webView(activity).getUrl());

        // tel: and mailto: links leave the WebView and start dial and send-to intents;
        // getNextStartedActivity removes each one as it is read.
        step(activity, "link tel:0301234567");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        step(activity, "link mailto:amt@portal.example");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // An export=csv link becomes a DownloadManager request instead of a page load, and it is
        // the only request in this test.
        step(activity, "link https://portal.example/health_portal.php?export=csv");
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void printReachesThePrintManager() throws Exception {
        MainActivity activity = demo("btnDemoSozialamt");
        // Jobs are counted relative to the static list, which keeps jobs from earlier tests.
        int jobs = RecordingPrintManager.jobs.size();
        // Print first moves the WebView to the print tab with autoprint=1. No job exists until
        // that page has finished loading, and the page step then creates one.
        step(activity, "tap btnPortalPrint");
        assertEquals("https://portal.example/health_portal.php?app=1&tab=5&autoprint=1", webView(activity).getUrl());
        assertEquals(jobs, RecordingPrintManager.jobs.size());
        step(activity, "page");
        assertEquals(jobs + 1, RecordingPrintManager.jobs.size());
        // A second tap while already on that page prints at once.
        step(activity, "tap btnPortalPrint");
        assertEquals(jobs + 2, RecordingPrintManager.jobs.size());

        // Calls the JavaScript bridge registered as AndroidPrint the way page script would,
        // through reflection; the new job appears only after the main looper is idled.
        Object androidPrint = shadowOf(webView(activity)).getJavascriptInterface("AndroidPrint");
        androidPrint.getClass().getMethod("print").invoke(androidPrint);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jobs + 3, RecordingPrintManager.jobs.size());
    }

    @Test
    public void csvExportDownloadsTheRegionsCapacityWithTheSession() throws Exception {
        MainActivity activity = demo("btnDemoKrankenkasse");
        // Choosing a region through a portal link makes the CSV button export that region's data.
        step(activity, "link https://portal.example/health_portal.php?app=1&region=Beispielheim");
        step(activity, "tap btnPortalCsv");
        ShadowDownloadManager.ShadowRequest request = AppRunner.newestDownload(activity);
        assertEquals("https://portal.example/health_portal.php?export=csv&region=Beispielheim", request.getUri().toString());
        // The first header of the download request carries the PHP session cookie, so the portal
        // serves the export to the logged-in session.
        assertTrue(request.getRequestHeaders().get(0).second.startsWith("PHPSESSID="));

        step(activity, "downloaded");
        String csv = new String(Files.readAllBytes(new File(request.getDestination().getPath()).toPath()), "UTF-8");
        // The file is semicolon-separated with a header row, and it holds only rows for the chosen
        // region.
        assertTrue(csv.startsWith("Praxis;Straße;PLZ;Stadt;Telefon;Freie Plätze;Gemeldet\n"));
        assertTrue(csv.contains("Kinderarztpraxis Sonnenschein;Hauptstraße 1;20095;Beispielheim;030 1234567;"));
        assertFalse(csv.contains("Dr. Demo"));
    }

    @Test
    public void refreshButtonAndSwipeReloadTheWebView() throws Exception {
        MainActivity activity = demo("btnDemoGesundheitsamt");
        step(activity, "tap btnRefreshPortal");
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(activity, "swipeRefresh"))).onRefresh();
        assertEquals(2, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePortalAndLogoutEndsTheSession() throws Exception {
        MainActivity activity = demo("btnDemoJugendamt");
        // Without WebView history, back shows a hint toast instead of leaving the monitor; once
        // the WebView reports history, back calls goBack exactly once.
        step(activity, "back");
        assertEquals("Tippen Sie oben auf 'Abmelden' zum Verlassen des Monitors", ShadowToast.getTextOfLatestToast());
        shadowOf(webView(activity)).setCanGoBack(true);
        step(activity, "back");
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        // The cookie is captured before logout. Afterwards the stub must answer it with a
        // redirect, which shows the session ended on the server and not only on the device.
        String cookie = CookieManager.getInstance().getCookie("https://portal.example");
        step(activity, "tap btnLogoutBehoerde");
        assertTrue(shown(activity, "layoutLoginContainer"));
        assertEquals(302, responseCode("https://portal.example/health_portal.php", cookie));
    }

    @Test
    public void fileChooserAndGeolocationPrompt() throws Exception {
        MainActivity activity = demo("btnDemoGesundheitsamt");
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // onShowFileChooser must return true to take the request. The chooser intent it starts for
        // a result is answered with one content URI, which reaches the callback after the looper
        // is idled.
        assertTrue(chrome.onShowFileChooser(webView(activity), picked::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/befund.pdf")));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[]{Uri.parse("content://files/befund.pdf")}, picked.get(0));

        List<Boolean> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
        // The first prompt, made without location permission, is denied; after
        // ACCESS_FINE_LOCATION is granted the same prompt is allowed, so the callback records
        // false, then true.
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
        assertEquals(List.of(false, true), allowed);
    }
}
