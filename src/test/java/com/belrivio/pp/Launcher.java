package com.belrivio.pp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start command of README: the host's part, not a test (its name does not end in Test, so a
 * plain mvn test leaves it out). It starts MainActivity in Robolectric on a 960x540 landscape
 * screen, runs it for launcher.seconds (default 5), then sends launcher.keys one by one (comma
 * separated: key names as in KeyEvent without "KEYCODE_", "tap:X:Y" with X and Y fractions of the
 * screen, "text:WORDS" typed into the focused field, "wait:S" runs S seconds more), and draws
 * the screen of the activity in front into the PNG launcher.png (default screen.png). With
 * launcher.state the program's data
 * (preferences, databases, files) is read from that folder first and written back at the end, as
 * a device keeps it between starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activities started so far; the last one is in front. */
    private final ArrayList<ActivityController<? extends Activity>> started = new ArrayList<>();
    private Activity front;

    @Test
    public void run() throws Exception {
        String state = System.getProperty("launcher.state");
        File data = app.getDataDir();
        // Copied before the activity starts, so the program finds its kept data on its first read.
        if (state != null)
            copy(new File(state), data);
        // the user has allowed the storage the program asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(MainActivity.class, null);
        // Seconds become milliseconds, e.g. the default "5" runs 5000 ms.
        runFor(Integer.parseInt(System.getProperty("launcher.seconds", "5")) * 1000);
        String keys = System.getProperty("launcher.keys", "");
        // An empty launcher.keys splits into one empty entry, which the length check skips.
        // Entries are trimmed only after the "wait:" check, so a "wait:" entry must not start with
        // a space.
        for (String key : keys.split(",")) {
            if (key.startsWith("wait:"))
                runFor(Integer.parseInt(key.substring(5)) * 1000);
            else if (key.length() > 0) {
                send(key.trim());
                // 300 ms after each key, so the program reacts before the next one.
                runFor(300);
            }
        }
        writePng(new File(System.getProperty("launcher.png", "screen.png")));
        if (state != null) {
            // the program ends as on a device, so its data is complete before it is kept
            for (ActivityController<? extends Activity> activity : started)
                activity.pause().stop().destroy();
            // Waits at most 5 s for the updater, so whatever it writes is in data before the copy.
            if (MainActivity.instance.updater != null)
                MainActivity.instance.updater.join(5000);
            copy(data, new File(state));
        }
    }

    /**
     * Runs the main looper in real time for ms, following the activities the program starts.
     */
    private void runFor(int ms) throws Exception {
        // In 50 ms steps: the real sleep lets background threads work, and idleFor moves the
        // looper's clock by the same amount so delayed posts come due.
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component names no class to build, so it is only printed.
            if (next != null && next.getComponent() == null)
                System.out.println("The program asks the system for " + next);
            else if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                start(type, next);
            }
        }
    }

    private void start(Class<? extends Activity> type, Intent intent) {
        // setup takes the activity through create, start and resume; the newest one becomes front.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).setup();
        started.add(activity);
        front = activity.get();
    }

    private void send(String key) {
        View screen = front.getWindow().getDecorView();
        if (key.startsWith("tap:")) {
            String[] xy = key.split(":");
            // Fractions of the window: "tap:0.5:0.5" on 960x540 is (480, 270).
            float x = Float.parseFloat(xy[1]) * screen.getWidth(), y = Float.parseFloat(xy[2]) * screen.getHeight();
            long now = SystemClock.uptimeMillis();
            front.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // a frame is drawn while the finger is down and one after it lifts, as on a device
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            front.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        } else if (key.startsWith("text:")) {
            View field = screen.findFocus();
            if (field instanceof TextView)
                ((TextView) field).append(key.substring(5));
        } else {
            // "DPAD_UP" becomes KEYCODE_DPAD_UP; a down and an up make one press.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Draws the window of the activity in front over black, as the screen shows it. */
    private void writePng(File png) throws IOException {
        View screen = front.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(window));
        // Transparent parts of the window come out black, as on a screen.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(window, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void copy(File from, File to) throws IOException {
        // null when from does not exist or is not a folder: nothing is copied, so a state folder
        // that does not exist yet starts the program with no kept data.
        File[] files = from.listFiles();
        if (files == null)
            return;
        // Creates the target with its parents; files already there that from lacks are kept, and
        // those it has are replaced.
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory())
                copy(f, new File(to, f.getName()));
            else
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
