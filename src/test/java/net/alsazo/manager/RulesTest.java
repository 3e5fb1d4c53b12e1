/*
 * Checks the rule classes directly, where no activity is needed: ManagerPolicy's URL and method
 * rules, UpdatePolicy's release checks, UpdateArtifact's copy, and UpdateCheckCycle's state. Two
 * tests start the activity through Portal, to use the live bridge for fetch and inject against
 * local HTTPS servers. Each case is a set of paired accept and reject inputs, so a change to one
 * rule shows up as a single failing line.
 */
package net.alsazo.manager;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.junit.Test;

import standin.StandIn;

import static net.alsazo.manager.ManagerPolicy.*;
import static org.junit.Assert.*;

public class RulesTest extends Portal {
    @Test public void managerPolicyKeepsLoadsOnTheOwnHttpsOriginAndTheListedHosts() {
        // Only https on the default port counts, with an explicit :443 accepted; another port or
        // user info in the authority is refused.
        assertTrue(secure("https://portal.example:443/a"));
        assertFalse(secure("http://portal.example/"));
        assertFalse(secure("https://portal.example:8443/"));
        assertFalse(secure("https://ayse@portal.example/"));
        // own needs the exact host, so a longer name that begins with it is refused.
        assertFalse(own("https://portal.example.evil.example/"));
        assertFalse(own("https://portal example/"));
        assertTrue(page("https://portal.example/moderator/team?tab=1"));
        for (String path : new String[]{"/moderator/%74eam", "/moderator/../logout", "/mobile/login"})
            assertFalse(path, page("https://portal.example" + path));
        assertTrue(api("https://portal.example/api/jobs", "DELETE"));
        assertFalse(api("https://portal.example/api/jobs", "TRACE"));
        assertTrue(get("https://fonts.gstatic.com/s/a.woff2"));
        assertFalse(get("https://example.org/a.js"));
        // Redirects may stay on the own host or stay among listed hosts, but may not cross between
        // the two in either direction.
        assertTrue(redirect("https://portal.example/logout", "https://portal.example/yonetici/login"));
        assertFalse(redirect("https://portal.example/logout", "https://unpkg.com/x"));
        assertTrue(redirect("https://unpkg.com/a", "https://cdn.jsdelivr.net/a"));
        assertFalse(redirect("https://unpkg.com/a", "https://portal.example/moderator/dashboard"));
    }

