/*
 * Shared fixture for the activity tests: starts the local servers once per class, builds
 * MainActivity and finds its WebView and bridge, and plays the page script's side of the bridge.
 * The token is always parsed from the current page, so login() and open() keep page up to date for
 * later bridge calls. waitFor is the one way the tests wait for work posted back from other
 * threads.
 */
package net.alsazo.manager;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;
import standin.WebViewPart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in servers, MainActivity started as the launcher starts it, and the page script's part in the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class Portal {
    /**
     * Set by launch(); login() and open() replace page with the newest HTML.
     */
    MainActivity activity; WebView web; ManagerNetwork bridge; String page;

    @BeforeClass public static void servers() throws Exception { StandIn.start(); }

    /** Starts MainActivity, loads the login page it asks for, and waits for the update check's offer. */
    MainActivity launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = WebViewPart.find(activity.getWindow().getDecorView());
        bridge = (ManagerNetwork) shadowOf(web).getJavascriptInterface("ManagerNative");
        page = WebViewPart.load(web);
        // The update check's dialog arrives asynchronously; waiting for it keeps it from landing
        // in the middle of a test's own dialog checks.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, give
        // background threads time to post back; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    /** The token the injected script carries. */
    String token() { Matcher m = Pattern.compile("const T='([^']+)'").matcher(page); assertTrue(m.find()); return m.group(1); }

    /** As the script does: sends through request() and returns what reaches window.__managerReply. */
    JSONObject bridgeRequest(int id, String url, String method, String body, String headers) throws Exception {
        bridge.request(token(), id, url, method, Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), 0), headers);
        String prefix = "window.__managerReply(" + id + ",";
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(prefix));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The reply is the text after the prefix up to the final character, the closing
        // parenthesis: "window.__managerReply(1,{...})" yields "{...}". This relies on the reply
        // being the last evaluated script.
        return new JSONObject(js.substring(js.indexOf(prefix) + prefix.length(), js.length() - 1));
    }

    /** Posts the login form as the script does, then opens the page it ended on. */
    String login(String user) throws Exception {
        JSONObject reply = bridgeRequest(1, MainActivity.LOGIN, "POST", "username=" + user + "&password=gizli",
            "{\"Content-Type\":\"application/x-www-form-urlencoded\"}");
        // Navigates to the URL the request ended on, after any redirects.
        bridge.navigate(token(), reply.getString("url"));
        return page = WebViewPart.load(web);
    }

    /**
     * Returns the HTML of the load that navigate starts.
     */
    String open(String url) throws Exception { activity.navigate(url); return page = WebViewPart.load(web); }

    <T extends View> T view(String text) { return find(activity.getWindow().getDecorView(), text); }
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, String text) {
        // Depth-first with an exact text match; the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The latest dialog shown, even if it has already been dismissed.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void press(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }
}
