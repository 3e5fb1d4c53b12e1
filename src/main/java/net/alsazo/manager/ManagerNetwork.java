/*
 * Routes a WebView's traffic through native HTTP and exposes a token-guarded JavaScript bridge.
 * intercept sends allowed GET loads through fetch, which uses HttpURLConnection, follows up to
 * eight checked redirects and shares cookies with the WebView's CookieManager. Main-frame HTML
 * pages get the bundled script injected, carrying a random per-instance token that page script
 * must pass back to the @JavascriptInterface methods, where allowed() checks it. API calls run on
 * a small bounded pool and reply through window.__managerReply. started() must be called on each
 * new page load so that callbacks belonging to earlier pages are dropped.
 */
package net.alsazo.manager;

import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class ManagerNetwork {
    /**
     * Holds one final, non-redirect response: the status, the URL reached after redirects, the
     * content type, the fully read body and the headers passed on to the WebView.
     */
    static final class Result {
        int code; String url; String type; byte[] body; Map<String,String> headers = new HashMap<>();
    }
    final MainActivity activity; final WebView web; private final String script;
    /**
     * Two random UUIDs joined form a long secret string; it is written into the injected script,
     * and bridge calls that don't present exactly this string are refused by allowed().
     */
    private final String token = UUID.randomUUID().toString() + UUID.randomUUID();
    /**
     * At most 4 threads and 24 queued tasks; beyond that execute throws
     * RejectedExecutionException, which request() answers with an immediate queue-full reply.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24));
    /**
     * URL last reported by started(); volatile because intercept and bridge calls read it off the
     * UI thread.
     */
    volatile String active = "";
    /**
     * Callbacks capture this before slow work and skip UI updates if it has moved on, e.g.
     * captured 3 while started() has since raised it to 4.
     */
    volatile int generation;
    volatile boolean closed;
    ManagerNetwork(MainActivity a, WebView w) throws IOException {
        activity=a; web=w;
        // The asset is capped at 200,000 bytes, and the placeholder is replaced once, so every
        // inject() reuses the same token-bearing text.
        try (InputStream in=a.getAssets().open("manager-network.js")) {
            script=new String(read(in, 200_000), StandardCharsets.UTF_8).replace("__MANAGER_TOKEN__", token);
        }
    }
    /**
     * shutdownNow interrupts running fetches, and read() turns that interrupt into
     * InterruptedIOException between chunks.
     */
    void close(){closed=true; pool.shutdownNow();}
    /**
     * Must run when a new page load begins; the increment invalidates every generation captured
     * for earlier pages.
     */
    void started(String url){active=url; generation++;}
    /**
     * The token alone is not enough: the currently active page must also pass ManagerPolicy.page,
     * so calls made while a foreign or /mobile/ page is shown fail.
     */
    boolean allowed(String t){return !closed&&token.equals(t)&&ManagerPolicy.page(active);}
    /**
     * Reads to end of stream in 16 KB chunks and throws before writing a chunk that would pass
     * max, e.g. with max 200,000 and 196,608 bytes stored, a 16,384-byte chunk (212,992 total)
     * fails.
     */
    static byte[] read(InputStream in,int max) throws IOException {
        ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[16384]; int r;
        while((r=in.read(b))!=-1){ if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); if(out.size()+r>max) throw new IOException("Dosya boyutu sınırı aşıldı."); out.write(b,0,r);} return out.toByteArray();
    }
    /**
     * Puts the script right after the first '>' that follows the first case-insensitive '<head',
     * so it runs before other head content; without such a tag the script is prepended to the
     * whole document.
     */
    String inject(String html) {
        String s="<script>"+script+"</script>"; int h=html.toLowerCase(Locale.ROOT).indexOf("<head"); if(h>=0){int e=html.indexOf('>',h); if(e>=0)return html.substring(0,e+1)+s+html.substring(e+1);} return s+html;
    }
    /**
     * Redirects are followed by hand, at most eight hops, and each hop rechecks closed and
     * ManagerPolicy.get before connecting, so every Location target is held to the same host
     * rules.
     */
    Result fetch(String url, String method, byte[] body, Map<String,String> browserHeaders) throws Exception {
        for(int i=0;i<8;i++){
            if(closed||!ManagerPolicy.get(url)) throw new IOException("Adres desteklenmiyor.");
            HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
            try{
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(45000); c.setUseCaches(false); c.setRequestMethod(method);
                // Identity encoding is requested; a gzip body is still unpacked below if the
                // server sends one anyway.
                c.setRequestProperty("Accept-Encoding","identity");
                c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android) AgriPortal-Manager/1.0");
                // Cookies, Origin, Referer and an allow-list of browser headers go only to the own
                // origin; Referer is the active page if it is an own page, else the login path.
                if(ManagerPolicy.own(url)){
                    String cookies=CookieManager.getInstance().getCookie(url);
                    if(cookies!=null)c.setRequestProperty("Cookie",cookies);
                    c.setRequestProperty("Origin",ManagerPolicy.ORIGIN); c.setRequestProperty("Referer",ManagerPolicy.page(active)?active:ManagerPolicy.ORIGIN+"/yonetici/login"); c.setRequestProperty("Cache-Control","no-cache");
                    for(Map.Entry<String,String> h:browserHeaders.entrySet()) if(Arrays.asList("accept","content-type","x-requested-with","x-csrf-token","x-alsazo-csrf","x-profile-csrf","x-land-csrf","x-moderator-csrf","x-radio-csrf").contains(h.getKey().toLowerCase(Locale.ROOT))) c.setRequestProperty(h.getKey(),h.getValue());
                }
                // Non-GET requests stream the body with a fixed length, so body must be non-null
                // here; intercept always uses GET with an empty array.
                if(!"GET".equals(method)){c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length); try(OutputStream o=c.getOutputStream()){o.write(body);} }
                int code=c.getResponseCode();
                // Set-Cookie values from own-origin responses, redirects included, are stored in
                // CookieManager, so the next hop reads them back through getCookie.
                if(ManagerPolicy.own(url))for(Map.Entry<String,List<String>> h:c.getHeaderFields().entrySet()) if("set-cookie".equalsIgnoreCase(h.getKey())) for(String v:h.getValue()) CookieManager.getInstance().setCookie(url,v);
                // 304 has no Location and is returned as an ordinary result.
                if(code>=300&&code<400&&code!=304){
                    String loc=c.getHeaderField("Location"); if(loc==null) throw new IOException("Yönlendirme adresi eksik."); String next=new URL(new URL(url),loc).toString(); if(!ManagerPolicy.redirect(url,next)) throw new IOException("Güvenli olmayan yönlendirme engellendi.");
                    // A non-GET answered by 301, 302 or 303 continues as a body-less GET without
                    // browser headers; any other non-GET redirect, such as 307 or 308, throws
                    // instead of resending the body.
                    if(!"GET".equals(method)&&(code==303||code==301||code==302)){method="GET"; body=new byte[0]; browserHeaders=new HashMap<>();}
                    else if(!"GET".equals(method)) throw new IOException("İşlem yeniden gönderilmedi. Sayfayı yenileyip kontrol edin.");
                    url=next; continue;
                }
                // A missing content type becomes application/octet-stream, which intercept treats
                // as a download for own main-frame pages.
                Result r=new Result(); r.code=code; r.url=url; r.type=c.getContentType()==null?"application/octet-stream":c.getContentType();
                // The null key (the status line) is skipped, and length, encoding and connection
                // headers are dropped because the body passed on is already fully read and
                // possibly unzipped.
                for(Map.Entry<String,List<String>> h:c.getHeaderFields().entrySet()) if(h.getKey()!=null){String k=h.getKey().toLowerCase(Locale.ROOT); if(!Arrays.asList("set-cookie","content-length","content-encoding","transfer-encoding","connection").contains(k))r.headers.put(h.getKey(),String.join(", ",h.getValue()));}
                if(ManagerPolicy.own(url))r.headers.put("Cache-Control","no-store");
                // Codes of 400 and above read the error stream, which may be null and then gives
                // an empty body; bodies are capped at 24 MB.
                try(InputStream raw=code>=400?c.getErrorStream():c.getInputStream()){ if(raw==null) r.body=new byte[0]; else { InputStream d="gzip".equalsIgnoreCase(c.getContentEncoding())?new GZIPInputStream(raw):raw; r.body=read(d,24*1024*1024); }}
                return r;
            }finally{c.disconnect();}
        }
        throw new IOException("Çok fazla yönlendirme var.");
    }
    /**
     * Returning null leaves the load to the WebView, which happens for non-GET requests and URLs
     * get() rejects; everything else goes through fetch so cookies and redirects are handled
     * natively.
     */
    WebResourceResponse intercept(WebResourceRequest request){
        String url=request.getUrl().toString(); String method=request.getMethod();
        if(!"GET".equals(method)||!ManagerPolicy.get(url))return null;
        // Captured before the blocking fetch, so the UI callbacks below can tell whether a newer
        // page started meanwhile.
        int captured=generation;
        try{
            Result r=fetch(url,"GET",new byte[0],request.getRequestHeaders());
            // When the main frame was redirected, the empty 204 ends this load and navigate opens
            // the final URL, so the WebView's address matches the page served.
            if(request.isForMainFrame()&&!url.equals(r.url)){activity.runOnUiThread(()->{if(!closed&&captured==generation)activity.navigate(r.url);});return response("text/plain",204,new byte[0],Collections.emptyMap());}
            String type=r.type.split(";",2)[0].trim();
            // Only own pages served as HTML get the script; the body is decoded as UTF-8 whatever
            // charset the content type names.
            if(request.isForMainFrame()&&ManagerPolicy.page(url)&&"text/html".equalsIgnoreCase(type)) r.body=inject(new String(r.body,StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // A successful non-HTML own main-frame response, e.g. application/pdf, is offered as a
            // file named with extension(), and the page itself gets an empty 204.
            if(request.isForMainFrame()&&ManagerPolicy.page(url)&&r.code<400&&!type.equalsIgnoreCase("text/html")){byte[] b=r.body;activity.runOnUiThread(()->{if(!closed&&captured==generation)activity.offerFile(b,type,"AgriPortal-dosya"+extension(type));});return response("text/plain",204,new byte[0],Collections.emptyMap());}
            return response(type,r.code,r.body,r.headers);
        }catch(Exception e){
            // Main-frame failures show describe()'s message through nativePageFailure;
            // subresources just receive the empty 503.
            if(request.isForMainFrame()) activity.runOnUiThread(() -> {if(!closed&&captured==generation)activity.nativePageFailure(describe(e));});
            return response("text/plain",503,new byte[0],Collections.emptyMap());
        }
    }
    /**
     * Checks substrings in order, e.g. application/vnd.google-earth.kml+xml gives .kml; unmatched
     * types give .bin.
     */
    static String extension(String t){return t.contains("pdf")?".pdf":t.contains("kml")?".kml":t.contains("csv")?".csv":".bin";}
    static WebResourceResponse response(String type,int code,byte[] body,Map<String,String> headers){return new WebResourceResponse(type,"UTF-8",code,code<400?"OK":"Error",headers,new ByteArrayInputStream(body));}
    static String describe(Exception e){
        if(e instanceof SocketTimeoutException) return "Sunucunun yanıtı gecikti. Gönderdiğiniz işlemin sonucunu kontrol edip tekrar deneyin.";
        if(e instanceof SSLException) return "Güvenli bağlantı doğrulanamadı. Telefon tarihini ve bağlantınızı kontrol edin.";
        if(e instanceof UnknownHostException||e instanceof ConnectException) return "Sunucuya ulaşılamadı. İnternet bağlantınızı kontrol edin.";
        return "İstek tamamlanamadı. Sayfayı yenileyip tekrar deneyin.";
    }
    /**
     * The caller picks id; the answer arrives later at window.__managerReply(id, obj), where obj
     * has status, url, base64 body and headers, or an error field.
     */
    @JavascriptInterface public void request(String t,int id,String url,String method,String base64,String headersJson){
        int captured=generation;
        // Rejected calls return with no reply at all, so that id is never answered; the limits are
        // 24 MB of base64 text and 16 KB of header JSON.
        if(!allowed(t)||!ManagerPolicy.api(url,method)||base64==null||base64.length()>25_165_824||headersJson==null||headersJson.length()>16384)return;
        try{ pool.execute(() -> {
        JSONObject out=new JSONObject();
        try{
            Map<String,String> h=new HashMap<>(); JSONObject o=new JSONObject(headersJson); Iterator<String> it=o.keys(); while(it.hasNext()){String k=it.next(); h.put(k,o.getString(k));}
            Result r=fetch(url,method,Base64.decode(base64,Base64.DEFAULT),h);
            out.put("status",r.code).put("url",r.url).put("body",Base64.encodeToString(r.body,Base64.NO_WRAP)).put("headers",new JSONObject(r.headers));
        }catch(Exception e){try{out.put("error",describe(e));}catch(JSONException ex){}}
        String json=out.toString();
        // json is JSONObject text, so it is inserted directly as an object literal; the reply is
        // dropped if the bridge closed, the page changed or the active page is no longer an own
        // page.
        activity.runOnUiThread(()->{if(!closed&&captured==generation&&ManagerPolicy.page(active))web.evaluateJavascript("window.__managerReply&&window.__managerReply("+id+","+json+")",null);});
        }); }catch(RejectedExecutionException e){activity.runOnUiThread(()->{if(!closed&&captured==generation)web.evaluateJavascript("window.__managerReply&&window.__managerReply("+id+",{error:'İstek sırası dolu. Biraz sonra tekrar deneyin.'})",null);});}
    }
    /**
     * These bridge methods check allowed() on the calling thread and again on the UI thread, since
     * the page may change between the two.
     */
    @JavascriptInterface public void navigate(String t,String url){ if(allowed(t)&&ManagerPolicy.page(url)) activity.runOnUiThread(()->{if(allowed(t))activity.navigate(url);});}
    @JavascriptInterface public void external(String t,String url){ if(allowed(t)) activity.runOnUiThread(()->{if(allowed(t))activity.openExternal(url);});}
    /**
     * Shows page-supplied HTML under an own-page URL and re-injects the script so the rendered
     * page keeps its bridge; HTML of 16,777,216 characters or more is ignored.
     */
    @JavascriptInterface public void render(String t,String html,String url){ if(allowed(t)&&ManagerPolicy.page(url)&&html!=null&&html.length()<16_777_216) activity.runOnUiThread(()->{if(allowed(t))activity.renderHtml(url,inject(html));});}
    /**
     * Malformed base64 makes decode throw, and the call is then ignored without any reply.
     */
    @JavascriptInterface public void save(String t,String name,String type,String base64){ if(!allowed(t)||base64==null||base64.length()>25_165_824)return; try{byte[] b=Base64.decode(base64,Base64.DEFAULT); activity.runOnUiThread(()->{if(allowed(t))activity.offerFile(b,type,name);});}catch(Exception ignored){}}
    @JavascriptInterface public void print(String t){ if(allowed(t)) activity.runOnUiThread(()->{if(allowed(t))activity.printPage();});}
    /**
     * Text is cut to 500 characters, and null gets a fixed fallback message.
     */
    @JavascriptInterface public void message(String t,String m){ if(allowed(t)) activity.runOnUiThread(()->{if(allowed(t))activity.message("AgriPortal Yönetim",m==null?"İşlem tamamlanamadı.":m.substring(0,Math.min(500,m.length())));});}
}
