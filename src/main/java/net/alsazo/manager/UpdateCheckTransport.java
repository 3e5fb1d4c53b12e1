/*
 * Fetches the release description for UpdateManager and turns failures into the Turkish sentences
 * that the update strip, the update dialogs and the error panel show.
 */
package net.alsazo.manager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

final class UpdateCheckTransport {
    /**
     * An answer other than 200; code keeps the HTTP status for httpMessage.
     */
    static final class HttpFailure extends IOException {
        final int code;
        HttpFailure(int code) { super("HTTP " + code); this.code = code; }
    }

    /**
     * Opened by UpdateManager.connect (no redirects followed, no caches), with the given timeout,
     * and the body capped at 64 KiB.
     */
    static String fetch(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = UpdateManager.connect(url);
        try {
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new HttpFailure(code);
            try (InputStream in = c.getInputStream()) {
                return new String(ManagerNetwork.read(in, 65_536), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    static String describe(Exception e) {
        if (e instanceof HttpFailure) return httpMessage(((HttpFailure) e).code);
        if (e instanceof SocketTimeoutException) return "Sunucu zamanında yanıt vermedi.";
        if (e instanceof UnknownHostException || e instanceof ConnectException) return "Güncelleme sunucusuna ulaşılamadı. İnternet bağlantınızı kontrol edin.";
        if (e instanceof SSLException) return "Güvenli bağlantı doğrulanamadı. Telefon tarihini kontrol edin.";
        return "Sürüm bilgisi okunamadı.";
    }

    static String httpMessage(int code) {
        if (code >= 500) return "Sunucu şu an yanıt veremiyor (HTTP " + code + "). Biraz sonra tekrar deneyin.";
        return "Sunucu isteği kabul etmedi (HTTP " + code + ").";
    }
}
