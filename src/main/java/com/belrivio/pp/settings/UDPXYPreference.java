/*
 * Edits one "address:port" value as two fields and persists it as the preference string, or null
 * when either part is missing or the port is not a number from 0 to 65535. setServer splits the
 * value at its last colon into the fields shown by onBindDialogView, persists it, and notifies
 * dependents when shouldDisableDependents changes. onSetInitialValue runs setServer when the
 * preference loads, and onDialogClosed runs it after a change listener accepts the new value.
 */
package com.belrivio.pp.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;

import java.util.StringTokenizer;

public class UDPXYPreference extends DialogPreference {
    private Context context = null;
    private View dialogView = null;
    private EditText addressField = null;
    private EditText portField = null;
    private String server = null;
    private String address = null;
    private String port = null;

    public UDPXYPreference(Context context) {
        this(context, null);
    }

    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        // shouldDisableDependents is read before and after the change, so notifyDependencyChange
        // runs only when the result differs.
        boolean disableDependents = shouldDisableDependents();

        this.server = server;
        // Splits at the last colon, so "host:4022" gives address "host" and port "4022"; null, a
        // value with no colon, or one ending in a colon clears both parts.
        int i = server == null ? -1 : server.lastIndexOf(':');
        if (i < 0 || i >= server.length() - 1) {
            address = null;
            port = null;
        } else {
            address = server.substring(0, i);
            port = server.substring(i + 1);
        }
        persistString(this.server);

        boolean shouldDisableDependents = shouldDisableDependents();
        if (shouldDisableDependents != disableDependents) {
            notifyDependencyChange(shouldDisableDependents);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        addressField.setText(address);
        portField.setText(port);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.udpxy_preference, null);
        addressField = dialogView.findViewById(R.id.etAddress);
        portField = dialogView.findViewById(R.id.etPort);
        // The summary text is split on colons: the first token becomes the address hint and the
        // second the port hint, and a missing token leaves that hint unset.
        StringTokenizer hint = new StringTokenizer(
                MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server), ":");
        if (hint.hasMoreTokens()) {
            addressField.setHint(hint.nextToken());
        }
        if (hint.hasMoreTokens()) {
            portField.setHint(hint.nextToken());
        }
        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String newAddress = addressField.getText().toString().trim();
            String newPort = portField.getText().toString().trim();
            try {
                // A port that is not a number, or lies outside 0..65535, becomes empty, which
                // turns the whole value into null below.
                int p = Integer.parseInt(newPort);
                if (p < 0 || p > 65535)
                    newPort = "";
            }
            catch (Exception ignored) {
                newPort = "";
            }
            String newUDPXY = null;
            // Both parts are required; otherwise null is offered, which clears the server.
            if (newAddress.length() != 0 && newPort.length() != 0)
                newUDPXY = newAddress + ':' + newPort;

            // A change listener can refuse the new value; only an accepted value is stored.
            if (callChangeListener(newUDPXY)) {
                setServer(newUDPXY);
            }
        }
        ((ViewGroup)dialogView).removeAllViews();
        // Refreshes the shown preference after every close, confirmed or not.
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restores the persisted string, or null if there is none; otherwise the server starts
            // empty and defaultValue is not used.
            setServer(getPersistedString(null));
        }
        else {
            setServer(null);
        }
    }
}
