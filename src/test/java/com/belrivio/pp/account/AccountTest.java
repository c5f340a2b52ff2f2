/*
 * Tests login, account info and logout against a ProviderServer that serves the
 * stubs/provider/data folder. The login helper builds MainActivity with no stored account, asserts
 * that the intent it starts is the login screen, builds that screen, fills its fields and clicks
 * login. The tests then read the login preferences and the playlist, EPG and app databases.
 * startPlayer builds MainActivity again once an account is stored and keeps its controller, so
 * teardown can stop it along with the server.
 */
package com.belrivio.pp.account;

import static com.belrivio.pp.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.InfaAccountInfoActivity;
import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.MainActivityTest;
import com.belrivio.pp.database.AppDatabase;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import provider.ProviderServer;

/** Login against the provider stand-in, account info and logout from the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The folder path is relative, so the tests need the working directory to be the one that
     * holds stubs/provider/data.
     */
    private final ProviderServer provider = new ProviderServer(new File("stubs/provider/data"));
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> program;

    @Before
    public void startProvider() throws Exception {
        // Port 0 picks any free port; provider.url() gives the address with that port to the
        // tests.
        provider.start(0);
    }

    @After
    public void stop() throws InterruptedException {
        // Only startPlayer sets program; tests that stop at the login screen leave it null.
        if (program != null)
            MainActivityTest.stop(program);
        provider.stop();
    }

    /** Starts the program with no account, takes the login screen it opens and submits the fields. */
    private InfaLoginActivity login(String url, String username, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A precondition of every call: nothing is stored yet, so MainActivity must start the
        // login screen. A call after a successful login would fail here.
        assertEquals(InfaLoginActivity.class.getName(), intent.getComponent().getClassName());
        InfaLoginActivity login = Robolectric.buildActivity(InfaLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.etUrl)).setText(url);
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // the check runs on a thread that posts its answer to the main looper
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.btnLogin).isEnabled());
        return login;
    }

    /** Starts the program with the stored account and lets its updater finish its first pass. */
    private MainActivity startPlayer() throws Exception {
        program = Robolectric.buildActivity(MainActivity.class).setup();
        // The channel rows are counted after this wait, so the updater's first pass must have
        // written them.
        waitFor(() -> !program.get().updater.isUpdatePending());
        return program.get();
    }

    private SharedPreferences loginPref() {
        return context.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
    }

    private static long rows(SQLiteOpenHelper db, String table) {
        // queryNumEntries counts every row of the table.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
    }

    private static String message(InfaLoginActivity login) {
        return ((TextView) login.findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void xcLoginStoresTheAccountAndOpensThePlayer() throws Exception {
        // a password with characters that a query gives a meaning
        InfaLoginActivity login = login(provider.url(), "ann", "p&ss#1");

        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("xc", loginPref().getString("account_type", null));
        long playlistId = loginPref().getLong(InfaLoginActivity.PK_PLAYLIST_ID, -1);
        // The password p&ss#1 is stored percent-encoded as p%26ss%231, & becoming %26 and #
        // becoming %23, so the query string keeps both parameters whole. The EPG source below uses
        // xmltv.php with the same encoded query.
        assertEquals(provider.url() + "/player_api.php?username=ann&password=p%26ss%231", DatabaseUtils.stringForQuery(
                new PlaylistDatabase(context).getReadableDatabase(), "SELECT url FROM playlist WHERE format='xc' AND id=" + playlistId, null));
        assertEquals(provider.url() + "/xmltv.php?username=ann&password=p%26ss%231", DatabaseUtils.stringForQuery(
                new EpgDatabase(context).getReadableDatabase(), "SELECT url FROM epg_source", null));
        assertEquals("Active", new AppDatabase(context).infaGetAccountData().getAsString("status"));
        // the next start opens the player screen, which loads the account's live streams
        assertFalse(startPlayer().isFinishing());
        // Two channel rows: the live streams the provider's data holds for this account.
        assertEquals(2, rows(new PlaylistDatabase(context), "channel"));
    }

    @Test
    public void playlistLoginStoresTheUrlWithoutAnAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InfaLoginActivity login = Robolectric.buildActivity(InfaLoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Choosing the playlist option makes the URL field a plain playlist address, with no
        // username or password.
        login.findViewById(R.id.rbPlaylist).performClick();
        ((EditText) login.findViewById(R.id.etUrl)).setText(provider.url() + "/playlist.m3u");
        login.findViewById(R.id.btnLogin).performClick();

        // No wait follows the click, so this test expects a playlist login to finish the screen at
        // once.
        assertTrue(login.isFinishing());
        assertEquals("m3u", loginPref().getString("account_type", null));
        assertEquals(provider.url() + "/playlist.m3u", DatabaseUtils.stringForQuery(
                new PlaylistDatabase(context).getReadableDatabase(), "SELECT url FROM playlist WHERE format='m3u'", null));
        // A playlist login stores only the playlist: no EPG source and no account row.
        assertEquals(0, rows(new EpgDatabase(context), "epg_source"));
        assertNull(new AppDatabase(context).infaGetAccountData());
    }

    @Test
    public void wrongPasswordAndEmptyFieldStayWithAMessage() throws Exception {
        // Each call builds a fresh MainActivity. As the refused login stored nothing, the second
        // call again lands on the login screen.
        InfaLoginActivity login = login(provider.url(), "demo", "wrong");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_error_refused), message(login));

        login = login(provider.url(), "demo", "");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_error_empty), message(login));

        // After both failures the preferences, the playlist table and the account data are still
        // empty.
        assertNull(loginPref().getString("account_type", null));
        assertEquals(0, rows(new PlaylistDatabase(context), "playlist"));
        assertNull(new AppDatabase(context).infaGetAccountData());
    }

    @Test
    public void accountInfoShowsWhatTheProviderSent() throws Exception {
        login(provider.url(), "demo", "demo");
        InfaAccountInfoActivity info = Robolectric.buildActivity(InfaAccountInfoActivity.class).setup().get();
        String text = ((TextView) info.findViewById(R.id.tvAccountInfo)).getText().toString();
        // users.txt: demo demo Active 1907150400 (2030-06-08) 2
        assertTrue(text, text.contains("User: demo") && text.contains("Status: Active") && text.contains("2030")
                && text.contains("Connections: 0 of 2"));
    }

    @Test
    public void logoutFromTheSettingsEmptiesTheDatabasesAndShowsTheLogin() throws Exception {
        login(provider.url(), "demo", "demo");
        MainActivity main = startPlayer();
        // showSettings only commits the fragment; idling the looper runs the transaction so
        // findFragmentById can return it.
        main.showSettings();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(android.R.id.content);

        // The click handler is called directly with the logout preference. It opens a confirmation
        // dialog, and the positive button confirms it.
        settings.onPreferenceClick(settings.findPreference("infa_pref_key_logout"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirmation, so the finish and the started login
        // screen can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertEquals(InfaLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout clears every key of the login preferences, not only the account type.
        assertTrue(loginPref().getAll().isEmpty());
        assertEquals(0, rows(new PlaylistDatabase(context), "playlist"));
        assertEquals(0, rows(new EpgDatabase(context), "epg_source"));
        assertEquals(0, rows(new AppDatabase(context), "account"));
    }
}
