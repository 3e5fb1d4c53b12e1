/*
 * Hosts the farm management portal in a WebView and builds the whole native screen in code. The
 * screen stacks a title bar with a menu, an update notice strip, a progress bar, the WebView under
 * an error panel, a bottom tab row and a footer button. Every in-app load is gated by
 * ManagerPolicy.page, and rejected targets go to external(), which only hands a few schemes to
 * other apps. The WebView callbacks share the fields current, failed and required, which decide
 * what the error panel shows. Package-private methods let other classes in the package drive the
 * screen, and onActivityResult finishes the upload (request 71) and save (request 72) flows
 * started here.
 */
package net.alsazo.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Start page, and the value current falls back to when a started page is not accepted by
     * ManagerPolicy.page.
     */
    static final String LOGIN = "https://portal.example/yonetici/login";

    /**
     * Posts file-save results back to the UI thread and times the back-press reset; its callbacks
     * are cleared in onDestroy.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so saves run one at a time off the UI thread; it is shut down in onDestroy.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private LinearLayout screen, bar, notice, error, bottom;
    private WebView web;
    private ManagerNetwork network;
    private UpdateManager updater;
    private Button retry;
    private TextView subtitle, noticeText, errorText;
    private ProgressBar progress;
    /**
     * Pending file chooser callback. It is answered once, with null when it is replaced, fails to
     * launch or the activity is destroyed, and then cleared.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * failed is set by nativePageFailure and cleared on page start; required keeps the error panel
     * up across page events; closed is set first in onDestroy to suppress late dialogs.
     */
    private boolean failed, required, exitArmed, closed;
    /**
     * Last URL loaded or started; retry, reload, open-in-browser and the file chooser gate all
     * read it.
     */
    private String current = LOGIN;
    /**
     * Bytes held between offerFile's save picker and result 72; while non-null, a second offer is
     * refused.
     */
    private byte[] saving;
    int green = 0xFF173F37, paper = 0xFFF7F7F0;

    /**
     * Rounds to the nearest pixel: 3 at density 2.75 gives 8.25 + 0.5 = 8.75, truncated to 8.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }
    private TextView text(String value, int size, int color) {
        TextView v = new TextView(this);
        v.setText(value); v.setTextSize(size); v.setTextColor(color); return v;
    }
    /**
     * Shared button style with a 48dp minimum touch height; the click simply runs the given
     * action.
     */
    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false); b.setTextSize(12);
        b.setTextColor(green); b.setMinHeight(dp(48)); b.setPadding(dp(8), 0, dp(8), 0);
        b.setBackground(bg(0xFFEDF0E4, 8)); b.setOnClickListener(x -> action.run()); return b;
    }

    @Override @SuppressLint({"SetJavaScriptEnabled", "RequiresApi"})
    public void onCreate(Bundle state) { super.onCreate(state);
        setTitle("AlsaZo Yönetim");
        setTaskDescription(new ActivityManager.TaskDescription("AlsaZo Yönetim"));
        getWindow().setStatusBarColor(green);
        getWindow().setNavigationBarColor(green);
        // Zero clears every system UI visibility flag, so no light-bar flag survives on the green
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(0);

        screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(green);
        // Pads the root by the system window insets and consumes them, so the bar and footer never
        // sit under the status or navigation bar.
        screen.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i.consumeSystemWindowInsets(); });

        bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(6), dp(12), dp(6)); bar.setBackgroundColor(green);
        TextView mark = text("F↗", 20, 0xFFDDEAAC); mark.setTypeface(null, Typeface.BOLD);
        mark.setPadding(dp(5), 0, dp(12), 0); bar.addView(mark);
        LinearLayout title = new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL);
        TextView heading = text("AlsaZo Yönetim", 17, Color.WHITE); heading.setTypeface(null, Typeface.BOLD);
        title.addView(heading); subtitle = text("Çiftliğinizin çalışma alanı", 10, 0xFFC1D3C2);
        // Zero width with weight 1 lets the title take whatever space is left between the mark and
        // the menu button.
        title.addView(subtitle); bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button menu = button("•••", this::menu);
        menu.setContentDescription("Uygulama menüsü");
        bar.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(bar);

        notice = new LinearLayout(this); notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setPadding(dp(12), dp(7), dp(8), dp(7)); notice.setBackgroundColor(0xFFE7EDDB);
        noticeText = text("", 11, green); notice.addView(noticeText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Close only hides the strip; showUpdateNotice makes it visible again.
        notice.addView(button("Kapat", () -> notice.setVisibility(View.GONE)), new LinearLayout.LayoutParams(dp(68), dp(48)));
        notice.setVisibility(View.GONE); screen.addView(notice);

        // Horizontal style is needed for determinate progress; max 100 matches the 0–100 values
        // from onProgressChanged.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); screen.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        // The FrameLayout stacks the error panel over the WebView; both fill it, so showing the
        // error covers the page without unloading it.
        FrameLayout center = new FrameLayout(this); center.setBackgroundColor(paper);
        web = new WebView(this); center.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER); error.setPadding(dp(28), dp(25), dp(28), dp(25));
        error.setBackgroundColor(paper);
        error.addView(text("↗", 48, green));
        TextView errorTitle = text("Bağlantıyı kontrol edelim.", 23, green); errorTitle.setTypeface(null, Typeface.BOLD); errorTitle.setGravity(Gravity.CENTER); error.addView(errorTitle);
        errorText = text("", 14, 0xFF65756D); errorText.setGravity(Gravity.CENTER); errorText.setPadding(0, dp(18), 0, dp(24)); error.addView(errorText);
        // While an update is required and no load failed, this opens the updater settings instead
        // of reloading current.
        retry = button("Tekrar dene", () -> { if (required && !failed) updater.openSettings(); else navigate(current); });
        error.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        Button external = button("Tarayıcıda aç", () -> external(Uri.parse(current)));
        LinearLayout.LayoutParams externalLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); externalLayout.topMargin = dp(12); error.addView(external, externalLayout);
        center.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); error.setVisibility(View.GONE);
        // Height 0 with weight 1 gives the center all vertical space the other rows leave.
        screen.addView(center, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        bottom = new LinearLayout(this); bottom.setPadding(dp(7), dp(7), dp(7), dp(7));
        bottom.setBackgroundColor(paper);
        String[] names = {"Genel durum", "Tarlalar", "İşler", "Ekip"};
        // Paths pair with names by index; each tab goes through navigate, so the policy check
        // still applies.
        String[] paths = {"/moderator/dashboard", "/moderator/lands", "/moderator/hr/pending-jobs", "/moderator/team"};
        for (int i = 0; i < names.length; i++) { final String path = paths[i];
            Button b = button(names[i], () -> navigate("https://portal.example" + path));
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, dp(48), 1); l.setMargins(dp(3), 0, dp(3), 0);
            bottom.addView(b, l); }
        // Hidden until updateNavigation sees a moderator path.
        bottom.setVisibility(View.GONE); screen.addView(bottom);
        Button footer = button("Telsiz · Pilot", () -> startActivity(new Intent(this, RadioActivity.class)));
        screen.addView(footer);
        setContentView(screen);

        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // No file or content URLs, never mixed content, and no script-opened windows.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(s.getUserAgentString() + " AlsaZo-Manager/1.0");
        s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        web.setBackgroundColor(paper);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are first-party only; they are flushed on page finish and on pause so the
        // session persists.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // A constructor IOException becomes unchecked and aborts onCreate.
        try { network = new ManagerNetwork(this, web); }
        catch (IOException e) { throw new IllegalStateException(e); }
        // Exposes network to page scripts as ManagerNative; it is removed in onDestroy before the
        // WebView is destroyed.
        web.addJavascriptInterface(network, "ManagerNative");
        web.setWebViewClient(new WebViewClient() {
            // Every request is offered to network.intercept; a null response lets the WebView load
            // the request itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return network.intercept(request); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes and accepted pages stay in the WebView (false); other main-frame links
                // go to external and the load is cancelled (true).
                if (!request.isForMainFrame() || ManagerPolicy.page(request.getUrl().toString())) return false;
                external(request.getUrl()); return true; }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A rejected URL is recorded as LOGIN, so retry and open-in-browser never reuse
                // it. failed resets so each load starts clean, and a required update keeps its
                // panel.
                current = ManagerPolicy.page(url) ? url : LOGIN; network.started(current); failed = false;
                progress.setVisibility(View.VISIBLE); if (!required) error.setVisibility(View.GONE);
                updateNavigation(url); }
            @Override public void onPageFinished(WebView view, String url) {
                CookieManager.getInstance().flush(); progress.setVisibility(View.GONE);
                // The panel is hidden only if this load reported no failure and no update is
                // required.
                if (!failed && !required) error.setVisibility(View.GONE); updateNavigation(url); }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame errors show the panel; failed subresources are ignored.
                if (r.isForMainFrame()) nativePageFailure("Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edin.\nHata kodu: " + e.getErrorCode()); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
                // Only 5xx main-frame responses show the panel; 4xx pages are displayed as served.
                if (r.isForMainFrame() && e.getStatusCode() >= 500) nativePageFailure(UpdateCheckTransport.httpMessage(e.getStatusCode())); }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // cancel refuses the certificate, so the load never proceeds.
                h.cancel(); nativePageFailure("Sunucunun güvenli bağlantısı doğrulanamadı. Telefon tarihini ve internet bağlantısını kontrol edin."); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int value) { progress.setProgress(value); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Geolocation is always denied and the denial is not retained.
                cb.invoke(origin, false, false); }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returns false, refusing the chooser, unless current is an accepted page.
                if (!ManagerPolicy.page(current)) return false;
                // An earlier pending callback is answered with null before being replaced, so none
                // is left waiting.
                if (upload != null) upload.onReceiveValue(null); upload = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] types = params.getAcceptTypes();
                if (types != null && types.length > 0 && !types[0].isEmpty()) {
                    List<String> values = new ArrayList<>();
                    for (String type : types) if (type.contains("/")) values.add(type);
                    if (!values.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, values.toArray(new String[0])); }
                // Multiple selection only in MODE_OPEN_MULTIPLE; the result arrives in
                // onActivityResult as request 71.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try { startActivityForResult(intent, 71); }
                catch (ActivityNotFoundException e) { upload.onReceiveValue(null); upload = null;
                    message("Dosya seçilemedi", "Telefonunuzda dosya seçici bulunamadı."); }
                // Returning true means this code owns the callback and answers it later.
                return true; }
            @Override public boolean onJsAlert(WebView view, String url, String value, JsResult result) {
                // Dialogs from unaccepted URLs are cancelled without being shown.
                if (!ManagerPolicy.page(url)) { result.cancel(); return true; }
                new AlertDialog.Builder(MainActivity.this).setTitle("AlsaZo Yönetim").setMessage(value)
                        .setPositiveButton("Tamam", (d, p) -> result.confirm()).setOnCancelListener(x -> result.cancel()).show();
                return true; }
            @Override public boolean onJsConfirm(WebView view, String url, String value, JsResult result) {
                if (!ManagerPolicy.page(url)) { result.cancel(); return true; }
                new AlertDialog.Builder(MainActivity.this).setTitle("İşlemi onaylayın").setMessage(value)
                        .setPositiveButton("Onayla", (d, p) -> result.confirm())
                        .setNegativeButton("Vazgeç", (d, p) -> result.cancel()).setOnCancelListener(x -> result.cancel()).show();
                return true; }
        });
        // In-app downloads are fetched by the page itself so the session cookies apply.
        web.setDownloadListener((url, agent, disposition, mime, size) -> {
            // JSONObject.quote makes the URL and the guessed file name safe JS string literals.
            // The page fetches the file into a blob and clicks a temporary object URL, which is
            // revoked after 10 seconds; failures are swallowed.
            if (ManagerPolicy.page(url)) web.evaluateJavascript("fetch(" + org.json.JSONObject.quote(url)
                    + ").then(async r=>{if(!r.ok)throw Error('Dosya indirilemedi');let b=await r.blob(),u=URL.createObjectURL(b),a=document.createElement('a');a.href=u;a.download="
                    + org.json.JSONObject.quote(URLUtil.guessFileName(url, disposition, mime)) + ";a.click();setTimeout(()=>URL.revokeObjectURL(u),10000)}).catch(()=>{})", null);
            else external(Uri.parse(url)); });
        updater = new UpdateManager(this);
        // The first load also goes through navigate's policy check.
        navigate(LOGIN); }

    private void updateNavigation(String url) {
        // A path like /moderator/team shows the tabs; the login path hides them and switches the
        // subtitle.
        boolean moderator = ManagerPolicy.page(url) && Uri.parse(url).getPath().startsWith("/moderator/");
        bottom.setVisibility(moderator ? View.VISIBLE : View.GONE);
        subtitle.setText(moderator ? "Çiftlik yönetim alanı" : "Güvenli yönetici girişi");
    }
    void navigate(String url) {
        // Rejected URLs are ignored silently and current stays unchanged.
        if (!ManagerPolicy.page(url)) return; current = url; web.loadUrl(url); }
    void renderHtml(String url, String html) {
        // Uses url as both base and history URL, so relative links and back navigation use that
        // address. It skips the policy check, but network.started is told just as in
        // onPageStarted.
        current = url; network.started(url); web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        updateNavigation(url); }
    void nativePageFailure(String description) {
        // Appends an app name and version line; the retry label is reset because setUpdateRequired
        // may have changed it.
        failed = true; errorText.setText(description + "\n\nAlsaZo Yönetim 1.0");
        retry.setText("Tekrar dene"); progress.setVisibility(View.GONE); error.setVisibility(View.VISIBLE); }
    void clearUpdateNotice() { notice.setVisibility(View.GONE); }
    void showUpdateNotice(String value) { noticeText.setText(value); notice.setVisibility(View.VISIBLE); }
    void setUpdateRequired(boolean value) {
        // true overwrites the error text and shows the panel; false hides it only when no load
        // failure is pending, leaving a failure message visible.
        required = value; if (value) { errorText.setText("Yeni sürümü yükleyerek devam edin.");
            retry.setText("Güncellemeyi aç"); error.setVisibility(View.VISIBLE); } else if (!failed) error.setVisibility(View.GONE); }
    void message(String title, String description) {
        // Skips the dialog once the activity is finishing or destroyed, so nothing is shown on a
        // window that is going away.
        if (isFinishing() || closed) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(description).setPositiveButton("Tamam", null).show(); }
    /**
     * The catch also covers Uri.parse or external throwing, for example on a null value.
     */
    void openExternal(String value) { try { external(Uri.parse(value)); }
        catch (Exception e) { message("Bağlantı açılamadı", "Adres desteklenmiyor."); } }
    private void external(Uri uri) {
        String scheme = uri.getScheme();
        // Only these schemes leave the app; http or a missing scheme falls through to the
        // unsupported message.
        if (Arrays.asList("https", "tel", "mailto", "whatsapp", "geo").contains(scheme)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); return; }
            catch (ActivityNotFoundException ignored) { message("Uygulama bulunamadı", "Bu bağlantıyı açabilecek bir uygulama bulunamadı."); return; } }
        message("Bağlantı açılamadı", "Bu bağlantı türü desteklenmiyor."); }
    private void menu() {
        // Indexes 0–6 map to paths; 7 opens update settings, 8 reloads, 9 opens in the browser and
        // 10 asks before logging out.
        String[] labels = {"Genel durum", "Ürün grupları", "İş grupları", "Mülk sahipleri & icar", "Araçlar & ekipmanlar", "Raporlar", "İşletme & profil",
                "Güncellemeler · 1.0", "Sayfayı yenile", "Tarayıcıda aç", "Güvenli çıkış"};
        String[] paths = {"/moderator/dashboard", "/moderator/crops", "/moderator/jobs/types", "/moderator/landowners", "/moderator/equipments", "/moderator/reports", "/moderator/profile"};
        new AlertDialog.Builder(this).setTitle("AlsaZo Yönetim").setItems(labels, (d, i) -> {
            if (i < paths.length) navigate("https://portal.example" + paths[i]); else if (i == 7) updater.openSettings();
            else if (i == 8) navigate(current); else if (i == 9) external(Uri.parse(current));
            else new AlertDialog.Builder(this).setTitle("Oturum kapatılsın mı?").setMessage("Açık formda kaydedilmemiş değişiklikler varsa önce kaydedin.")
                    .setPositiveButton("Çıkış yap", (q, r) -> navigate("https://portal.example/logout")).setNegativeButton("Vazgeç", null).show(); }).show(); }
    void offerFile(byte[] bytes, String contentType, String fileName) {
        String title, description;
        // A pending save is checked first, then the 16 MB limit of 16,777,216 bytes.
        if (saving != null) { title = "Dosya kaydı açık"; description = "Önce açık dosya kaydetme işlemini tamamlayın."; }
        else if (bytes.length > 16 * 1024 * 1024) { title = "Dosya büyük"; description = "16 MB üzerindeki dosyayı tarayıcıdan indirin."; }
        else { String name = fileName == null ? "AlsaZo-dosya" : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            // saving is set before the picker launches and cleared again if no picker exists.
            if (name.length() > 140) name = name.substring(0, 140); saving = bytes;
            try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(contentType == null || !contentType.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+") ? "application/octet-stream" : contentType)
                    .putExtra(Intent.EXTRA_TITLE, name), 72); return; }
            catch (ActivityNotFoundException e) { saving = null; title = "Kaydedilemedi"; description = "Telefonunuzda dosya kaydetme seçicisi bulunamadı."; } }
        message(title, description); }
    void printPage() {
        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
        // Prints the current page with default attributes; a null print manager is skipped.
        if (manager != null) manager.print("AlsaZo raporu", web.createPrintDocumentAdapter("AlsaZo raporu"), new PrintAttributes.Builder().build()); }
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data);
        // Results arriving with no pending upload are dropped.
        if (request == 71) { if (upload == null) return;
            // Multi-select ClipData is preferred and capped at 30 items; otherwise the single data
            // URI is used.
            List<Uri> values = new ArrayList<>(); if (result == RESULT_OK && data != null) { if (data.getClipData() != null) { for (int i = 0; i < Math.min(30, data.getClipData().getItemCount()); i++) values.add(data.getClipData().getItemAt(i).getUri()); }
                else if (data.getData() != null) values.add(data.getData()); } values.removeIf(x -> !"content".equals(x.getScheme()) || getPackageName().equals(x.getAuthority())
                    || (getPackageName() + ".updates").equals(x.getAuthority()));
            // An empty selection is reported as null, and upload is cleared so the callback is
            // answered only once.
            upload.onReceiveValue(values.isEmpty() ? null : values.toArray(new Uri[0])); upload = null; }
        // saving is cleared before the result check, so a cancelled picker does not block later
        // offers.
        if (request == 72) { byte[] bytes = saving; saving = null; if (result == RESULT_OK && data != null && data.getData() != null && bytes != null) { Uri target = data.getData();
            // Writes in "w" mode on the executor; a null stream counts as failure. The outcome is
            // posted to the UI thread and dropped if the activity has closed.
            files.execute(() -> { boolean ok = false; try (OutputStream out = getContentResolver().openOutputStream(target, "w")) { if (out == null) throw new IOException(); out.write(bytes); ok = true; }
                catch (Exception ignored) {} boolean success = ok; main.post(() -> { if (!closed) message(success ? "Dosya kaydedildi" : "Kaydedilemedi", success ? "Dosyanızı seçtiğiniz konumdan açabilirsiniz." : "Dosya kaydedilemedi. Yeniden deneyin."); }); }); } }
    }
    // Closes an open page dialog first, then navigates back, then asks for a second press to leave.
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // The script closes an open dialog element and yields "true", which stops the back
        // handling there.
        web.evaluateJavascript("(()=>{let d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()", value -> {
            if ("true".equals(value)) return;
            if (web.canGoBack()) { web.goBack(); return; }
            if (exitArmed) { moveTaskToBack(true); return; }
            exitArmed = true; Toast.makeText(this, "Uygulamadan çıkmak için tekrar geri tuşuna basın", Toast.LENGTH_SHORT).show();
            // A second press within 2000 ms moves the task to the back instead of finishing the
            // activity.
            main.postDelayed(() -> exitArmed = false, 2000); }); }
    @Override protected void onStart() { super.onStart(); if (updater != null) updater.foreground(); }
    @Override protected void onResume() { super.onResume(); if (web != null) { web.resumeTimers(); web.onResume(); } if (updater != null) updater.resume(); }
    /**
     * pauseTimers pauses timers for all WebViews in the process; onResume undoes it before
     * resuming this WebView.
     */
    @Override protected void onPause() { if (updater != null) updater.pause(); if (web != null) { web.onPause(); web.pauseTimers(); } CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * closed is set first so queued posts and messages are suppressed; a pending upload is
     * answered, and shutdownNow interrupts any save still running.
     */
    @Override protected void onDestroy() { closed = true; if (upload != null) upload.onReceiveValue(null); if (network != null) network.close(); if (updater != null) updater.destroy(); main.removeCallbacksAndMessages(null); files.shutdownNow();
        if (web != null) { web.removeJavascriptInterface("ManagerNative"); web.destroy(); } super.onDestroy(); }
}
