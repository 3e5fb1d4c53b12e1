/*
 * Implements a hold-to-talk voice channel whose screen is built entirely in code. Joining uses the
 * embedded web view's cookies over HTTP. Holding the button claims a talk slot, records mono AAC,
 * and uploads the clip on release. A poller fetches new message ids and queues other members'
 * messages, and playNext downloads and plays them one at a time. Network calls run on one worker
 * thread and post results back to the main-thread handler, and each result is dropped unless live
 * and the generation captured before submitting still match. The busy, loading and player checks
 * keep recording and playback from overlapping.
 */
package net.alsazo.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class RadioActivity extends Activity {
  /**
   * Every request URL is ORIGIN plus API; request adds the action as a query parameter for GET or
   * as a form field for POST.
   */
  private static final String ORIGIN = ManagerPolicy.ORIGIN, API = "/radio64/api";
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs requests in submission order, so a cancel or leave submitted after an
   * upload is sent after it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Holds message ids from the poller that are waiting to be played. The poller caps it at 20, and
   * playNext takes ids from the front.
   */
  private final ArrayDeque<Long> queue = new ArrayDeque<>();
  private AudioManager audio; private AudioFocusRequest focus;
  private TextView status, timer, members; private Button ptt, connect;
  private MediaRecorder recorder; private MediaPlayer player;
  private File recording, playing;
  /**
   * csrf comes from the state response and is sent with every POST. An empty token means not
   * joined, and many guards test for that. key is the talk slot from claim and is cleared in
   * finishRecording. cookie is copied from the web view at join time.
   */
  private String csrf = "", token = "", key = "", cookie = "";
  // generation is bumped on every session change so results of stale background work are ignored
  private long user, cursor, started; private int generation;
  /**
   * live is true only between onResume and onPause. busy covers the span from claim until the
   * upload finishes or is dropped. held tracks whether the talk button is down. loading covers a
   * download in progress.
   */
  private boolean live, busy, held, loading, muted, listenOnly;
  private float volume = .8f;

  public void onCreate(Bundle s) {
    super.onCreate(s);
    getWindow().setStatusBarColor(0xff163f39);
    getWindow().setNavigationBarColor(0xff163f39);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    audio = (AudioManager)getSystemService(AUDIO_SERVICE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    muted = getPreferences(MODE_PRIVATE).getBoolean("muted", false);

    listenOnly = getPreferences(MODE_PRIVATE).getBoolean("listen",false);

    volume = getPreferences(MODE_PRIVATE).getFloat("volume",.8f);

    // The listener posts its work to the ui handler, so recorder, player and queue state is
    // changed on the main thread.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setOnAudioFocusChangeListener(change -> {
        // any focus loss (call, other audio) pauses the radio
        if (change < 0) ui.post(() -> { held = false; finishRecording(false); stopPlayback(); queue.clear(); status.setText("Telefon görüşmesi veya başka ses nedeniyle duraklatıldı."); });
      }).build();

    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,30,24,24); root.setBackgroundColor(0xfff2f7f0);
    // Insets replace the initial padding, so each side becomes 24 plus the system bar inset,
    // including the top, which started at 30.
    root.setOnApplyWindowInsetsListener((v,insets) -> {
      v.setPadding(24+insets.getSystemWindowInsetLeft(),24+insets.getSystemWindowInsetTop(),24+insets.getSystemWindowInsetRight(),24+insets.getSystemWindowInsetBottom()); return insets;
    });
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll);

    root.addView(text("Çiftlik telsizi · Pilot",26));
    root.addView(text("Düğmeyi bırakınca gönderilir. En fazla 15 saniye.\nBu ekran açıkken çalışır; arka plana geçince kapanır.",15));
    status = text("Katıl düğmesiyle telsizi açın.",17); status.setPadding(0,25,0,15); root.addView(status);
    members = text("",14); root.addView(members);
    timer = text("0 / 15 sn",30); timer.setGravity(Gravity.CENTER); root.addView(timer,new LinearLayout.LayoutParams(MATCH_PARENT,90));

    // The button stays disabled until join succeeds and while listen-only is on.
    ptt = new Button(this); ptt.setText("BASILI TUT · KONUŞ"); ptt.setTextSize(22); ptt.setTextColor(Color.WHITE); ptt.setBackgroundTintList(ColorStateList.valueOf(0xff087d6c)); root.addView(ptt,new LinearLayout.LayoutParams(MATCH_PARENT,150)); ptt.setEnabled(false);
    ptt.setOnTouchListener((v,e)-> {
      // A press starts a claim only when joined, not busy, not listen-only, and with nothing
      // playing or downloading. Returning true for every event keeps the UP and CANCEL events
      // coming to this listener. UP sends the recording, and CANCEL discards it.
      if (e.getAction()==MotionEvent.ACTION_DOWN) { if (!token.isEmpty() && !busy && !listenOnly && player==null && !loading) { held=true; begin(); } return true; }
      if (e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_CANCEL) { held=false; finishRecording(e.getAction()==MotionEvent.ACTION_UP); v.performClick(); return true; }
      return true;
    });

    CheckBox m = new CheckBox(this); m.setText("Sessiz · gelen sesleri çalma"); m.setChecked(muted);
    // Muting drops queued ids and stops the current clip, and the poller also stops queueing while
    // muted.
    m.setOnCheckedChangeListener((b,c)-> { muted=c; getPreferences(MODE_PRIVATE).edit().putBoolean("muted",c).apply(); if (c) { queue.clear(); stopPlayback(); } });
    root.addView(m);

    // Turning listen-only on discards any recording in progress without sending it.
    CheckBox lo = new CheckBox(this); lo.setText("Sadece dinle · mikrofon kapalı"); lo.setChecked(listenOnly); lo.setOnCheckedChangeListener((b,c)->{ listenOnly=c; getPreferences(MODE_PRIVATE).edit().putBoolean("listen",c).apply(); if (c) {held=false; finishRecording(false);} ptt.setEnabled(!token.isEmpty()&&!c); }); root.addView(lo);

    root.addView(text("Gelen ses seviyesi",14)); SeekBar bar = new SeekBar(this); bar.setMax(100); bar.setProgress((int)(volume*100));
    // Progress 0 to 100 maps to a volume of 0.0 to 1.0, so 80 gives 0.8. It is applied to the
    // current player at once, but persisted only when dragging stops.
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ public void onProgressChanged(SeekBar x,int p,boolean b){ volume=p/100f; if(player!=null) player.setVolume(volume,volume); } public void onStartTrackingTouch(SeekBar x){} public void onStopTrackingTouch(SeekBar x){ getPreferences(MODE_PRIVATE).edit().putFloat("volume",volume).apply(); }});
    root.addView(bar);

    connect=new Button(this); connect.setText("Telsize katıl"); connect.setOnClickListener(v->{ if(token.isEmpty()) join(); else disconnect("Telsiz kapalı."); }); root.addView(connect);
    Button back=new Button(this); back.setText("Panele dön"); back.setOnClickListener(v->finish()); root.addView(back);
    root.addView(text("Sesler oturum sonunda temizlenir. Konuşma süresi ve kullanım miktarı raporlanır. Acil haberleşme garantisi yoktur.",13));
    // Removes temporary audio files left over from earlier runs.
    clearCache();
  }

  private TextView text(String s,int sp){TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(0xff163f39); return t;}
  /**
   * Joining takes two requests on the worker: state, then join.
   */
  private void join(){
    if(!live) return; connect.setEnabled(false); status.setText("Üyelik ve paket kontrol ediliyor…");
    // The cookie and generation are read on the main thread before the work is handed to the
    // worker.
    cookie=CookieManager.getInstance().getCookie(ORIGIN+API); int g=generation;
    submit(() -> {
      try {
        // state must come first because its csrf value is required by the POST join. A false
        // allowed value becomes an exception whose reason text is shown in the status line.
        JSONObject st=request("state",null,null); csrf=st.getString("csrf"); user=st.optLong("user");
        if(!st.optBoolean("allowed")) throw new IOException(st.optString("reason","Telsiz kapalı."));
        JSONObject r=request("join",params(),null); String joined=r.getString("token");
        // If the screen paused or disconnected while the join was in flight, the new token is
        // released with leave instead of adopted. Otherwise polling starts right away.
        ui.post(() -> { if(!live||g!=generation) { leave(joined); return; } token=joined; cursor=r.optLong("cursor"); ptt.setEnabled(!listenOnly); connect.setEnabled(true); connect.setText("Telsizi kapat"); status.setText("Hazır. Konuşmak için basılı tutun."); ui.post(poller); });
      } catch(Exception e){ ui.post(() -> { if(g==generation){connect.setEnabled(true); status.setText(e.getMessage());}});}
    });
  }

  private void begin(){
    // Without microphone permission the press is abandoned and the user must press again after
    // granting. Request code 640 is matched in onRequestPermissionsResult.
    if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) { held=false; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},640); return; }
    // busy is set before the claim, so a second press and playNext both wait until this turn ends.
    busy=true; int g=generation; String t=token;
    // claim the talk slot first; the key is released again if the button was let go meanwhile
    submit(() -> { try { String k=request("claim",params("token",t),null).getString("key"); ui.post(() -> { if(live&&g==generation&&held){ key=k; startRecording(); } else {cancel(t,k); busy=false;}});} catch(Exception e){ ui.post(()->{busy=false; status.setText(e.getMessage());});}});
  }

  /**
   * Runs on the main thread only after a claim succeeded with the button still held.
   */
  private void startRecording(){
    try {
      // Refuses to record when the audio mode is not normal (for example during a call) or when
      // focus is not granted.
      if(audio.getMode()!=AudioManager.MODE_NORMAL || audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IOException("Mikrofon şu an kullanılamıyor.");
      recording=File.createTempFile("radio64-",".m4a",getCacheDir());
      // The limits of 14500 ms and 120000 bytes stop recording before the 15 s shown on screen. At
      // 32 kbit/s, 14.5 s is about 58000 bytes, well under both the size limit and request's
      // 150000 byte upload cap.
      recorder=new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioChannels(1); recorder.setAudioSamplingRate(16000); recorder.setAudioEncodingBitRate(32000); recorder.setOutputFile(recording.getAbsolutePath()); recorder.setMaxDuration(14500); recorder.setMaxFileSize(120000);
      // Reaching either limit sends what was recorded, as if the button had been released.
      recorder.setOnInfoListener((mr,w,e)->{ if (w==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || w==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){ held=false; finishRecording(true);} });
      recorder.setOnErrorListener((mr,w,e)-> { held=false; finishRecording(false); });
      recorder.prepare(); recorder.start(); started=SystemClock.elapsedRealtime(); ui.post(counter); status.setText("Kaydediliyor… Bırakınca gönderilecek.");
    } catch(Exception e){ finishRecording(false); status.setText("Kayıt başlatılamadı. Mikrofon iznini kontrol edin."); }
  }

  /**
   * Redraws every 100 ms and stops once recorder is null. For example, 3400 ms shows "3,4 / 15 sn"
   * because the Turkish locale uses a decimal comma.
   */
  private final Runnable counter=new Runnable(){public void run(){ if(recorder==null) return; long ms=SystemClock.elapsedRealtime()-started; timer.setText(String.format(Locale.forLanguageTag("tr"),"%.1f / 15 sn",ms/1000.0)); ui.postDelayed(this,100);}};

  /**
   * Called from button release, cancel, recorder listeners, focus loss, disconnect and a start that
   * failed after the claim (key set, no recorder yet). Setting recorder to null and clearing key
   * make later calls return at once.
   */
  private void finishRecording(boolean send){
    // stop throws when nothing usable was recorded, for example after a very short press. ok then
    // stays false and the clip is discarded. key and token are copied before key is cleared.
    MediaRecorder r=recorder; if(r==null&&key.isEmpty()) return; recorder=null; ui.removeCallbacks(counter); boolean ok=false; if(r!=null){ try { r.stop(); ok=true; } catch(Exception ignored) {} r.release(); } audio.abandonAudioFocusRequest(focus); File f=recording; recording=null; String k=key,t=token; key=""; timer.setText("0 / 15 sn");
    // On any reason not to send, the file is deleted, the slot is released through cancel, busy is
    // cleared and queued playback resumes.
    if(!send||!ok||f==null||!live||t.isEmpty()) { if(f!=null)f.delete(); cancel(t,k); busy=false; playNext(); return; }
    // A fresh random hex key accompanies each upload as request_key.
    status.setText("Gönderiliyor…"); String rk=UUID.randomUUID().toString().replace("-","");
    // A failed upload releases the slot. The finally block always deletes the file and then, on
    // the main thread, clears busy and continues playback.
    submit(() -> { try { request("upload",params("token",t,"key",k,"request_key",rk),f); ui.post(()->{if(live)status.setText("Gönderildi.");}); } catch(Exception e){ cancel(t,k); ui.post(()->{if(live)status.setText("Gönderilemedi: "+e.getMessage()+" Yeniden konuşun.");}); } finally { f.delete(); ui.post(()->{busy=false; playNext();}); }});
  }
  /**
   * Does nothing unless both token and key are present, and its errors are ignored.
   */
  private void cancel(String t,String k){ if(!t.isEmpty()&&!k.isEmpty()) submit(() -> { try { request("cancel",params("token",t,"key",k),null); } catch(Exception ignored){} }); }

  private void playNext(){
    // Plays at most one clip at a time, and only while joined, not muted, and not recording,
    // uploading or already downloading.
    if(!live||token.isEmpty()||muted||busy||loading||player!=null||queue.isEmpty()) return;
    // The id is removed before downloading, so a failed download is skipped rather than retried.
    long id=queue.removeFirst(); loading=true; int g=generation; String t=token;
    // The download is written to a temp file on the worker. Back on the main thread the guards are
    // checked again, because state may have changed. playing records the file so stopPlayback
    // deletes it, and completion or error moves on to the next id.
    submit(() -> { File f=null; try { f=File.createTempFile("radio64-",".m4a",getCacheDir()); byte[] b=download(id,t); try(FileOutputStream o=new FileOutputStream(f)){o.write(b);} File file=f; ui.post(() -> { loading=false; if(!live||g!=generation||muted||busy){file.delete();return;} try { if(audio.getMode()!=AudioManager.MODE_NORMAL||audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IOException(); playing=file; player=new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); player.setDataSource(file.getAbsolutePath()); player.setVolume(volume,volume); player.setOnCompletionListener(m -> { stopPlayback(); status.setText("Hazir. Konusmak icin basili tutun."); playNext(); }); player.setOnErrorListener((m,w,e)->{ stopPlayback(); playNext(); return true; }); player.prepare(); player.start(); status.setText("Yeni ses oynatılıyor."); }
        catch(Exception e){ stopPlayback(); file.delete(); status.setText("Ses oynatılamadı."); playNext(); }
    }); } catch(Exception e){ if(f!=null)f.delete(); ui.post(()->{loading=false; if(live&&g==generation){status.setText("Ses alınamadı veya temizlendi."); playNext();}});} });
  }
  /**
   * Releases the player and focus if present and deletes the played file. It does nothing when
   * neither exists.
   */
  private void stopPlayback(){ if(player!=null){try{player.stop();}catch(Exception ignored){} player.release(); player=null; audio.abandonAudioFocusRequest(focus);} if(playing!=null){playing.delete(); playing=null;} }
  /**
   * After onDestroy shuts the worker down, new tasks are silently dropped.
   */
  private void submit(Runnable r){ if(!worker.isShutdown()) try{worker.execute(r);}catch(RejectedExecutionException ignored){}}
  private void leave(String t){ if(t.isEmpty())return; submit(()->{ try{request("leave",params("token",t),null);}catch(Exception ignored){}}); }
  /**
   * Bumping generation first makes every in-flight result ignored. token is copied and cleared
   * before the cleanup, and leave is sent last with the old token.
   */
  private void disconnect(String reason){ String t=token; token=""; generation++; held=false; ui.removeCallbacks(poller); finishRecording(false); stopPlayback(); queue.clear(); ptt.setEnabled(false); connect.setEnabled(true); connect.setText("Telsize katıl"); members.setText(""); status.setText(reason); leave(t); }
  // polls the channel every 3 s and queues voice messages from other members (at most 20)
  private final Runnable poller=new Runnable(){public void run(){ if(!live||token.isEmpty())return; int g=generation; String t=token; submit(() -> { try{JSONObject r=request("poll",params("token",t,"after",String.valueOf(cursor)),null); ui.post(() -> { if(!live||g!=generation)return; JSONArray items=r.optJSONArray("messages"); JSONArray mem=r.optJSONArray("members"); int count=mem==null?0:mem.length(); members.setText(count+" kişi kanalda · "+(r.isNull("talking")?"Kanal hazır":"Bir katılımcı konuşuyor")); if(items!=null)for(int i=0;i<items.length();i++){ JSONObject msg=items.optJSONObject(i); if(msg==null)continue; long id=msg.optLong("id"); cursor=Math.max(cursor,id); if(msg.optLong("user_id")==user||muted)continue; if(queue.size()<20)queue.add(id); else status.setText("Dinleme kuyruğu doldu; yeni sesi atladık.");} playNext(); ui.postDelayed(this,3000);});}catch(Exception e){ui.post(()->{if(live&&g==generation)disconnect("Bağlantı durdu: "+e.getMessage());});}}); }};

  /**
   * Takes alternating key and value arguments in order. With no arguments it yields an empty map,
   * which still makes request send a POST.
   */
  private static Map<String,String> params(String...a){Map<String,String>m=new LinkedHashMap<>(); for(int i=0;i<a.length;i+=2)m.put(a[i],a[i+1]); return m;}
  // GET when no form fields are given; otherwise POST as url-encoded form or, with a file, as multipart
  private JSONObject request(String action,Map<String,String>f,File file) throws Exception {
    // A POST carries no query string, and the action travels in the body instead.
    boolean post=f!=null; HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+API+(post?"":"?action="+action)).openConnection();
    try {
      // Redirects are not followed, compression is disabled, and connecting and reading time out
      // after 8 s and 10 s.
      c.setInstanceFollowRedirects(false); c.setRequestProperty("Connection","close"); c.setRequestProperty("Accept-Encoding","identity"); c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestProperty("Cookie",cookie==null?"":cookie); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Cache-Control","no-store");
      // The caller's map is copied and action is appended last. For example, params("token","a b")
      // for claim encodes as token=a+b&action=claim.
      if(post){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("X-Radio-CSRF",csrf);Map<String,String>all=new LinkedHashMap<>(f);all.put("action",action);ByteArrayOutputStream o=new ByteArrayOutputStream();
      if(file==null){StringJoiner j=new StringJoiner("&");for(Map.Entry<String,String>e:all.entrySet())j.add(URLEncoder.encode(e.getKey(),"UTF-8")+"="+URLEncoder.encode(e.getValue(),"UTF-8"));o.write(j.toString().getBytes(StandardCharsets.UTF_8));c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");}
      else{String b="FS64"+UUID.randomUUID().toString().replace("-","");c.setRequestProperty("Content-Type","multipart/form-data; boundary="+b);for(Map.Entry<String,String>e:all.entrySet())o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\""+e.getKey()+"\"\r\n\r\n"+e.getValue()+"\r\n").getBytes(StandardCharsets.UTF_8));o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"voice.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));try(FileInputStream in=new FileInputStream(file)){byte[]buf=new byte[4096];int r;while((r=in.read(buf))!=-1){o.write(buf,0,r);if(o.size()>150000)throw new IOException("Dosya çok büyük.");}}o.write(("\r\n--"+b+"--\r\n").getBytes(StandardCharsets.UTF_8));}
      // The whole body is buffered first so fixed-length streaming can declare its exact size.
      byte[]body=o.toByteArray(); c.setFixedLengthStreamingMode(body.length); try(OutputStream os=c.getOutputStream()){os.write(body);} }
      // Any response not typed as JSON is rejected before reading. Bodies are read from the error
      // stream when the code is 400 or more and are capped at 65536 bytes. A status of 400 or
      // more, or an error field, becomes an exception carrying that message.
      int code=c.getResponseCode(); String type=c.getContentType(); if(type==null||!type.contains("application/json"))throw new IOException("Telsiz modülü açılamadı. Kurulumu kontrol edin."); byte[]b=read(code<400?c.getInputStream():c.getErrorStream(),65536); JSONObject j; try{j=new JSONObject(new String(b,StandardCharsets.UTF_8));}catch(JSONException e){throw new IOException("Sunucu yaniti okunamadi. Yeniden katilin.");} if(code>=400||j.has("error"))throw new IOException(j.optString("error","İşlem tamamlanamadı.")); return j;
    } finally{c.disconnect();}
  }
  /**
   * Sends the token in a header and accepts only status 200 with content type exactly audio/mp4,
   * reading at most 131072 bytes.
   */
  private byte[] download(long id,String t)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+API+"?action=file&id="+id).openConnection(); try{c.setInstanceFollowRedirects(false);c.setRequestProperty("Connection","close");c.setRequestProperty("Accept-Encoding","identity");c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setRequestProperty("Cookie",cookie==null?"":cookie);c.setRequestProperty("X-Radio-Token",t);c.setRequestProperty("Cache-Control","no-store");if(c.getResponseCode()!=HttpURLConnection.HTTP_OK||!"audio/mp4".equals(c.getContentType()))throw new IOException(); return read(c.getInputStream(),131072);}finally{c.disconnect();}}
  /**
   * Throws as soon as more than max bytes have arrived, and always closes the stream.
   */
  private byte[] read(InputStream s,int max)throws IOException{if(s==null)throw new IOException("Yanıt alınamadı."); try(ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[4096];int n;while((n=s.read(b))!=-1){o.write(b,0,n);if(o.size()>max)throw new IOException("Yanıt çok büyük.");}return o.toByteArray();}finally{if(s!=null)s.close();}}
  /**
   * The prefix matches the temp files created for recording and playback.
   */
  private void clearCache(){File[] f=getCacheDir().listFiles((d,n)->n.startsWith("radio64-"));if(f!=null)for(File x:f)x.delete();}

  /**
   * Only reports the result; the user has to press the button again to record.
   */
  @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){ super.onRequestPermissionsResult(c,p,r); if(c==640) status.setText(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED?"Mikrofon hazır. Yeniden basılı tutun.":"Mikrofon izni verilmedi. Sadece dinleyebilirsiniz.");}
  /**
   * Incrementing generation also invalidates results from work started before the last pause.
   */
  protected void onResume(){super.onResume(); live=true; generation++;}
  /**
   * Pausing always disconnects, so the radio works only while this screen is in the foreground.
   */
  protected void onPause(){ live=false; disconnect("Telsiz kapandı. Tekrar katılabilirsiniz."); super.onPause();}
  /**
   * shutdown lets already queued requests, such as a leave, still run, while submit drops any new
   * ones.
   */
  protected void onDestroy(){ui.removeCallbacksAndMessages(null); stopPlayback(); worker.shutdown(); super.onDestroy();}
}
