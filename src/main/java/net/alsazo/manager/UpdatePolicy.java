/*
 * Stateless checks on version codes, release metadata and package identity, which UpdateManager
 * calls while parsing, offering and verifying.
 */
package net.alsazo.manager;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

final class UpdatePolicy {
    /**
     * Cap on the advertised APK size: 100 MiB, or 104,857,600 bytes.
     */
    static final long MAX_BYTES = 100L * 1024L * 1024L;

    static boolean newer(long installed, long advertised) {
        return advertised > installed;
    }

    static boolean required(long installed, long minimumSupported) {
        return installed < minimumSupported;
    }

    /**
     * Accepts only HTTPS to one fixed host on the default port, with no user info, query or
     * fragment, and a path naming a single APK in the releases directory. The raw path is matched,
     * so a percent-encoded character fails the pattern. Syntax errors return false.
     */
    static boolean trustedApk(String value) {
        try {
            URI u = new URI(value);
            return "https".equals(u.getScheme()) && "updates.example".equals(u.getHost()) &&
                    u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) &&
                    u.getRawQuery() == null && u.getRawFragment() == null &&
                    u.getRawPath().matches("/indir/yonetim/releases/yonetim-[0-9A-Za-z._-]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * minimum must lie in 1..code, min SDK in 26..100, and size in 1..MAX_BYTES. hash must be
     * exactly 64 hex digits in either case.
     */
    static boolean valid(long code, long minimum, int minimumSdk, long size, String hash, String url) {
        return code > 0 && minimum > 0 && minimum <= code && minimumSdk >= 26 && minimumSdk <= 100 &&
                size > 0 && size <= MAX_BYTES && hash != null && hash.matches("[a-fA-F0-9]{64}") &&
                trustedApk(url);
    }

    /**
     * Signer sets must be equal, not merely overlapping, and an empty installed set always fails.
     */
    static boolean identityMatches(String installedPackage, String candidatePackage,
                                   long expectedVersion, long candidateVersion,
                                   Set<String> installedSigners, Set<String> candidateSigners) {
        return installedPackage.equals(candidatePackage) && candidateVersion == expectedVersion &&
                installedSigners != null && !installedSigners.isEmpty() &&
                installedSigners.equals(candidateSigners);
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff" rather than "ffffffff".
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }
}