    @Test public void fetchFollowsOnlySafeRedirectsAndSendsCookiesOnlyToTheOwnHost() throws Exception {
        launch();
        CookieManager.getInstance().setCookie("https://portal.example", "sid=gizli");
        // A listed third-party host on this machine: it echoes what it was sent, or redirects.
        HttpsServer cdn = StandIn.serve("127.0.0.2", ex -> {
            String path = ex.getRequestURI().getPath(), location = path.equals("/loop") ? "https://unpkg.com/loop"
                : path.equals("/portal") ? "https://portal.example/moderator/dashboard" : null;
            // Echoes three request headers; a header that was not sent appears as "null" through
            // string concatenation.
            byte[] body = (ex.getRequestHeaders().getFirst("Cookie") + "|" + ex.getRequestHeaders().getFirst("Origin")
                + "|" + ex.getRequestHeaders().getFirst("X-CSRF-Token")).getBytes(StandardCharsets.UTF_8);
            if (location != null) ex.getResponseHeaders().set("Location", location);
            // A length of -1 sends the 302 with no body.
            ex.sendResponseHeaders(location != null ? 302 : 200, location != null ? -1 : body.length);
            if (location == null) ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            ManagerNetwork.Result r = bridge.fetch("https://unpkg.com/lib.js", "GET", new byte[0], Map.of("X-CSRF-Token", "t"));
            // The own-host cookie, an Origin and the caller's CSRF header must all be withheld
            // from the listed third-party host.
            assertEquals("null|null|null", new String(r.body, StandardCharsets.UTF_8));
            // /loop redirects to itself until the redirect limit ends the fetch.
            assertEquals("Çok fazla yönlendirme var.", assertThrows(IOException.class,
                () -> bridge.fetch("https://unpkg.com/loop", "GET", new byte[0], Map.of())).getMessage());
            assertEquals("Güvenli olmayan yönlendirme engellendi.", assertThrows(IOException.class,
                () -> bridge.fetch("https://unpkg.com/portal", "GET", new byte[0], Map.of())).getMessage());
        } finally { cdn.stop(0); }
    }

    @Test public void injectPutsTheScriptFirstInTheHeadAndFailuresAreNamed() throws Exception {
        launch();
        // The head tag is matched without regard to case and its attributes are kept; the script
        // goes right after the opening tag, before the title.
        String html = bridge.inject("<HTML><Head lang=\"tr\"><title>x</title></Head></HTML>");
        assertTrue(html.startsWith("<HTML><Head lang=\"tr\"><script>") && html.endsWith("</script><title>x</title></Head></HTML>"));
        html = bridge.inject("<p>x</p>");
        // Without a head tag the script is put in front of the whole text.
        assertTrue(html.startsWith("<script>") && html.endsWith("</script><p>x</p>"));
        // ManagerNetwork words its failures differently from UpdateCheckTransport, so both are
        // checked.
        assertTrue(ManagerNetwork.describe(new SocketTimeoutException()).startsWith("Sunucunun yanıtı gecikti."));
        assertTrue(ManagerNetwork.describe(new SSLException("x")).startsWith("Güvenli bağlantı doğrulanamadı."));
        assertTrue(ManagerNetwork.describe(new UnknownHostException()).startsWith("Sunucuya ulaşılamadı."));
        assertTrue(ManagerNetwork.describe(new IOException()).startsWith("İstek tamamlanamadı."));
        UpdateCheckTransport.HttpFailure missing = assertThrows(UpdateCheckTransport.HttpFailure.class,
            () -> UpdateCheckTransport.fetch("https://updates.example/indir/yonetim/yok.json", 5000));
        assertEquals(404, missing.code);
        assertEquals(UpdateCheckTransport.httpMessage(404), UpdateCheckTransport.describe(missing));
        assertTrue(UpdateCheckTransport.httpMessage(503).contains("HTTP 503") && UpdateCheckTransport.httpMessage(503).contains("Biraz sonra"));
        assertTrue(UpdateCheckTransport.describe(new SocketTimeoutException()).contains("zamanında"));
        assertTrue(UpdateCheckTransport.describe(new SSLException("x")).contains("Güvenli bağlantı"));
        // A parse failure matches none of the network types and gets the fallback sentence.
        assertEquals("Sürüm bilgisi okunamadı.", UpdateCheckTransport.describe(new org.json.JSONException("x")));
    }

    @Test public void updatePolicyAcceptsOnlyCompleteReleasesFromTheReleaseFolderSignedAlike() {
        // "Ab".repeat(32) gives 64 hex characters in mixed case, which is accepted.
        String hash = "Ab".repeat(32), apk = "https://updates.example/indir/yonetim/releases/yonetim-2.0.apk";
        assertTrue(UpdatePolicy.valid(2, 1, 26, 1000, hash, apk));
        // Each case changes one argument from the accepted call: 3 in second place, 25 in third,
        // one byte over MAX_BYTES, or "zz" in the hash.
        assertFalse(UpdatePolicy.valid(2, 3, 26, 1000, hash, apk));
        assertFalse(UpdatePolicy.valid(2, 1, 25, 1000, hash, apk));
        assertFalse(UpdatePolicy.valid(2, 1, 26, UpdatePolicy.MAX_BYTES + 1, hash, apk));
        assertFalse(UpdatePolicy.valid(2, 1, 26, 1000, "ab".repeat(31) + "zz", apk));
        // Refused: plain http, another host, a query string, a file outside the releases folder,
        // and a percent-encoded name.
        for (String url : new String[]{"http://updates.example/indir/yonetim/releases/yonetim-2.0.apk",
                "https://portal.example/indir/yonetim/releases/yonetim-2.0.apk", apk + "?v=2",
                "https://updates.example/indir/yonetim/yonetim-2.0.apk", "https://updates.example/indir/yonetim/releases/yonetim-2%2E0.apk"})
            assertFalse(url, UpdatePolicy.trustedApk(url));
        String pkg = "net.alsazo.manager";
        assertTrue(UpdatePolicy.identityMatches(pkg, pkg, 2, 2, Set.of("a"), Set.of("a")));
        assertFalse(UpdatePolicy.identityMatches(pkg, "net.other", 2, 2, Set.of("a"), Set.of("a")));
        assertFalse(UpdatePolicy.identityMatches(pkg, pkg, 2, 3, Set.of("a"), Set.of("a")));
        assertFalse(UpdatePolicy.identityMatches(pkg, pkg, 2, 2, Set.of("a", "b"), Set.of("a")));
        // Empty certificate sets are refused even though they are equal.
        assertFalse(UpdatePolicy.identityMatches(pkg, pkg, 2, 2, Set.of(), Set.of()));
        // Lowercase, two digits per byte: -1 gives ff, 0 gives 00, 16 gives 10.
        assertEquals("ff0010", UpdatePolicy.hex(new byte[]{-1, 0, 16}));
    }

    @Test public void updateArtifactAcceptsOnlyTheAdvertisedBytesAndStopsOnCancel() throws Exception {
        byte[] data = new byte[40000];
        // A fixed seed keeps the data, and so its hash, the same on every run.
        new Random(7).nextBytes(data);
        String sha = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data));
        List<Integer> progress = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The hash is passed in upper case and still matches.
        UpdateArtifact.copy(new ByteArrayInputStream(data), out, data.length, sha.toUpperCase(), () -> false, progress::add);
        assertArrayEquals(data, out.toByteArray());
        // This fits 16384-byte reads floored to whole percent: 16384/40000 is 40.96, giving 40;
        // 32768 gives 81.92, giving 81; then 100.
        assertEquals(List.of(40, 81, 100), progress);
        assertEquals("Invalid size", assertThrows(IOException.class, () -> copy(data, 0, sha, false)).getMessage());
        // A declared size one byte short is caught as oversized; one byte long ends short, and a
        // changed first hash byte both fail as integrity mismatches.
        assertEquals("Oversized APK", assertThrows(IOException.class, () -> copy(data, data.length - 1, sha, false)).getMessage());
        assertEquals("APK integrity mismatch", assertThrows(IOException.class, () -> copy(data, data.length + 1, sha, false)).getMessage());
        assertEquals("APK integrity mismatch", assertThrows(IOException.class, () -> copy(data, data.length, "00" + sha.substring(2), false)).getMessage());
        // Cancellation ends the copy with InterruptedIOException, not the integrity message.
        assertThrows(InterruptedIOException.class, () -> copy(data, data.length, sha, true));
    }
    private static void copy(byte[] data, long size, String sha, boolean cancelled) throws Exception {
        UpdateArtifact.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), size, sha, () -> cancelled, p -> {});
    }

    @Test public void updateCheckCycleRunsOneCheckAtATimeAndAutomaticOnesOnlyAfterForeground() {
        UpdateCheckCycle cycle = new UpdateCheckCycle();
        // start(false) is refused until foreground() has been called.
        assertFalse(cycle.start(false));
        cycle.foreground();
        assertTrue(cycle.start(false));
        assertFalse(cycle.pending());
        // While a check is running, any further start is refused until finish().
        assertFalse(cycle.start(true));
        cycle.finish();
        assertTrue(cycle.start(true));
    }
}
