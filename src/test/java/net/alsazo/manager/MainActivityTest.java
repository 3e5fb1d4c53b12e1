/*
 * Drives MainActivity under Robolectric through the Portal base. Most tests call launch(), then
 * work the WebView's client, chrome client and download listener, or the ManagerNative bridge,
 * directly, and check what was loaded, started, shown in a dialog or written. login() posts
 * through the bridge, so later portal pages carry the session cookie held in CookieManager. Many
 * checks read only the latest dialog or the next started intent, so the order of calls within a
 * test matters.
 */
package net.alsazo.manager;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.WebViewPart;

import static net.alsazo.manager.MainActivity.LOGIN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.WebViewPart.request;

public class MainActivityTest extends Portal {
    private static final String PORTAL = "https://portal.example";

    private String loaded() { return shadowOf(web).getLastLoadedUrl(); }
    /**
     * getNextStartedActivity consumes the intent it returns, so a later call yields the following
     * one or null; the null check in the external-links test relies on this.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }
    /**
     * Reads the latest AlertDialog; String.valueOf turns a missing title into the text "null"
     * instead of throwing.
     */
    private String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    /**
     * Opens the "•••" overflow, clicks the item at that index in the list dialog, and idles the
     * main looper so the posted action has run before the caller asserts. Indexes used here: 5
     * reports, 7 updates, 8 reload, 9 browser, 10 logout.
     */
    private void menu(int item) { view("•••").performClick(); shadowOf(dialog()).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void startShowsTheScreenAndTheLoginPageWithTheBridgeScript() throws Exception {
        launch();
        assertEquals("AlsaZo Yönetim", activity.getString(R.string.app_name));
        assertEquals(R.style.AppTheme, activity.getApplicationInfo().theme);
        assertEquals(activity.getColor(R.color.brand), activity.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary}).getColor(0, 0));
        assertEquals(LOGIN, loaded());
        assertNotNull(view("AlsaZo Yönetim"));
        assertNotNull(view("Güvenli yönetici girişi"));
        assertNotNull(view("Telsiz · Pilot"));
        // The tab bar (parent of "Ekip") and the error panel (parent of "Tekrar dene") both start
        // hidden on the login page.
        assertEquals(View.GONE, ((View) view("Ekip").getParent()).getVisibility());
        assertEquals(View.GONE, ((View) view("Tekrar dene").getParent()).getVisibility());
        assertTrue(page.contains("<head><script>") && page.contains("<form method=\"post\""));
        // The placeholder must be replaced in the served page, and the token read from the script
        // must be exactly 72 characters.
        assertFalse(page.contains("__MANAGER_TOKEN__"));
        assertEquals(72, token().length());
    }

    @Test public void portalPagesGoThroughNativeNetworkingWithSharedCookies() throws Exception {
        launch();
        login("ayse");
        assertEquals(PORTAL + "/moderator/dashboard", loaded());
        assertTrue(page.contains("<script>") && page.contains("Hoş geldiniz, ayse"));
        // The session cookie set by the bridge's native request shows up in CookieManager for the
        // portal origin, which is what lets the WebView and native fetches share one session.
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("sid="));
        // The logout redirect ends the main frame with 204 and opens where it led.
        open(PORTAL + "/logout");
        assertEquals(LOGIN, loaded());
        assertTrue(page.contains("<form"));
        // A null from intercept means the bridge does not serve a main-frame request for a host
        // outside the portal.
        assertNull(bridge.intercept(request("https://example.org/", true)));
    }

    @Test public void moderatorPagesShowTheTabsAndATabOpensItsPage() throws Exception {
        launch();
        login("ayse");
        // After login the tab bar is shown, which it was not on the login page.
        assertEquals(View.VISIBLE, ((View) view("Ekip").getParent()).getVisibility());
        assertNotNull(view("Çiftlik yönetim alanı"));
        view("Tarlalar").performClick();
        assertEquals(PORTAL + "/moderator/lands", loaded());
        assertTrue(WebViewPart.load(web).contains("<h1>Tarlalar</h1>"));
    }

    @Test public void menuOpensSectionsSettingsReloadBrowserAndAsksBeforeLogout() throws Exception {
        launch();
        menu(5);
        assertEquals(PORTAL + "/moderator/reports", loaded());
        menu(7);
        assertEquals("AlsaZo Yönetim güncellemeleri", title());
        // Calls onPageStarted directly to make /moderator/team the current page, since no real
        // navigation happens here; reload (8) and open-in-browser (9) then act on that address.
        shadowOf(web).getWebViewClient().onPageStarted(web, PORTAL + "/moderator/team", null);
        menu(8);
        assertEquals(PORTAL + "/moderator/team", loaded());
        menu(9);
        assertEquals(Uri.parse(PORTAL + "/moderator/team"), started().getData());
        menu(10);
        assertEquals("Oturum kapatılsın mı?", title());
        // The logout item only asks; nothing loads until the positive button is pressed.
        assertEquals(PORTAL + "/moderator/team", loaded());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(PORTAL + "/logout", loaded());
    }

    @Test public void errorPanelShowsFailuresAndRetriesOrOpensTheBrowser() throws Exception {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        ViewGroup panel = (ViewGroup) view("Tekrar dene").getParent();
        // The message text is the panel's third child, index 2.
        TextView text = (TextView) panel.getChildAt(2);
        // A 503 on the main frame shows the panel, and its text starts with the same sentence
        // UpdateCheckTransport.httpMessage builds.
        client.onReceivedHttpError(web, request(LOGIN, true), new WebResourceResponse("text/html", "UTF-8", 503, "Error", Map.of(), null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(text.getText().toString().startsWith(UpdateCheckTransport.httpMessage(503)));
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onPageStarted(web, PORTAL + "/moderator/team", null);
        client.onReceivedError(web, request(PORTAL + "/app.css", false), error);
        // After onPageStarted the panel is hidden, and an error on a subresource (isForMainFrame
        // false) does not bring it back; only the main-frame error on the next line does.
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(web, request(PORTAL + "/moderator/team", true), error);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(text.getText().toString().contains("Hata kodu: -2"));
        boolean[] cancelled = {false};
        // The SslError passed is null; the handler must still be cancelled and the panel text
        // replaced.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertTrue(text.getText().toString().startsWith("Sunucunun güvenli bağlantısı doğrulanamadı."));
        view("Tekrar dene").performClick();
        // Retry reloads the page recorded by onPageStarted, not LOGIN.
        assertEquals(PORTAL + "/moderator/team", loaded());
        view("Tarayıcıda aç").performClick();
        assertEquals(Uri.parse(PORTAL + "/moderator/team"), started().getData());
    }

    @Test public void externalLinksGoToOtherAppsAndOtherSchemesAreRefused() throws Exception {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the portal page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PORTAL + "/moderator/team", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://wa.me/905551112233", true)));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://wa.me/905551112233", intent.getDataString());
        // A non-http scheme is consumed as well, but it only raises the dialog; no intent is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("ftp://files.example/a.txt", true)));
        assertEquals("Bağlantı açılamadı", title());
        assertNull(started());
    }

    @Test public void uploadHandsPickedContentUrisBackToThePage() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", ".pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(71, picker.requestCode);
        // Request code 71 is the upload chooser's.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"image/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        ClipData clip = ClipData.newRawUri("", photo);
        clip.addItem(new ClipData.Item(UpdateFileProvider.uri(activity)));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.pdf")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        // A cancelled pick still answers the callback, with null, so each chooser call gets
        // exactly one answer.
        assertNull(answers.get(1));
    }

    @Test public void aPdfAnswerOpensTheSavePickerAndItsBytesLandInTheChosenFile() throws Exception {
        launch();
        login("ayse");
        assertTrue(open(PORTAL + "/moderator/reports").contains("/moderator/reports/ozet.pdf"));
        open(PORTAL + "/moderator/reports/ozet.pdf");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 72 is the save picker's, distinct from the upload chooser's 71.
        assertEquals(72, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("AgriPortal-dosya.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A second offer while the save picker is still open is refused with a dialog instead of
        // starting another picker.
        activity.offerFile(new byte[]{1}, "text/csv", "liste.csv");
        assertEquals("Dosya kaydı açık", title());
        File target = new File(activity.getCacheDir(), "rapor.pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The bytes are written after the result arrives and the test waits for the confirmation
        // dialog, so the check below reads a finished file.
        waitFor(() -> "Dosya kaydedildi".equals(title()));
        // ISO_8859_1 maps each byte to one char, so the binary PDF can be searched as text.
        String saved = new String(Files.readAllBytes(target.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved.startsWith("%PDF") && saved.contains("ayse"));
        // 16 * 1024 * 1024 + 1 = 16,777,217 bytes, one past 16 MiB, is refused before any picker
        // opens.
        activity.offerFile(new byte[16 * 1024 * 1024 + 1], "application/pdf", "buyuk.pdf");
        assertEquals("Dosya büyük", title());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void downloadsOfOwnFilesAreFetchedByThePageAndOthersGoOut() throws Exception {
        launch();
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        downloads.onDownloadStart(PORTAL + "/moderator/reports/ozet.pdf", "UA", "attachment; filename=\"ozet.pdf\"", "application/pdf", 600);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // A portal download becomes a page-side fetch; the URL is written as a JSON string, so
        // each slash appears escaped as \/.
        assertTrue(js.startsWith("fetch(\"https:\\/\\/portal.example\\/moderator\\/reports\\/ozet.pdf\")"));
        // The download name comes from the Content-Disposition filename.
        assertTrue(js.contains("a.download=\"ozet.pdf\""));
        downloads.onDownloadStart("https://example.org/harita.kml", "UA", null, "application/vnd.google-earth.kml+xml", 10);
        assertEquals("https://example.org/harita.kml", started().getDataString());
    }

    @Test public void bridgeAnswersOnlyTheTokenAndOnlyWhileAPortalPageIsActive() throws Exception {
        // Repeats launch() step by step but stops before the page is started, so the bridge can be
        // tried while no portal page is active.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = WebViewPart.find(activity.getWindow().getDecorView());
        bridge = (ManagerNetwork) shadowOf(web).getJavascriptInterface("ManagerNative");
        waitFor(() -> dialog() != null);
        // Served but not yet started: no portal page is active.
        page = new String(bridge.intercept(request(LOGIN, true)).getData().readAllBytes(), StandardCharsets.UTF_8);
        bridge.message(token(), "erken");
        shadowOf(web).getWebViewClient().onPageStarted(web, LOGIN, null);
        bridge.message("yanlış", "sahte");
        bridge.external("yanlış", "tel:112");
        // The latest dialog is still the update offer, which shows that the early message and the
        // two wrong-token calls raised no dialog.
        assertEquals("Yeni sürüm bulundu", title());
        assertNull(started());
        bridge.message(token(), "Kaydedildi");
        assertEquals("AgriPortal Yönetim", title());
        assertEquals("Kaydedildi", message(dialog()));
        bridge.external(token(), "tel:+905551112233");
        assertEquals("tel:+905551112233", started().getDataString());
        // render must reinject the script, with the current token, into the given HTML and load it
        // against the given base URL.
        bridge.render(token(), "<html><head><title>Hata</title></head><body>Şifre gerekli</body></html>", LOGIN);
        ShadowWebView.LoadDataWithBaseURL rendered = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(LOGIN, rendered.baseUrl);
        assertTrue(rendered.data.startsWith("<html><head><script>") && rendered.data.contains(token()));
        // The file content travels as Base64 text; the save picker opens with the MIME type given
        // by the page.
        bridge.save(token(), "liste.csv", "text/csv", Base64.encodeToString("a;b".getBytes(StandardCharsets.UTF_8), 0));
        assertEquals("text/csv", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test public void pageDialogsShowOnlyForPortalPagesAndGeolocationIsDenied() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] done = {false};
        JsResult alert = new JsResult(r -> done[0] = true);
        assertTrue(chrome.onJsAlert(web, LOGIN, "Kayıt tamam", alert));
        assertEquals("Kayıt tamam", message(dialog()));
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(done[0] && alert.getResult());
        JsResult confirm = new JsResult(r -> {});
        // A confirm from a non-portal origin is cancelled without a dialog, so the latest dialog
        // is still the alert.
        assertTrue(chrome.onJsConfirm(web, "https://example.org/", "Silinsin mi?", confirm));
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals("Kayıt tamam", message(dialog()));
        boolean[] allowed = {true};
        // The callback records the allow flag it gets; it starts as true so a denial is visible.
        chrome.onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    /** The device's print service: records what was handed to it. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * Static, so it outlives a single test; the test below clears it before checking.
         */
        static String job;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) { job = name; return null; }
    }

    @Test @Config(shadows = PrintShadow.class)
    public void bridgePrintPrintsTheCurrentPage() throws Exception {
        launch();
        PrintShadow.job = null;
        bridge.print("yanlış");
        // A call with the wrong token must not reach the print service.
        assertNull(PrintShadow.job);
        bridge.print(token());
        assertEquals("AlsaZo raporu", PrintShadow.job);
    }

    @Test public void backClosesAPageDialogThenGoesBackThenLeavesOnASecondPress() throws Exception {
        launch();
        ShadowWebView shadow = shadowOf(web);
        activity.onBackPressed();
        // Back first asks the page through JavaScript whether a dialog[open] exists; the
        // callback's answer decides what happens next.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("dialog[open]"));
        shadow.setCanGoBack(true);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // "true" means the page closed its own dialog, so history is left alone.
        assertEquals(0, shadow.getGoBackInvocations());
        activity.onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // With no history, the first press only shows the toast.
        assertEquals("Uygulamadan çıkmak için tekrar geri tuşuna basın", ShadowToast.getTextOfLatestToast());
        // Advancing 2100 ms lets the first press expire, so the next press counts as a new first
        // press and does not leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // This press comes within the window of the one before it, so the task moves to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
