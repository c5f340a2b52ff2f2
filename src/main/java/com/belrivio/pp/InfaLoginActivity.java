package com.belrivio.pp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.database.AppDatabase;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.series.UrlReader;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The login screen: an XC account or a playlist URL. It stores the login preferences, the
 * playlist row (PlaylistDatabase.infaSetLoginData), the EPG source (EpgDatabase.infaSetEpg) and
 * the account data (AppDatabase).
 */
public class InfaLoginActivity extends Activity {
    /** Name of the SharedPreferences that hold the login, among them "account_type". */
    public static final String INFA_LOGIN_PREF = "infa_login_pref";
    /** Key of the logged-in playlist's row id (a long) in INFA_LOGIN_PREF. */
    public static final String PK_PLAYLIST_ID = "pk_playlist_id";

    /**
     * Removes every login preference.
     */
    public static void infaClearLoginPref(MainActivity activity) {
        // commit writes synchronously, so the cleared preferences are on disk before the restart
        // reads "account_type".
        activity.getSharedPreferences(INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private RadioButton xcRadio;
    private EditText urlField, usernameField, passwordField;
    private Button loginButton;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infa_login);
        xcRadio = findViewById(R.id.rbXC);
        urlField = findViewById(R.id.etUrl);
        usernameField = findViewById(R.id.etUsername);
        passwordField = findViewById(R.id.etPassword);
        loginButton = findViewById(R.id.btnLogin);
        messageText = findViewById(R.id.tvMessage);
        ((RadioGroup) findViewById(R.id.rgAccountType)).setOnCheckedChangeListener((group, checkedId) -> showFields());
        loginButton.setOnClickListener(v -> login());
        showFields();
    }

    /**
     * An XC account needs the server URL, user name and password; a playlist only its URL.
     */
    private void showFields() {
        boolean xc = xcRadio.isChecked();
        urlField.setHint(xc ? R.string.login_hint_server_url : R.string.login_hint_playlist_url);
        usernameField.setVisibility(xc ? View.VISIBLE : View.GONE);
        passwordField.setVisibility(xc ? View.VISIBLE : View.GONE);
    }

    /**
     * A playlist URL is stored as it is; an XC account is first checked against player_api.php
     * on a background thread, and stored when the provider accepts it.
     */
    private void login() {
        final boolean xc = xcRadio.isChecked();
        final String url = urlField.getText().toString().trim();
        // For a playlist, user name and password are "", which is also what the preferences store
        // for them.
        final String username = xc ? usernameField.getText().toString().trim() : "";
        final String password = xc ? passwordField.getText().toString().trim() : "";

        // && binds tighter than ||. An empty URL is always refused; user name and password are
        // required only for XC.
        if (url.isEmpty() || xc && (username.isEmpty() || password.isEmpty())) {
            messageText.setText(R.string.login_error_empty);
            return;
        }
        // A playlist URL is stored without any network check.
        if (!xc) {
            saveLogin(url, username, password, null);
            return;
        }

        // Disabled until the reply is posted back, so a second tap cannot start a second check
        // meanwhile.
        loginButton.setEnabled(false);
        messageText.setText(R.string.text_please_wait);
        // The check runs on its own thread, since Android refuses network access on the main
        // thread. The Handler brings the result back to the main thread, where the views may be
        // changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject userInfo = null;
            try {
                // Any failure, whether network, a reply that is not JSON, or no "user_info", ends
                // in the catch and leaves userInfo null, which counts as refused.
                userInfo = new JSONObject(UrlReader.read(apiUrl(url, "player_api.php", username, password), "UTF-8"))
                        .getJSONObject("user_info");
            } catch (Exception e) {
                Log.e("InfaLoginActivity", "Login check failed: " + url, e);
            }
            // Only auth == 1 is accepted. optInt gives 0 when "auth" is missing or not a number,
            // so such replies count as refused.
            final JSONObject accepted = userInfo != null && userInfo.optInt("auth") == 1 ? userInfo : null;
            handler.post(() -> {
                loginButton.setEnabled(true);
                if (accepted == null) {
                    messageText.setText(R.string.login_error_refused);
                } else {
                    saveLogin(url, username, password, accepted);
                }
            });
        }).start();
    }

    /**
     * An XC API address of the account, e.g. http://host:port/xmltv.php?username=u&password=p.
     */
    private static String apiUrl(String serverUrl, String script, String username, String password) {
        return String.format(Locale.US, "%s/%s?username=%s&password=%s", serverUrl, script, Uri.encode(username), Uri.encode(password));
    }

    /**
     * Stores the playlist row, for an XC account (userInfo from the provider) also its EPG
     * source and account data, then the login preferences, and opens the player.
     */
    private void saveLogin(String url, String username, String password, JSONObject userInfo) {
        boolean xc = userInfo != null;
        ContentValues playlist = new ContentValues();
        playlist.put("num_pref", 1);
        // For XC the row holds the full player_api.php address with the credentials; the typed
        // server URL goes only into the preferences.
        playlist.put("url", xc ? apiUrl(url, "player_api.php", username, password) : url);
        playlist.put("format", getString(xc ? R.string.playlist_format_value_xc : R.string.playlist_format_value_m3u));
        playlist.put("vod", 0);
        playlist.put("checked", 1);
        playlist.put("active", 1);
        PlaylistDatabase playlistStore = new PlaylistDatabase(this);
        playlistStore.openDatabase();
        // The returned row id links the account row and PK_PLAYLIST_ID to this playlist.
        long playlistId = playlistStore.infaSetLoginData(playlist);
        playlistStore.close();

        if (xc) {
            ContentValues epg = new ContentValues();
            epg.put("id_user", "1");
            epg.put("num_pref", 1);
            epg.put("url", apiUrl(url, "xmltv.php", username, password));
            epg.put("format", getString(R.string.epg_format_value_xmltv));
            epg.put("download_case", getString(R.string.epg_download_if_no_data_value));
            epg.put("shift", 0);
            EpgDatabase epgStore = new EpgDatabase(this);
            epgStore.openDatabase();
            epgStore.infaSetEpg(epg);
            epgStore.close();

            ContentValues account = new ContentValues();
            account.put("id_playlist", playlistId);
            for (String key : new String[] { "username", "status", "exp_date", "active_cons", "max_connections" }) {
                // isNull is true for a missing key and for JSON null. Those columns get SQL NULL,
                // not the text "null", so an empty exp_date reads as unlimited on the account
                // screen.
                account.put(key, userInfo.isNull(key) ? null : userInfo.optString(key));
            }
            AppDatabase appStore = new AppDatabase(this);
            appStore.infaSetAccountData(account);
            appStore.close();
        }

        // The preferences are written last and with commit, which writes synchronously. A
        // non-empty "account_type", which MainActivity checks, exists only once the rows above are
        // stored.
        getSharedPreferences(INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit()
                .putString("account_type", xc ? "xc" : "m3u")
                .putString("url", url)
                .putString("username", username)
                .putString("password", password)
                .putLong(PK_PLAYLIST_ID, playlistId)
                .commit();

        // MainActivity now finds "account_type" and opens the player. finish takes the login
        // screen off the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
