/*
 * Tests under Robolectric that the remote-control setting makes the main activity start
 * StandbyService, that lines sent over loopback TCP to its receiver reach the player, that the
 * notification's action turns the setting off and stops the service, and that a boot broadcast
 * opens the program only with autostart on. startProgram stores an account, turns the setting on,
 * builds the activity and then builds the service from the intent the activity asked to start.
 * send talks to the port that e.b() reports and idles the main looper so that the commands the
 * receiver posted run. After each test the activity is stopped and e.a() closes the receiver's
 * static sockets.
 */
package com.belrivio.pp.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.MainActivityTest;
import com.belrivio.pp.player.PlaybackController;
import com.niklabs.a.a.e;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * program stays null in tests that never call startProgram, such as the boot test, which
     * stopProgram checks for.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StandbyService> service;
    private ActivityController<MainActivity> program;

    @After
    public void stopProgram() throws InterruptedException {
        if (program != null)
            MainActivityTest.stop(program);
        // The receiver keeps its server socket in a static field, so without this a listening
        // socket and its accept thread from one test would live on into the next; e.a() does
        // nothing when nothing is running.
        e.a();
    }

    /**
     * Starts the program with an account and the remote-control setting on and lets its first load
     * end; returns the service it started.
     */
    private StandbyService startProgram() throws InterruptedException {
        app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit()
                .putString("account_type", "playlist").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_enable_perfect_remote", true).commit();
        program = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first playlist load, so the looper idle below does not race the updater.
        MainActivityTest.waitFor(() -> !program.get().updater.isUpdatePending());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services and does not create them, so the test builds
        // StandbyService itself from the recorded intent, with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(StandbyService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    /** Sends one line to the receiver and returns its answer, after the main looper ran what it posted. */
    private static String send(String line) throws IOException {
        // e.b() answers 0 when the receiver is not running, and connecting to port 0 fails with an
        // IOException.
        try (Socket s = new Socket("127.0.0.1", e.b())) {
            // Autoflush is on, so println sends the line at once; the receiver reads whole lines.
            new PrintWriter(s.getOutputStream(), true).println(line);
            // The receiver answers "ok" for "play <url>" and "key <digits>" lines and "error" for
            // anything else.
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // The receiver only posts the command to a Handler on the main looper, and Robolectric
            // runs posted work only when the looper idles, so without this the caller would check
            // the player too early.
            shadowOf(Looper.getMainLooper()).idle();
            return answer;
        }
    }

    @Test
    public void commandsReachThePlayerAndTheScreen() throws Exception {
        startProgram();
        final ArrayList<String> calls = new ArrayList<>();
        // Replaced after startProgram so that the recording controller is the one the commands
        // reach; only open and stop are recorded.
        MainActivity.instance.player = new PlaybackController() {
            @Override
            public void open(String url, String extra, int presetDuration, int presetFormat) {
                calls.add(url);
            }

            @Override
            public void stop() {
                calls.add("stop");
            }
        };
        assertEquals("ok", send("play http://127.0.0.1/live/1.ts"));
        // KEYCODE_MEDIA_STOP is 86, so the line sent is "key 86", which matches the receiver's
        // one-to-nine-digit rule.
        assertEquals("ok", send("key " + KeyEvent.KEYCODE_MEDIA_STOP));
        // The order shows that each command ran before the next send, because send idles the
        // looper each time.
        assertEquals("[http://127.0.0.1/live/1.ts, stop]", calls.toString());
    }

    @Test
    public void remoteSettingRunsTheServiceInTheForegroundAndItsTurnOffStopsIt() throws Exception {
        Notification n = shadowOf(startProgram()).getLastForegroundNotification();
        assertEquals(1, n.actions.length);
        assertEquals("disable_perfect_remote", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // A running receiver reports its bound port, which is above 0.
        assertTrue(e.b() > 0);
        // Sending the action's PendingIntent should turn the setting off and stop the service;
        // idling lets that work run.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_enable_perfect_remote", true));
        // Robolectric records the stop request but does not destroy the service, so the test
        // destroys it itself.
        assertEquals(StandbyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the stopped service takes its receiver down
        service.destroy();
        // e.a() sets the static server to null, so b() falls back to 0.
        assertEquals(0, e.b());
    }

    @Test
    public void bootStartsTheProgramOnlyWithAutostart() {
        // With the autostart preference not yet stored, the boot broadcast must start no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_autostart_at_bootup", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
