/*
 * Runs the app's self-update flow. A single background worker fetches a release description,
 * checks it, and later downloads and re-verifies the APK. Each worker task posts its outcome back
 * through the main-thread handler, which shows dialogs. The activity's lifecycle calls set the
 * resumed and closed flags. These decide whether a result is shown at once or parked in
 * pendingOffer, pendingFailure or manualPending until the next resume. The last accepted release
 * and a downloaded, verified release survive restarts as raw JSON in preferences.
 */
package net.alsazo.manager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class UpdateManager {
    static final String ACTION = "net.alsazo.manager.UPDATES";
    private static final String CHANNEL = "stable";

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One single-thread executor runs checks, downloads and install verification strictly one
     * after another, so these tasks never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final UpdateCheckCycle cycle = new UpdateCheckCycle();
    /**
     * Volatile because the download worker polls it through the copy callback while the progress
     * dialog's cancel button sets it on the main thread.
     */
    private volatile boolean cancelled;
    private boolean closed;
    private AlertDialog dialog;
    private Release latest;
    /**
     * A release whose APK has been downloaded and verified and is waiting to be installed; offer()
     * then shows an install button instead of a download button.
     */
    private Release ready;
    private boolean downloading;
    private boolean installing;
    private boolean resumed;
    private boolean settingsPending;
    private boolean installerOpened;
    /**
     * Results that arrived while paused; resume() replays them if the cycle has nothing pending.
     */
    private boolean pendingOffer;
    private String pendingFailure;
    /**
     * True only after a successful check in the current foreground session; without it required()
     * is false, so a cached minimum alone never blocks the app.
     */
    private boolean freshCheck;
    private boolean manualPending;
    private int progress;

    UpdateManager(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("farm_updates", Context.MODE_PRIVATE);
        // Stays 0 if the package lookup throws, which makes any advertised code newer.
        long installed = 0;
        try {
            installed = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (Exception ignored) {}
        currentVersion = installed;
        // An empty or malformed cached string makes parse throw, leaving latest null.
        try { latest = parse(prefs.getString("last_" + CHANNEL, "")); } catch (Exception ignored) {}
        try {
            ready = parse(prefs.getString("ready", ""));
            // Drops the stored release when its APK is gone or no longer newer. For example, after
            // installing code 42, currentVersion is 42 and newer(42, 42) is false.
            if (!UpdateFileProvider.apk(activity).isFile() || !UpdatePolicy.newer(currentVersion, ready.code)) ready = null;
        } catch (Exception ignored) {}
    }
    /**
     * Declared after the constructor but assigned exactly once inside it, which Java allows for
     * final fields.
     */
    private final long currentVersion;

    /**
     * On API 28+ the long version code carries the major version in its high 32 bits; older
     * releases only have the int versionCode.
     */
    private static long version(PackageInfo p) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return p.getLongVersionCode();
        return p.versionCode;
    }

    /**
     * Rejects anything except schema 1 for this package before reading other fields. A missing
     * required key makes JSONObject throw, and UpdatePolicy.valid plus the length caps bound the
     * rest. The raw text is kept so the same JSON can be persisted and parsed again later.
     */
    private Release parse(String raw) throws Exception {
        JSONObject j = new JSONObject(raw);
        int schema = j.getInt("schema");
        if (schema != 1 || !activity.getPackageName().equals(j.getString("package_name")))
            throw new IOException("Geçersiz sürüm bilgisi");
        Release release = new Release();
        release.code = j.getLong("version_code");
        release.minimum = j.getLong("minimum_supported_code");
        release.sdk = j.getInt("min_sdk");
        release.size = j.getLong("size_bytes");
        release.version = j.getString("version_name");
        release.url = j.getString("apk_url");
        release.hash = j.getString("sha256");
        release.notes = j.optString("notes", "");
        release.raw = raw;
        if (!UpdatePolicy.valid(release.code, release.minimum, release.sdk, release.size,
                release.hash, release.url) || release.version.length() > 60
                || release.notes.length() > 4_000)
            throw new IOException("Sürüm bilgisi doğrulanamadı");
        return release;
    }

    /**
     * Starts a foreground session by clearing freshCheck, so the required flag is false until a
     * new check succeeds, and by dropping results parked during the previous session.
     */
    void foreground() {
        cycle.foreground();
        freshCheck = false;
        pendingOffer = false;
        pendingFailure = null;
        applyRequired();
        activity.clearUpdateNotice();
    }

    /**
     * Handles a return in priority order: from the install-permission screen, then a running
     * download, a deferred settings request, then parked results, and otherwise an automatic
     * check.
     */
    void resume() {
        resumed = true;
        applyRequired();
        if (settingsPending) {
            settingsPending = false;
            // install() re-verifies the stored file before the installer is launched.
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else message("İzin verilmedi", "Kurulum izni verilmedi. İndirdiğiniz dosya saklandı; daha sonra tekrar deneyebilirsiniz.");
            return;
        }
        if (downloading) { showProgress(); return; }
        if (manualPending) {
            manualPending = false;
            settings();
            return;
        }
        // Coming back from the system installer only clears the flag and falls through to a fresh
        // check.
        if (installerOpened) installerOpened = false;
        if (!cycle.pending()) {
            if (pendingOffer) {
                pendingOffer = false;
                offer(true);
                return;
            }
            if (pendingFailure != null) {
                activity.showUpdateNotice(pendingFailure);
                pendingFailure = null;
                return;
            }
        }
        check(false);
    }

    /**
     * With resumed false, later results are parked instead of shown.
     */
    void pause() { resumed = false; dismiss(); }

    /**
     * closed makes every already-posted callback return early, and cancelled stops a running copy.
     * shutdownNow interrupts the worker, and removing callbacks drops results not yet delivered.
     */
    void destroy() {
        closed = true;
        cancelled = true;
        dismiss();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    void openSettings() {
        // When paused, the settings dialog is deferred until resume() sees manualPending.
        if (!resumed) { manualPending = true; return; }
        settings();
    }

    private void settings() {
        if (downloading) { showProgress(); return; }
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("AlsaZo Yönetim güncellemeleri")
                .setMessage("Kurulu sürüm: " + currentName() + "\n\nYeni sürümler uygulamayı açtığınızda kontrol edilir. İsterseniz şimdi de kontrol edebilirsiniz.")
                .setPositiveButton("Güncellemeyi kontrol et", (d, i) -> check(true))
                .setNegativeButton("Kapat", null).show();
    }

    private String currentName() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception e) { return String.valueOf(currentVersion); }
    }

    /**
     * Uses the larger of the persisted known_minimum (default 1) and the cached release's minimum.
     * For example, installed 40, stored 38 and latest.minimum 42 give 42, so an update is
     * required, but only when freshCheck is true.
     */
    private boolean required() {
        long known = prefs.getLong("known_minimum", 1);
        if (latest != null) known = Math.max(known, latest.minimum);
        return freshCheck && UpdatePolicy.required(currentVersion, known);
    }

    private void applyRequired() { activity.setUpdateRequired(required()); }

    /**
     * Does nothing while downloading, after destroy, or when cycle.start refuses. The timestamp
     * parameter makes every request URL distinct. The fetch and parse run on the worker, and the
     * result is applied on the main thread.
     */
    void check(boolean manual) {
        if (downloading || closed || !cycle.start(manual)) return;
        activity.clearUpdateNotice();
        worker.execute(() -> {
            Release found = null;
            String failure = null;
            try {
                String raw = UpdateCheckTransport.fetch("https://updates.example/indir/yonetim/update.json?channel=" + CHANNEL
                        + "&installed=" + currentVersion + "&check=" + System.currentTimeMillis(), 12_000);
                found = parse(raw);
            } catch (Exception e) {
                failure = UpdateCheckTransport.describe(e);
            }
            Release result = found;
            String reason = failure;
            main.post(() -> {
                // finish runs before the closed check, so the cycle is told the check ended even
                // after destroy.
                cycle.finish();
                if (closed) return;
                if (!CHANNEL.equals("stable")) {
                    if (resumed) check(true);
                    return;
                }
                // While resumed, a pending request on the cycle discards this result and starts
                // another automatic check.
                if (resumed && cycle.pending()) {
                    check(false);
                    return;
                }
                // A failed check clears freshCheck, so required() turns false. The notice is shown
                // now or parked for resume.
                if (result == null) {
                    freshCheck = false;
                    applyRequired();
                    String notice = "AlsaZo Yönetim " + currentName() + ": güncelleme kontrol edilemedi. "
                            + reason + " Uygulamayı kullanmaya devam edebilirsiniz.";
                    if (resumed) activity.showUpdateNotice(notice);
                    else pendingFailure = notice;
                    return;
                }
                latest = result;
                freshCheck = true;
                // known_minimum only ratchets upward; a release advertising a lower minimum never
                // lowers it.
                prefs.edit().putString("last_" + CHANNEL, result.raw)
                        .putLong("known_minimum", Math.max(prefs.getLong("known_minimum", 1), result.minimum)).apply();
                if (!resumed) {
                    // Only the decision is parked; resume calls offer, which re-reads latest.
                    pendingOffer = UpdatePolicy.newer(currentVersion, result.code);
                    return;
                }
                applyRequired();
                if (UpdatePolicy.newer(currentVersion, result.code)) offer(true);
                else if (manual)
                    message("Uygulamanız güncel", "AlsaZo Yönetim " + currentName() + " kullanıyorsunuz.");
            });
        });
    }

    /**
     * Redirects are not followed, so a redirect arrives as a non-200 code and fails the download.
     */
    static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10_000); c.setReadTimeout(15_000); c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-store");
        c.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        c.setRequestProperty("User-Agent", "AlsaZo-Manager/1.0");
        return c;
    }

    private void offer(boolean startup) {
        // Shows nothing unless resumed, with a newer cached release and no download running.
        if (!resumed || latest == null || !UpdatePolicy.newer(currentVersion, latest.code) || downloading) return;
        boolean required = required();
        if (Build.VERSION.SDK_INT < latest.sdk) {
            message("Android sürümü desteklenmiyor", "Bu AlsaZo sürümü telefonunuzun Android sürümünde çalışmıyor. Yöneticinizle görüşün.");
            return;
        }
        dismiss();
        String body = "AlsaZo Yönetim " + latest.version + " hazır." + (required ? "\nDevam etmek için güncellemeniz gerekiyor." : "")
                + (latest.notes.isEmpty() ? "" : "\n\n" + latest.notes);
        // A required update cannot be cancelled, and its negative button sends the task to the
        // background instead of just closing.
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("Yeni sürüm bulundu").setMessage(body).setCancelable(!required);
        // A verified APK with the same version code is installed directly instead of being
        // downloaded again.
        String action = ready != null && ready.code == latest.code ? "Kurulumu aç" : "Güncelle";
        dialog = b.setPositiveButton(action, (d, w) -> {
            if (ready != null && ready.code == latest.code) install();
            else download();
        }).setNegativeButton(required ? "Uygulamayı kapat" : "Daha sonra", (d, w) -> {
            if (required) activity.moveTaskToBack(true);
        }).create();
        dialog.show();
    }

    /**
     * Captures latest locally, so a check finishing mid-download cannot change what is fetched.
     * Bytes go to download.part and are renamed onto the installable path only after size, hash
     * and identity pass, so a partial or bad file never sits there.
     */
    private void download() {
        if (downloading || latest == null) return;
        downloading = true; cancelled = false; progress = 0; ready = null;
        prefs.edit().remove("snoozed_until").apply();
        showProgress();
        Release release = latest;
        worker.execute(() -> {
            File target = UpdateFileProvider.apk(activity);
            File part = new File(target.getParentFile(), "download.part");
            String failure = null;
            try {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException();
                HttpURLConnection c = connect(release.url);
                try {
                    int code = c.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) throw new UpdateCheckTransport.HttpFailure(code);
                    long declared = c.getContentLengthLong();
                    // A declared length must equal the advertised size exactly; -1 (unknown) or 0
                    // skips this check, and copy still receives the expected size and hash.
                    if (declared > 0 && declared != release.size) throw new IOException();
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        UpdateArtifact.copy(in, out, release.size, release.hash,
                                () -> cancelled, p -> main.post(() -> updateProgress(p)));
                        // Flushes the bytes to disk before the archive is parsed and renamed.
                        out.getFD().sync();
                    }
                } finally { c.disconnect(); }
                verifyPackage(part, release);
                // A cancel arriving after the copy finished is still honoured before the file is
                // moved into place.
                if (cancelled) throw new InterruptedIOException();
                if (target.exists() && !target.delete()) throw new IOException();
                if (!part.renameTo(target)) throw new IOException();
                prefs.edit().putString("ready", release.raw).apply();
            } catch (Exception e) {
                part.delete();
                // Network-type failures use the transport description. Everything else, including
                // a hash or identity mismatch, gets one generic message, and a cancel omits the
                // retry hint.
                String reason = cancelled ? "İndirme iptal edildi." : (e instanceof UpdateCheckTransport.HttpFailure
                        || e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SSLException)
                        ? UpdateCheckTransport.describe(e) : "Dosya indirilemedi veya doğrulanamadı.";
                failure = cancelled ? reason : reason + " Mevcut uygulamanız korunuyor; tekrar deneyebilirsiniz.";
            }
            String result = failure;
            main.post(() -> {
                downloading = false;
                if (closed) return;
                dismiss();
                if (result != null) {
                    if (resumed) message("Güncelleme", result);
                } else { ready = release; if (resumed) install(); }
            });
        });
    }

    /**
     * Rebuilt from the progress field on each resume, because pause dismisses it.
     */
    private void showProgress() {
        if (!resumed) return;
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle("Güncelleme indiriliyor")
                .setMessage("%" + progress + "\nKurulumdan önce dosya doğrulanacak.").setCancelable(false)
                .setNegativeButton("İptal", (d, w) -> cancelled = true).show();
    }

    /**
     * Progress posts can land after the download finished or while paused; they then only update
     * the stored value.
     */
    private void updateProgress(int value) {
        progress = value;
        if (resumed && dialog != null && downloading)
            dialog.setMessage("%" + progress + "\nKurulumdan önce dosya doğrulanacak.");
    }

    /**
     * Hashes each signer certificate with SHA-256 into lowercase hex. A missing or empty signer
     * list throws, so two empty sets can never match.
     */
    private Set<String> signatures(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        else signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException();
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures)
            result.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * Reads the archive's manifest and accepts it only when it is newer than installed, and its
     * minSdk fits this device. Its package, version code and exact signer set must also match the
     * installed app and the release. Any mismatch throws.
     */
    private void verifyPackage(File apk, Release release) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !UpdatePolicy.newer(currentVersion, release.code)
                || candidate.applicationInfo == null || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !UpdatePolicy.identityMatches(activity.getPackageName(), candidate.packageName,
                release.code, version(candidate), signatures(installed), signatures(candidate)))
            throw new IOException("APK kimliği doğrulanamadı");
    }

    /**
     * Re-verifies on the worker before every launch, because the stored file may have changed
     * since download or a restart. ready is reloaded from preferences when null.
     */
    private void install() {
        if (!resumed || installing || closed) return;
        installing = true;
        worker.execute(() -> {
            String failure = null;
            try {
                if (ready == null) ready = parse(prefs.getString("ready", ""));
                File apk = UpdateFileProvider.apk(activity);
                verifyPackage(apk, ready);
                // Re-check the stored file's size and hash without keeping a copy.
                try (InputStream in = new FileInputStream(apk)) {
                    // closed is the cancel condition, so destroy stops the read midway.
                    UpdateArtifact.copy(in, new OutputStream() {
                        @Override public void write(int b) {}
                        @Override public void write(byte[] b, int o, int l) {}
                    }, ready.size, ready.hash, () -> closed, p -> {});
                }
            } catch (Exception e) { failure = "Dosya doğrulanamadı. Güncellemeyi tekrar kontrol edin."; }
            String error = failure;
            main.post(() -> {
                installing = false;
                if (closed) return;
                // Any verification failure forgets the ready release, so the next offer downloads
                // again.
                if (error != null) {
                    ready = null;
                    prefs.edit().remove("ready").apply();
                    message("Kurulum açılamadı", error);
                } else if (resumed) launchInstaller();
            });
        });
    }

    /**
     * Without permission to install unknown apps, sends the user to that setting; settingsPending
     * makes the next resume retry install. Otherwise it grants the installer read access to the
     * content URI, both by flag and through ClipData.
     */
    private void launchInstaller() {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                dismiss();
                dialog = new AlertDialog.Builder(activity).setTitle("Güncelleme izni")
                        .setMessage("Android ayarlarında AlsaZo için ‘Bu kaynaktan izin ver’ seçeneğini açın. Ardından kurulum ekranına döneceksiniz.")
                        .setPositiveButton("Ayarları aç", (d, w) -> {
                            try {
                                settingsPending = true;
                                activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception e) {
                                settingsPending = false;
                                message("Ayar açılamadı", "Telefon ayarlarından AlsaZo için uygulama yükleme iznini açın.");
                            }
                        }).setNegativeButton("Daha sonra", null).show();
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateFileProvider.uri(activity), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setClipData(ClipData.newRawUri("AlsaZo Yönetim güncellemesi", UpdateFileProvider.uri(activity)));
            installerOpened = true;
            activity.startActivity(i);
        } catch (Exception e) {
            // Failing to start the installer also forgets the ready release and its preference.
            ready = null;
            prefs.edit().remove("ready").apply();
            message("Kurulum açılamadı", "Dosya doğrulanamadı veya telefon kurulum ekranını açamadı. Güncellemeyi tekrar kontrol edin.");
        }
    }

    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    /**
     * Silently dropped while paused or destroyed.
     */
    private void message(String title, String body) {
        if (!resumed || closed) return;
        dismiss(); dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                .setPositiveButton("Tamam", null).show();
    }

    /**
     * Fields mirror the JSON keys read by parse; raw holds the source text for persistence.
     */
    private static final class Release {
        long code; long minimum; int sdk; long size; String version; String url; String hash; String notes; String raw;
    }
}
