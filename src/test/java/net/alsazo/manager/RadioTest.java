/*
 * Runs two users through the radio screen on one device: each logs into the portal, then opens
 * RadioActivity from the footer and joins. join() must follow its own login and come before the
 * next one, because the radio screen is opened with whatever session CookieManager holds at that
 * moment. Time is advanced on the main looper so the poller and playback run, and waitFor covers
 * the network round trips. Clips are faked to last 800 ms, which the one-second step near the end
 * depends on.
 */
package net.alsazo.manager;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RadioTest extends Portal {
    /** Opens the radio from the footer with the portal session now in CookieManager, and joins. */
    private ActivityController<RadioActivity> join() throws Exception {
        view("Telsiz · Pilot").performClick();
        // RadioActivity is built from the exact intent MainActivity started, so whatever that
        // intent carries reaches it.
        ActivityController<RadioActivity> radio = Robolectric.buildActivity(RadioActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        find(decor(radio), "Telsize katıl").performClick();
        waitFor(() -> find(decor(radio), "Hazır. Konuşmak için basılı tutun.") != null);
        return radio;
    }
    private static android.view.View decor(ActivityController<RadioActivity> radio) { return radio.get().getWindow().getDecorView(); }
    private static void touch(ActivityController<RadioActivity> radio, int action) {
        // A single event at (0, 0) with down time 0; DOWN starts a recording and UP ends it.
        find(decor(radio), "BASILI TUT · KONUŞ").dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }
    private static boolean shows(ActivityController<RadioActivity> radio, String text) { return find(decor(radio), text) != null; }

    @Test public void membersJoinTalkAndHearEachOtherUntilTheyLeave() throws Exception {
        // The permission is granted up front, so the failure under MODE_IN_CALL comes from the
        // call state and not from a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every clip reports an 800 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        launch();
        login("ayse");
        ActivityController<RadioActivity> ayse = join();
        login("mehmet");
        ActivityController<RadioActivity> mehmet = join();
        // During a call the recording can't start; the claimed slot is given back and talk stays open.
        AudioManager audio = mehmet.get().getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        touch(mehmet, MotionEvent.ACTION_DOWN);
        waitFor(() -> shows(mehmet, "Kayıt başlatılamadı. Mikrofon iznini kontrol edin."));
        touch(mehmet, MotionEvent.ACTION_UP);
        audio.setMode(AudioManager.MODE_NORMAL);
        // Each round advances the clock by three seconds so Ayşe's poller runs, until she sees
        // both members.
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); return shows(ayse, "2 kişi kanalda · Kanal hazır"); });
        // Mehmet holds to talk; the clip is uploaded on release.
        touch(mehmet, MotionEvent.ACTION_DOWN);
        waitFor(() -> shows(mehmet, "Kaydediliyor… Bırakınca gönderilecek."));
        touch(mehmet, MotionEvent.ACTION_UP);
        waitFor(() -> shows(mehmet, "Gönderildi."));
        // Ayşe's poller lists both members and plays Mehmet's clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shows(ayse, "Yeni ses oynatılıyor."));
        assertTrue(shows(ayse, "2 kişi kanalda · Kanal hazır"));
        assertTrue(shows(mehmet, "Gönderildi."));
        // One more second outlasts the 800 ms clip, so Ayşe's status goes back to ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(ayse, "Hazir. Konusmak icin basili tutun."));
        // Listen-only turns the talk button off; mute and the choice are kept.
        CheckBox listen = find(decor(ayse), "Sadece dinle · mikrofon kapalı");
        listen.setChecked(true);
        // Listen-only disables the talk button right away, with no network step.
        assertFalse(find(decor(ayse), "BASILI TUT · KONUŞ").isEnabled());
        ((CheckBox) find(decor(ayse), "Sessiz · gelen sesleri çalma")).setChecked(true);
        // Mute is stored under "muted" in the activity's private preferences.
        assertTrue(ayse.get().getPreferences(Activity.MODE_PRIVATE).getBoolean("muted", false));
        // Leaving the screen disconnects Mehmet, and the channel sees him go.
        mehmet.pause();
        assertTrue(shows(mehmet, "Telsiz kapandı. Tekrar katılabilirsiniz."));
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); return shows(ayse, "1 kişi kanalda · Kanal hazır"); });
    }
}
