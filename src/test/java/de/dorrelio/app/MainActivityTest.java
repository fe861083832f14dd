/*
 * Tests the activity's shell without portal content: the start layout, the bottom-navigation tab
 * kept across restarts, the empty-input checks on both login forms, and how the arguments of
 * MainActivityRunnable reach the activity's progress bar, toast and offline dialog.
 */
package de.dorrelio.app;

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
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPraxisLoginAndBottomNavigation() throws Exception {
        MainActivity activity = start();
        assertTrue(shown(activity, "layoutLoginContainer"));
        assertTrue(shown(activity, "cardPraxisLogin"));
        assertFalse(shown(activity, "cardBehoerdeLogin"));
        assertTrue(shown(activity, "bottomNav"));
        // With no stored choice, the practice tab is the default.
        assertEquals(R.id.nav_praxis, ((BottomNavigationView) view(activity, "bottomNav")).getSelectedItemId());
    }

    @Test
    public void chosenTabIsShownAndRestoredAfterRestart() throws Exception {
        MainActivity activity = start();
        step(activity, "tap nav_behoerde");
        assertTrue(shown(activity, "cardBehoerdeLogin"));
        assertFalse(shown(activity, "cardPraxisLogin"));
        // Choosing the agency tab stores index 1 under last_nav in TLPrefs; a second start() reads
        // it back and shows that tab again.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("TLPrefs", Context.MODE_PRIVATE).getInt("last_nav", 0));

        MainActivity restarted = start();
        assertTrue(shown(restarted, "cardBehoerdeLogin"));
        assertEquals(R.id.nav_behoerde, ((BottomNavigationView) view(restarted, "bottomNav")).getSelectedItemId());
    }

    @Test
    public void emptyEmailAndPasswordAreRefusedOnBothTabs() throws Exception {
        MainActivity activity = start();
        // The e-mail is checked before the password, so each message appears in turn as the fields
        // are filled in.
        step(activity, "tap btnPraxisLogin");
        assertEquals("Bitte geben Sie Ihre E-Mail-Adresse ein.", text(activity, "tvPraxisError"));
        step(activity, "type etPraxisEmail praxis@example.de");
        step(activity, "tap btnPraxisLogin");
        assertEquals("Bitte geben Sie Ihr Passwort ein.", text(activity, "tvPraxisError"));

        step(activity, "tap nav_behoerde");
        step(activity, "tap btnBehoerdeLogin");
        assertEquals("Bitte geben Sie Ihre Dienst-E-Mail ein.", text(activity, "tvBehoerdeError"));
        step(activity, "type etBehoerdeEmail amt@example.de");
        step(activity, "tap btnBehoerdeLogin");
        assertEquals("Bitte geben Sie Ihr Passwort ein.", text(activity, "tvBehoerdeError"));
        // Validation errors keep the agency form at step one.
        assertTrue(shown(activity, "layoutBehoerdeStep1"));
    }

    @Test
    public void runnableReachesProcessCallback() throws Exception {
        MainActivity activity = start();
        WebView webView = (WebView) view(activity, "webView");
        webView.loadUrl("https://portal.example/health_portal.php?app=1");

        // The positional arguments are passed as they stand. This run shows the progress bar, the
        // toast text, and an offline dialog that cannot be cancelled, whose positive button
        // reloads the WebView once the looper is idled.
        new MainActivityRunnable(activity, "Verbindung unterbrochen", true, 0, null, null, null, null, null, null, true, true, true, true, false).run();
        assertEquals(View.VISIBLE, view(activity, "progressBar").getVisibility());
        assertEquals("Verbindung unterbrochen", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Internetverbindung", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        int reloads = shadowOf(webView).getReloadInvocations();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // A run with a null toast text and the other flag values hides the progress bar again.
        new MainActivityRunnable(activity, null, false, 0, null, null, null, null, null, null, false, false, true, false, true).run();
        assertEquals(View.GONE, view(activity, "progressBar").getVisibility());
    }
}
