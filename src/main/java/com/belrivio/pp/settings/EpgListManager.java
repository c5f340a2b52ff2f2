/*
 * Builds and maintains the numbered EPG entries, each an EpgPreference, inside the general
 * category group of a settings screen. The constructor reads the stored sources once, and loadAll
 * adds one entry per source plus a trailing empty one. Each entry calls addEpg, removeEpg and
 * refresh after its dialog closes. Keys are "pref_key_epg_N" with N from 1, and an entry's order
 * in the group is N - 1 plus the first free playlist number. Removal shifts the later entries up
 * one slot, renumbers their stored sources and deletes the removed source in the background.
 */
package com.belrivio.pp.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.util.FilePicker;

import java.util.ArrayList;

public class EpgListManager {
    /**
     * Deletes one stored source off the UI thread while a non-cancelable progress dialog covers
     * the screen; because the dialog is shown in the constructor, the task has to be created on
     * the UI thread.
     */
    private class DeleteEpgTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;
        private long epgId;

        public DeleteEpgTask(long epgId) {
            this.epgId = epgId;
            progress = new ProgressDialog(fragment.getActivity());
            progress.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlaylistUpdater.epgStore.deleteSource(epgId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
        }
    }

    private SettingsFragment fragment = null;
    private PreferenceScreen screen = null;
    private boolean locked = false;
    private ArrayList<EpgSource> epgInfos = null;

    EpgListManager(SettingsFragment fragment, PreferenceScreen screen, boolean locked) {
        this.fragment = fragment;
        this.screen = screen;
        this.locked = locked;
        // Read only once here; later adds, edits and removals go through epgStore and the entries'
        // own EpgSource objects, never through this list.
        epgInfos = PlaylistUpdater.epgStore.listSources(2);
    }

    /**
     * Returns the first number from 2 upward that has no "pref_key_playlist_N" preference; with
     * playlists 1, 2 and 3 on screen it checks 2, 3, 4 and returns 4. Number 1 is never checked,
     * so the result is at least 2.
     */
    private int findFreePlaylistIndex() {
        int k = 1;
        do
            ++k;
        while (screen.findPreference("pref_key_playlist_" + k) != null);
        return k;
    }

    void loadAll() {
        // Each stored source takes the slot in its own numPref; if those are 1 and 2, the empty
        // entry added last becomes pref_key_epg_3.
        for (EpgSource source : epgInfos)
            addEpg(source.numPref, source);
        addEpg(epgInfos.size() + 1, null);
    }

    void removeEpg(int index, long epgId) {
        int nFixed = findFreePlaylistIndex();
        int n = index + 1;
        // Removing entry 2 of 1..4, where 4 is empty: entry 2 takes source 3, entry 3 takes the
        // null from 4, and then preference 4 itself is removed, leaving index at 4.
        Preference pref = screen.findPreference("pref_key_epg_" + index),
                nextPref = screen.findPreference("pref_key_epg_" + n);
        // Move each following EPG entry one position up
        for (; pref != null && nextPref != null; nextPref = screen.findPreference("pref_key_epg_" + (++n))) {
            // The moved source's numPref and userId drop by one and are saved at once, so the
            // store follows the new keys.
            EpgSource nextInfo = ((EpgPreference)nextPref).getEpgInfo();
            if (nextInfo != null) {
                --nextInfo.numPref;
                nextInfo.userId = Integer.toString(nextInfo.numPref);
                PlaylistUpdater.epgStore.updateSource(nextInfo);
            }
            ((EpgPreference)pref).setEpgInfo(nextInfo);
            pref = nextPref;
            index = n;
        }
        // pref is now the last entry of the chain, whose content has already moved up, so it is
        // the one taken out of the group.
        if (pref != null) {
            PreferenceGroup generalCategory = (PreferenceGroup)screen.findPreference("pref_key_general_category");
            generalCategory.removePreference(pref);
            // The preferences from the removed entry's former order slot onward move back one to
            // close the gap, e.g. from slot 3 + offset when entry 4 goes.
            for (int k = index - 1 + nFixed; k < generalCategory.getPreferenceCount(); ++k)
                generalCategory.getPreference(k).setOrder(generalCategory.getPreference(k).getOrder() - 1);
            // Only one entry is left, so its title loses the " 1" suffix that addEpg gave it.
            if (index == 2) {
                pref = screen.findPreference("pref_key_epg_1");
                if (pref != null)
                    pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg));
            }
        }
        // The deletion by id runs last and in the background, and the on-screen shift above does
        // not wait for it.
        new DeleteEpgTask(epgId).execute();
    }

    void addEpg(int index, EpgSource epgInfo) {
        // A second entry makes the first one "… 1", and removeEpg undoes this when the list drops
        // back to one entry.
        if (index == 2) {
            Preference preference = screen.findPreference("pref_key_epg_1");
            if (preference != null)
                preference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg) + " 1");
        }
        int nFixed = findFreePlaylistIndex();
        final EpgPreference epgPreference = new EpgPreference(screen.getContext());
        epgPreference.setCallback(this);
        epgPreference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg) +
                (index == 1 ? "" : (" " + index)));
        epgPreference.setEpgInfo(epgInfo);
        epgPreference.setKey("pref_key_epg_" + index);
        // From here on index is the order slot: EPG 3 with an offset of 4 gets order 6.
        index = index - 1 + nFixed;
        epgPreference.setOrder(index);
        // Without read permission nothing opens; otherwise FilePicker opens in file mode at the
        // current url, if one is set, and reports back to the fragment with this entry's key as
        // "caller".
        epgPreference.setFolderListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.instance.hasReadStoragePermission())
                    return;
                Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
                String path = epgPreference.getEpgInfo() == null ? null : epgPreference.getEpgInfo().url;
                if (!TextUtils.isEmpty(path))
                    intent.putExtra("startDir", path);
                intent.putExtra("selectDir", false);
                intent.putExtra("caller", epgPreference.getKey());
                fragment.startActivityForResult(intent, SettingsFragment.FILE_PICK_REQUEST);
            }
        });
        PreferenceGroup generalCategory = (PreferenceGroup)screen.findPreference("pref_key_general_category");
        // Every preference at or after the new slot moves back one order to make room; without the
        // general category both this shift and the insertion are skipped.
        while (generalCategory != null && index < generalCategory.getPreferenceCount()) {
            generalCategory.getPreference(index).setOrder(generalCategory.getPreference(index).getOrder() + 1);
            ++index;
        }
        // In locked mode the entry is still listed but disabled.
        if (locked)
            epgPreference.setEnabled(false);
        if (generalCategory != null)
            generalCategory.addPreference(epgPreference);
    }

    void refresh() {
        // Only marks the fragment's data as changed; the entries call this after every store
        // change.
        fragment.markDataChanged();
    }
}
