/*
 * Tests the practice tab against the portal stub: password and second-factor login, the demo
 * cockpit's data, the capacity counter and practice profile saved on the server, logout, and the
 * in-app update check driven by the stub's version.json. Several tests change server state and
 * then call loginDemo() again to show the change came from the server. Because the stub keeps its
 * data across tests, some tests restore it afterwards.
 */
package de.dorrelio.app;

import static de.dorrelio.app.AppRunner.settle;
import static de.dorrelio.app.AppRunner.responseCode;
import static de.dorrelio.app.AppRunner.shown;
import static de.dorrelio.app.AppRunner.start;
import static de.dorrelio.app.AppRunner.step;
import static de.dorrelio.app.AppRunner.text;
import static de.dorrelio.app.AppRunner.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.CompoundButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PraxisTest {

    /**
     * The code the stub expects for this secret in the current 30-second window. Milliseconds
     * divided by 30000 give the time step; for example, 90000 ms is step 3.
     */
    static String totp(String secret) {
        return PortalStub.totp(secret, System.currentTimeMillis() / 30000);
    }

    /**
     * The demo login skips the form and must land on the dashboard. Calling it again mid-test acts
     * as a fresh start that reloads the data from the server.
     */
    private static MainActivity loginDemo() throws Exception {
        MainActivity activity = start();
        step(activity, "tap btnDemoPraxis");
        assertTrue(shown(activity, "layoutPraxisDashboard"));
        return activity;
    }

    /**
     * The cast fails for a view that is not a compound button.
     */
    private static boolean checked(MainActivity activity, String name) {
        return ((CompoundButton) view(activity, name)).isChecked();
    }

    @Test
    public void loginShowsServerErrorOrOpensCockpitWithoutTwoFactor() throws Exception {
        MainActivity activity = start();
        step(activity, "type etPraxisEmail praxis@portal.example");
        step(activity, "type etPraxisPassword falsch");
        step(activity, "tap btnPraxisLogin");
        // A wrong password keeps the login container visible with the server's message.
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", text(activity, "tvPraxisError"));
        assertTrue(shown(activity, "layoutLoginContainer"));

        step(activity, "type etPraxisPassword praxis123");
        step(activity, "tap btnPraxisLogin");
        assertTrue(shown(activity, "layoutPraxisDashboard"));
        assertEquals("Kinderarztpraxis Sonnenschein", text(activity, "tvPraxisDashboardName"));
    }

    @Test
    public void twoFactorStepChecksCodeAndReturnsToStepOne() throws Exception {
        MainActivity activity = start();
        step(activity, "type etPraxisEmail sicher@portal.example");
        step(activity, "type etPraxisPassword sicher123");
        step(activity, "tap btnPraxisLogin");
        // This account needs a second factor, so the login stops at step two.
        assertTrue(shown(activity, "layoutPraxisStep2"));
        step(activity, "back");
        assertTrue(shown(activity, "layoutPraxisStep1"));
        assertFalse(shown(activity, "layoutPraxisStep2"));

        step(activity, "tap btnPraxisLogin");
        // A five-digit code is refused with the length message.
        step(activity, "type etPraxisTotp 12345");
        step(activity, "tap btnPraxisVerifyTotp");
        assertEquals("Bitte geben Sie den 6-stelligen Code ein.", text(activity, "tvPraxisTotpError"));
        // The wrong code is chosen so it never equals the currently valid one.
        String wrong = totp("JBSWY3DPEHPK3PXP").equals("000000") ? "111111" : "000000";
        step(activity, "type etPraxisTotp " + wrong);
        step(activity, "tap btnPraxisVerifyTotp");
        assertEquals("Der 2FA-Code ist ungültig.", text(activity, "tvPraxisTotpError"));
        step(activity, "tap btnPraxisBackToStep1");
        assertTrue(shown(activity, "layoutPraxisStep1"));
        // Going back to step one also hides the earlier code error.
        assertFalse(shown(activity, "tvPraxisTotpError"));

        step(activity, "tap btnPraxisLogin");
        step(activity, "type etPraxisTotp " + totp("JBSWY3DPEHPK3PXP"));
        step(activity, "tap btnPraxisVerifyTotp");
        assertTrue(shown(activity, "layoutPraxisDashboard"));
        assertEquals("Praxis Dr. Sicher", text(activity, "tvPraxisDashboardName"));
    }

    @Test
    public void demoCockpitShowsWhatTheServerHolds() throws Exception {
        MainActivity activity = loginDemo();
        assertEquals("Hausarztpraxis Dr. Demo", text(activity, "tvPraxisDashboardName"));
        assertEquals("030 1234567", text(activity, "etProfilePhone"));
        assertEquals("Hauptstraße 1", text(activity, "etProfileStreet"));
        assertEquals("Musterstadt", text(activity, "etProfileCity"));
        assertTrue(checked(activity, "cbAcceptsPublic"));
        step(activity, "back");
        assertEquals("Tippen Sie oben auf 'Abmelden' zum Verlassen des Cockpits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capacityCounterIsStoredByTheServer() throws Exception {
        MainActivity activity = loginDemo();
        // The switch is turned on only if it is off, because the server may still hold state from
        // an earlier run.
        if (!checked(activity, "switchHasCapacity")) step(activity, "tap switchHasCapacity");
        for (int i = 0; i < 100; i++) view(activity, "btnSlotPlus").performClick();
        // 100 taps from any start give 99, so the counter stops at 99.
        assertEquals("99", text(activity, "tvSlotCount"));
        step(activity, "tap btnSlotMinus");
        step(activity, "tap btnSaveCapacity");
        assertEquals("✓ Live aktualisiert: 98 freie Behandlungsplätze verfügbar!", text(activity, "tvCapacityFeedback"));

        activity = loginDemo();
        assertTrue(checked(activity, "switchHasCapacity"));
        assertEquals("98", text(activity, "tvSlotCount"));
        // 98 taps down reach 0. At zero the app turns the switch off and hides the counter, and
        // saving then reports that no places are free.
        for (int i = 0; i < 98; i++) view(activity, "btnSlotMinus").performClick();
        assertEquals("0", text(activity, "tvSlotCount"));
        assertFalse(checked(activity, "switchHasCapacity"));
        assertFalse(shown(activity, "layoutSlotCounter"));
        step(activity, "tap btnSaveCapacity");
        assertEquals("✓ Live aktualisiert: Aktuell keine freien Plätze gemeldet.", text(activity, "tvCapacityFeedback"));

        // The saved off state comes back from the server, which leaves the demo with no capacity
        // for later runs.
        activity = loginDemo();
        assertFalse(checked(activity, "switchHasCapacity"));
    }

    @Test
    public void practiceDataNeedsPhoneAndAddressAndIsStored() throws Exception {
        MainActivity activity = loginDemo();
        // "type NAME" with no text clears the field.
        step(activity, "type etProfilePhone");
        step(activity, "tap btnSaveProfile");
        assertEquals("Bitte Telefonnummer der Praxis angeben.", ShadowToast.getTextOfLatestToast());
        step(activity, "type etProfilePhone 030 555 01");
        step(activity, "type etProfileCity");
        step(activity, "tap btnSaveProfile");
        assertEquals("Bitte Straße, PLZ und Stadt angeben.", ShadowToast.getTextOfLatestToast());

        // City and notes contain an ampersand, quotes and angle brackets, to check that these come
        // back from the server unchanged.
        step(activity, "type etProfileCity Neustadt & \"Ost\"");
        step(activity, "type etProfileNotes Bitte <vorher> anrufen");
        boolean wheelchair = checked(activity, "switchWheelchair");
        step(activity, "tap switchWheelchair");
        step(activity, "tap btnSaveProfile");
        assertTrue(shown(activity, "tvProfileFeedback"));

        activity = loginDemo();
        assertEquals("030 555 01", text(activity, "etProfilePhone"));
        assertEquals("Neustadt & \"Ost\"", text(activity, "etProfileCity"));
        assertEquals("Bitte <vorher> anrufen", text(activity, "etProfileNotes"));
        assertEquals(!wheelchair, checked(activity, "switchWheelchair"));
        // Puts the demo city back, so later runs start from the same city; phone and notes keep
        // their new values.
        step(activity, "type etProfileCity Musterstadt");
        step(activity, "tap btnSaveProfile");
    }

    @Test
    public void logoutEndsTheServerSession() throws Exception {
        MainActivity activity = loginDemo();
        // The session cookie is captured before logout. Logout removes the app's cookie, and the
        // stub then rejects the old one with a 302.
        String cookie = CookieManager.getInstance().getCookie("https://portal.example");
        step(activity, "tap btnLogoutPraxis");
        assertTrue(shown(activity, "layoutLoginContainer"));
        assertEquals(null, CookieManager.getInstance().getCookie("https://portal.example"));

        assertEquals(302, responseCode("https://portal.example/dashboard.php", cookie));
    }

    @Test
    public void updateCheckOffersDownloadsAndInstallsANewerVersion() throws Exception {
        // Makes sure target/portal-app and its version.json exist before they are read.
        AppRunner.startPortal();
        Path version = Paths.get("target/portal-app/version.json");
        String current = new String(Files.readAllBytes(version), "UTF-8");
        try {
            // Raises the offered versionCode from 2 to 3 and the version name to 1.2.0, so the
            // start-up check offers an update; the finally block writes the original file back.
            Files.write(version, current.replace("\"versionCode\": 2", "\"versionCode\": 3").replace("1.1.0", "1.2.0").getBytes("UTF-8"));
            MainActivity activity = start();
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("🚀 Update verfügbar: v1.2.0", shadowOf(dialog).getTitle().toString());
            // The dialog button is tapped by its text.
            step(activity, "tap Jetzt aktualisieren");
            // Without permission to install packages, the finished download leads to the
            // unknown-sources settings for this package.
            step(activity, "downloaded");
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:de.dorrelio.app", settings.getDataString());

            // With permission granted, the second download opens the APK through the file provider
            // with ACTION_VIEW; two requests were enqueued in all.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            step(activity, "tap btnCheckUpdateLogin");
            step(activity, "tap Jetzt aktualisieren");
            step(activity, "downloaded");
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://de.dorrelio.app.fileprovider/downloads/dorrelio-update.apk", install.getDataString());
            assertEquals(2, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());

            Files.write(version, current.getBytes("UTF-8"));
            // With the original version back, all three update buttons report that the app is
            // current. reset() clears earlier dialogs, so the latest dialog is always the one from
            // this click.
            for (String button : new String[]{"btnCheckUpdateLogin", "btnUpdatePraxis", "btnPortalUpdate"}) {
                ShadowAlertDialog.reset();
                view(activity, button).performClick();
                settle();
                assertEquals("App ist auf dem neuesten Stand", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            }

            // With version.json missing the stub answers 404, and the app shows that status in a
            // toast.
            Files.delete(version);
            step(activity, "tap btnCheckUpdateLogin");
            assertEquals("Update-Server antwortete mit Status 404", ShadowToast.getTextOfLatestToast());
        } finally {
            Files.write(version, current.getBytes("UTF-8"));
        }
    }
}
