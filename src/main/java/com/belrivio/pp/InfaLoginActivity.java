package com.belrivio.pp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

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
        activity.getSharedPreferences(INFA_LOGIN_PREF, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gap: [account]
    }
}
