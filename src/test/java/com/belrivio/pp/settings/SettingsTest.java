/*
 * Tests the settings screen of MainActivity under Robolectric: entries store and summarize their
 * values, dependent entries turn on and off, the UDPXY, logos-folder and URL dialogs work, the
 * reset and unlock entries act, theme changes set their defaults, and backup and restore go
 * through the file picker. openSettings stores an account, builds the activity, waits until
 * PlaylistUpdater has its stores and no load is pending, and then opens the fragment tagged
 * "settings". Every helper uses the static controller, activity and fragment that openSettings
 * sets, so each test calls it first. Dialog entries go through editDialog, and picker flows go
 * through pick, which runs FilePicker on the intent the settings started and hands its result
 * back. stopProgram destroys the activity and waits until the stores are released, so the next
 * test gets new ones.
 */
package com.belrivio.pp.settings;

import static com.belrivio.pp.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.belrivio.VD.pp.R;
import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FilePicker;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings; the restore test reopens the program, which points these at a new
     * activity and fragment.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static SettingsFragment fragment;

    /** Starts the program with an account stored and opens the settings as the main menu does. */
    static void openSettings(boolean resumed) {
        // Storing an account_type lets the activity start without the login screen; mode 0 is
        // MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, 0)
                .edit().putString("account_type", "m3u").commit();
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // With resumed false the activity is only created and started, which keeps entries that
        // onResume would remove or hide.
        if (resumed)
            controller.resume().visible();
        activity = controller.get();
        // PlaylistUpdater.playlistStore is static and is null until the updater opens it, so both
        // conditions are needed before the settings can read filled stores.
        waitFor(() -> PlaylistUpdater.playlistStore != null && !activity.updater.isUpdatePending());
        activity.showSettings();
        // showSettings only commits a fragment transaction; running it now lets findFragmentByTag
        // find the fragment at once.
        activity.getFragmentManager().executePendingTransactions();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    /** Ends the program and waits for its updater to close the stores. */
    @After
    public void stopProgram() {
        controller.destroy();
        // destroy returns before the updater releases the store; without this wait the next test's
        // openSettings could see the old, non-null store and go on too early.
        waitFor(() -> PlaylistUpdater.playlistStore == null);
    }

    /** Back closes the settings (Activity.onBackPressed pops them), which report their changes to the updater. */
    static void closeSettings() {
        // Pops the fragment synchronously; the idle then runs the work its close posted, such as
        // the updater reload or the restart notice.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a dialog entry, lets fill change its fields, and presses OK. */
    static void editDialog(DialogPreference pref, java.util.function.Consumer<Dialog> fill) {
        // performClick opens the entry's dialog, so getDialog below is not null.
        pref.performClick(fragment.getPreferenceScreen());
        Dialog dialog = pref.getDialog();
        fill.accept(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted, such as the preference write and the summary update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entriesEditTheirValueAndShowTheirSummary() {
        openSettings(true);
        ListPreference decoder = (ListPreference) fragment.findPreference("pref_key_decoder");
        // Choosing the software decoder value should show its matching label, not the raw value,
        // as the summary.
        decoder.setValue(activity.getString(R.string.array_decoder_value_sw));
        assertEquals(activity.getString(R.string.array_decoder_sw), decoder.getSummary().toString());

        EditTextPreference agent = (EditTextPreference) fragment.findPreference("pref_key_user_agent");
        // The leading space and trailing tab are trimmed, so "Agent/1" is stored and shown.
        editDialog(agent, d -> agent.getEditText().setText(" Agent/1\t"));
        assertEquals("Agent/1", MainActivity.prefs.getString("pref_key_user_agent", null));
        assertEquals("Agent/1", agent.getSummary().toString());

        // the clock entries follow "show clock"
        CheckBoxPreference clock = (CheckBoxPreference) fragment.findPreference("pref_key_show_clock");
        // show clock starts unchecked in this test, so the clock position entry starts disabled.
        assertFalse(fragment.findPreference("pref_key_clock_position").isEnabled());
        clock.setChecked(true);
        assertTrue(fragment.findPreference("pref_key_clock_position").isEnabled());

        // one assign or management mode at a time
        ((CheckBoxPreference) fragment.findPreference("pref_key_logos_assign_mode")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("pref_key_epgs_assign_mode")).setChecked(true);
        // Turning on the EPG assign mode stores the logo assign mode as false, so only one mode is
        // on at a time.
        assertFalse(MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", true));
        assertTrue(MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false));

        // 1 is any value other than 0; setting a PIN resets it to 0.
        PlayerOverlayView.lastPinCheck = 1; // a new PIN asks for itself at the next check
        ((EditTextPreference) fragment.findPreference("pref_key_pin")).setText("1234");
        assertEquals(0, PlayerOverlayView.lastPinCheck);
    }

    @Test
    public void resetEntryAsksAndStartsAgainAtTheLogin() {
        openSettings(true);
        // The reset entry first asks; pressing the positive button of the newest alert dialog
        // confirms it.
        fragment.findPreference("pref_key_reset_to_defaults").performClick(fragment.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset removes the stored account type and finishes the activity, so the program
        // starts again at the login.
        assertFalse(activity.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, 0).contains("account_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockEntryAnswersUnpaid() {
        openSettings(false); // onResume takes the entry off again
        // With Billing's paid flag still false the purchase does not unlock the full version, and
        // the entry that needs the full version stays disabled.
        fragment.findPreference("pref_key_unlock_full_version").performClick(fragment.getPreferenceScreen());
        assertFalse(MainActivity.fullVersionUnlocked);
        assertFalse(fragment.findPreference("pref_key_play_last_channel_at_startup").isEnabled());
    }

    @Test
    public void udpxyStoresAddressAndPortAndRefusesABadPort() {
        openSettings(true);
        UDPXYPreference udpxy = (UDPXYPreference) fragment.findPreference("pref_key_udpxy_server");
        editDialog(udpxy, d -> {
            ((EditText) d.findViewById(R.id.etAddress)).setText("127.0.0.1");
            ((EditText) d.findViewById(R.id.etPort)).setText("4022");
        });
        // Address and port are stored joined by a colon, and the summary shows the same text.
        assertEquals("127.0.0.1:4022", MainActivity.prefs.getString("pref_key_udpxy_server", null));
        assertEquals("127.0.0.1:4022", udpxy.getSummary().toString());

        // 70000 is above the largest TCP port, 65535; the dialog then clears the stored value, and
        // the summary goes back to its default text.
        editDialog(udpxy, d -> ((EditText) d.findViewById(R.id.etPort)).setText("70000"));
        assertNull(MainActivity.prefs.getString("pref_key_udpxy_server", null));
        assertEquals(activity.getString(R.string.pref_general_summary_udpxy_server), udpxy.getSummary().toString());
    }

    @Test
    public void themeChangeSetsItsTransparencyAndInfoBarPosition() {
        openSettings(true);
        ListPreference transparency = (ListPreference) fragment.findPreference("pref_key_transparency");
        // Each value is chosen to differ from the modern theme's default, so the theme change
        // visibly overwrites it: with a default of "1" the test sets "2", otherwise "1".
        String modernDefault = Integer.toString(ThemeManager.defaultTransparency("modern"));
        transparency.setValue("1".equals(modernDefault) ? "2" : "1");
        ((ListPreference) fragment.findPreference("pref_key_info_bar_position")).setValue(
                "top".equals(ThemeManager.infoBarPosition("modern")) ? "bottom" : "top");

        ((ListPreference) fragment.findPreference("pref_key_theme")).setValue("modern");
        assertEquals(modernDefault, MainActivity.prefs.getString("pref_key_transparency", null));
        assertEquals(ThemeManager.infoBarPosition("modern"), MainActivity.prefs.getString("pref_key_info_bar_position", null));
        // The transparency summary shows the value first, then a parenthesized note, for example
        // "1 (...".
        assertTrue(transparency.getSummary().toString().startsWith(modernDefault + " ("));

        closeSettings(); // the updater shows the restart notice on the player
        // noticeText is a private field of the overlay, so it is read by reflection.
        assertEquals(activity.getString(R.string.text_need_restart), ReflectionHelpers.getField(activity.overlay, "noticeText"));
    }

    @Test
    public void logosFolderComesFromThePickerAndReloadsOnClose() {
        // Without this permission the picker could not list external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings(true);
        EditTextAndButtonPreference logos = (EditTextAndButtonPreference) fragment.findPreference("pref_key_logos_dir");
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        editDialog(logos, d -> {
            // The button starts FilePicker for a result; pick(-1) presses its folder button, and
            // the expected answer is the external storage folder.
            logos.getButton().performClick();
            assertEquals(dir, pick(-1).getStringExtra("chosenDir"));
        });
        assertEquals(dir, MainActivity.prefs.getString("pref_key_logos_dir", null));
        assertEquals(dir, logos.getSummary());

        closeSettings();
        // A changed logos folder makes closing the settings queue a reload.
        assertTrue(activity.updater.isUpdatePending());
    }

    /**
     * Opens the dialog entry with this key and types the URL into the given field.
     */
    private static void setUrl(String key, int field, String url) {
        editDialog((DialogPreference) fragment.findPreference(key), d -> ((EditText) d.findViewById(field)).setText(url));
    }

    /**
     * Adds entries a and b through the dialogs of slots 1 and 2, then clears slot 1: b moves to
     * slot 1 in the store and on the screen, and slot 3 goes away.
     */
    private static void addTwoRemoveFirst(String key, int urlField, String a, String b, Supplier<List<String>> stored) {
        // Slot keys are the prefix plus a number, for example "pref_key_playlist_1"; clearing a
        // slot's URL removes its entry.
        setUrl(key + 1, urlField, a);
        setUrl(key + 2, urlField, b);
        setUrl(key + 1, urlField, "");
        // Polls until the store has dropped the cleared entry.
        waitFor(() -> stored.get().size() == 1);
        // Entries a and b were stored as numbers 1 and 2; after clearing 1 the store holds only "1
        // " + b, so b was renumbered.
        assertEquals(Collections.singletonList("1 " + b), stored.get());
        assertEquals(b, fragment.findPreference(key + 1).getSummary());
        assertNull(fragment.findPreference(key + 3));
    }

    @Test
    public void playlistAndEpgEntriesAddAndRemoveWithRenumbering() {
        openSettings(false); // before onResume, which hides the category for a logged-in account
        addTwoRemoveFirst("pref_key_playlist_", R.id.etPlaylistUrl, "http://127.0.0.1/a.m3u", "http://127.0.0.1/b.m3u",
                () -> PlaylistUpdater.playlistStore.getPlaylists(1).stream().map(p -> p.numPref + " " + p.url).collect(Collectors.toList()));
        addTwoRemoveFirst("pref_key_epg_", R.id.etEpgUrl, "http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml",
                () -> PlaylistUpdater.epgStore.listSources(2).stream().map(e -> e.userId + " " + e.url).collect(Collectors.toList()));
    }

    /** Runs the picker that the settings started and hands its result back to them. */
    private static Intent pick(int position) {
        // The request carries the intent the settings started, with its "caller" extra.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // setup takes the picker through create, start, resume and visible, so its views exist.
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picker layout is the first child of the content view, and its last child is the
        // list.
        ListView list = (ListView) layout.getChildAt(layout.getChildCount() - 1);
        // A negative position presses the button at child index 1; otherwise a list row is
        // clicked, row 0 being "..".
        if (position < 0)
            ((Button) layout.getChildAt(1)).performClick();
        else
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker sends "caller" back unchanged, so the settings can tell which entry asked.
        assertEquals(request.intent.getStringExtra("caller"), result.getStringExtra("caller"));
        // Hands the result to the activity's onActivityResult as if the picker had finished.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void backupWritesADatedFileThatRestoreBringsBack() throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings(true);
        ChannelItem playlist = new ChannelItem();
        playlist.numPref = 1;
        playlist.url = "http://127.0.0.1/a.m3u";
        PlaylistUpdater.playlistStore.addPlaylist(playlist);
        EpgSource source = new EpgSource();
        source.numPref = 1;
        source.url = "http://127.0.0.1/a.xml";
        // A value other than the default, so the restore must carry this field and not just the
        // URL.
        source.downloadCase = 3;
        PlaylistUpdater.epgStore.addSource(source);
        MainActivity.prefs.edit().putString("pref_key_theme", "split").putBoolean("pref_key_show_clock", true).commit();

        File dir = Environment.getExternalStorageDirectory();
        // The backup writes into this folder, so it has to exist.
        dir.mkdirs();
        fragment.findPreference("pref_key_backup_settings").performClick(fragment.getPreferenceScreen());
        assertEquals(dir.getAbsolutePath(), pick(-1).getStringExtra("chosenDir"));
        // Only files named with 14 digits and the extension .ppbck are counted as backups.
        String[] backups = dir.list((d, name) -> name.matches("\\d{14}\\.ppbck"));
        assertEquals(1, backups.length);

        // the restore picker lists only backups: ".." and the file
        PlaylistUpdater.playlistStore.infaLogout(0);
        PlaylistUpdater.epgStore.deleteSource(PlaylistUpdater.epgStore.listSources(2).get(0).id);
        MainActivity.prefs.edit().clear().commit();
        new File(dir, "0.txt").createNewFile(); // would come first without the filter
        fragment.findPreference("pref_key_restore_settings").performClick(fragment.getPreferenceScreen());
        // Row 1 is the backup, since row 0 is "..".
        String chosen = pick(1).getStringExtra("chosenDir");
        assertEquals(new File(dir, backups[0]).getAbsolutePath(), chosen);

        // the restore (restartWithBackup) has started the program again
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // New database handles read what the restore wrote, not what the old stores kept in
        // memory.
        PlaylistDatabase playlists = new PlaylistDatabase(activity);
        playlists.openDatabase();
        assertEquals("http://127.0.0.1/a.m3u", playlists.getPlaylists(1).get(0).url);
        EpgDatabase epg = new EpgDatabase(activity);
        epg.openDatabase();
        assertEquals(3, epg.listSources(2).get(0).downloadCase);
        assertEquals("split", MainActivity.prefs.getString("pref_key_theme", null));
        assertTrue(MainActivity.prefs.getBoolean("pref_key_show_clock", false));
    }

    @Test
    public void restoreReplacesTheListsAndRefusesAFileThatIsNoBackup() throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings(true);
        ChannelItem playlist = new ChannelItem();
        EpgSource source = new EpgSource();
        // Both get slot number 1.
        playlist.numPref = source.numPref = 1;
        playlist.url = "http://127.0.0.1/a.m3u";
        PlaylistUpdater.playlistStore.addPlaylist(playlist);
        source.url = "http://127.0.0.1/a.xml";
        PlaylistUpdater.epgStore.addSource(source);
        // Saved as true in the backup, so a restore that worked sets it back to true.
        MainActivity.prefs.edit().putBoolean("pref_key_afr", true).commit();
        Environment.getExternalStorageDirectory().mkdirs();
        fragment.findPreference("pref_key_backup_settings").performClick(fragment.getPreferenceScreen());
        // Writes the backup into the external storage folder.
        pick(-1);
        for (int i = 0; i < 3; i++) { // two restores of the backup, then one of a text file
            if (i == 2) {
                // A file with the backup extension but no backup inside; the test expects it at
                // row 1, ahead of the real backup.
                java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(), "0.ppbck").toPath(), "text".getBytes());
                // Set to false so that a refused restore can be seen: the backup would have set it
                // to true.
                MainActivity.prefs.edit().putBoolean("pref_key_afr", false).commit();
            }
            fragment.findPreference("pref_key_restore_settings").performClick(fragment.getPreferenceScreen());
            pick(1);
            // The restore has finished the activity, so the test destroys it and opens the
            // settings again in a new program.
            controller.destroy(); // the restore has finished the program, which starts again
            openSettings(true);
        }
        // Restoring the text file shows the failure toast.
        assertEquals(activity.getString(R.string.text_failure), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The refused file changed no preference.
        assertFalse(MainActivity.prefs.getBoolean("pref_key_afr", true));
        // After two restores there is still one playlist and one EPG source, so a restore replaces
        // the lists instead of adding to them.
        assertEquals(1, PlaylistUpdater.playlistStore.getPlaylists(1).size());
        assertEquals(1, PlaylistUpdater.epgStore.listSources(2).size());
    }
}
