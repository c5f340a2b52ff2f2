/*
 * Shows the stored playlists as numbered rows in the general category of a settings screen, plus
 * one empty trailing row for adding a playlist. Each row's key is "pref_key_playlist_N", where N
 * is the row's number. Each row's folder button opens FilePicker and passes that key, so the
 * fragment knows which row the picked file belongs to. Removing a row moves the playlist info of
 * each later row up one slot, saves the lowered numPref, and drops the last row. The playlist is
 * then deleted from PlaylistUpdater.playlistStore on a background task, so the store must already
 * be open when this class is constructed.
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
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FilePicker;

import java.util.ArrayList;

public class PlaylistPreferences {
    private SettingsFragment fragment;
    private PreferenceScreen screen;
    private boolean readOnly;
    private ArrayList<ChannelItem> playlists;

    PlaylistPreferences(SettingsFragment fragment, PreferenceScreen screen, boolean readOnly) {
        this.fragment = null;
        this.screen = null;
        this.readOnly = false;
        this.playlists = null;
        this.fragment = fragment;
        this.screen = screen;
        this.readOnly = readOnly;
        // The playlists are read once here, so rows added later are not in this list.
        this.playlists = PlaylistUpdater.playlistStore.getPlaylists(1);
    }

    void loadPlaylistPreferences() {
        int i = 0;
        while (i < this.playlists.size()) {
            // Each row is keyed by its playlist's numPref, so the trailing row's number, size + 1,
            // only follows on when the numPref values run 1..size.
            addPlaylistPreference(this.playlists.get(i).numPref, this.playlists.get(i));
            i++;
        }
        addPlaylistPreference(this.playlists.size() + 1, null);
    }

    /**
     * index is the number of the row whose playlist goes; id is that playlist's database id. For
     * example, with rows 1 and 2 plus an empty row 3, removing 1 copies row 2's info into row 1
     * with numPref 2 → 1, copies the empty info into row 2, then removes row 3.
     */
    void removePlaylist(int index, long id) {
        Preference p;
        int pn = index;
        // shift playlist info one slot down so that the last preference can be removed
        while (true) {
            p = this.screen.findPreference("pref_key_playlist_" + pn);
            int next = pn + 1;
            Preference nextPreference = this.screen.findPreference("pref_key_playlist_" + next);
            // The loop stops when the next row is missing, so p is then the last row, or null if
            // index named no row.
            if (p == null || nextPreference == null) {
                break;
            }
            ChannelItem pi = ((PlaylistPreference) nextPreference).getPlaylistInfo();
            if (pi != null) {
                pi.numPref--;
                PlaylistUpdater.playlistStore.updatePlaylist(pi);
            }
            ((PlaylistPreference) p).setPlaylistInfo(pi);
            pn = next;
        }
        if (p != null) {
            PreferenceGroup g = (PreferenceGroup) this.screen.findPreference("pref_key_general_category");
            g.removePreference(p);
            // Later preferences are pulled back one place in the order to close the gap left by
            // the removed row.
            for (int pos = pn; pos < g.getPreferenceCount(); pos++) {
                g.getPreference(pos).setOrder(g.getPreference(pos).getOrder() - 1);
            }
            // When only row 1 is left, its title drops the number again, which undoes the renaming
            // done in addPlaylistPreference.
            if (pn == 2) {
                Preference first = this.screen.findPreference("pref_key_playlist_1");
                if (first != null) {
                    first.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist));
                }
            }
        }
        // The database delete runs after the rows are updated, and its progress dialog is shown at
        // once by the task's constructor.
        new DeletePlaylistTask(id).execute();
    }

    void addPlaylistPreference(int pn, ChannelItem pi) {
        // Adding the second row gives the first row the title "… 1", so both rows show a number.
        if (pn == 2) {
            Preference p = this.screen.findPreference("pref_key_playlist_1");
            if (p != null) {
                p.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + " 1");
            }
        }
        final PlaylistPreference playlistPreference = new PlaylistPreference(this.screen.getContext());
        playlistPreference.setCallback(this);
        playlistPreference.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + (pn == 1 ? "" : " " + pn));
        playlistPreference.setPlaylistInfo(pi);
        playlistPreference.setKey("pref_key_playlist_" + pn);
        // The order works out to pn, which puts the rows first in the category in number order.
        int order = (pn - 1) + 1;
        playlistPreference.setOrder(order);
        playlistPreference.setFolderListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read-storage permission the tap does nothing.
                if (MainActivity.instance.hasReadStoragePermission()) {
                    Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
                    String dir = playlistPreference.getPlaylistInfo() == null ? null : playlistPreference.getPlaylistInfo().url;
                    if (!TextUtils.isEmpty(dir)) {
                        intent.putExtra("startDir", dir);
                    }
                    intent.putExtra("selectDir", false);
                    intent.putExtra("caller", playlistPreference.getKey());
                    fragment.startActivityForResult(intent, SettingsFragment.FILE_PICK_REQUEST);
                }
            }
        });
        PreferenceGroup g = (PreferenceGroup) this.screen.findPreference("pref_key_general_category");
        // Every preference from this position on is moved later by 2, so that the new row comes
        // before them.
        while (g != null && order < g.getPreferenceCount()) {
            g.getPreference(order).setOrder(g.getPreference(order).getOrder() + 2);
            order++;
        }
        if (this.readOnly) {
            playlistPreference.setEnabled(false);
        }
        // If the general category is missing, the row is built but never shown.
        if (g != null) {
            g.addPreference(playlistPreference);
        }
    }

    void refresh() {
        this.fragment.markDataChanged();
    }

    /**
     * The dialog is not cancelable, so the screen stays blocked until onPostExecute, on the UI
     * thread, dismisses it after the delete.
     */
    private class DeletePlaylistTask extends AsyncTask<Void, Boolean, Void> {
        private ProgressDialog progressDialog;
        private long playlistId;

        public DeletePlaylistTask(long id) {
            this.playlistId = id;
            this.progressDialog = new ProgressDialog(PlaylistPreferences.this.fragment.getActivity());
            this.progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            deletePlaylistData(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgress(result);
        }

        protected Void deletePlaylistData(Void... params) {
            PlaylistUpdater.playlistStore.deletePlaylist(this.playlistId);
            return null;
        }

        protected void hideProgress(Void result) {
            super.onPostExecute(result);
            this.progressDialog.dismiss();
        }
    }
}
