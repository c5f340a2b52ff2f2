/*
 * A dialog preference for one playlist, showing its url, format, VOD flag and optional name.
 * setPlaylistInfo holds the current ChannelItem and sets the summary to its display name.
 * onCreateDialogView builds the controls, and onBindDialogView fills them each time the dialog
 * opens. On OK, onDialogClosed builds a new ChannelItem and adds, updates or removes it through
 * playlistStore and the owning PlaylistPreferences. The playlist number comes from the digits
 * after the key's last underscore, and nothing goes to shared preferences.
 */
package com.belrivio.pp.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

public class PlaylistPreference extends DialogPreference {
    private final static String TAG = PlaylistPreference.class.getSimpleName();
    private Context context = null;
    private View dialogView = null;
    private EditText urlField = null;
    private ImageButton folderButton = null;
    private RadioButton m3uRadio = null;
    private RadioButton xcRadio = null;
    private RadioButton xspfRadio = null;
    private CheckBox vodCheckBox = null;
    private EditText nameField = null;
    /**
     * Null marks an empty slot; onDialogClosed uses it to choose between adding and editing.
     */
    private ChannelItem playlistInfo = null;
    private View.OnClickListener folderListener = null;
    /**
     * Must be set before the dialog is confirmed, because onDialogClosed calls it for every add,
     * removal or change.
     */
    private PlaylistPreferences callback = null;

    public PlaylistPreference(Context context) {
        this(context, null);
    }

    public PlaylistPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setPersistent(false);
    }

    public ChannelItem getPlaylistInfo() {
        return playlistInfo;
    }

    public void setFolderListener(View.OnClickListener folderListener) {
        this.folderListener = folderListener;
    }

    public void setPlaylistInfo(ChannelItem playlistInfo) {
        this.playlistInfo = playlistInfo;
        // An empty slot, or one whose name and url are both empty, gets the generic summary text.
        setSummary(playlistInfo == null || TextUtils.isEmpty(getDisplayName()) ?
                MainActivity.appContext.getString(R.string.pref_general_summary_epg) : getDisplayName());
    }

    public void setCallback(PlaylistPreferences callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        urlField.setText(url);
    }

    /**
     * Returns the name when it is set and the url otherwise; an empty slot gives null.
     */
    public String getDisplayName() {
        if (playlistInfo == null)
            return null;
        return TextUtils.isEmpty(playlistInfo.name) ? playlistInfo.url : playlistInfo.name;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        urlField.setText(playlistInfo == null ? null : playlistInfo.url);
        // Format 2 selects xcRadio and 3 selects xspfRadio; any other format, or an empty slot,
        // falls back to m3uRadio.
        RadioButton typeButton = m3uRadio;
        if (playlistInfo != null) {
            if (playlistInfo.format == 2)
                typeButton = xcRadio;
            else {
                if (playlistInfo.format == 3)
                    typeButton = xspfRadio;
            }
        }
        typeButton.setChecked(true);
        // The VOD box is off for an empty slot.
        vodCheckBox.setChecked(playlistInfo != null && playlistInfo.vod);
        nameField.setText(playlistInfo == null ? null : playlistInfo.name);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.playlist_preference, null);
        urlField = dialogView.findViewById(R.id.etPlaylistUrl);
        folderButton = dialogView.findViewById(R.id.ibFolder);
        m3uRadio = dialogView.findViewById(R.id.rbM3U);
        xcRadio = dialogView.findViewById(R.id.rbXC);
        xspfRadio = dialogView.findViewById(R.id.rbXSPF);
        vodCheckBox = dialogView.findViewById(R.id.cbVOD);
        nameField = dialogView.findViewById(R.id.etName);
        ((RadioGroup)dialogView.findViewById(R.id.rgPlaylistFormat)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // VOD is disabled while xcRadio is chosen, matching onDialogClosed, which
                        // saves vod as false for that format.
                        vodCheckBox.setEnabled(!xcRadio.isChecked());
                    }
                });
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 1000 against the button's 1 gives the url field nearly the whole row.
        layoutParameters.weight = 1000.0f;
        urlField.setLayoutParams(layoutParameters);
        // Measured without limits only to read its natural height, which becomes the side of the
        // square folder button.
        urlField.measure(0, 0);
        int buttonHeight = urlField.getMeasuredHeight();
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // A D-pad down press in the url field jumps to the first format radio.
                    m3uRadio.requestFocus();
                    return true;
                }
                return false;
            }
        });
        layoutParameters = new LinearLayout.LayoutParams(buttonHeight, buttonHeight);
        layoutParameters.weight = 1.0f;
        // The padding is a tenth of the field height in integer division, e.g. 4 px for 40 px.
        buttonHeight /= 10;
        folderButton.setPadding(buttonHeight, buttonHeight, buttonHeight, buttonHeight);
        folderButton.setLayoutParams(layoutParameters);
        folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        folderButton.setImageResource(R.drawable.ic_folder2);
        // Only this line reads folderListener, so setFolderListener has to run before the dialog
        // view is built.
        folderButton.setOnClickListener(folderListener);
        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            ChannelItem selected = new ChannelItem();
            String key = getKey();
            // Takes the number after the last underscore, e.g. 2 from a key ending in "_2"; a
            // parse failure is only logged and leaves numPref unchanged.
            int i = key == null ? -1 : key.lastIndexOf('_');
            if (i != -1 && i + 1 < key.length()) {
                try {
                    selected.numPref = Integer.parseInt(key.substring(i + 1));
                }
                catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            selected.name = nameField.getText().toString().trim();
            // An empty name is stored as null, so getDisplayName falls back to the url.
            if (TextUtils.isEmpty(selected.name))
                selected.name = null;
            selected.url = urlField.getText().toString().trim();
            // A local path triggers the read-storage permission check, and the save goes on either
            // way.
            if (FileDownloader.isLocalPath(selected.url))
                MainActivity.instance.hasReadStoragePermission();
            // The inverse of onBindDialogView: xcRadio gives 2, xspfRadio gives 3, and anything
            // else gives 1.
            selected.format = xcRadio.isChecked() ? 2 :
                    (xspfRadio.isChecked() ? 3 : 1);
            selected.vod = !xcRadio.isChecked() && vodCheckBox.isChecked();
            // A new playlist starts checked, and an edit keeps the current checked state, which
            // the dialog does not show.
            selected.checked = playlistInfo == null || playlistInfo.checked;
            // Filling empty slot N first adds an empty slot N + 1 and then stores the playlist and
            // keeps its id; an empty url on an empty slot changes nothing.
            if (playlistInfo == null && !TextUtils.isEmpty(selected.url)) {
                callback.addPlaylistPreference(selected.numPref + 1, null);
                selected.id = PlaylistUpdater.playlistStore.addPlaylist(selected);
                setPlaylistInfo(selected);
                callback.refresh();
            } else if (playlistInfo != null) {
                // Clearing the url of an existing playlist removes it through the callback, which
                // receives the slot number and the stored id.
                if (TextUtils.isEmpty(selected.url)) {
                    callback.removePlaylist(selected.numPref, playlistInfo.id);
                    callback.refresh();
                } else {
                    // The edited copy keeps the existing id, and store, summary and refresh are
                    // touched only when equals reports a difference.
                    selected.id = playlistInfo.id;
                    if (!selected.equals(playlistInfo)) {
                        PlaylistUpdater.playlistStore.updatePlaylist(selected);
                        setPlaylistInfo(selected);
                        callback.refresh();
                    }
                }
            }
        }
        ((ViewGroup)dialogView).removeAllViews();
    }
}
