/*
 * Robolectric tests that start MainActivity with a playlist account and drive its
 * PlaybackController, while a MediaPlayer shadow records every URL and header set as a data
 * source. Media info providers or per-path entries decide whether each start succeeds, how long
 * the media lasts and when it fails. Most tests call idle() or idleFor after play or open, so
 * steps posted to the main looper have run before the assertions. Other tests send key presses
 * through the activity, read package-private overlay fields by reflection, check catch-up URL
 * building on its own, or restart the activity with the paid flag set. The recorded URLs are
 * cleared before each test; headers and last are overwritten by each new data source.
 */
package com.belrivio.pp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.MainActivityTest;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.archive.ArchiveSource;
import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.osd.FileBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import billing.Billing;

/**
 * The recording shadow below is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingMediaPlayer.class)
public class PlaybackTest {
    /** Records the URL and headers that reach MediaPlayer. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static, so the record survives across players and activity restarts; startProgram clears
         * only this list.
         */
        static final ArrayList<String> urls = new ArrayList<>();
        static Map<String, String> headers;
        static RecordingMediaPlayer last;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> h) throws IOException {
            urls.add(uri.toString());
            headers = h;
            last = this;
            // The superclass still looks up the media info for the URI, so the shadow's prepare,
            // error and completion behaviour goes on as before.
            super.setDataSource(context, uri, h);
        }
    }

    private ActivityController<MainActivity> program;
    private PlaybackController player;
    private final ArrayList<Integer> events = new ArrayList<>();

    @Before
    public void startProgram() {
        RecordingMediaPlayer.urls.clear();
        // The account type is stored before the activity is built, so setup creates the player
        // that each test reads.
        RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)
                .edit().putString("account_type", "playlist").commit();
        program = Robolectric.buildActivity(MainActivity.class).setup();
        player = MainActivity.instance.player;
    }

    @After
    public void stopProgram() throws InterruptedException {
        // The paid flag is reset after each test, so a later test starts as the free version
        // unless it sets the flag itself.
        Billing.setPaidForTest(false);
        MainActivityTest.stop(program);
    }

    private static void idle() {
        // Runs everything queued on the main looper now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stream without an end, as a live channel is. */
    private static MediaInfo live() {
        // Duration -1 gives the media no length.
        MediaInfo info = new MediaInfo(-1, 0);
        // Clearing the default events removes the completion, so the stream never ends.
        info.events.clear();
        // The one event left lies 1,000,000,000 ms ahead, far past any time a test advances.
        info.scheduleInfoAtOffset(1000000000, 0, 0);
        return info;
    }

    private static void setting(String key, String value) {
        MainActivity.prefs.edit().putString(key, value).commit();
    }

    private static Channel channel(String url) {
        Channel ch = new Channel();
        ch.name = "News One";
        ch.url = url;
        return ch;
    }

    /** Events go to a recorder instead of the overlay. */
    private void recordEvents() {
        // Replaces the overlay as the player's event target, so each event code is appended to
        // events in order.
        player.setRenderer((event, param) -> events.add(event));
    }

    @Test
    public void choosingAChannelPlaysItsUdpxyUrlWithItsUserAgent() {
        setting("pref_key_udpxy_server", "127.0.0.1:4022");
        Channel ch = channel("udp://@239.1.1.1:1234");
        ch.userAgent = "TestAgent/1.0";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        player.play(ch);
        idle();
        assertEquals("http://127.0.0.1:4022/udp/239.1.1.1:1234", RecordingMediaPlayer.urls.get(0));
        assertEquals("TestAgent/1.0", RecordingMediaPlayer.headers.get("User-Agent"));
        // State 1 is the state a started stream reports in these tests; pause gives 2 and stop
        // gives 0.
        assertEquals(1, player.getState());
        assertTrue(player.isRunning());
        assertTrue(ch.matches(player.getMediaItem()));
    }

    @Test
    public void autoMovesToTheNextDecoderWhenAStartFails() {
        setting("pref_key_decoder", "auto");
        int[] calls = { 0 };
        // The first start fails (no media for it), the next plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> calls[0]++ == 0 ? null : live());
        player.play(channel("http://127.0.0.1:9/live/auto.ts"));
        idle();
        // Two recorded URLs show that the same address was opened a second time after the first
        // start failed.
        assertEquals(2, RecordingMediaPlayer.urls.size());
        assertTrue(player.isHwActive());
        assertEquals(1, player.getState());
    }

    @Test
    public void aDecoderSavedForAChannelOverridesTheSettingAndIsKeptInPlayedUrls() throws IOException {
        setting("pref_key_decoder", "native");
        Channel ch = channel("http://127.0.0.1:9/live/saved.ts");
        // Saved before play, so the saved "hw" decoder must win over the "native" setting.
        PlaybackController.saveDecoderFor(ch, "hw");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        player.play(ch);
        idle();
        assertTrue(player.isHwActive());
        String xml = new String(Files.readAllBytes(new File(MainActivity.appContext.getFilesDir(), "playedURLs.xml").toPath()));
        // The played-URL file in the app's files directory has to hold the channel URL as key and
        // the saved decoder on the same element.
        assertTrue(xml.matches("(?s).*key=\"http://127.0.0.1:9/live/saved.ts\"[^>]* decoder=\"hw\".*"));
    }

    @Test
    public void aFileStoppedAt60PercentResumesThereAndShowsItsProgress() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.mp4").getCanonicalFile();
        assertTrue(file.createNewFile());
        String path = file.getPath();
        // A 100000 ms file, so seeking to 60 percent gives 60000 ms.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path), new MediaInfo(100000, 0));
        player.open(path, null, 0, 0);
        idle();
        player.seekToPercent(60, true);
        idle();
        // Closing the file browser, as FileBrowser does.
        player.stop();
        // Both calls are made, as the file browser makes them when it closes, so the position is
        // saved before the listing is read.
        player.stopPlayback(true);
        assertEquals(0, player.getState());
        FileBrowser browser = new FileBrowser(MainActivity.instance.overlay);
        browser.navigateTo(file.getParent());
        // The file is expected as the last entry of the listing.
        MenuItem item = (MenuItem) browser.getItems().get(browser.getItems().size() - 1);
        assertEquals("movie.mp4", item.title);
        // Progress shows about 0.6 here; the bounds leave out a file that is finished.
        assertTrue(item.progress > 0.5f && item.progress <= 0.95f);

        player.open(path, null, 0, 0);
        idle();
        // Opening the same path again resumes at the saved 60000 ms.
        assertEquals(60000, player.getPosition());
        assertEquals(1, player.getState());
    }

    @Test
    public void aCatchUpProgrammePlaysFromItsStart() {
        Channel ch = channel("http://127.0.0.1:9/stream.ts");
        ArchiveSource archive = new ArchiveSource("default");
        archive.source = "http://127.0.0.1:9/stream.ts?utc={utc}&lutc={lutc}";
        archive.duration = 3;
        ch.catchup = archive.build();
        // Two hours ago, cut to a whole second so that start / 1000 matches the utc value in the
        // URL exactly.
        long start = (System.currentTimeMillis() - 7200000) / 1000 * 1000;
        // 3600 is given as the programme length here; the call answers true when the position lies
        // inside the archive.
        assertTrue(ArchiveUtils.setCatchupPosition(ch, 3600, start, null));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3600000, 0));
        player.play(ch);
        idle();
        // The template's {utc} becomes the start in seconds; lutc is only checked to be digits.
        assertTrue(RecordingMediaPlayer.urls.get(0).matches("http://127\\.0\\.0\\.1:9/stream\\.ts\\?utc=" + start / 1000 + "&lutc=\\d+"));
        assertEquals(1, player.getState());
        // Playback begins within the first second of the archive stream.
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void catchUpUrlsFollowTheCatchUpType() {
        long start = (System.currentTimeMillis() - 3600000) / 1000 * 1000;
        // Each row holds the catch-up type, an optional source template, the channel URL and the
        // expected URL prefix.
        String[][] cases = {
                { "shift", null, "http://h/ch.ts?a=1", "http://h/ch.ts?a=1&utc=" + start / 1000 + "&lutc=" },
                { "append", "?s=${start}&d={duration:60}", "http://h/ch.ts", "http://h/ch.ts?s=" + start / 1000 + "&d=30" },
                { "append", null, "http://h/ch.ts?from={utc}", "http://h/ch.ts?from=" + start / 1000 },
                { "flussonic", null, "http://h/ch/index.m3u8?t=x", "http://h/ch/index-" + start / 1000 + "-1800.m3u8?t=x" },
                { "flussonic", null, "http://h/ch/mpegts", "http://h/ch/timeshift_abs-" + start / 1000 + ".ts" },
                { "default", null, "http://h/ch.ts?from={utc}", "http://h/ch.ts?from=" + start / 1000 } };
        for (String[] c : cases) {
            // The channel URL doubles as the second argument of buildCatchupUrl below.
            Channel ch = channel(c[2]);
            ArchiveSource archive = new ArchiveSource(c[0]);
            archive.source = c[1];
            archive.duration = 1;
            ch.catchup = archive.build();
            assertTrue(ArchiveUtils.setCatchupPosition(ch, 1800, start, null));
            assertTrue(c[0], ArchiveUtils.buildCatchupUrl(ch, c[2]).startsWith(c[3]));
        }
    }

    @Test
    public void aCatchUpPositionOutsideTheArchiveIsRefused() {
        Channel ch = channel("http://h/ch.ts");
        long now = System.currentTimeMillis();
        // A channel with no catch-up settings refuses any position.
        assertFalse(ArchiveUtils.setCatchupPosition(ch, 0, now - 60000, null));
        ch.catchup = new ArchiveSource("shift");
        ch.catchup.duration = 1;
        // Two days back lies outside an archive with duration 1.
        assertFalse(ArchiveUtils.setCatchupPosition(ch, 0, now - 2 * 86400000L, null));
        assertFalse(ArchiveUtils.setCatchupPosition(ch, 0, now + 60000, null));
        // The refused calls leave the offset at 0.
        assertEquals(0, ch.catchupOffset);
    }

    @Test
    public void aFilePlayedToItsEndIsWatchedAndStartsAgainFromTheBeginning() throws IOException {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "short.mp4").getCanonicalPath();
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path), new MediaInfo(1000, 0));
        player.open(path, null, 0, 0);
        // Two seconds of looper time run past the end of the one-second file, so its completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, player.getState());
        // A file played to its end is stored with progress above 0.95.
        assertTrue(MediaCache.getProgress(path) > 0.95f);
        player.open(path, null, 0, 0);
        idle();
        // The next open starts near the beginning instead of resuming at the end.
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void aDroppedChannelIsHandedBackAndAFailedStartWithAFixedDecoderIsReported() {
        recordEvents();
        setting("pref_key_decoder", "native");
        MediaInfo info = live();
        // The server error arrives one second after the start, inside the two seconds idled below.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1:9/live/drops.ts"), info);
        player.play(channel("http://127.0.0.1:9/live/drops.ts"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // After the drop the last event is 11.
        assertEquals(Integer.valueOf(11), events.get(events.size() - 1));

        // This URL has no media info, so its start fails; with the decoder fixed to native, the
        // last event is expected to be 10 and the player stopped.
        player.play(channel("http://127.0.0.1:9/live/none.ts"));
        idle();
        assertEquals(Integer.valueOf(10), events.get(events.size() - 1));
        assertEquals(0, player.getState());
    }

    /**
     * Each code is sent as a press followed by a release, directly to the activity's
     * dispatchKeyEvent.
     */
    private static void key(int... codes) {
        for (int code : codes) {
            MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    @Test
    public void volumeMuteAndPauseKeysReachTheSystemVolumeOrThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        player.play(channel("http://127.0.0.1:9/live/keys.ts"));
        idle();
        AudioManager audio = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // 0.525 of the stream's 15 steps
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Mute through the system volume leaves the player's own volume at 1.
        assertEquals(1f, RecordingMediaPlayer.last.getLeftVolume(), 0);

        MainActivity.prefs.edit().putBoolean("pref_key_change_system_volume", false).commit();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // With system volume turned off, volume down halves the player's volume to 0.5.
        assertEquals(0.5f, RecordingMediaPlayer.last.getLeftVolume(), 0.001f);
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0f, RecordingMediaPlayer.last.getLeftVolume(), 0);
        // The system volume stays where the earlier mute left it.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Play/pause toggles the state between 2 and 1.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(2, player.getState());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(1, player.getState());
    }

    /** A field of the overlay (package-private). */
    private static Object overlay(String name) {
        try {
            // The field is looked up on PlayerOverlayView itself, so the name must be declared
            // there and not in a superclass.
            java.lang.reflect.Field f = PlayerOverlayView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(MainActivity.instance.overlay);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Opens Files from the main menu with the keys. */
    private static FileBrowser openFiles() {
        MainActivity.instance.overlay.showMenu(true);
        // Three downs then centre assume Files is the fourth main-menu entry; the cast fails if
        // another window opens.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        return (FileBrowser) overlay("menu");
    }

    @Test
    public void filesFromTheMainMenuBrowsePlayAndStopOnBack() throws IOException {
        // Read permission is granted before browsing, and the folders are built under external
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies").getCanonicalFile();
        assertTrue(dir.mkdirs());
        File music = new File(dir.getParentFile(), "Music");
        assertTrue(music.mkdir());
        File clip = new File(dir, "clip.mp4");
        assertTrue(clip.createNewFile() && new File(dir, "notes.txt").createNewFile());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(100000, 0));
        // The menu is opened only after the overlay's splash flag clears.
        MainActivityTest.waitFor(() -> !(Boolean) overlay("splash"));
        FileBrowser files = openFiles();
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // The current path ends with a slash.
        assertEquals(dir.getPath() + "/", files.getCurrentPath());
        assertEquals(2, files.getItems().size());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(dir.getParent() + "/", files.getCurrentPath());
        // a folder opened from there drops Movies ahead: forward goes to it and no further
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(music.getPath() + "/", files.getCurrentPath());
        // Back in the parent, down and centre open Movies again, and down and centre then start
        // the clip.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        idle();
        // Only the clip's path reached the player, once.
        assertEquals("[" + clip.getPath() + "]", RecordingMediaPlayer.urls.toString());
        assertEquals(1, player.getState());
        player.seekToPercent(60, true);
        idle();
        // Back stops playback, and stopping keeps the position reached by the 60 percent seek.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, player.getState());

        files = openFiles();
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Reopened from the main menu, the clip's entry shows the saved progress of 0.6.
        assertEquals(0.6f, ((MenuItem) files.getItems().get(1)).progress, 0.01f);
    }

    /** Opens the channel list, draws a frame and answers the video's rectangle: x, y, width, height. */
    private static String videoWithList(boolean open) {
        // The list is toggled only when its visibility differs, since centre opens it and back
        // closes it.
        if (open != (Boolean) overlay("listVisible"))
            key(open ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK);
        // A drawn frame is needed before the surface's position and size are read.
        MainActivity.instance.overlay.draw(new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)));
        // The video surface is taken as the first child of the overlay's parent.
        SurfaceView surface = (SurfaceView) ((ViewGroup) MainActivity.instance.overlay.getParent()).getChildAt(0);
        return (int) surface.getX() + "," + (int) surface.getY() + "," + surface.getLayoutParams().width + "," + surface.getLayoutParams().height;
    }

    @Test
    public void thePreviewOfTheFullVersionShowsTheVideoBesideTheOpenList() throws InterruptedException {
        MainActivity.prefs.edit().putBoolean("pref_key_preview", true).commit();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        // The activity is rebuilt for each case, so the paid flag is in place before setup.
        for (boolean paid : new boolean[] { false, true }) {
            Billing.setPaidForTest(paid);
            MainActivityTest.stop(program);
            program = Robolectric.buildActivity(MainActivity.class).setup();
            player = MainActivity.instance.player;
            player.play(channel("http://127.0.0.1:9/live/preview.ts"));
            idle();
            String full = videoWithList(false);
            // Only the paid version moves the video into the preview rectangle while the list is
            // open; the free version keeps it full size.
            assertEquals(paid ? player.pipX + "," + player.pipY + "," + player.pipWidth + "," + player.pipHeight : full, videoWithList(true));
            // Closing the list gives the full-size rectangle back.
            assertEquals(full, videoWithList(false));
        }
        assertTrue(player.pipWidth > 0);
    }

    @Test
    public void theLastChannelPlaysAgainAtTheNextStartOfTheFullVersion() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> live());
        Channel two = channel("http://127.0.0.1:1/Two");
        two.number = 2;
        player.play(two);
        idle();
        // The first activity is stopped before the paid flag and startup setting are changed, so
        // only the restarted program sees them.
        MainActivityTest.stop(program);
        Billing.setPaidForTest(true);
        MainActivity.prefs.edit().putBoolean("pref_key_play_last_channel_at_startup", true).commit();
        // URLs are cleared, so the wait below only succeeds on a play made by the restarted
        // activity.
        RecordingMediaPlayer.urls.clear();
        MainActivityTest.store("One/News", "Two/News");
        // The activity is rebuilt with a saved-state bundle, and the wait passes once Two's URL
        // has been set as a data source.
        program = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        MainActivityTest.waitFor(() -> RecordingMediaPlayer.urls.contains(two.url));
    }
}
