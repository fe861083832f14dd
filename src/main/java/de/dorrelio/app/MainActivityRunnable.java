/*
 * Holds a MainActivity reference plus fourteen callback values so the call to processCallback can
 * be packaged as a Runnable and executed later by whatever receives it.
 */
package de.dorrelio.app;

// Forwards the captured arguments to MainActivity.processCallback when run
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean verbose;
    public final int code;
    public final String title;
    public final String body;
    public final String hint;
    public final String url;
    public final String tag;
    public final String summary;
    public final boolean showRetry;
    public final boolean showOffline;
    public final boolean enabled;
    public final boolean loading;
    public final boolean dismissable;

    /**
     * Each argument is stored as given, nulls included, and run passes them on in this same order;
     * because many share a type, swapping two at a call site, say showRetry and showOffline,
     * compiles but delivers the wrong flag.
     */
    public MainActivityRunnable(MainActivity activity, String message, boolean verbose, int code, String title, String body, String hint, String url, String tag, String summary, boolean showRetry, boolean showOffline, boolean enabled, boolean loading, boolean dismissable) {
        this.activity = activity;
        this.message = message;
        this.verbose = verbose;
        this.code = code;
        this.title = title;
        this.body = body;
        this.hint = hint;
        this.url = url;
        this.tag = tag;
        this.summary = summary;
        this.showRetry = showRetry;
        this.showOffline = showOffline;
        this.enabled = enabled;
        this.loading = loading;
        this.dismissable = dismissable;
    }

    @Override
    public final void run() {
        // The activity is passed explicitly to this static call, so the reference captured at
        // construction is used whenever run executes.
        MainActivity.processCallback(activity, message, verbose, code, title, body, hint, url, tag, summary, showRetry, showOffline, enabled, loading, dismissable);
    }
}
