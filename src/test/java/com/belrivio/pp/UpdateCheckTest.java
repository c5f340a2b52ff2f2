/*
 * Checks the program's daily version check with no real network. Setup writes a version file into
 * the folder a ProviderServer serves and routes plain HTTP to that server through the JVM proxy
 * properties. It stores an m3u account type so the app starts with an account, then builds
 * MainActivity. One test advances the main looper until a dialog shows and checks its text. The
 * other waits until the new version is noted, finishes the activity, runs the delay out and
 * expects no dialog.
 */
package com.belrivio.pp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import provider.ProviderServer;

/** The daily update check, its host reached through an HTTP proxy: the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ProviderServer provider;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        File data = tmp.newFolder();
        new File(data, "files").mkdir();
        // Version code 99999 is the value the second test later waits for in the preferences.
        Files.write(new File(data, "files/ppaLastVer.info").toPath(), "VersionCode=99999\nVersionDate=20200101000000\nVersionName=9.9\n".getBytes());
        provider = new ProviderServer(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the server take any free port; the number start returns is used as the proxy
        // port, so every http request goes to this server.
        System.setProperty("http.proxyPort", Integer.toString(provider.start(0)));
        RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().putString("account_type", "m3u").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() throws Exception {
        // The proxy properties are JVM-wide, so they are cleared before the server stops;
        // otherwise later tests would send requests to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        MainActivityTest.stop(controller);
        provider.stop();
    }

    @Test
    public void aNewerVersionFileLeadsToTheUpdateDialog() throws Exception {
        // Each round sleeps 20 ms of real time so the check's background thread can run, then
        // moves the looper 31 s of virtual time so posted and delayed work fires. At most 250
        // rounds means about 5 s of real waiting.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("PP 9.9"));
    }

    @Test
    public void aProgramLeftWithinTheDelayShowsNoDialog() throws Exception {
        // The stored code reaching 99999 shows the check has read the file, but the dialog has not
        // been shown yet; finishing the activity now must cancel it.
        MainActivityTest.waitFor(() -> MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0) == 99999);
        Thread.sleep(200);
        controller.get().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
