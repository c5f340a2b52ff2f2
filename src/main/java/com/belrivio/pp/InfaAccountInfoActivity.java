package com.belrivio.pp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the data of the logged-in XC account.
 */
public class InfaAccountInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gap: [account]
    }
}
