/*
 * Runs two sign-in flows against one portal host inside this single activity, and each flow ends
 * on a different screen. The Praxis flow logs in with direct HttpURLConnection requests. It then
 * scrapes the returned dashboard HTML with regular expressions into native form fields and posts
 * capacity and profile changes back as form data. The Behoerde flow logs in the same way but then
 * loads portal pages in a WebView that admits only allowed paths; injected script restyles each
 * page, and printing and CSV exports go to the platform print and download services. Both flows
 * share session cookies through the global CookieManager, with activeSessionCookies as a fallback,
 * and network calls run on new single-thread executors that post every view change back through
 * runOnUiThread.
 */
package de.dorrelio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Keeps all view references and session state in fields because click listeners, WebView callbacks
 * and background executors all reach them. Views are only changed on the main thread, through
 * runOnUiThread wherever work began on another thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file that holds only the last selected bottom-navigation tab, under
     * PREF_LAST_NAV. The value is NAV_PRAXIS or NAV_BEHOERDE; every switchNativeTab call writes it
     * and onCreate reads it once.
     */
    private static final String PREFS_NAME = "TLPrefs";
    private static final String PREF_LAST_NAV = "last_nav";
    /**
     * The login and dashboard endpoints are called directly over HttpURLConnection, with redirects
     * handled by hand. URL_BEHOERDE_PORTAL is loaded into the WebView after a successful login,
     * and every cookie read or written in this class is keyed on this same host.
     */
    private static final String URL_PRAXIS_LOGIN = "https://portal.example/login.php";
    private static final String URL_PRAXIS_DASH = "https://portal.example/dashboard.php";
    private static final String URL_BEHOERDE_PORTAL = "https://portal.example/health_portal.php?app=1";
    private static final String URL_BEHOERDE_LOGIN = "https://portal.example/health_login.php";
    private static final String URL_LOGOUT = "https://portal.example/logout.php";
    private static final String URL_HEALTH_LOGOUT = "https://portal.example/health_logout.php";
    /**
     * checkForUpdates appends a t= query holding the current milliseconds to this address, so each
     * request URL differs.
     */
    private static final String URL_VERSION_CHECK = "https://portal.example/app/version.json";
    /**
     * Used when the version JSON has no apkUrl field, and as the browser fallback when installing
     * fails.
     */
    private static final String URL_APP_DOWNLOAD = "https://portal.example/app/app-release.apk";
    private static final String URL_APP_LANDING = "https://portal.example/app/";

    // URL parts that may be loaded inside the WebView
    private static final String[] ALLOWED_URLS = {
        "health_portal.php",
        "health_login.php",
        "health_logout.php"
    };

    /**
     * Tab indices stored in preferences and passed to switchNativeTab; any stored value other than
     * NAV_BEHOERDE is treated as the Praxis tab.
     */
    private static final int NAV_PRAXIS = 0;
    private static final int NAV_BEHOERDE = 1;

    // Views
    private LinearLayout layoutLoginContainer;
    private LinearLayout layoutPortalContainer;
    private LinearLayout layoutPraxisDashboard;
    private MaterialCardView cardPraxisLogin;
    private MaterialCardView cardBehoerdeLogin;
    private BottomNavigationView bottomNav;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private MaterialButton btnCheckUpdateLogin;
    private MaterialButton btnUpdatePraxis;
    private ImageButton btnPortalUpdate;
    /**
     * Last tab index given to switchNativeTab; it decides which login card is shown, not which
     * top-level layout is visible.
     */
    private int currentNav = NAV_PRAXIS;
    /**
     * Set to true by showPraxisDashboardView and showBehoerdePortalView, and back to false by
     * showLoginView.
     */
    private boolean isInsidePortal = false;
    /**
     * Set only around bottomNav.setSelectedItemId in switchNativeTab. The item listener runs
     * during that call and, seeing the flag, skips its own switchNativeTab call instead of
     * re-entering it.
     */
    private boolean isSwitchingNavProgrammatically = false;
    /**
     * Raw Set-Cookie header values from the last native login request, attributes included. A
     * first login step or the Praxis demo replaces the list, a 2FA step appends to it, and logout
     * clears it. attachCookiesToConnection reads it only when CookieManager holds nothing for the
     * portal host. It is reassigned and appended from background threads.
     */
    private List<String> activeSessionCookies = new ArrayList<>();
    /**
     * Main-looper handler for delayed work: the silent update check two seconds after start, the
     * automatic print after a report page loads, and hiding the save feedback after five seconds.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one completion receiver is registered at a time. downloadAndInstallUpdate
     * unregisters the earlier one, the receiver clears this field after handling its own download,
     * and onDestroy unregisters whatever is left.
     */
    private BroadcastReceiver updateDownloadReceiver;

    // Webview file upload callback
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Works with filePathCallback to answer WebView file choosers: onShowFileChooser stores the
     * callback and starts the picker, and the result handler registered in onCreate delivers the
     * chosen Uri and clears the field. registerForActivityResult has to run before the activity is
     * started, which is why the launcher is created in onCreate.
     */
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    // Praxis Login Views
    private TextInputEditText etPraxisEmail;
    private TextInputEditText etPraxisPassword;
    private MaterialButton btnPraxisLogin;
    private TextView tvPraxisError;
    private MaterialButton btnDemoPraxis;
    private LinearLayout layoutPraxisStep1;
    private LinearLayout layoutPraxisStep2;
    private TextInputEditText etPraxisTotp;
    private MaterialButton btnPraxisVerifyTotp;
    private MaterialButton btnPraxisBackToStep1;
    private TextView tvPraxisTotpError;

    // Behörde Login Views
    private TextInputEditText etBehoerdeEmail;
    private TextInputEditText etBehoerdePassword;
    private MaterialButton btnBehoerdeLogin;
    private TextView tvBehoerdeError;
    private LinearLayout layoutBehoerdeStep1;
    private LinearLayout layoutBehoerdeStep2;
    private TextInputEditText etBehoerdeTotp;
    private MaterialButton btnBehoerdeVerifyTotp;
    private MaterialButton btnBehoerdeBackToStep1;
    private TextView tvBehoerdeTotpError;
    private MaterialButton btnDemoGesundheitsamt;
    private MaterialButton btnDemoJugendamt;
    private MaterialButton btnDemoKrankenkasse;
    private MaterialButton btnDemoSozialamt;

    // Praxis Dashboard Views
    private TextView tvPraxisDashboardName;
    private MaterialButton btnLogoutPraxis;
    private SwitchMaterial switchHasCapacity;
    private LinearLayout layoutSlotCounter;
    private MaterialButton btnSlotMinus;
    private TextView tvSlotCount;
    private MaterialButton btnSlotPlus;
    private TextView tvCapacityFeedback;
    private MaterialButton btnSaveCapacity;

    private TextInputEditText etProfilePhone;
    private TextInputEditText etProfileMobile;
    private TextInputEditText etProfileStreet;
    private TextInputEditText etProfileZip;
    private TextInputEditText etProfileCity;
    private TextInputEditText etProfileNotes;
    private CheckBox cbAcceptsPublic;
    private CheckBox cbAcceptsPrivate;
    private SwitchMaterial switchOffersOnline;
    private SwitchMaterial switchOffersUrgent;
    private SwitchMaterial switchWheelchair;
    private TextView tvProfileFeedback;
    private MaterialButton btnSaveProfile;

    // Cockpit model states
    private int currentSlotCount = 1;
    /**
     * Profile fields scraped from the dashboard that have no native input. saveProfile sends them
     * back unchanged because its update_profile request carries the whole profile; an empty string
     * means the field was not found in the page.
     */
    private String cachedEmail = "";
    private String cachedFirstName = "";
    private String cachedLastName = "";
    private String cachedTitle = "";
    /**
     * Defaults kept when the dashboard page has no selected option for facility_type or
     * reminder_interval_days, or when the interval is not a number. parseAndDisplayPraxisData
     * overwrites them only with non-empty values.
     */
    private String cachedFacilityType = "practice";
    private int cachedReminderInterval = 14;
    private int cachedAcceptsPublic = 1;
    private int cachedAcceptsPrivate = 1;

    // Behörden Views
    private TextView tvPortalTitle;
    private TextView tvBehoerdeAgencyName;
    private MaterialButton btnPortalPrint;
    private MaterialButton btnPortalCsv;
    private ImageButton btnRefreshPortal;
    private MaterialButton btnLogoutBehoerde;

    /**
     * Binds every view, configures the WebView and its clients, wires all click listeners,
     * restores the last tab and schedules a silent update check. setContentView must run before
     * the findViewById calls, otherwise every lookup returns null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutLoginContainer = findViewById(R.id.layoutLoginContainer);
        layoutPortalContainer = findViewById(R.id.layoutPortalContainer);
        layoutPraxisDashboard = findViewById(R.id.layoutPraxisDashboard);
        cardPraxisLogin = findViewById(R.id.cardPraxisLogin);
        cardBehoerdeLogin = findViewById(R.id.cardBehoerdeLogin);
        bottomNav = findViewById(R.id.bottomNav);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        webView = findViewById(R.id.webView);
        btnCheckUpdateLogin = findViewById(R.id.btnCheckUpdateLogin);
        btnUpdatePraxis = findViewById(R.id.btnUpdatePraxis);
        btnPortalUpdate = findViewById(R.id.btnPortalUpdate);
        tvPortalTitle = findViewById(R.id.tvPortalTitle);
        tvBehoerdeAgencyName = findViewById(R.id.tvBehoerdeAgencyName);
        btnPortalPrint = findViewById(R.id.btnPortalPrint);
        btnPortalCsv = findViewById(R.id.btnPortalCsv);
        btnRefreshPortal = findViewById(R.id.btnRefreshPortal);
        btnLogoutBehoerde = findViewById(R.id.btnLogoutBehoerde);
        tvPraxisDashboardName = findViewById(R.id.tvPraxisDashboardName);
        btnLogoutPraxis = findViewById(R.id.btnLogoutPraxis);
        switchHasCapacity = findViewById(R.id.switchHasCapacity);
        layoutSlotCounter = findViewById(R.id.layoutSlotCounter);
        btnSlotMinus = findViewById(R.id.btnSlotMinus);
        tvSlotCount = findViewById(R.id.tvSlotCount);
        btnSlotPlus = findViewById(R.id.btnSlotPlus);
        tvCapacityFeedback = findViewById(R.id.tvCapacityFeedback);
        btnSaveCapacity = findViewById(R.id.btnSaveCapacity);
        etProfilePhone = findViewById(R.id.etProfilePhone);
        etProfileMobile = findViewById(R.id.etProfileMobile);
        etProfileStreet = findViewById(R.id.etProfileStreet);
        etProfileZip = findViewById(R.id.etProfileZip);
        etProfileCity = findViewById(R.id.etProfileCity);
        etProfileNotes = findViewById(R.id.etProfileNotes);
        cbAcceptsPublic = findViewById(R.id.cbAcceptsPublic);
        cbAcceptsPrivate = findViewById(R.id.cbAcceptsPrivate);
        switchOffersOnline = findViewById(R.id.switchOffersOnline);
        switchOffersUrgent = findViewById(R.id.switchOffersUrgent);
        switchWheelchair = findViewById(R.id.switchWheelchair);
        tvProfileFeedback = findViewById(R.id.tvProfileFeedback);
        btnSaveProfile = findViewById(R.id.btnSaveProfile);
        layoutPraxisStep1 = findViewById(R.id.layoutPraxisStep1);
        layoutPraxisStep2 = findViewById(R.id.layoutPraxisStep2);
        etPraxisEmail = findViewById(R.id.etPraxisEmail);
        etPraxisPassword = findViewById(R.id.etPraxisPassword);
        btnPraxisLogin = findViewById(R.id.btnPraxisLogin);
        btnDemoPraxis = findViewById(R.id.btnDemoPraxis);
        tvPraxisError = findViewById(R.id.tvPraxisError);
        etPraxisTotp = findViewById(R.id.etPraxisTotp);
        btnPraxisVerifyTotp = findViewById(R.id.btnPraxisVerifyTotp);
        btnPraxisBackToStep1 = findViewById(R.id.btnPraxisBackToStep1);
        tvPraxisTotpError = findViewById(R.id.tvPraxisTotpError);
        layoutBehoerdeStep1 = findViewById(R.id.layoutBehoerdeStep1);
        layoutBehoerdeStep2 = findViewById(R.id.layoutBehoerdeStep2);
        etBehoerdeEmail = findViewById(R.id.etBehoerdeEmail);
        etBehoerdePassword = findViewById(R.id.etBehoerdePassword);
        btnBehoerdeLogin = findViewById(R.id.btnBehoerdeLogin);
        tvBehoerdeError = findViewById(R.id.tvBehoerdeError);
        btnDemoGesundheitsamt = findViewById(R.id.btnDemoGesundheitsamt);
        btnDemoJugendamt = findViewById(R.id.btnDemoJugendamt);
        btnDemoKrankenkasse = findViewById(R.id.btnDemoKrankenkasse);
        btnDemoSozialamt = findViewById(R.id.btnDemoSozialamt);
        etBehoerdeTotp = findViewById(R.id.etBehoerdeTotp);
        btnBehoerdeVerifyTotp = findViewById(R.id.btnBehoerdeVerifyTotp);
        btnBehoerdeBackToStep1 = findViewById(R.id.btnBehoerdeBackToStep1);
        tvBehoerdeTotpError = findViewById(R.id.tvBehoerdeTotpError);

        // File picker launcher
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result with no pending callback is ignored, for example when
                    // onShowFileChooser already failed and cleared the field.
                    if (filePathCallback == null) return;
                    // Stays null on cancel or on an empty result; passing null tells the WebView
                    // no file was chosen, so the page's file input stays empty.
                    Uri[] results = null;
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            results = new Uri[]{uri};
                        }
                    }
                    // The WebView expects each callback to be answered exactly once. Clearing the
                    // field afterwards lets the next chooser start cleanly and keeps a stale
                    // callback from being answered twice.
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
        );

        // Configure Cookie Manager
        CookieManager cookieManager = CookieManager.getInstance();
        // Accepts first- and third-party cookies in the WebView, so the session set during the
        // native login travels with portal page loads; that login writes into this same
        // CookieManager.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Configure WebSettings
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for applyCleanMode and the AndroidPrint bridge, while DOM storage
        // and the database API serve the portal's own scripts. Zoom is off throughout, and
        // wide-viewport overview mode fits pages to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends an app marker to the default WebView agent. downloadCsvFile reuses this full
        // string for its requests, while the native HttpURLConnection calls send their own fixed
        // agent carrying the same marker.
        settings.setUserAgentString(settings.getUserAgentString() + " DorrelioApp/1.1");

        // Javascript interface that routes window.print() of the portal page to native printing
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void print() {
                runOnUiThread(() -> printCurrentReport());
            }
        }, "AndroidPrint");

        // Every download the WebView starts goes to downloadCsvFile whatever its MIME type, so it
        // is saved under a CSV name with a text/csv type.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            downloadCsvFile(url);
        });

        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.primary_blue),
                ContextCompat.getColor(this, R.color.primary_emerald)
        );
        // The refresh indicator is cleared again in onPageFinished or onReceivedError.
        swipeRefresh.setOnRefreshListener(() -> webView.reload());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The lower-case copy is used only for prefix and substring tests; the original
                // string goes on to intents and downloads, so its case is kept.
                String urlStr = request.getUrl().toString();
                String lowerUrl = urlStr.toLowerCase();

                // Hands tel: and mailto: links to the dialer or mail app. Returning true keeps the
                // WebView from trying to load the scheme itself, and a missing handler app is
                // swallowed silently.
                if (lowerUrl.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlStr));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                if (lowerUrl.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlStr));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }

                // Intercept CSV
                if (lowerUrl.contains("export=csv") || lowerUrl.contains("endpoint=export_csv") || lowerUrl.endsWith(".csv")) {
                    downloadCsvFile(urlStr);
                    return true;
                }

                // Only the authority portal pages of the portal host may load inside the WebView
                Uri target = request.getUrl();
                boolean portalHost = "https".equalsIgnoreCase(target.getScheme()) && "portal.example".equalsIgnoreCase(target.getHost());
                for (String allowed : ALLOWED_URLS) {
                    if (portalHost && String.valueOf(target.getPath()).toLowerCase().contains(allowed)) {
                        return false; // Load within WebView layout
                    }
                }

                // Returning true cancels the navigation. Blocked links are not opened anywhere
                // else, so tapping them does nothing.
                return true; // Block all other URLs
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                applyCleanMode(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears both loading indicators, whether the load came from a swipe, a button or
                // a link.
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);

                // Save cookies persistently
                CookieManager.getInstance().flush();

                applyCleanMode(view);

                // If the portal was loaded, show the portal view and set its header
                if (url.contains("health_portal.php")) {
                    resetLoginButtons();
                    showBehoerdePortalView();

                    // Set header texts from the page title or demo parameter
                    view.evaluateJavascript("document.title", value -> {
                        String title = value != null ? value.replace("\"", "") : "";
                        if (title.contains("Eingliederungshilfe") || title.contains("Schulbegleitung") || title.contains("Jugendamt") || url.contains("demo=jugendamt")) {
                            tvPortalTitle.setText("🧒 Schulbegleitungs- & Jugendamt-Monitor");
                            tvBehoerdeAgencyName.setText("Jugendamt Demo · Eingliederungshilfe");
                        } else if (title.contains("Krankenkasse") || url.contains("demo=krankenkasse") || url.contains("demo=insurance")) {
                            tvPortalTitle.setText("🛡️ Kostenträger-Monitor");
                            tvBehoerdeAgencyName.setText("Krankenkasse AOK Demo · Versorgungsanalytik");
                        } else if (title.contains("Sozialamt") || url.contains("demo=sozialamt") || url.contains("demo=social_office")) {
                            tvPortalTitle.setText("🏛️ Sozialamt-Monitor");
                            tvBehoerdeAgencyName.setText("Sozialamt Demo · Kommunale Hilfen");
                        } else {
                            tvPortalTitle.setText("🏛️ Versorgungs-Monitor");
                            tvBehoerdeAgencyName.setText("Gesundheitsamt Demo · Frühwarnsystem");
                        }
                    });

                    // Print automatically when requested via URL
                    if (url.contains("autoprint=1")) {
                        mainHandler.postDelayed(() -> printCurrentReport(), 600);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                resetLoginButtons();
                if (!isNetworkAvailable()) {
                    Toast.makeText(MainActivity.this, "Keine Internetverbindung", Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                applyCleanMode(view);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // If location permission is already granted, the origin is allowed without being
                // remembered, so the WebView asks again next time. Otherwise the system permission
                // request starts and the page is denied for now; a grant only takes effect on the
                // page's next location request.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    callback.invoke(origin, false, false);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback_cb, FileChooserParams fileChooserParams) {
                // A chooser still waiting is first answered with null, because the WebView needs
                // every callback answered before it opens another one.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathCallback_cb;

                try {
                    // Builds the intent from the page's chooser parameters, then widens its type
                    // to any file. If building or launching fails, the stored callback is dropped
                    // and false is returned, which tells the WebView no chooser was opened.
                    Intent intent = fileChooserParams.createIntent();
                    intent.setType("*/*");
                    fileChooserLauncher.launch(intent);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });

        // Listener mappings
        btnCheckUpdateLogin.setOnClickListener(v -> checkForUpdates(true));
        btnUpdatePraxis.setOnClickListener(v -> checkForUpdates(true));
        btnPortalUpdate.setOnClickListener(v -> checkForUpdates(true));

        // The e-mail is trimmed but the password is taken as typed, so leading or trailing spaces
        // stay part of it. The first empty field stops the attempt with its own message.
        btnPraxisLogin.setOnClickListener(v -> {
            String email = etPraxisEmail.getText() != null ? etPraxisEmail.getText().toString().trim() : "";
            String pass = etPraxisPassword.getText() != null ? etPraxisPassword.getText().toString() : "";
            if (email.isEmpty()) { showLoginError(tvPraxisError, "Bitte geben Sie Ihre E-Mail-Adresse ein."); return; }
            if (pass.isEmpty()) { showLoginError(tvPraxisError, "Bitte geben Sie Ihr Passwort ein."); return; }
            performPraxisLoginStep1(email, pass);
        });

        btnDemoPraxis.setOnClickListener(v -> {
            performPraxisDemoLogin();
        });

        // Only the length after trimming is checked; whether the six characters form a valid code
        // is left to the server.
        btnPraxisVerifyTotp.setOnClickListener(v -> {
            String code = etPraxisTotp.getText() != null ? etPraxisTotp.getText().toString().trim() : "";
            if (code.length() != 6) { showLoginError(tvPraxisTotpError, "Bitte geben Sie den 6-stelligen Code ein."); return; }
            performPraxisLoginStep2(code);
        });

        // Returns to the password form without sending a request.
        btnPraxisBackToStep1.setOnClickListener(v -> {
            layoutPraxisStep2.setVisibility(View.GONE);
            layoutPraxisStep1.setVisibility(View.VISIBLE);
            hideLoginError(tvPraxisTotpError);
        });

        // Dashboard setup listeners
        switchHasCapacity.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (currentSlotCount <= 0) currentSlotCount = 1;
                tvSlotCount.setText(String.valueOf(currentSlotCount));
                layoutSlotCounter.setVisibility(View.VISIBLE);
            } else {
                layoutSlotCounter.setVisibility(View.GONE);
            }
        });

        // Counts down to 1. A tap at 1 sets 0 and unchecks the switch, whose listener then hides
        // the counter.
        btnSlotMinus.setOnClickListener(v -> {
            if (currentSlotCount > 1) {
                currentSlotCount--;
                tvSlotCount.setText(String.valueOf(currentSlotCount));
            } else {
                currentSlotCount = 0;
                tvSlotCount.setText("0");
                switchHasCapacity.setChecked(false);
            }
        });

        // With the switch off, the first tap only turns it on, showing at least 1, without
        // counting up. The count is capped at 99, so a tap at 99 changes nothing.
        btnSlotPlus.setOnClickListener(v -> {
            if (!switchHasCapacity.isChecked()) {
                switchHasCapacity.setChecked(true);
                return;
            }
            if (currentSlotCount < 99) {
                currentSlotCount++;
                tvSlotCount.setText(String.valueOf(currentSlotCount));
            }
        });

        btnSaveCapacity.setOnClickListener(v -> saveCapacity());

        btnSaveProfile.setOnClickListener(v -> saveProfile());

        // false selects the Praxis logout endpoint; the Behoerde logout button passes true.
        btnLogoutPraxis.setOnClickListener(v -> logoutUser(false));

        btnBehoerdeLogin.setOnClickListener(v -> {
            String email = etBehoerdeEmail.getText() != null ? etBehoerdeEmail.getText().toString().trim() : "";
            String pass = etBehoerdePassword.getText() != null ? etBehoerdePassword.getText().toString() : "";
            if (email.isEmpty()) { showLoginError(tvBehoerdeError, "Bitte geben Sie Ihre Dienst-E-Mail ein."); return; }
            if (pass.isEmpty()) { showLoginError(tvBehoerdeError, "Bitte geben Sie Ihr Passwort ein."); return; }
            performBehoerdeLogin(email, pass);
        });

        btnBehoerdeVerifyTotp.setOnClickListener(v -> {
            String code = etBehoerdeTotp.getText() != null ? etBehoerdeTotp.getText().toString().trim() : "";
            if (code.length() != 6) { showLoginError(tvBehoerdeTotpError, "Bitte geben Sie den 6-stelligen Behörden-Code ein."); return; }
            performBehoerdeLoginStep2(code);
        });

        btnBehoerdeBackToStep1.setOnClickListener(v -> {
            layoutBehoerdeStep2.setVisibility(View.GONE);
            layoutBehoerdeStep1.setVisibility(View.VISIBLE);
            hideLoginError(tvBehoerdeTotpError);
        });

        // Each demo button passes its role for the demo query, plus the header texts shown until
        // onPageFinished picks a header from the loaded page title.
        btnDemoGesundheitsamt.setOnClickListener(v -> launchBehoerdeDemo("gesundheitsamt", "🏛️ Versorgungs-Monitor", "Gesundheitsamt Demo · Frühwarnsystem"));
        btnDemoJugendamt.setOnClickListener(v -> launchBehoerdeDemo("jugendamt", "🧒 Schulbegleitungs- & Jugendamt-Monitor", "Jugendamt Demo · Eingliederungshilfe"));
        btnDemoKrankenkasse.setOnClickListener(v -> launchBehoerdeDemo("krankenkasse", "🛡️ Kostenträger-Monitor", "Krankenkasse AOK Demo · Versorgungsanalytik"));
        btnDemoSozialamt.setOnClickListener(v -> launchBehoerdeDemo("sozialamt", "🏛️ Sozialamt-Monitor", "Sozialamt Demo · Kommunale Hilfen"));

        // Action buttons of the authority portal
        btnPortalPrint.setOnClickListener(v -> {
            String currentUrl = webView.getUrl();
            if (currentUrl != null && currentUrl.contains("tab=5")) {
                printCurrentReport();
            } else {
                Toast.makeText(MainActivity.this, "Offizieller Versorgungsbericht (Tab 5) wird geladen...", Toast.LENGTH_SHORT).show();
                webView.loadUrl("https://portal.example/health_portal.php?app=1&tab=5&autoprint=1");
            }
        });

        // Builds the export address and carries over only the region parameter of the page
        // currently shown, re-encoded with Uri.encode. For example, a current URL with region=Nord
        // Ost gives export=csv&region=Nord%20Ost; other parameters of the current page are not
        // copied.
        btnPortalCsv.setOnClickListener(v -> {
            String currentUrl = webView.getUrl();
            String finalUrl = "https://portal.example/health_portal.php?export=csv";
            if (currentUrl != null && currentUrl.contains("region=")) {
                Uri uri = Uri.parse(currentUrl);
                String regionParam = uri.getQueryParameter("region");
                if (regionParam != null && !regionParam.isEmpty()) {
                    finalUrl += "&region=" + Uri.encode(regionParam);
                }
            }
            downloadCsvFile(finalUrl);
        });

        btnRefreshPortal.setOnClickListener(v -> webView.reload());
        btnLogoutBehoerde.setOnClickListener(v -> logoutUser(true));

        // Setup Bottom Navigation listener
        bottomNav.setOnItemSelectedListener(item -> {
            if (isSwitchingNavProgrammatically) {
                return true;
            }
            int itemId = item.getItemId();
            if (itemId == R.id.nav_praxis) {
                switchNativeTab(NAV_PRAXIS, false);
                return true;
            } else if (itemId == R.id.nav_behoerde) {
                switchNativeTab(NAV_BEHOERDE, false);
                return true;
            }
            return true;
        });

        // Restore last active navigation tab
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int savedNav = prefs.getInt(PREF_LAST_NAV, NAV_PRAXIS);
        switchNativeTab(savedNav, true);

        // Check app updates silently on startup
        mainHandler.postDelayed(() -> checkForUpdates(false), 2000);
    }

    // --- App Auto Update Engine ---

    private void checkForUpdates(boolean showResult) {
        // With showResult true, a toast starts the check and every outcome is reported; with
        // false, only an available update shows anything. The request runs on a new single-thread
        // executor, and the result is moved to the UI thread.
        if (showResult) {
            Toast.makeText(this, "Prüfe auf Updates...", Toast.LENGTH_SHORT).show();
        }

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // The current milliseconds in the query make each URL unique, so no cached copy of
                // the version file is returned.
                URL url = new URL(URL_VERSION_CHECK + "?t=" + System.currentTimeMillis());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                // Only status 200 is parsed; any other status is reported only for manual checks.
                int code = conn.getResponseCode();
                if (code == 200) {
                    String resp = readStream(conn.getInputStream());
                    JSONObject json = new JSONObject(resp);
                    // Missing JSON fields fall back to defaults. A missing versionCode becomes 1,
                    // which never triggers an update, and a missing apkUrl uses URL_APP_DOWNLOAD.
                    int latestCode = json.optInt("versionCode", 1);
                    String latestName = json.optString("versionName", "1.1.0");
                    String apkUrl = json.optString("apkUrl", URL_APP_DOWNLOAD);
                    String notes = json.optString("releaseNotes", "Neue Funktionen & Optimierungen verfügbar.");

                    runOnUiThread(() -> {
                        // The installed build is taken as code 2. A server versionCode of 3 or
                        // more opens the update dialog, while 2 or less shows the up-to-date
                        // dialog only on a manual check.
                        int currentCode = 2;
                        if (latestCode > currentCode) {
                            showUpdateAvailableDialog(latestName, notes, apkUrl);
                        } else if (showResult) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("App ist auf dem neuesten Stand")
                                    .setMessage("Sie nutzen bereits die aktuellste Version von Dorrelio (v1.1.0).")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    });
                } else if (showResult) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Update-Server antwortete mit Status " + code, Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                if (showResult) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Update-Prüfung fehlgeschlagen: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /**
     * Offers three choices: install through downloadAndInstallUpdate, open URL_APP_LANDING in a
     * browser, or dismiss. The installed version shown in the message text is fixed.
     */
    private void showUpdateAvailableDialog(String newVersion, String notes, String apkUrl) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("🚀 Update verfügbar: v" + newVersion)
                .setMessage("Eine neue Version der Dorrelio-App ist verfügbar!\n\nAktuell installiert: v1.1.0\nVerfügbare Version: v" + newVersion + "\n\nNeuerungen:\n" + notes)
                .setPositiveButton("Jetzt aktualisieren", (dialog, which) -> {
                    downloadAndInstallUpdate(apkUrl, newVersion);
                })
                .setNeutralButton("Im Browser öffnen", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_LANDING)));
                    } catch (Exception ignored) {
                        Toast.makeText(MainActivity.this, "Browser konnte nicht geöffnet werden.", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Später", null)
                .show();
    }

    /**
     * Downloads the APK through DownloadManager and starts installation when the completion
     * broadcast for this download arrives. Without a DownloadManager, or when any step throws, the
     * APK address is opened in another app instead.
     */
    private void downloadAndInstallUpdate(String apkUrl, String version) {
        try {
            Toast.makeText(this, "Update-Download (v" + version + ") gestartet...", Toast.LENGTH_LONG).show();

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                return;
            }

            Uri uri = Uri.parse(apkUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Dorrelio v" + version);
            request.setDescription("Neue Version wird heruntergeladen...");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Store in the app-specific external downloads folder
            File destFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dorrelio-update.apk");
            if (destFile.exists()) {
                destFile.delete();
            }
            request.setDestinationUri(Uri.fromFile(destFile));

            // The receiver below captures the returned id, so completion broadcasts for other
            // downloads are ignored.
            long downloadId = dm.enqueue(request);

            // Register broadcast receiver to invoke system package installer upon download completion
            if (updateDownloadReceiver != null) {
                try {
                    unregisterReceiver(updateDownloadReceiver);
                } catch (Exception ignored) {}
            }

            updateDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // DOWNLOAD_COMPLETE is broadcast for every finished download, so the id is
                    // compared first. On a match the receiver unregisters itself, clears the field
                    // and asks for installation. The download status is not read;
                    // promptInstallApk's existence check is what handles a missing file.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == downloadId) {
                        try {
                            context.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        updateDownloadReceiver = null;
                        promptInstallApk(destFile);
                    }
                }
            };

            // API 33 and later take an export flag when registering a receiver; older versions use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(updateDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

        } catch (Exception e) {
            Toast.makeText(this, "Download-Fehler. Öffne Downloadseite...", Toast.LENGTH_SHORT).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stops with a toast when the file is missing, which also covers a download that finished
     * without producing the file.
     */
    private void promptInstallApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "APK-Datei nicht gefunden.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // If the user has not allowed this app to install packages, the matching settings
            // screen opens and the method returns. The user has to start the update again after
            // granting it.
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Bitte erlauben Sie der App die Berechtigung zum Installieren von Updates.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            }

            // The authority must equal the one declared for the FileProvider, the package name
            // plus .fileprovider, and the folder must be covered by its paths; otherwise
            // getUriForFile throws and the catch below opens the browser download. The read grant
            // lets the installer open the content Uri.
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // This fallback opens URL_APP_DOWNLOAD, not the apkUrl from the version file.
            Toast.makeText(this, "Installationsfehler: " + e.getLocalizedMessage() + ". Öffne Browser-Download...", Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_DOWNLOAD)));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shows the portal layout with the chosen headers before anything loads, so the monitor frame
     * is visible while the demo login runs in the WebView. All cookies and the WebView cache are
     * cleared first, so no earlier Praxis or Behoerde session carries over into the demo. The demo
     * role and app=1 travel as query parameters of the login page.
     */
    private void launchBehoerdeDemo(String demoRole, String portalName, String agencyName) {
        progressBar.setVisibility(View.VISIBLE);
        tvPortalTitle.setText(portalName);
        tvBehoerdeAgencyName.setText(agencyName);
        showBehoerdePortalView();

        // Clear session cookies and cache before opening a demo
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        webView.clearCache(true);
        webView.loadUrl(URL_BEHOERDE_LOGIN + "?demo=" + demoRole + "&app=1");
    }

    /**
     * Posts the login form directly rather than through the WebView, so the status, Location
     * header and cookies of the login response can be read. Success is a 302, or a Location naming
     * the portal page, and loads the portal in the WebView. A page with 2FA markers switches to
     * the code form, and anything else shows the server's alert text or a default message.
     */
    private void performBehoerdeLogin(String email, String password) {
        btnBehoerdeLogin.setText("Wird geöffnet...");
        btnBehoerdeLogin.setEnabled(false);
        hideLoginError(tvBehoerdeError);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_BEHOERDE_LOGIN);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Redirects are not followed, so the 302 and the cookies of the login response
                // itself are seen here rather than those of the redirect target.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                // Both values are form-encoded; for example, the e-mail a b@c becomes a+b%40c in
                // the body.
                String postBody = "action=login&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                String locationHeader = conn.getHeaderField("Location");
                
                // The new cookies replace any from an earlier login and are also copied into the
                // CookieManager under the portal host, so both the WebView load and later native
                // requests send them.
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    activeSessionCookies = new ArrayList<>(cookies);
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://portal.example", cookie);
                    }
                    cookieManager.flush();
                }

                // Any 302 counts as success whatever its target, and so does a Location naming
                // health_portal.php with any other status.
                if (responseCode == 302 || (locationHeader != null && locationHeader.contains("health_portal.php"))) {
                    runOnUiThread(() -> {
                        resetLoginButtons();
                        progressBar.setVisibility(View.GONE);
                        webView.loadUrl(URL_BEHOERDE_PORTAL);
                        showBehoerdePortalView();
                    });
                } else {
                    // Statuses of 400 and above carry their body on the error stream. readStream
                    // returns null if it is missing, which leads to the default error message.
                    String resp = readStream(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    // Any of three markers in the response body marks the 2FA form; the password
                    // form is then hidden and the code field focused.
                    if (resp != null && (resp.contains("totp_code") || resp.contains("verify_2fa") || resp.contains("2FA Authenticator"))) {
                        runOnUiThread(() -> {
                            resetLoginButtons();
                            progressBar.setVisibility(View.GONE);
                            layoutBehoerdeStep1.setVisibility(View.GONE);
                            layoutBehoerdeStep2.setVisibility(View.VISIBLE);
                            etBehoerdeTotp.requestFocus();
                            Toast.makeText(MainActivity.this, "Passwort korrekt! Bitte 2FA Authenticator-Code eingeben.", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        String errorMsg = "Dienst-E-Mail oder Passwort nicht korrekt.";
                        if (resp != null && resp.contains("alert-danger")) {
                            // Takes the text between the first > after alert-danger and the next
                            // </div>, strips inner tags and trims. For example, <div class="alert
                            // alert-danger"><b>Account locked</b></div> yields Account locked. If
                            // no > follows, indexOf gives -1, start becomes 0 and the default
                            // message is kept; empty extracted text also keeps the default.
                            int start = resp.indexOf(">", resp.indexOf("alert-danger")) + 1;
                            int end = resp.indexOf("</div>", start);
                            if (start > 0 && end > start) {
                                String extracted = resp.substring(start, end).replaceAll("<[^>]*>", "").trim();
                                if (!extracted.isEmpty()) errorMsg = extracted;
                            }
                        }
                        final String finalErr = errorMsg;
                        runOnUiThread(() -> {
                            resetLoginButtons();
                            progressBar.setVisibility(View.GONE);
                            showLoginError(tvBehoerdeError, finalErr);
                        });
                    }
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    resetLoginButtons();
                    progressBar.setVisibility(View.GONE);
                    showLoginError(tvBehoerdeError, "Verbindungsfehler: " + e.getLocalizedMessage());
                });
            }
        });
    }

    /**
     * Sends the code with the cookies kept from the password step, so the server can match it to
     * the pending login. New cookies are added to the list rather than replacing it. On rejection
     * only the verify button is restored, and the code form stays open.
     */
    private void performBehoerdeLoginStep2(String totpCode) {
        btnBehoerdeVerifyTotp.setText("Code prüfen...");
        btnBehoerdeVerifyTotp.setEnabled(false);
        hideLoginError(tvBehoerdeTotpError);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_BEHOERDE_LOGIN);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                // Must run before getOutputStream, because request headers can no longer be set
                // once the connection is open.
                attachCookiesToConnection(conn);

                String postBody = "action=verify_2fa&totp_code=" + URLEncoder.encode(totpCode, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                String locationHeader = conn.getHeaderField("Location");
                
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    activeSessionCookies.addAll(cookies);
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://portal.example", cookie);
                    }
                    cookieManager.flush();
                }

                // Same success test as the password step. The body of a rejection is not read, so
                // a fixed message is shown.
                if (responseCode == 302 || (locationHeader != null && locationHeader.contains("health_portal.php"))) {
                    runOnUiThread(() -> {
                        resetLoginButtons();
                        progressBar.setVisibility(View.GONE);
                        webView.loadUrl(URL_BEHOERDE_PORTAL);
                        showBehoerdePortalView();
                    });
                } else {
                    runOnUiThread(() -> {
                        btnBehoerdeVerifyTotp.setText("Code bestätigen & Monitor öffnen");
                        btnBehoerdeVerifyTotp.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        showLoginError(tvBehoerdeTotpError, "Ungültiger 6-stelliger Behörden-Code.");
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnBehoerdeVerifyTotp.setText("Code bestätigen & Monitor öffnen");
                    btnBehoerdeVerifyTotp.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    showLoginError(tvBehoerdeTotpError, "Verbindungsfehler: " + e.getLocalizedMessage());
                });
            }
        });
    }

    /**
     * Injects mobile styles into the portal page, hides page chrome, routes window.print()
     * to the native print interface, keeps app=1 on tab links and blocks clicks on other links.
     */
    private void applyCleanMode(WebView view) {
        // With no WebView given there is nothing to inject into.
        if (view == null) return;

        // Hides the page header, footer, navigation, alerts and a few banners matched by their
        // inline styles. It also hides the first block of the main content unless that block is
        // the tab bar, then widens the container and restyles tabs and cards for a phone screen.
        // Every rule uses !important so it wins over the page's own styles.
        String css = "header, footer, nav, .navbar, .site-header, .site-footer, .a11y-toolbar, .emergency-alert-banner, .emergency-notice, .skip-link, #google_translate_element, .footer, .no-print, .alert, div[style*='Infoplakate'], div[style*='background: linear-gradient(135deg, #0369a1'], div[style*='linear-gradient(135deg, rgb(3, 105, 161)'], main#main-content > div:first-child:not(.health-tabs-nav) {" +
                     "    display: none !important; }" +
                     " html, body {" +
                     "    padding-top: 0 !important;" +
                     "    margin: 0 !important;" +
                     "    background: #F8FAFC !important;" +
                     "    font-family: -apple-system, Roboto, 'Segoe UI', sans-serif !important; }" +
                     " .container, main#main-content {" +
                     "    max-width: 100% !important;" +
                     "    padding: 4px 10px 24px 10px !important;" +
                     "    margin: 0 !important; }" +
                     " .health-tabs-nav {" +
                     "    display: flex !important;" +
                     "    gap: 8px !important;" +
                     "    overflow-x: auto !important;" +
                     "    -webkit-overflow-scrolling: touch !important;" +
                     "    padding: 4px 2px 10px 2px !important;" +
                     "    margin-top: 4px !important;" +
                     "    margin-bottom: 1rem !important;" +
                     "    scrollbar-width: thin !important; }" +
                     " .health-tab-btn {" +
                     "    padding: 10px 16px !important;" +
                     "    border-radius: 10px !important;" +
                     "    font-weight: 700 !important;" +
                     "    font-size: 13px !important;" +
                     "    text-decoration: none !important;" +
                     "    color: #1e293b !important;" +
                     "    background: #f1f5f9 !important;" +
                     "    border: 1.5px solid #cbd5e1 !important;" +
                     "    white-space: nowrap !important;" +
                     "    display: inline-flex !important;" +
                     "    align-items: center !important;" +
                     "    flex-shrink: 0 !important;" +
                     "    box-shadow: 0 1px 3px rgba(0,0,0,0.04) !important; }" +
                     " .health-tab-btn:hover, .health-tab-btn.active {" +
                     "    color: #ffffff !important;" +
                     "    background: #0d9488 !important;" +
                     "    border-color: #0d9488 !important;" +
                     "    box-shadow: 0 4px 10px rgba(13, 148, 136, 0.3) !important; }" +
                     " .card, .auth-card {" +
                     "    border-radius: 14px !important;" +
                     "    border: 1px solid #E2E8F0 !important;" +
                     "    box-shadow: 0 2px 8px rgba(0,0,0,0.04) !important; } ";

        // Runs as an immediately called function so its variables stay out of the page scope, and
        // JSONObject.quote turns the CSS into an escaped JavaScript string literal. The style
        // element is added once per page, found by its id, while window.print is replaced on every
        // run. Tab links without app=1 get it appended: health_portal.php?tab=3 becomes
        // health_portal.php?tab=3&app=1, and health_portal.php becomes health_portal.php?app=1.
        // The click handler, registered once per page in the capture phase, cancels taps on links
        // outside the portal page, CSV exports, tel:, mailto: and javascript:.
        String js = "(function() {" +
        "   var style = document.getElementById('tl-app-format-style');" +
        "   if (!style) {" +
        "       style = document.createElement('style');" +
        "       style.id = 'tl-app-format-style';" +
        "       style.textContent = " + JSONObject.quote(css) + ";" +
        "       var target = document.head || document.documentElement;" +
        "       if (target) { target.appendChild(style); }" +
        "   }" +
        "   window.print = function() {" +
        "       if (window.AndroidPrint && window.AndroidPrint.print) {" +
        "           window.AndroidPrint.print();" +
        "       }" +
        "   };" +
        "   var tabs = document.querySelector('.health-tabs-nav');" +
        "   if (tabs) {" +
        "       var prev = tabs.previousElementSibling;" +
        "       while (prev) {" +
        "           prev.style.display = 'none';" +
        "           prev = prev.previousElementSibling;" +
        "       }" +
        "   }" +
        "   var links = document.querySelectorAll('.health-tab-btn');" +
        "   for (var k = 0; k < links.length; k++) {" +
        "       var href = links[k].getAttribute('href');" +
        "       if (href && href.indexOf('app=1') === -1) {" +
        "           links[k].setAttribute('href', href + (href.indexOf('?') === -1 ? '?app=1' : '&app=1'));" +
        "       }" +
        "   }" +
        "   if (!window._tlClickBlocker) {" +
        "       window._tlClickBlocker = true;" +
        "       document.addEventListener('click', function(e) {" +
        "           var target = e.target.closest('a');" +
        "           if (target && target.href) {" +
        "               var h = target.href.toLowerCase();" +
        "               if (h.indexOf('health_portal.php') === -1 && h.indexOf('export=csv') === -1 && h.indexOf('export_csv') === -1 && h.indexOf('tel:') !== 0 && h.indexOf('mailto:') !== 0 && h.indexOf('javascript:') !== 0) {" +
        "                   e.preventDefault();" +
        "                   e.stopPropagation();" +
        "                   return false;" +
        "               }" +
        "           }" +
        "       }, true);" +
        "   }" +
        "})();";

        // No result is needed, so no callback is passed. The script acts on the page current at
        // this moment; each later page gets it again from the next WebView callback.
        view.evaluateJavascript(js, null);
    }

    /**
     * Gets demo session cookies from a GET on the login page with demo=1, without following the
     * redirect, and then loads the dashboard. The status and body are ignored and only an
     * exception counts as failure, so a response without cookies still moves on to the dashboard
     * request.
     */
    private void performPraxisDemoLogin() {
        btnDemoPraxis.setText("Wird geöffnet...");
        btnDemoPraxis.setEnabled(false);
        hideLoginError(tvPraxisError);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_LOGIN + "?demo=1");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                // getResponseCode sends the request and waits for the headers; the body is never
                // read.
                conn.getResponseCode();
                
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    activeSessionCookies = new ArrayList<>(cookies);
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://portal.example", cookie);
                    }
                    cookieManager.flush();
                }
                conn.disconnect();

                // Called on this background thread. fetchPraxisDashboardData posts its progress
                // update to the UI thread and starts its own executor.
                fetchPraxisDashboardData();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnDemoPraxis.setText("🩺 1-Klick Praxis-Demo testen");
                    btnDemoPraxis.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    showLoginError(tvPraxisError, "Demo-Fehler: " + e.getLocalizedMessage());
                });
            }
        });
    }

    /**
     * Same request shape as performBehoerdeLogin, but with action=step1. Success is judged by a
     * redirect toward dashboard.php and leads to the native dashboard instead of the WebView.
     */
    private void performPraxisLoginStep1(String email, String password) {
        btnPraxisLogin.setText("Wird geprüft...");
        btnPraxisLogin.setEnabled(false);
        hideLoginError(tvPraxisError);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_LOGIN);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                String postBody = "action=step1&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                String locationHeader = conn.getHeaderField("Location");
                
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    activeSessionCookies = new ArrayList<>(cookies);
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://portal.example", cookie);
                    }
                    cookieManager.flush();
                }

                if (responseCode == 302 || (locationHeader != null && locationHeader.contains("dashboard.php"))) {
                    fetchPraxisDashboardData();
                } else {
                    String resp = readStream(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    // Any of these three markers in the body marks the 2FA form, including the
                    // plain text step2 anywhere in the page.
                    if (resp != null && (resp.contains("totp_code") || resp.contains("2FA Code Eingeben") || resp.contains("step2"))) {
                        runOnUiThread(() -> {
                            resetLoginButtons();
                            progressBar.setVisibility(View.GONE);
                            layoutPraxisStep1.setVisibility(View.GONE);
                            layoutPraxisStep2.setVisibility(View.VISIBLE);
                            etPraxisTotp.requestFocus();
                            Toast.makeText(MainActivity.this, "Passwort korrekt! Bitte 2FA Code eingeben.", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        String errorMsg = "Ungültige E-Mail-Adresse oder Passwort.";
                        if (resp != null && resp.contains("alert-danger")) {
                            int start = resp.indexOf(">", resp.indexOf("alert-danger")) + 1;
                            int end = resp.indexOf("</div>", start);
                            if (start > 0 && end > start) {
                                String extracted = resp.substring(start, end).replaceAll("<[^>]*>", "").trim();
                                if (!extracted.isEmpty()) errorMsg = extracted;
                            }
                        }
                        final String finalErr = errorMsg;
                        runOnUiThread(() -> {
                            resetLoginButtons();
                            progressBar.setVisibility(View.GONE);
                            showLoginError(tvPraxisError, finalErr);
                        });
                    }
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    resetLoginButtons();
                    progressBar.setVisibility(View.GONE);
                    showLoginError(tvPraxisError, "Verbindungsfehler: " + e.getLocalizedMessage());
                });
            }
        });
    }

    /**
     * Sends the code with the cookies from step1 and adds any new ones to the list. Success loads
     * the native dashboard. A rejection shows the server's alert text when one can be cut out of
     * the page, otherwise a default message, and leaves the code form open.
     */
    private void performPraxisLoginStep2(String totpCode) {
        btnPraxisVerifyTotp.setText("Code prüfen...");
        btnPraxisVerifyTotp.setEnabled(false);
        hideLoginError(tvPraxisTotpError);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_LOGIN);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                attachCookiesToConnection(conn);

                String postBody = "action=step2&totp_code=" + URLEncoder.encode(totpCode, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                String locationHeader = conn.getHeaderField("Location");
                
                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    activeSessionCookies.addAll(cookies);
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://portal.example", cookie);
                    }
                    cookieManager.flush();
                }

                if (responseCode == 302 || (locationHeader != null && locationHeader.contains("dashboard.php"))) {
                    fetchPraxisDashboardData();
                } else {
                    String resp = readStream(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    String errorMsg = "Ungültiger 6-stelliger 2FA Code. Bitte prüfen Sie Ihre Authenticator-App.";
                    if (resp != null && resp.contains("alert-danger")) {
                        // Same alert extraction as in the password step, with the 2FA message as
                        // the default.
                        int start = resp.indexOf(">", resp.indexOf("alert-danger")) + 1;
                        int end = resp.indexOf("</div>", start);
                        if (start > 0 && end > start) {
                            String extracted = resp.substring(start, end).replaceAll("<[^>]*>", "").trim();
                            if (!extracted.isEmpty()) errorMsg = extracted;
                        }
                    }
                    final String finalErr = errorMsg;
                    runOnUiThread(() -> {
                        btnPraxisVerifyTotp.setText("Code bestätigen & Anmelden");
                        btnPraxisVerifyTotp.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        showLoginError(tvPraxisTotpError, finalErr);
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btnPraxisVerifyTotp.setText("Code bestätigen & Anmelden");
                    btnPraxisVerifyTotp.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    showLoginError(tvPraxisTotpError, "Verbindungsfehler: " + e.getLocalizedMessage());
                });
            }
        });
    }

    /**
     * Callable from any thread: the progress bar is shown through runOnUiThread, and the request
     * runs on a new executor with the current cookies. Unlike the login requests, this GET follows
     * redirects. Any status other than 200, or an exception, resets the login buttons and reports
     * the error without changing layouts.
     */
    private void fetchPraxisDashboardData() {
        runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_DASH);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");
                attachCookiesToConnection(conn);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String html = readStream(conn.getInputStream());
                    // Parsing happens on this background thread; parseAndDisplayPraxisData posts
                    // its own view changes.
                    parseAndDisplayPraxisData(html);
                } else {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        resetLoginButtons();
                        Toast.makeText(MainActivity.this, "Fehler beim Laden des Cockpits: HTTP " + responseCode, Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    resetLoginButtons();
                    Toast.makeText(MainActivity.this, "Verbindungsfehler: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Scrapes the dashboard HTML with regular expressions that look inside single tags, then posts
     * every field to the views in one UI task and shows the dashboard layout. Values not found
     * come back as empty strings or false, so a page without the expected markup still opens the
     * dashboard with defaults.
     */
    private void parseAndDisplayPraxisData(String html) {
        if (html == null) return;

        String practiceName = "Praxis-Cockpit";
        // Takes the text after the greeting up to the next tag; for example, "Willkommen, Praxis
        // Nord</h1>" gives Praxis Nord. Without a match the fixed default title stays.
        Pattern practicePattern = Pattern.compile("Willkommen,\\s*([^<]+)");
        Matcher practiceMatcher = practicePattern.matcher(html);
        if (practiceMatcher.find()) {
            practiceName = practiceMatcher.group(1).trim();
        }

        // The [^>]* keeps the match inside one tag, so checked must follow the id in that tag.
        // <input id="has-capacity-toggle" type="checkbox" checked> matches, while checked placed
        // before the id is not found.
        boolean hasCapacity = Pattern.compile("id=[\"']has-capacity-toggle[\"'][^>]*checked").matcher(html).find();

        int freeSlots = 0;
        // Reads the digits of the value attribute after the id. A number too large for int makes
        // parseInt throw, and the count stays 0.
        Pattern slotsPattern = Pattern.compile("id=[\"']free-slots-input[\"'][^>]*value=[\"'](\\d+)[\"']");
        Matcher slotsMatcher = slotsPattern.matcher(html);
        if (slotsMatcher.find()) {
            try {
                freeSlots = Integer.parseInt(slotsMatcher.group(1));
            } catch (Exception ignored) {}
        }
        // A page that reports capacity with zero slots is shown as 1 slot, matching the switch
        // listener's rule that capacity on means at least 1.
        if (hasCapacity && freeSlots <= 0) {
            freeSlots = 1;
        }

        // Cached on the activity because saveProfile has no inputs for these fields but must send
        // them back.
        cachedEmail = extractInputValue(html, "email");
        cachedFirstName = extractInputValue(html, "first_name");
        cachedLastName = extractInputValue(html, "last_name");
        cachedTitle = extractInputValue(html, "title");

        String phone = extractInputValue(html, "phone");
        String mobile = extractInputValue(html, "mobile_phone");
        String street = extractInputValue(html, "street");
        String zip = extractInputValue(html, "zip");
        String city = extractInputValue(html, "city");
        String notes = extractTextareaValue(html, "notes");

        String facilityTypeValue = extractSelectValue(html, "facility_type");
        // An empty result keeps the previously cached value: the field default at first, later
        // whatever an earlier parse found.
        if (!facilityTypeValue.isEmpty()) cachedFacilityType = facilityTypeValue;

        String intervalValue = extractSelectValue(html, "reminder_interval_days");
        if (!intervalValue.isEmpty()) {
            try { cachedReminderInterval = Integer.parseInt(intervalValue); } catch (Exception ignored) {}
        }

        boolean isAcceptsPublic = isCheckboxChecked(html, "accepts_public");
        boolean isAcceptsPrivate = isCheckboxChecked(html, "accepts_private");
        boolean isOffersOnline = isCheckboxChecked(html, "offers_online");
        boolean isOffersUrgent = isCheckboxChecked(html, "offers_urgent_triage");
        boolean isWheelchair = isCheckboxChecked(html, "is_wheelchair_accessible");

        // When a field name occurs nowhere in the page, the box defaults to checked; a field that
        // is present without checked stays unchecked.
        if (!html.contains("accepts_public")) isAcceptsPublic = true;
        if (!html.contains("accepts_private")) isAcceptsPrivate = true;

        final String finalPracticeName = practiceName;
        // Always at least 1. When the page has capacity off and the user turns it on, the counter
        // starts at 1; while capacity is off the counter is hidden anyway.
        final int finalFreeSlots = freeSlots > 0 ? freeSlots : 1;
        final boolean fAcceptsPublic = isAcceptsPublic;
        final boolean fAcceptsPrivate = isAcceptsPrivate;

        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            resetLoginButtons();

            tvPraxisDashboardName.setText(finalPracticeName);
            // setChecked fires the switch listener, which shows the old count and sets visibility.
            // The two lines after it then set the scraped count and the final visibility, so they
            // must stay after setChecked.
            switchHasCapacity.setChecked(hasCapacity);
            
            currentSlotCount = finalFreeSlots;
            tvSlotCount.setText(String.valueOf(currentSlotCount));
            layoutSlotCounter.setVisibility(hasCapacity ? View.VISIBLE : View.GONE);

            etProfilePhone.setText(phone);
            etProfileMobile.setText(mobile);
            etProfileStreet.setText(street);
            etProfileZip.setText(zip);
            etProfileCity.setText(city);
            etProfileNotes.setText(notes);
            cbAcceptsPublic.setChecked(fAcceptsPublic);
            cbAcceptsPrivate.setChecked(fAcceptsPrivate);
            switchOffersOnline.setChecked(isOffersOnline);
            switchOffersUrgent.setChecked(isOffersUrgent);
            switchWheelchair.setChecked(isWheelchair);

            showPraxisDashboardView();
        });
    }

    /**
     * Sends the switch state and the count; with the switch off the count sent is 0, whatever the
     * counter shows. Only the status is checked: 200 or 302 counts as saved, any other status
     * shows a toast, and the body is not read.
     */
    private void saveCapacity() {
        boolean hasCapacity = switchHasCapacity.isChecked();
        int slots = hasCapacity ? currentSlotCount : 0;

        btnSaveCapacity.setText("Wird aktualisiert...");
        btnSaveCapacity.setEnabled(false);
        tvCapacityFeedback.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_DASH);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                attachCookiesToConnection(conn);

                // For example, capacity on with 3 slots sends
                // action=update_capacity&has_capacity=1&free_slots=3. Capacity off sends
                // action=update_capacity&free_slots=0 and leaves out has_capacity.
                String postBody = "action=update_capacity" +
                        (hasCapacity ? "&has_capacity=1" : "") +
                        "&free_slots=" + slots;

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                conn.disconnect();
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSaveCapacity.setText("⚡ Freiplatzmeldung live aktualisieren");
                    btnSaveCapacity.setEnabled(true);

                    if (responseCode == 200 || responseCode == 302) {
                        String msg = hasCapacity ? "✓ Live aktualisiert: " + slots + " freie Behandlungsplätze verfügbar!" : "✓ Live aktualisiert: Aktuell keine freien Plätze gemeldet.";
                        tvCapacityFeedback.setText(msg);
                        tvCapacityFeedback.setVisibility(View.VISIBLE);
                        Toast.makeText(MainActivity.this, "Freiplatzmeldung live synchronisiert!", Toast.LENGTH_SHORT).show();
                        // The success text disappears after five seconds, and the next save hides
                        // it at once when it starts.
                        mainHandler.postDelayed(() -> tvCapacityFeedback.setVisibility(View.GONE), 5000);
                    } else {
                        Toast.makeText(MainActivity.this, "Fehler beim Speichern (Code " + responseCode + ")", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSaveCapacity.setText("⚡ Freiplatzmeldung live aktualisieren");
                    btnSaveCapacity.setEnabled(true);
                    Toast.makeText(MainActivity.this, "Verbindungsfehler: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Checks the required fields on the main thread before any request: first the phone, then
     * street, zip and city; the mobile number and notes may be empty. The save posts the whole
     * profile, combining the edited fields with values cached from the last dashboard parse.
     */
    private void saveProfile() {
        String phone = etProfilePhone.getText() != null ? etProfilePhone.getText().toString().trim() : "";
        String mobile = etProfileMobile.getText() != null ? etProfileMobile.getText().toString().trim() : "";
        String street = etProfileStreet.getText() != null ? etProfileStreet.getText().toString().trim() : "";
        String zip = etProfileZip.getText() != null ? etProfileZip.getText().toString().trim() : "";
        String city = etProfileCity.getText() != null ? etProfileCity.getText().toString().trim() : "";
        String notes = etProfileNotes.getText() != null ? etProfileNotes.getText().toString().trim() : "";

        // Checkbox and switch states are sent as 1 or 0.
        int acceptsPublic = cbAcceptsPublic.isChecked() ? 1 : 0;
        int acceptsPrivate = cbAcceptsPrivate.isChecked() ? 1 : 0;
        int offersOnline = switchOffersOnline.isChecked() ? 1 : 0;
        int offersUrgent = switchOffersUrgent.isChecked() ? 1 : 0;
        int isWheelchair = switchWheelchair.isChecked() ? 1 : 0;

        if (phone.isEmpty()) {
            Toast.makeText(this, "Bitte Telefonnummer der Praxis angeben.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (street.isEmpty() || zip.isEmpty() || city.isEmpty()) {
            Toast.makeText(this, "Bitte Straße, PLZ und Stadt angeben.", Toast.LENGTH_SHORT).show();
            return;
        }

        btnSaveProfile.setText("Wird gespeichert...");
        btnSaveProfile.setEnabled(false);
        tvProfileFeedback.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(URL_PRAXIS_DASH);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) DorrelioApp/1.1");

                attachCookiesToConnection(conn);

                // Empty cached e-mail and names are replaced by fixed placeholder values, so the
                // request always carries non-empty identity fields.
                String safeEmail = cachedEmail.isEmpty() ? "praxis@portal.example" : cachedEmail;
                String safeFirst = cachedFirstName.isEmpty() ? "Praxis" : cachedFirstName;
                String safeLast = cachedLastName.isEmpty() ? "Inhaber" : cachedLastName;

                String postBody = "action=update_profile" +
                        "&email=" + URLEncoder.encode(safeEmail, "UTF-8") +
                        "&first_name=" + URLEncoder.encode(safeFirst, "UTF-8") +
                        "&last_name=" + URLEncoder.encode(safeLast, "UTF-8") +
                        "&title=" + URLEncoder.encode(cachedTitle, "UTF-8") +
                        "&facility_type=" + URLEncoder.encode(cachedFacilityType, "UTF-8") +
                        "&reminder_interval_days=" + cachedReminderInterval +
                        "&phone=" + URLEncoder.encode(phone, "UTF-8") +
                        "&mobile_phone=" + URLEncoder.encode(mobile, "UTF-8") +
                        "&street=" + URLEncoder.encode(street, "UTF-8") +
                        "&zip=" + URLEncoder.encode(zip, "UTF-8") +
                        "&city=" + URLEncoder.encode(city, "UTF-8") +
                        "&notes=" + URLEncoder.encode(notes, "UTF-8") +
                        "&accepts_public=" + acceptsPublic +
                        "&accepts_private=" + acceptsPrivate +
                        "&offers_online=" + offersOnline +
                        "&offers_urgent_triage=" + offersUrgent +
                        "&is_wheelchair_accessible=" + isWheelchair;

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postBody.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                int responseCode = conn.getResponseCode();
                conn.disconnect();
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSaveProfile.setText("💾 Praxisdaten speichern");
                    btnSaveProfile.setEnabled(true);

                    // The body is not read; 200 or 302 counts as saved, and the feedback text is
                    // shown for five seconds.
                    if (responseCode == 200 || responseCode == 302) {
                        tvProfileFeedback.setVisibility(View.VISIBLE);
                        Toast.makeText(MainActivity.this, "Praxisdaten erfolgreich gespeichert!", Toast.LENGTH_SHORT).show();
                        mainHandler.postDelayed(() -> tvProfileFeedback.setVisibility(View.GONE), 5000);
                    } else {
                        Toast.makeText(MainActivity.this, "Fehler beim Speichern (Code " + responseCode + ")", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnSaveProfile.setText("💾 Praxisdaten speichern");
                    btnSaveProfile.setEnabled(true);
                    Toast.makeText(MainActivity.this, "Verbindungsfehler: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Finds a checked input by name with the attributes in either order inside one tag. For
     * example, <input type="checkbox" name="offers_online" value="1" checked> matches the first
     * pattern and <input checked name="offers_online"> the second. The name goes into the regex as
     * written, which works for these plain field names.
     */
    private boolean isCheckboxChecked(String html, String name) {
        Pattern p1 = Pattern.compile("name=[\"']" + name + "[\"'][^>]*checked");
        if (p1.matcher(html).find()) return true;
        
        Pattern p2 = Pattern.compile("checked[^>]*name=[\"']" + name + "[\"']");
        return p2.matcher(html).find();
    }

    /**
     * Reads the value attribute of the first tag with the given name, with name before or after
     * value, and unescapes it. Returns an empty string when no tag matches, which callers use as
     * the not-found value.
     */
    private String extractInputValue(String html, String name) {
        Pattern p1 = Pattern.compile("name=[\"']" + name + "[\"'][^>]*value=[\"']([^\"']*)[\"']");
        Matcher m1 = p1.matcher(html);
        if (m1.find()) return unescapeHtml(m1.group(1));

        Pattern p2 = Pattern.compile("value=[\"']([^\"']*)[\"'][^>]*name=[\"']" + name + "[\"']");
        Matcher m2 = p2.matcher(html);
        if (m2.find()) return unescapeHtml(m2.group(1));

        return "";
    }

    /**
     * DOTALL lets the content span lines, and the lazy .*? stops at the first closing tag. The
     * content is trimmed before unescaping.
     */
    private String extractTextareaValue(String html, String name) {
        Pattern p = Pattern.compile("<textarea[^>]*name=[\"']" + name + "[\"'][^>]*>(.*?)</textarea>", Pattern.DOTALL);
        Matcher m = p.matcher(html);
        if (m.find()) return unescapeHtml(m.group(1).trim());
        return "";
    }

    /**
     * Looks only inside the named select and returns the value of the first option marked selected
     * after its value attribute. The value comes back without unescaping; an empty string means no
     * such option, so the caller keeps its cached default.
     */
    private String extractSelectValue(String html, String name) {
        Pattern selectPattern = Pattern.compile("<select[^>]*name=[\"']" + name + "[\"'][^>]*>(.*?)</select>", Pattern.DOTALL);
        Matcher selectMatcher = selectPattern.matcher(html);
        if (selectMatcher.find()) {
            String inner = selectMatcher.group(1);
            Pattern optPattern = Pattern.compile("<option[^>]*value=[\"']([^\"']*)[\"'][^>]*selected");
            Matcher optMatcher = optPattern.matcher(inner);
            if (optMatcher.find()) return optMatcher.group(1);
        }
        return "";
    }

    /**
     * Decodes only these five entities; any other entity is left as it is, and null becomes an
     * empty string.
     */
    private String unescapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&amp;", "&")
                   .replace("&quot;", "\"")
                   .replace("&#039;", "'")
                   .replace("&lt;", "<")
                   .replace("&gt;", ">");
    }

    /**
     * Prefers the CookieManager string for the portal host, which is already in request form. When
     * that is empty, the raw Set-Cookie values are cut to their first pair and joined: "sid=abc;
     * Path=/; HttpOnly" and "t=1; Secure" give "sid=abc; t=1". Must be called before the
     * connection opens, because headers cannot be set afterwards.
     */
    private void attachCookiesToConnection(HttpURLConnection conn) {
        CookieManager cookieManager = CookieManager.getInstance();
        String storedCookie = cookieManager.getCookie("https://portal.example");
        if (storedCookie != null && !storedCookie.isEmpty()) {
            conn.setRequestProperty("Cookie", storedCookie);
        } else if (!activeSessionCookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String cookie : activeSessionCookies) {
                String shortCookie = cookie.split(";")[0];
                if (sb.length() > 0) sb.append("; ");
                sb.append(shortCookie);
            }
            conn.setRequestProperty("Cookie", sb.toString());
        }
    }

    /**
     * Reads a response stream as UTF-8 text; returns null on a missing stream or read error.
     */
    private String readStream(InputStream is) {
        // A missing stream gives null, which callers treat like an unreadable body. readLine drops
        // line endings and a newline is appended after each line, so CRLF text comes back with LF
        // endings and always ends with a newline.
        if (is == null) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Persists the tab and shows the matching login card. It does not change which top-level
     * layout is visible, so switching tabs while logged in only affects the login screen behind
     * it. With updateBottomNav true, the bar moves to the matching item unless that item is
     * already selected.
     */
    private void switchNativeTab(int navIndex, boolean updateBottomNav) {
        currentNav = navIndex;

        // Save selected state to persistent prefs
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putInt(PREF_LAST_NAV, navIndex).apply();

        if (navIndex == NAV_BEHOERDE) {
            cardPraxisLogin.setVisibility(View.GONE);
            cardBehoerdeLogin.setVisibility(View.VISIBLE);
        } else {
            cardBehoerdeLogin.setVisibility(View.GONE);
            cardPraxisLogin.setVisibility(View.VISIBLE);
        }

        if (updateBottomNav && bottomNav != null) {
            int menuId = navIndex == NAV_BEHOERDE ? R.id.nav_behoerde : R.id.nav_praxis;
            if (bottomNav.getSelectedItemId() != menuId) {
                // The flag is set only around this call because setSelectedItemId runs the item
                // listener before returning. Without it, the listener would call this method a
                // second time.
                isSwitchingNavProgrammatically = true;
                bottomNav.setSelectedItemId(menuId);
                isSwitchingNavProgrammatically = false;
            }
        }
    }

    /**
     * Each show method sets isInsidePortal and makes exactly one of the three top-level layouts
     * visible.
     */
    private void showPraxisDashboardView() {
        isInsidePortal = true;
        layoutLoginContainer.setVisibility(View.GONE);
        layoutPortalContainer.setVisibility(View.GONE);
        layoutPraxisDashboard.setVisibility(View.VISIBLE);
    }

    private void showBehoerdePortalView() {
        isInsidePortal = true;
        layoutLoginContainer.setVisibility(View.GONE);
        layoutPraxisDashboard.setVisibility(View.GONE);
        layoutPortalContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Also returns both login cards to their password step and resets every login button, so the
     * next login starts from a clean form.
     */
    private void showLoginView() {
        isInsidePortal = false;
        layoutPraxisDashboard.setVisibility(View.GONE);
        layoutPortalContainer.setVisibility(View.GONE);
        layoutLoginContainer.setVisibility(View.VISIBLE);
        layoutPraxisStep2.setVisibility(View.GONE);
        layoutPraxisStep1.setVisibility(View.VISIBLE);
        layoutBehoerdeStep2.setVisibility(View.GONE);
        layoutBehoerdeStep1.setVisibility(View.VISIBLE);
        resetLoginButtons();
    }

    /**
     * Sends the logout request in the background but clears local state at once, without waiting.
     * openConnection does not connect yet, so the cookie header can still be set here on the main
     * thread. The request itself is made by getResponseCode on a new executor, and its result is
     * ignored.
     */
    private void logoutUser(final boolean isBehoerde) {
        try {
            URL url = new URL(isBehoerde ? URL_HEALTH_LOGOUT : URL_LOGOUT);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Attach the session cookie before it is cleared below
            attachCookiesToConnection(conn);
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}

        // Clears all cookies, the cookie list and the WebView cache, then blanks the WebView. The
        // login layout returns showing the card of the last selected tab.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        activeSessionCookies.clear();
        if (webView != null) {
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
        showLoginView();
        Toast.makeText(this, "Erfolgreich abgemeldet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Prints whatever the WebView currently shows as A4 at 300 dpi without margins, and the
     * timestamp makes each job name unique. The adapter comes from the WebView, so this must run
     * on the UI thread, which is why the JavaScript bridge posts through runOnUiThread.
     */
    private void printCurrentReport() {
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null && webView != null) {
                String jobName = "Dorrelio_Bericht_" + System.currentTimeMillis();
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);

                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                printManager.print(jobName, adapter, attributes);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Druckfehler: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DownloadManager makes its own request outside the WebView, so the portal cookies for this
     * URL and the WebView's user agent are copied onto it. The request then carries the same
     * session and agent as the page. The file goes to the public Downloads folder under a name
     * with the current milliseconds, so repeated exports do not overwrite each other, and any
     * failure only shows a toast.
     */
    private void downloadCsvFile(String fileUrl) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(this, "Download-Manager nicht verfügbar", Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = Uri.parse(fileUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("text/csv");

            String cookie = CookieManager.getInstance().getCookie(fileUrl);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());

            String filename = "Dorrelio_Versorgungsbericht_" + System.currentTimeMillis() + ".csv";
            request.setDescription("Dorrelio Behörden-Export wird heruntergeladen...");
            request.setTitle("Versorgungsbericht.csv");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            dm.enqueue(request);
            Toast.makeText(this, "CSV-Download gestartet. Gespeichert im Download-Ordner.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Download-Fehler: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by all four login forms, each of which has its own error TextView.
     */
    private void showLoginError(TextView tv, String message) {
        tv.setText(message);
        tv.setVisibility(View.VISIBLE);
    }

    private void hideLoginError(TextView tv) {
        tv.setVisibility(View.GONE);
    }

    /**
     * Restores every login button on both cards, not just the one in use, so any finished or
     * failed attempt unlocks all of them; onPageFinished and onReceivedError also call it.
     */
    private void resetLoginButtons() {
        btnPraxisLogin.setText("Anmelden & Cockpit öffnen");
        btnPraxisLogin.setEnabled(true);
        btnDemoPraxis.setText("🩺 1-Klick Praxis-Demo testen");
        btnDemoPraxis.setEnabled(true);
        btnPraxisVerifyTotp.setText("Code bestätigen & Anmelden");
        btnPraxisVerifyTotp.setEnabled(true);
        btnBehoerdeLogin.setText("Versorgungs-Monitor öffnen");
        btnBehoerdeLogin.setEnabled(true);
        btnDemoGesundheitsamt.setText("Gesundheitsamt");
        btnDemoGesundheitsamt.setEnabled(true);
        btnDemoJugendamt.setText("Jugendamt");
        btnDemoJugendamt.setEnabled(true);
        btnDemoKrankenkasse.setText("Krankenkasse");
        btnDemoKrankenkasse.setEnabled(true);
        btnDemoSozialamt.setText("Sozialamt");
        btnDemoSozialamt.setEnabled(true);
        btnBehoerdeVerifyTotp.setText("Code bestätigen & Monitor öffnen");
        btnBehoerdeVerifyTotp.setEnabled(true);
    }

    /**
     * Static helper that takes the activity explicitly; it touches views and shows dialogs, so it
     * must be called on the main thread. The progress bar follows loading, and a non-null message
     * becomes a toast, long when verbose. showOffline opens a dialog from string resources that is
     * cancelable only when dismissable is set, and it offers a retry that reloads the WebView only
     * when showRetry is set.
     */
    static void processCallback(MainActivity activity, String message, boolean verbose, int code, String title, String body, String hint, String url, String tag, String summary, boolean showRetry, boolean showOffline, boolean enabled, boolean loading, boolean dismissable) {
        activity.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (message != null) {
            Toast.makeText(activity, message, verbose ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
        if (showOffline) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.offline_title)
                    .setMessage(R.string.offline_message)
                    .setCancelable(dismissable);
            if (showRetry) {
                builder.setPositiveButton(R.string.btn_retry, (dialog, which) -> activity.webView.reload());
            }
            builder.show();
        }
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise it
     * returns whether the active network is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNet = cm.getActiveNetworkInfo();
        return activeNet != null && activeNet.isConnected();
    }

    @Override
    public void onBackPressed() {
        if (layoutPraxisDashboard.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Tippen Sie oben auf 'Abmelden' zum Verlassen des Cockpits", Toast.LENGTH_SHORT).show();
        } else if (layoutPortalContainer.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Toast.makeText(this, "Tippen Sie oben auf 'Abmelden' zum Verlassen des Monitors", Toast.LENGTH_SHORT).show();
            }
        } else if (layoutPraxisStep2.getVisibility() == View.VISIBLE) {
            layoutPraxisStep2.setVisibility(View.GONE);
            layoutPraxisStep1.setVisibility(View.VISIBLE);
        } else if (layoutBehoerdeStep2.getVisibility() == View.VISIBLE) {
            layoutBehoerdeStep2.setVisibility(View.GONE);
            layoutBehoerdeStep1.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Writes pending cookies to storage whenever the activity leaves the foreground, so the
        // session is kept if the process is then stopped.
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Unregisters a pending update receiver so it cannot fire into a destroyed activity; the
        // download itself continues in DownloadManager, but no install prompt follows. The WebView
        // is destroyed before super.onDestroy.
        if (updateDownloadReceiver != null) {
            try {
                unregisterReceiver(updateDownloadReceiver);
            } catch (Exception ignored) {}
            updateDownloadReceiver = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
