/*
 * A dialog preference for one EPG source, showing its url, format, download schedule and shift in
 * hours. setEpgInfo holds the current source and sets the summary. onCreateDialogView builds the
 * controls once, and onBindDialogView fills them from that source each time the dialog opens. On
 * OK, onDialogClosed turns the controls into a new EpgSource and adds, updates or removes it
 * through epgStore and the owning EpgListManager. The entry number comes from the digits after the
 * key's last underscore, and nothing goes to shared preferences.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.util.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class EpgPreference extends DialogPreference {
    private final static String TAG = EpgPreference.class.getSimpleName();
    private Context context = null;
    private View dialogView = null;
    private EditText urlField = null;
    private ImageButton folderButton = null;
    private RadioButton xmltvRadio = null;
    private RadioButton jtvRadio = null;
    private Spinner downloadSpinner = null;
    private Spinner shiftSpinner = null;
    /**
     * Null marks an empty slot; onDialogClosed uses it to choose between adding and editing.
     */
    private EpgSource epgInfo = null;
    private View.OnClickListener folderListener = null;
    /**
     * Must be set before the dialog is confirmed, because onDialogClosed calls it for every add,
     * removal or change.
     */
    private EpgListManager callback = null;

    public EpgPreference(Context context) {
        this(context, null);
    }

    public EpgPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The values live in epgStore, not in shared preferences.
        setPersistent(false);
    }

    public EpgSource getEpgInfo() {
        return epgInfo;
    }

    public void setFolderListener(View.OnClickListener folderListener) {
        this.folderListener = folderListener;
    }

    public void setEpgInfo(EpgSource epgInfo) {
        this.epgInfo = epgInfo;
        // An empty slot, or a source without a url, shows the generic summary instead of the url.
        setSummary(epgInfo == null || TextUtils.isEmpty(epgInfo.url) ?
                MainActivity.appContext.getString(R.string.pref_general_summary_epg) : epgInfo.url);
    }

    public void setCallback(EpgListManager callback) {
        this.callback = callback;
    }

    /**
     * urlField exists only after onCreateDialogView has run.
     */
    public void setUrl(String url) {
        urlField.setText(url);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The controls are refilled on every opening, so cancelled edits do not stay; format 2
        // checks the second radio, and any other value or an empty slot checks the first.
        urlField.setText(epgInfo == null ? null : epgInfo.url);
        (epgInfo != null && epgInfo.format == 2 ? jtvRadio : xmltvRadio).
                setChecked(true);
        // downloadCase maps to spinner positions as 1→0, 3→2 and 4→3, and any other value goes to 1.
        // This must mirror the reverse mapping in onDialogClosed.
        if (epgInfo == null || epgInfo.downloadCase == 1)
            downloadSpinner.setSelection(0);
        else if (epgInfo.downloadCase == 3)
            downloadSpinner.setSelection(2);
        else if (epgInfo.downloadCase == 4)
            downloadSpinner.setSelection(3);
        else
            downloadSpinner.setSelection(1);
        // The shift spinner lists -12..+12 hours, so position 12 means no shift
        shiftSpinner.setSelection(12 + (epgInfo == null ? 0 : epgInfo.shift));
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        // Kept in dialogView so onDialogClosed can empty it later.
        dialogView = LayoutInflater.from(context).inflate(R.layout.epg_preference, null);
        urlField = dialogView.findViewById(R.id.etEpgUrl);
        folderButton = dialogView.findViewById(R.id.ibFolder);
        xmltvRadio = dialogView.findViewById(R.id.rbXMLTV);
        jtvRadio = dialogView.findViewById(R.id.rbJTV);
        downloadSpinner = dialogView.findViewById(R.id.sDownloadCase);
        shiftSpinner = dialogView.findViewById(R.id.sEPGShift);
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 1000 against the button's weight of 1 gives the url field almost the whole
        // row.
        layoutParameters.weight = 1000.0f;
        urlField.setLayoutParams(layoutParameters);
        // Measured without limits only to read its natural height; the folder button then becomes
        // a square of that height.
        urlField.measure(0, 0);
        int buttonHeight = urlField.getMeasuredHeight();
        // A D-pad down press in the url field moves focus to the first format radio.
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    xmltvRadio.requestFocus();
                    return true;
                }
                return false;
            }
        });
        layoutParameters = new LinearLayout.LayoutParams(buttonHeight, buttonHeight);
        layoutParameters.weight = 1.0f;
        // The padding is a tenth of that height on each side, in integer division: 4 px for a 40
        // px field.
        buttonHeight /= 10;
        folderButton.setPadding(buttonHeight, buttonHeight, buttonHeight, buttonHeight);
        folderButton.setLayoutParams(layoutParameters);
        folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        folderButton.setImageResource(R.drawable.ic_folder2);
        // Only this line reads folderListener, so setFolderListener has to run before the dialog
        // view is built.
        folderButton.setOnClickListener(folderListener);
        // The positions 0..3 of these entries are the ones the mapping in onBindDialogView and
        // onDialogClosed uses.
        List<String> epgDownloadOptions = new ArrayList<>(4);
        epgDownloadOptions.add(MainActivity.instance.getString(R.string.epg_download_if_no_data));
        epgDownloadOptions.add(MainActivity.instance.getString(R.string.epg_download_at_each_update));
        epgDownloadOptions.add(MainActivity.instance.getString(R.string.epg_download_once_a_day));
        epgDownloadOptions.add(MainActivity.instance.getString(R.string.epg_download_once_a_week));
        ArrayAdapter<String> epgDownloadAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, epgDownloadOptions);
        epgDownloadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downloadSpinner.setAdapter(epgDownloadAdapter);
        List<String> epgShiftOptions = new ArrayList<>();
        // Builds 25 entries from -12 to +12, with a plus sign on positive values; the position
        // minus 12 is the shift.
        for (int hours = -12; hours < 13; hours += 1)
            epgShiftOptions.add(hours > 0 ? "+" + hours : Integer.toString(hours));
        ArrayAdapter<String> epgShiftAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, epgShiftOptions);
        epgShiftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        shiftSpinner.setAdapter(epgShiftAdapter);
        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            EpgSource selectedEPG = new EpgSource();
            String key = getKey();
            // Takes the text after the last underscore, e.g. 3 from "pref_key_epg_3"; if parsing
            // fails, numPref and userId keep the values a new EpgSource starts with, and the error
            // is only logged.
            int i = key == null ? -1 : key.lastIndexOf('_');
            if (i != -1 && i + 1 < key.length()) {
                try {
                    selectedEPG.numPref = Integer.parseInt(key.substring(i + 1));
                    selectedEPG.userId = Integer.toString(selectedEPG.numPref);
                }
                catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            selectedEPG.url = urlField.getText().toString().trim();
            // A local path triggers the read-storage permission check, and the save goes on either
            // way.
            if (FileDownloader.isLocalPath(selectedEPG.url))
                MainActivity.instance.hasReadStoragePermission();
            selectedEPG.format = xmltvRadio.isChecked() ? 1 : 2;
            i = downloadSpinner.getSelectedItemPosition();
            // The inverse of the onBindDialogView mapping: positions 0, 1, 2, 3 give 1, 2, 3, 4.
            selectedEPG.downloadCase = i == 1 ? 2 :
                    (i == 2 ? 3 :
                            (i == 3 ? 4 : 1));
            selectedEPG.shift = shiftSpinner.getSelectedItemPosition() - 12;
            // Filling empty slot 3 first adds a new empty slot 4 and then stores the source and
            // keeps its id; an empty url on an empty slot reaches neither branch and changes
            // nothing.
            if (epgInfo == null && !TextUtils.isEmpty(selectedEPG.url)) {
                callback.addEpg(selectedEPG.numPref + 1, null);
                selectedEPG.id = PlaylistUpdater.epgStore.addSource(selectedEPG);
                setEpgInfo(selectedEPG);
                callback.refresh();
            } else if (epgInfo != null) {
                // Clearing the url of an existing entry removes it, so EpgListManager shifts the
                // later entries up and deletes the stored source.
                if (TextUtils.isEmpty(selectedEPG.url)) {
                    callback.removeEpg(selectedEPG.numPref, epgInfo.id);
                    callback.refresh();
                } else {
                    // The edited copy keeps the existing id, and the update, summary and refresh
                    // run only when equals reports a difference.
                    selectedEPG.id = epgInfo.id;
                    if (!selectedEPG.equals(epgInfo)) {
                        PlaylistUpdater.epgStore.updateSource(selectedEPG);
                        setEpgInfo(selectedEPG);
                        callback.refresh();
                    }
                }
            }
        }
        ((ViewGroup)dialogView).removeAllViews();
    }
}
