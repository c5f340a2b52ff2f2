package com.belrivio.pp.channels;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Downloads a playlist and tells whether it changed since the last download.
 */
public class PlaylistValidator
{
    private PlaylistUpdater updater = null;

    public PlaylistValidator(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * Returns true when the playlist was downloaded and differs from the stored copy. An XC
     * account is downloaded as its categories and streams (PlaylistLoader.getXcFiles).
     */
    public boolean update(ChannelItem playlist)
    {
        // Any format but 2 is a single file stored under the playlist's key.
        if (playlist.format != 2)
            return fetch(playlist.url, FileDownloader.getLocalPath(playlist.key));

        String[][] files = PlaylistLoader.getXcFiles(playlist);
        boolean changed = false;

        // The |= operator does not short-circuit, so every file is fetched even after one has
        // already changed.
        for (String[] file : files)
            changed |= fetch(file[0], file[1]);

        return changed;
    }

    /**
     * Downloads url to localPath. Returns true when it was downloaded and differs from the
     * previous copy; an unchanged copy is kept and marked as fresh.
     */
    public boolean fetch(String url, String localPath)
    {
        // The download goes to a ".new" file first, so a failed download leaves the previous copy
        // in place.
        File file = new File(localPath), copy = new File(localPath + ".new");

        if (!FileDownloader.downloadFile(copy.getPath(), url, 15000, 30000, updater))
            return false;

        try
        {
            if (file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath())))
            {
                copy.delete();
                // Touching the unchanged copy records that it was checked just now.
                file.setLastModified(System.currentTimeMillis());

                return false;
            }
        }
        catch (IOException e)
        {
            // A read failure counts as unchanged.
            return false;
        }

        // Replaces the old copy; true only when the rename succeeds.
        return copy.renameTo(file);
    }
}
