/*
 * Reads the stored XC account row from AppDatabase once when the screen opens and shows it as one
 * formatted text, or a fallback message when no row exists.
 */
package com.belrivio.pp;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.database.AppDatabase;

import java.util.Date;

/**
 * Shows the data of the logged-in XC account.
 */
public class InfaAccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infa_account_info);
        TextView infoText = findViewById(R.id.tvAccountInfo);
        AppDatabase appStore = new AppDatabase(this);
        ContentValues account = appStore.infaGetAccountData();
        // Closed before the null check, so the store is released on both paths.
        appStore.close();
        if (account == null) {
            infoText.setText(R.string.account_info_none);
            return;
        }
        // The provider sends the expiry in seconds since 1970, or nothing for an unlimited account.
        String expiry = account.getAsString("exp_date");
        // TextUtils.isEmpty covers both a null and an empty column; a number such as 1700000000 is
        // multiplied by 1000 to get the milliseconds Date expects.
        expiry = TextUtils.isEmpty(expiry) ? getString(R.string.account_info_unlimited) :
                DateFormat.getMediumDateFormat(this).format(new Date(Long.parseLong(expiry) * 1000));
        // The five values fill account_info_text's format arguments in this order.
        infoText.setText(getString(R.string.account_info_text, account.getAsString("username"),
                account.getAsString("status"), expiry, account.getAsString("active_cons"),
                account.getAsString("max_connections")));
    }
}
