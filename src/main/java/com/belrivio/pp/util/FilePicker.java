package com.belrivio.pp.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Picks a file or a folder. Extras in: startDir, selectDir (boolean), filterExt, caller. The
 * result is RESULT_OK with chosenDir (the pick) and caller handed back.
 */
public class FilePicker extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // gap: [settings]
        setResult(RESULT_CANCELED);
        finish();
    }
}
