/*
 * Robolectric tests of the app's update flow, each driving MainActivity against the local HTTPS
 * servers and reading the dialog, panel or intent that results. The first test shapes the package
 * manager so that the installed app and the downloaded archive share one signer. The archive reads
 * as version 2 of the same package, and the test follows the positive button to the installer
 * intent. The second test raises the advertised minimum so that the install falls below it. The
 * third test stops the server to get a failure strip, then raises the installed version so that a
 * manual check finds nothing newer.
 */
package net.alsazo.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends Portal {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing, so polling
     * conditions like the one in the last test can compare it with equals before a dialog exists.
     */
    private String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }
    /**
     * This is Robolectric's own mutable record for the app's package, so changes to it (signer,
     * version code) are what the app reads back.
     */
    private PackageInfo installed() { return packages.getInternalMutablePackageInfo(context.getPackageName()); }

    @Test public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // The device's package manager: the installed app's signer, and what it reads from the archive.
        SigningInfo signer = new SigningInfo();
        // The same SigningInfo object goes to both the installed app and the archive, so their
        // signers match.
        shadowOf(signer).setSignatures(new Signature[]{new Signature("0a0b0c")});
        installed().signingInfo = signer;
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName(); archive.setLongVersionCode(2); archive.signingInfo = signer;
        archive.applicationInfo = new ApplicationInfo(); archive.applicationInfo.minSdkVersion = 26;
        File apk = UpdateFileProvider.apk(context);
        // The archive info is registered under both the partial download name beside the APK and
        // the final APK path, so a lookup at either path yields version 2 with the matching
        // signer.
        packages.setPackageArchiveInfo(new File(apk.getParentFile(), "download.part").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        packages.setCanRequestPackageInstalls(true);
        launch();
        assertEquals("Yeni sürüm bulundu", title());
        assertTrue(message(dialog()).startsWith("AlsaZo Yönetim 2.0 hazır."));
        press(DialogInterface.BUTTON_POSITIVE);
        // The download and its checks finish asynchronously, so the test polls until an activity
        // start is recorded before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateFileProvider.uri(context), installer.getData());
        assertEquals("application/vnd.android.package-archive", context.getContentResolver().getType(installer.getData()));
        // The installer gets a content URI from UpdateFileProvider, so it can read the file only
        // through this grant flag.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = context.getContentResolver().openInputStream(installer.getData())) {
            // The bytes read back through the provider must equal the APK file the update server
            // sends, which proves the download was stored unchanged.
            assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("standin.apk"))), in.readAllBytes());
        }
    }

    @Test public void anInstallBelowTheMinimumShowsTheRequiredUpdatePanel() throws Exception {
        // The update server reads this property on every request, so it is set before launch and
        // cleared in finally to keep the default of 1 for the other tests.
        System.setProperty("standin.minimumSupported", "2");
        try {
            launch();
            Button retry = view("Güncellemeyi aç");
            // The button's parent is the required-update panel, so visibility is checked on the
            // parent, not on the button itself.
            assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
            assertNotNull(view("Yeni sürümü yükleyerek devam edin."));
            assertEquals("Uygulamayı kapat", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            retry.performClick();
            assertEquals("AlsaZo Yönetim güncellemeleri", title());
        } finally { System.clearProperty("standin.minimumSupported"); }
    }

    @Test public void aFailedCheckShowsTheStripAndAManualCheckWithNothingNewSaysUpToDate() throws Exception {
        // Stopping the server makes the start-up check fail with a refused connection, which is
        // the case the expected text below describes. The finally block restarts it for the second
        // half and for later tests.
        StandIn.stop();
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> view("Kapat") != null && ((View) view("Kapat").getParent()).getVisibility() == View.VISIBLE);
            View strip = (View) view("Kapat").getParent();
            // The expected strip text is built with UpdateCheckTransport.describe, so it follows
            // whatever wording the transport gives a ConnectException.
            assertNotNull(find(strip, "AlsaZo Yönetim 1.0: güncelleme kontrol edilemedi. " + UpdateCheckTransport.describe(new java.net.ConnectException())
                + " Uygulamayı kullanmaya devam edebilirsiniz."));
        } finally { StandIn.start(); }
        // Setting the installed version code to 2 makes the served release no newer than the
        // install.
        installed().setLongVersionCode(2);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This waits until the start-up check has stored last_stable before opening the menu.
        waitFor(() -> context.getSharedPreferences("farm_updates", Context.MODE_PRIVATE).contains("last_stable"));
        view("•••").performClick();
        // The menu item is picked by position (index 7, the eighth entry), so reordering the menu
        // changes which action this runs.
        shadowOf(dialog()).clickOnItem(7);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Uygulamanız güncel".equals(title()));
    }
}
