package com.belrivio.pp.logo;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads channel logos into the logos dir, in the background, each under the channel's
 * supposed logo name.
 */
public class LogoDownloader
{
    private PlaylistUpdater updater = null;

    /**
     * cancel() writes this on the caller's thread and the download thread reads it, so it must be
     * volatile.
     */
    private volatile boolean cancelled = false;

    public LogoDownloader(PlaylistUpdater updater)
    {
        this.updater = updater;
    }

    /**
     * A channel whose logo is a URL gets that logo; with supposed, a channel without logo gets its
     * supposed logo, from the logos dir when it is there, else from its tvg-logo URL. Each such
     * channel's logo becomes the file name at once, so the list and the saved channels name it
     * while the files download; in assign mode (logos assign mode) the replaced logo is kept in
     * previousLogo.
     */
    public void download(ArrayList<Channel> list, boolean supposed, boolean assign)
    {
        String dir = FileDownloader.getLogosDir();

        if (dir == null)
            return;

        final ArrayList<String[]> downloads = new ArrayList<String[]>();

        for (Channel ch : list)
        {
            // Only a logo that is a URL gives a URL here. A logo that is already a file name gives
            // none.
            String file = LogoResolver.getSupposedName(ch.name), url = (ch.logo != null && ch.logo.contains("://")) ? ch.logo : null;

            // Groups and channels with an empty name have no supposed file and are skipped.
            if (ch.isGroup || file.length() == 0)
                continue;

            if (ch.logo == null && supposed)
            {
                if (new File(dir, file).isFile())
                {
                    ch.logo = file;

                    continue;
                }

                if (ch.tvgLogo != null && ch.tvgLogo.contains("://"))
                    url = ch.tvgLogo;
            }

            if (url == null)
                continue;

            if (assign && ch.logo != null)
                ch.previousLogo = ch.logo;

            // The logo is switched to the file name before the file exists, so list and saved
            // channels already name it.
            ch.logo = file;

            // An existing file is never downloaded again, even if the URL has changed.
            if (!new File(dir, file).isFile())
                downloads.add(new String[] { new File(dir, file).getPath(), url });
        }

        if (downloads.isEmpty())
            return;

        // Clearing the flag lets a call after cancel() download again.
        cancelled = false;

        new Thread()
        {
            @Override
            public void run()
            {
                for (String[] d : downloads)
                {
                    if (cancelled)
                        break;

                    // Files download one after another on this thread. cancel() is only checked
                    // between files, so a file in progress completes.
                    FileDownloader.downloadFile(d[0], d[1], 10000, 20000, null);
                }
            }
        }.start();
    }

    /**
     * Downloads the supposed logos of the channels the view asked for.
     */
    public void downloadPending(ArrayList<Channel> list, boolean assign)
    {
        download(list, true, assign);
    }

    /**
     * Stops the downloads that have not started yet.
     */
    public void cancel()
    {
        cancelled = true;
    }
}
