/*
 * URL rules for ManagerNetwork, each returning false on any parse error: secure demands https on
 * the default port without user info, own limits that to the single own host, page and api narrow
 * paths and methods, get also admits fixed CDN, font and tile hosts, and redirect judges hops.
 */
package net.alsazo.manager;

import java.net.URI;
import java.util.Arrays;

final class ManagerPolicy {
    static final String ORIGIN = "https://portal.example";
    /**
     * getPort is -1 when no port is written, so both an explicit :443 and none pass.
     */
    static boolean secure(String value) {
        try { URI u = new URI(value); return "https".equals(u.getScheme()) && u.getHost() != null &&
            u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443); } catch (Exception ignored) { return false; }
    }
    static boolean own(String value) {
        try { return secure(value) && "portal.example".equals(new URI(value).getHost()); } catch (Exception ignored) { return false; }
    }
    static boolean page(String value) {
        // The raw path is tested, so any percent-encoding, '..', backslash or /mobile/ prefix
        // rejects it.
        try { String p = new URI(value).getRawPath(); return own(value) && p != null && !p.contains("%") &&
            !p.contains("..") && !p.contains("\\") && !p.startsWith("/mobile/"); }
        catch (Exception ignored) { return false; }
    }
    static boolean api(String value, String method) {
        return page(value) && Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(method);
    }
    static boolean get(String value) {
        try {
            String host = new URI(value).getHost();
            return own(value) || (secure(value) && Arrays.asList("cdn.tailwindcss.com", "cdn.jsdelivr.net", "unpkg.com",
                "fonts.googleapis.com", "fonts.gstatic.com", "mt0.google.com", "mt1.google.com", "mt2.google.com", "mt3.google.com",
                "tile.openstreetmap.org", "a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org").contains(host));
        } catch (Exception ignored) { return false; }
    }
    static boolean redirect(String from, String to) {
        // From an own URL a hop must land on an own page; from other hosts it may only reach
        // listed third-party hosts, never the own origin.
        if (own(from)) return page(to);
        return !own(to) && get(to);
    }
}
