/*
 * Runs the background worker that loads playlists and EPG sources, builds the channel list,
 * matches programme guides and logos, saves the result and hands it to the player overlay. Other
 * threads call the synchronized request methods, which only set flags. On each pass, run copies
 * those flags inside the monitor, does the slow work outside it, then clears them and sleeps 500
 * ms. Every view update is posted to the main looper. The two stores are static and shared with
 * the next instance, so a static count of unfinished disposals makes a new instance wait until the
 * previous one has closed them before it opens its own.
 */
package com.belrivio.pp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.ChannelArranger;
import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.model.ChannelItem;
import com.belrivio.pp.channels.ChannelNumbering;
import com.belrivio.pp.channels.PlaylistLoader;
import com.belrivio.pp.channels.PlaylistValidator;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.epg.ChannelDownloadChecker;
import com.belrivio.pp.epg.ChannelMatcher;
import com.belrivio.pp.epg.EpgDownloader;
import com.belrivio.pp.epg.EpgLoader;
import com.belrivio.pp.epg.EpgSource;
import com.belrivio.pp.logo.LogoDownloader;
import com.belrivio.pp.logo.LogoResolver;
import com.belrivio.pp.startup.StartupNotice;
import com.belrivio.pp.util.FileDownloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PlaylistUpdater extends Thread
{
    private static final String LOG_TAG = PlaylistUpdater.class.getSimpleName();

    /**
     * Receives every posted result; applyPlaylistFilter and onSettingsClosed call it directly on
     * the caller's thread instead.
     */
    private PlayerOverlayView view = null;

    /**
     * When true, startup skips the old-file cleanup and the daily update check, and the first pass
     * shows only the stored channels without reloading.
     */
    private boolean quickStart = false;

    /**
     * Shared by all instances: opened at the start of run and closed and set to null during
     * shutdown; requestUpdate returns early while either store is null.
     */
    public static PlaylistDatabase playlistStore = null;

    public static EpgDatabase epgStore = null;

    /**
     * Read by requestUpdate at level 1 and keyed by numPref; used by run for validation and
     * loading, and by requestStoragePermission.
     */
    private ArrayList<ChannelItem> playlists = null;

    /**
     * Only set when UpdateConditions is enabled: the first level-2 playlist, or a new placeholder
     * with numPref -1 that is stored so it gets an id.
     */
    private ChannelItem currentPlaylist = null;

    /**
     * Created in run; insertChannel returns null while it is still null.
     */
    private ChannelMatcher matcher = null;

    /**
     * Replaced on each requestUpdate; the previous list is compared with the new one to mark
     * changed sources.
     */
    private ArrayList<EpgSource> epgSources = null;

    private EpgSource currentEpg = null;

    /**
     * Boxed so that null means no pass has yet chosen between the local cache and the playlist
     * sources; insertChannel refuses to work until it is set.
     */
    private Boolean useLocalCache = null;

    /**
     * Static, so the disposals not yet carried out are seen by the next instance's waitForStop;
     * stopping is this instance's own.
     */
    private static final AtomicInteger stopsRequested = new AtomicInteger();

    /**
     * Set by dispose; run shuts down at the start of its next pass when it sees it.
     */
    private boolean stopping = false;

    /**
     * Request flags written by the synchronized request methods and copied into locals by run
     * inside the monitor, so a pass works on one consistent set; resetPending clears them after
     * the pass.
     */
    private boolean needFullLoad = true, needEpgLoad = true;

    private boolean forceRefresh = false;

    /**
     * Reloads the channel list from the playlists without necessarily downloading anything.
     */
    private boolean needChannelReload = true;

    /**
     * True until a pass has shown a channel list, or until the first pass ends; drives the quick
     * display of stored channels before the first real load.
     */
    private boolean firstRun = true;

    /**
     * Turns on the start notice and the summary notice for the pass; set from requestUpdate's
     * immediate argument and by requestFullReload.
     */
    private boolean notifyUser = false;

    private boolean showToast = true;

    /**
     * Channels whose logos still need downloading; a non-empty list alone is enough to make the
     * next pass busy.
     */
    private ArrayList<Channel> pendingChannels = null;

    // Bit 1: update requested, bit 2: show toast, bit 4: force refresh
    private int pendingFlags = 0;

    /**
     * Starts true so that requests arriving before the first pass count as pending and are
     * deferred. run sets it from its copied flags and clears it at the end of each pass.
     * insertChannel and applyPlaylistFilter refuse to work while it is true.
     */
    private boolean busy = true;

    /**
     * Set once a busy pass applies groups management. While the preference stays on, later passes
     * drop every request through resetPending, so the mode is applied once until the preference is
     * turned off.
     */
    private boolean groupsManagementMode = false;

    /**
     * Same rule as groupsManagementMode, for the channels management preference.
     */
    private boolean channelsManagementMode = false;

    /**
     * Milliseconds since the epoch; a lastFullUpdate of zero means no full update yet, which makes
     * the idle check schedule one.
     */
    private long lastFullUpdate = 0, lastCheck = 0;

    /**
     * Channel lists of the current pass; extraChannels holds the channels from vod playlists and
     * stays null if none were loaded.
     */
    private ArrayList<Channel> loadedChannels = null, extraChannels = null;

    /**
     * Set during shutdown; from then on isReady reports false and dispose no longer counts this
     * instance.
     */
    private boolean disposed = false;

    /**
     * Read during shutdown: when true, both database files are deleted after the stores are
     * closed.
     */
    private boolean deleteDatabases = false;

    /**
     * Only stores the arguments and turns the splash on; the work begins when the thread is
     * started.
     */
    public PlaylistUpdater(PlayerOverlayView v, boolean quickStart)
    {
        view = v;
        this.quickStart = quickStart;
        v.setSplashStart(true);
    }

    /**
     * Every view call goes through the main looper because this thread is not the UI thread, and
     * Android views may only be touched there; the lists are handed over by reference.
     */
    private void postUpdateView(final ArrayList<Channel> channels, final ArrayList<ChannelItem> playlists, final boolean showMsg, final boolean showEpgUpdated)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.setChannels(channels, playlists, showMsg, showEpgUpdated);
            }
        });
    }

    /**
     * Decides per channel whether to keep its stored logo, drop it so a supposed logo can be
     * fetched, or replace it with a URL from LogoResolver. Example: the logo file exists,
     * downloadLogos is false and a URL is found. logoAssigned takes assignMode, useSupposedLogo
     * stays false, and the logo becomes the URL; the old value is kept in previousLogo only in
     * assign mode.
     */
    private void applyLogos(boolean downloadLogos, boolean assignMode)
    {
        // Nothing to do before channels are loaded or when no logos directory is configured.
        if (loadedChannels == null)
            return;

        String logosDir = FileDownloader.getLogosDir();
        if (logosDir == null)
            return;

        for (Channel ch : loadedChannels)
        {
            String url = LogoResolver.findLogoUrl(ch.name);

            boolean useSupposedLogo = false;

            if (ch.logo != null)
            {
                // A stored logo counts as usable when its file is in the logos directory or an
                // image is already held in memory.
                boolean logoExists = new File(logosDir, ch.logo).isFile();

                useSupposedLogo = downloadLogos && !TextUtils.isEmpty(LogoResolver.findSupposedLogo(ch.name));

                if (logoExists || ch.logoImage != null)
                {
                    ch.logoAssigned = assignMode;

                    // The logo is cleared so the supposed logo takes its place; in assign mode the
                    // old name is saved to previousLogo first.
                    if (useSupposedLogo)
                    {
                        if (assignMode)
                            ch.previousLogo = ch.logo;

                        ch.logo = null;
                    }
                }
                else if (downloadLogos && TextUtils.isEmpty(url))
                    ch.logo = null;
            }

            // Also reached for channels with no stored logo; a supposed logo takes priority over a
            // resolved URL.
            if (!useSupposedLogo && !TextUtils.isEmpty(url))
            {
                if (assignMode && ch.logoAssigned)
                    ch.previousLogo = ch.logo;

                ch.logo = url;
            }
        }
    }

    private void postChannelsVOD(final ArrayList<Channel> channels)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.setChannelsVOD(channels);
            }
        });
    }

    /**
     * Polls every 100 ms until the shared count of unfinished disposals drops to this instance's
     * own share. Example: an older updater was disposed but has not shut down yet, so the count is
     * 1. A new, undisposed instance waits for 0; a new instance that was itself disposed already
     * sees a count of 2 and waits for 1.
     */
    private void waitForStop()
    {
        while (true)
        {
            synchronized (this)
            {
                // Only this instance's own disposal may be left.
                if (stopsRequested.get() <= (stopping ? 1 : 0))
                    break;
            }

            try
            {
                sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged; the loop keeps waiting.
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Drops every outstanding request, including the toast setting and the pending logo channels.
     */
    private void resetPending()
    {
        needFullLoad = needEpgLoad = forceRefresh = needChannelReload = notifyUser = showToast = false;
        pendingChannels = null;
    }

    /**
     * Posted once at startup when StartupNotice asks for it.
     */
    private void postToggleInfoBar()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.toggleInfoBar();
            }
        });
    }

    /**
     * Picks the broadest permission a local path needs. Mode 2 (write) applies when the logos
     * directory is local. Otherwise mode 1 (read) applies when the plugins directory, any playlist
     * or any EPG source is local. When all of them are remote, nothing is requested. It relies on
     * playlists and epgSources having been filled by requestUpdate, which run calls before its
     * first pass.
     */
    private void requestStoragePermission()
    {
        int mode = 0;

        if (FileDownloader.isLocalPath(MainActivity.prefs.getString("pref_key_logos_dir", null)))
            mode = 2;

        if (mode == 0 && FileDownloader.isLocalPath(MainActivity.prefs.getString("pref_key_plugins_dir", null)))
            mode = 1;

        if (mode == 0)
        {
            for (ChannelItem pl : playlists)
            {
                if (FileDownloader.isLocalPath(pl.url))
                {
                    mode = 1;

                    break;
                }
            }
        }

        if (mode == 0)
        {
            for (EpgSource epg : epgSources)
            {
                if (FileDownloader.isLocalPath(epg.url))
                {
                    mode = 1;

                    break;
                }
            }
        }

        if (mode > 0)
        {
            final int m = mode;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m == 2)
                    {
                        MainActivity.instance.hasWriteStoragePermission();
                    }
                    else
                    {
                        MainActivity.instance.hasReadStoragePermission();
                    }
                }
            });
        }
    }

    /**
     * Matches one channel against the EPG outside a pass, using the cache choice of the last pass.
     * It works on a new Channel built from ch and returns that one. It returns null while a pass
     * is running, or before the first pass has created the matcher and set useLocalCache. Holding
     * the monitor keeps run from taking its next snapshot meanwhile.
     */
    public synchronized Channel insertChannel(Channel ch)
    {
        if (busy || matcher == null || useLocalCache == null)
            return null;

        ArrayList<Channel> channels = new ArrayList<Channel>(1);

        channels.add(new Channel(ch));

        matcher.match(channels, useLocalCache, false, true);

        return channels.get(0);
    }

    /**
     * Public so that other code can report progress; run itself only resets it to zero at the end
     * of a busy pass.
     */
    public void setProgress(final float progress, final boolean isDownload)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run ()
            {
                view.setSplashProgress(progress, isDownload);
            }
        });
    }

    /**
     * Posts a notice to the overlay; anim and duration are passed through unchanged.
     */
    public void showMessage(final String title, final String text, final int anim, final int duration)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.showNotice(title, text, anim, duration);
            }
        });
    }

    /**
     * Replaces any queued reload with a logo-only request. All load flags are cleared, so the next
     * pass only downloads logos for these channels. showToast keeps its value, and a null list is
     * ignored rather than clearing an earlier one.
     */
    public synchronized void setPendingChannels(ArrayList<Channel> pendingChannels)
    {
        if (pendingChannels == null)
            return;

        needFullLoad = needEpgLoad = forceRefresh = needChannelReload = notifyUser = false;
        this.pendingChannels = pendingChannels;
    }

    /**
     * Only flags the shutdown; the thread closes the stores at the start of its next pass.
     * deleteDatabases is stored on every call, so the last call before shutdown decides whether
     * the files are removed.
     */
    public synchronized void dispose(boolean deleteDatabases)
    {
        // A disposed updater has closed its stores already, and nothing would count it off.
        if (!disposed && !stopping)
        {
            stopsRequested.incrementAndGet();
            stopping = true;
        }
        this.deleteDatabases = deleteDatabases;
    }

    /**
     * Runs on the caller's thread, unlike the posted view updates.
     */
    public void onSettingsClosed(boolean layoutChanged, boolean clockChanged)
    {
        view.onSettingsClosed(layoutChanged, clockChanged);
    }

    /**
     * Queues a full reload of playlists, EPG and channels, rereading the playlist and EPG lists
     * from the stores first. While a pass is running or a request is still waiting, the call is
     * only recorded in pendingFlags, overwriting any earlier record, and run replays it after the
     * pass. ignorePending skips this check, as run does for its first request.
     */
    public synchronized void requestUpdate(boolean immediate, boolean showToast, boolean forceRefresh, boolean ignorePending)
    {
        // The stores are null before run opens them and after shutdown.
        if (playlistStore == null || epgStore == null)
            return;

        if (!ignorePending && isUpdatePending())
        {
            // Example: showToast true and forceRefresh false give 1 | 2 = 3; with forceRefresh
            // true as well the value is 7.
            pendingFlags = (1 | (showToast ? 2 : 0) | (forceRefresh ? 4 : 0));

            return;
        }

        // With UpdateConditions enabled, a single playlist and a single EPG source serve as the
        // local cache; if none is stored, a placeholder with numPref -1 is saved so it gets an id.
        if (UpdateConditions.isEnabled())
        {
            if (currentPlaylist == null)
            {
                ArrayList<ChannelItem> playlists = playlistStore.getPlaylists(2);
                int count = playlists.size();

                if (count > 0)
                    currentPlaylist = playlists.get(0);

                else
                {
                    currentPlaylist = new ChannelItem();
                    currentPlaylist.numPref = -1;
                    currentPlaylist.id = playlistStore.addPlaylist(currentPlaylist);
                }

                // The cache playlist is keyed playlist0 here, whatever its numPref.
                currentPlaylist.key = "playlist" + 0;
                currentPlaylist.encoding = "UTF8";
            }

            if (currentEpg == null)
            {
                ArrayList<EpgSource> epgSources = epgStore.listSources(4);
                int count = epgSources.size();

                if (count > 0)
                    currentEpg = epgSources.get(0);

                else
                {
                    currentEpg = new EpgSource();
                    currentEpg.userId = "0";
                    currentEpg.numPref = -1;
                    currentEpg.downloadCase = 2;
                    currentEpg.id = epgStore.addSource(currentEpg);
                }

                currentEpg.key = "epg" + 0;
            }
        }

        // Level 1 is the list used for loading; each key is built from numPref, so numPref 3 gives
        // playlist3.
        playlists = playlistStore.getPlaylists(1);

        for (ChannelItem pl : playlists)
        {
            pl.key = "playlist" + pl.numPref;
            pl.encoding = "UTF8";
        }

        // Set before the loop because the change check below is skipped on a forced refresh.
        this.forceRefresh = forceRefresh;

        ArrayList<EpgSource> epgSources = epgStore.listSources(2);

        for (EpgSource epg : epgSources)
        {
            // Numbered sources are keyed epg plus numPref. Others get epg plus the lower-cased
            // userId, or epgp0 when userId is null, so userId X1 gives epgx1.
            if (epg.numPref > 0)
            {
                epg.key = "epg" + epg.numPref;

                // Only checked when an earlier list exists and the refresh is not forced. A source
                // counts as changed when no earlier source has its id, or when its URL
                // (null-aware) or format differs. This method only ever sets the flag.
                if (this.epgSources != null && !this.forceRefresh)
                {
                    boolean changed = false, found = false;

                    for (EpgSource previous : this.epgSources)
                    {
                        if (epg.id != previous.id)
                            continue;

                        found = true;

                        if ((epg.url == null && previous.url != null) || (epg.url != null && !epg.url.equals(previous.url)) || epg.format != previous.format)
                            changed = true;

                        break;
                    }

                    if (!found || changed)
                        epg.changed = true;
                }
            }
            else
                epg.key = "epg" + (epg.userId == null ? "p" + 0 : epg.userId.toLowerCase());
        }

        this.epgSources = epgSources;
        // showToast and the pending channels come from this call, so any logo-only request is
        // discarded.
        needFullLoad = needEpgLoad = needChannelReload = true;
        notifyUser = immediate;
        this.showToast = showToast;
        pendingChannels = null;
    }

    public synchronized boolean isUpdatePending()
    {
        // && binds tighter than ||, so an empty pending list does not count; busy alone is enough.
        return busy || needFullLoad || needEpgLoad || needChannelReload || pendingChannels != null && pendingChannels.size() > 0;
    }

    public void postBusy(final boolean isBusy)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.setBusy(isBusy);
            }
        });
    }

    /**
     * False while any disposal, of this or another instance, is still outstanding, and also after
     * this instance has shut down.
     */
    public synchronized boolean isReady()
    {
        return stopsRequested.get() == 0 && !disposed;
    }

    /**
     * Returns false while a pass is running; otherwise the view handles it on the caller's thread.
     */
    public synchronized boolean applyPlaylistFilter(ArrayList<Boolean> selected)
    {
        if (busy)
            return false;

        return view.applyPlaylistFilter(selected);
    }

    /**
     * Runs on the main thread and does nothing when there is no MainActivity instance.
     */
    public void refreshMainUi()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (MainActivity.instance != null)
                {
                    MainActivity.instance.checkConsent();
                    MainActivity.instance.updateAds();
                }
            }
        });
    }

    /**
     * Used by the idle check in run. requestFullReload runs on the main thread, and the reload is
     * skipped while settings are open.
     */
    public void scheduleUpdate(final boolean forceRefresh)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (view.isSettingsOpen())
                    return;

                requestFullReload(forceRefresh);
            }
        });
    }

    /**
     * Tells the overlay the first list is available; run posts it once, either on the first pass
     * that shows a list or at the latest at the end of the first pass.
     */
    public void postRefresh()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.onInitialLoadDone();
            }
        });
    }

    /**
     * The showToast field is left unchanged.
     */
    public synchronized void requestFullReload(boolean forceRefresh)
    {
        // Unlike requestUpdate, this neither rereads the playlist and EPG lists nor checks for a
        // pending request.
        needFullLoad = needEpgLoad = needChannelReload = notifyUser = true;
        this.forceRefresh = forceRefresh;
        pendingChannels = null;
    }

    public void postClear()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.clearLists();
            }
        });
    }

    /**
     * Reloads only the channel list. There is no playlist validation, no EPG download and no
     * notice, and any pending logo channels are dropped.
     */
    public synchronized void requestPartialReload()
    {
        needFullLoad = needEpgLoad = forceRefresh = notifyUser = false;
        needChannelReload = true;
        pendingChannels = null;
    }

    @Override
    public void run()
    {
        // Wait for the previous updaters' disposals to count off the shared stopsRequested before
        // opening the static stores; otherwise that instance's shutdown would close and null the
        // stores just opened here. It waits as long as that instance's pass takes.
        waitForStop();

        // The stores are opened only here, so requestUpdate returns early until both exist.
        playlistStore = new PlaylistDatabase(MainActivity.appContext);
        playlistStore.openDatabase();
        playlistStore.migratePreferences();

        epgStore = new EpgDatabase(MainActivity.appContext);
        epgStore.openDatabase();
        epgStore.migrateLegacyPrefs();

        PlaylistValidator validator = new PlaylistValidator(this);
        PlaylistLoader loader = new PlaylistLoader();
        ChannelDownloadChecker checker = new ChannelDownloadChecker(this);
        // Kept in a field because insertChannel uses it from other threads.
        matcher = new ChannelMatcher(this);
        EpgLoader epgLoader = new EpgLoader(this);
        LogoDownloader logoDownloader = new LogoDownloader(this);
        UpdateConditions updateConditions = new UpdateConditions(this);

        if (!quickStart)
            FileDownloader.deleteOldFiles(MainActivity.appContext, 30);

        refreshMainUi();

        if (StartupNotice.shouldShow())
            postToggleInfoBar();

        if (!quickStart)
        {
            // The date string changes once per calendar day in the device's time zone, so
            // UpdateChecker runs at most on the first non-quick start of each day.
            final String currentDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis()), lastDate = MainActivity.prefs.getString("pref_key_last_startup_day", null);

            if (currentDate != null && !currentDate.equals(lastDate))
            {
                UpdateChecker.checkForUpdate();
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString("pref_key_last_startup_day", currentDate);
                editor.apply();
            }
        }

        // ignorePending is true here because busy is still true from construction, so this first
        // request would otherwise only be recorded.
        requestUpdate(false, true, false, true);

        while (true)
        {
            // Cleared at the start of every pass so that only requests recorded during this pass
            // are replayed after it.
            pendingFlags = 0;

            boolean needReloadPlaylists, needReloadEpgs, needRefresh, needLoadChannels, showMessage, showToast, groupsManagement, channelsManagement;
            ArrayList<Channel> pendingChannels;

            synchronized (this)
            {
                // Shutdown inside the monitor, on this instance's own disposal. Clearing
                // stopsRequested releases a waiting successor, and disposed makes isReady false.
                if (stopping)
                {
                    playlistStore.close();
                    playlistStore = null;

                    epgStore.close();
                    epgStore = null;

                    // The database files are deleted only after both stores are closed.
                    if (deleteDatabases)
                    {
                        MainActivity.appContext.deleteDatabase("playlist.db");
                        MainActivity.appContext.deleteDatabase("epg.db");
                    }

                    if (logoDownloader != null)
                        logoDownloader.cancel();

                    postClear();
                    Log.i(LOG_TAG, "Thread disposed");
                    stopsRequested.decrementAndGet();
                    disposed = true;

                    return;
                }

                // While a management preference is on and a pass has already applied it, every
                // request is dropped; turning the preference off clears the mode flag so a later
                // busy pass applies it again.
                groupsManagement = MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false);

                if (!groupsManagement)
                    groupsManagementMode = false;

                else if (groupsManagementMode)
                    resetPending();

                channelsManagement = MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false);

                if (!channelsManagement)
                    channelsManagementMode = false;

                else if (channelsManagementMode)
                    resetPending();

                // Request methods called during the pass change only the fields, and resetPending
                // clears those once the pass ends; requestUpdate records itself in pendingFlags
                // instead.
                needReloadPlaylists = needFullLoad;
                needReloadEpgs = needEpgLoad;
                needRefresh = forceRefresh;
                needLoadChannels = needChannelReload;
                showMessage = notifyUser;
                showToast = this.showToast;
                pendingChannels = this.pendingChannels;

                busy = (needReloadPlaylists || needReloadEpgs || needLoadChannels || (pendingChannels != null && pendingChannels.size() > 0));
            }

            if (busy)
                postBusy(true);

            // A pass that reloads playlists or EPG resets both timers.
            boolean isFullUpdate = (needReloadPlaylists || needReloadEpgs);

            if (isFullUpdate)
            {
                lastFullUpdate = System.currentTimeMillis();
                lastCheck = lastFullUpdate;
            }
            else if (!busy && System.currentTimeMillis() - lastCheck > 60 * 1000)
            {
                // On idle passes, this checks at most once a minute whether six hours (21,600,000
                // ms) have passed since the last full update, or whether none has happened yet.
                lastCheck = System.currentTimeMillis();

                if (lastFullUpdate == 0 || System.currentTimeMillis() - lastFullUpdate > 6 * 60 * 60 * 1000)
                {
                    if (FileDownloader.isNetworkAvailable(MainActivity.appContext))
                        scheduleUpdate(false);

                    // continue restarts the loop at once, without the rest of the pass or the 500
                    // ms sleep; scheduleUpdate sets the reload on the main thread, and only when a
                    // network is available.
                    continue;
                }
            }

            // The start notice appears only for requests that asked for notices: immediate ones
            // from requestUpdate and every requestFullReload.
            if (showMessage)
                showMessage(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_playlist_update_started), 6, 5000);

            boolean playlistsChanged = false, playlistsLoaded = false, epgDownloaded = false, epgLoaded = false, needSave = false;
            // matchedCount stays -1 when no matching ran; the summary never shows it then, because
            // epgLoaded is only true when it is above zero.
            int channelCount = 0, extraChannelCount = 0, matchedCount = -1;

            // Load channels from database first
            if (busy && firstRun)
            {
                // On the first busy pass, the stored channels are shown before anything is
                // downloaded. With the local cache in use, only the cached list is read and no
                // playlist list is passed to the view.
                boolean showList = false;

                if (!UpdateConditions.isEnabled() || !updateConditions.isActive(currentPlaylist))
                {
                    loadedChannels = playlistStore.loadChannels(false, false, this);

                    if (loadedChannels != null)
                        showList = true;

                    if (showList)
                    {
                        ChannelFilter.apply(loadedChannels, false, false);
                        matcher.match(loadedChannels, false, true, false);
                        postUpdateView(loadedChannels, playlists, this.showToast, false);
                    }

                    // Stored vod channels go to the overlay separately and also count as something
                    // shown.
                    extraChannels = playlistStore.loadChannels(false, true, this);

                    if (extraChannels != null)
                    {
                        ChannelFilter.apply(extraChannels, false, false);
                        postChannelsVOD(extraChannels);

                        showList = true;
                    }
                }
                else
                {
                    loadedChannels = playlistStore.loadChannels(true, false, this);

                    if (loadedChannels != null)
                    {
                        ChannelFilter.apply(loadedChannels, false, false);
                        matcher.match(loadedChannels, true, true, false);
                        postUpdateView(loadedChannels, null, this.showToast, false);
                        showList = true;
                    }
                }

                if (showList)
                {
                    firstRun = false;
                    postRefresh();
                }
                // Cleared so that later steps of this pass do not work on the stored lists.
                loadedChannels = null;
                extraChannels = null;

                // In quick start only the stored channels are shown; the reloads wait for a later
                // request.
                if (quickStart)
                    needReloadPlaylists = needLoadChannels = needReloadEpgs = false;
            }

            // configure receives the reload flag and the current playlist and EPG settings. The
            // cache choice for this pass is then fixed and kept for insertChannel.
            updateConditions.configure(needReloadPlaylists, currentPlaylist != null ? currentPlaylist.getSettings(true) : null, currentEpg != null ? currentEpg.getSettings() : null);
            useLocalCache = (UpdateConditions.isEnabled() && updateConditions.isActive(currentPlaylist));

            // In cache mode, the cache's own download replaces validating each playlist.
            if (useLocalCache)
            {
                needReloadPlaylists = false;
                playlistsChanged = updateConditions.downloadPlaylist();
            }

            if (needReloadPlaylists)
            {
                // updated records, per playlist, whether validation reported a change during this
                // pass; playlists without a URL are skipped and stay false.
                for (ChannelItem pl : playlists)
                {
                    pl.updated = false;

                    if (pl.url == null)
                        continue;

                    if (validator.update(pl))
                    {
                        playlistsChanged = true;
                        pl.updated = true;
                    }
                }
            }

            // Assign and management modes only apply on busy passes. While any of them is active,
            // EPG matching and saving are skipped, and the view is told the list is in a UI mode.
            boolean applyEpgMode = (busy && MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false)), applyLogosMode = (busy && MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false)), applyManagementMode = (busy && groupsManagement);

            if (applyManagementMode)
                groupsManagementMode = true;

            boolean applyChannelsManagementMode = (busy && channelsManagement);

            if (applyChannelsManagementMode)
                channelsManagementMode = true;

            boolean applyUiMode = (applyEpgMode || applyLogosMode || applyManagementMode || applyChannelsManagementMode);

            if (needLoadChannels)
            {
                // A fresh list each pass; lists posted to the view earlier are not reused.
                loadedChannels = new ArrayList<Channel>();
                extraChannels = null;

                boolean forceLogoDownload = false;

                loader.reset();

                if (useLocalCache)
                {
                    playlistsLoaded = (loader.load(currentPlaylist, loadedChannels, true, this) == 0);
                }
                else
                {
                    for (ChannelItem pl : playlists)
                    {
                        // Channels of vod playlists go into extraChannels, which is created on the
                        // first vod playlist.
                        if (pl.vod && extraChannels == null)
                            extraChannels = new ArrayList<Channel>();

                        // A playlist counts as loaded when load returns 0, and one success is
                        // enough for playlistsLoaded. A format 3 non-vod playlist that loads
                        // forces logo downloading.
                        boolean res = (loader.load(pl, pl.vod ? extraChannels : loadedChannels, false, this) == 0);

                        if (res)
                        {
                            playlistsLoaded = true;

                            if (pl.format == 3 && !pl.vod)
                                forceLogoDownload = true;
                        }
                    }
                }

                if (playlistsLoaded)
                {
                    // Order matters: filter, then arrange (which may return a new list), then
                    // number; channelCount is taken from the final list.
                    ChannelFilter.apply(loadedChannels, applyManagementMode, true);
                    loadedChannels = ChannelArranger.arrange(loadedChannels, applyChannelsManagementMode, this);

                    ChannelNumbering.assign(loadedChannels);
                    channelCount = loadedChannels.size();

                    if (extraChannels != null)
                    {
                        extraChannelCount = extraChannels.size();
                        ChannelFilter.apply(extraChannels, false, false);
                    }
                    Log.i(LOG_TAG, "Loaded " + channelCount + (extraChannelCount > 0 ? "/" + extraChannelCount : "") + " channels");

                    if (!useLocalCache)
                    {
                        ArrayList<String> epgUrls = loader.getEpgUrls();

                        if (epgUrls != null)
                        {
                            // EPG addresses from the playlists are imported only when no level-2
                            // EPG source exists. Example: addresses ending in a.xml and b.ZIP
                            // become sources 1 and 2 with formats 1 and 2, since the suffix check
                            // uses the lower-cased address.
                            int epgCount = epgStore.listSources(2).size();

                            if (epgCount == 0)
                            {
                                int i = 1;

                                for (String url : epgUrls)
                                {
                                    EpgSource epg = new EpgSource();
                                    epg.numPref = i;
                                    epg.userId = Integer.toString(i);
                                    epg.url = url;
                                    epg.format = url.toLowerCase().endsWith(".zip") ? 2 : 1;
                                    epg.downloadCase = 2;

                                    epgStore.addSource(epg);

                                    // Setting bit 1 makes this pass end by replaying a full
                                    // update, which picks up the new sources; a value already
                                    // recorded is kept.
                                    if (pendingFlags == 0)
                                        pendingFlags = 1;

                                    i++;
                                }
                            }
                        }
                    }

                    if (channelCount > 0)
                    {
                        if (updateConditions.hasChannelFilter())
                            updateConditions.applyFilter(loadedChannels);

                        // Defaults to true when the preference was never set.
                        boolean reloadMissingLogos = MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true);

                        applyLogos(reloadMissingLogos, applyLogosMode);

                        if (forceLogoDownload || reloadMissingLogos)
                            logoDownloader.download(loadedChannels, reloadMissingLogos, applyLogosMode);

                        // Matching is skipped in UI modes; otherwise epgLoaded reflects whether
                        // any channel matched.
                        if (!applyUiMode)
                        {
                            // matchedCount > 0 means EPG matched at least one channel.
                            matchedCount = matcher.match(loadedChannels, useLocalCache, false, false);
                            epgLoaded = (matchedCount > 0);
                        }
                    }
                }

                // In EPG assign mode the view is updated later, after matchForAssign.
                if (!applyEpgMode)
                {
                    postUpdateView(loadedChannels, useLocalCache ? null : playlists, showToast, applyUiMode);
                }
                postChannelsVOD(extraChannels);

                // The list is saved at the end, unless the EPG step saves a matched copy first.
                needSave = !applyUiMode;
            }

            // If no list was shown on the first pass, the initial-load callback is still sent once
            // here.
            if (firstRun)
            {
                firstRun = false;
                postRefresh();
            }

            if (needReloadEpgs)
            {
                // In cache mode only the current EPG source is downloaded and loaded. Otherwise,
                // each source with a URL is fetched when the checker says it needs a download: zip
                // sources (format 2) go through EpgDownloader and all others through epgLoader.
                if (useLocalCache)
                {
                    if (updateConditions.downloadEpg())
                    {
                        epgDownloaded = true;
                        epgLoader.load(currentEpg);
                    }
                }
                else
                {
                    for (EpgSource epg : epgSources)
                    {
                        if (epg.url == null)
                            continue;

                        if (!checker.needsDownload(epg, needRefresh))
                            continue;

                        epgDownloaded = true;

                        if (epg.format == 2)
                            EpgDownloader.downloadZip(epg, this);

                        else
                            epgLoader.load(epg);
                    }
                }

                // Matching runs on copies because loadedChannels were already handed to the view.
                // The copies are posted and saved only when something matched, which also cancels
                // the later save.
                if (channelCount > 0 && epgDownloaded && !applyUiMode)
                {
                    ArrayList<Channel> channelsCopy = new ArrayList<Channel>();

                    for (Channel ch : loadedChannels)
                        channelsCopy.add(new Channel(ch));

                    matchedCount = matcher.match(channelsCopy, useLocalCache, false, false);
                    epgLoaded = (matchedCount > 0);

                    if (matchedCount > 0)
                    {
                        postUpdateView(channelsCopy, useLocalCache ? null : playlists, false, false);
                        playlistStore.saveChannels(channelsCopy, extraChannels);
                        needSave = false;
                    }
                }
            }

            // Saves the list loaded in this pass together with the vod channels.
            if (needSave)
            {
                playlistStore.saveChannels(loadedChannels, extraChannels);
            }

            // Assign mode matches with matchForAssign instead, then shows the list.
            if (needLoadChannels && applyEpgMode)
            {
                matchedCount = matcher.matchForAssign(loadedChannels, useLocalCache);
                epgLoaded = (matchedCount > 0);

                postUpdateView(loadedChannels, useLocalCache ? null : playlists, false, true);
            }

            // Pending logo channels are handled on any pass, but only when supposed logos may be
            // downloaded.
            if (pendingChannels != null && pendingChannels.size() > 0 && MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true))
            {
                logoDownloader.downloadPending(pendingChannels, applyLogosMode);
            }

            // Example: playlists changed, 120 channels and 30 vod channels loaded, and EPG
            // downloaded with 95 matched. The summary is then the downloaded text with (120/30), a
            // comma, and the EPG text with (95).
            if (showMessage)
            {
                String updateText = null;

                if (playlistsChanged)
                    updateText = MainActivity.appContext.getString(R.string.text_playlist_downloaded) + (playlistsLoaded ? " (" + channelCount + (extraChannelCount > 0 ? "/" + extraChannelCount : "") + ")" : "");

                else if (playlistsLoaded)
                    updateText = MainActivity.appContext.getString(R.string.text_playlist_loaded) + " (" + channelCount + (extraChannelCount > 0 ? "/" + extraChannelCount : "") + ")";

                updateText = (updateText != null ? updateText : "");

                if (epgDownloaded)
                    updateText += (updateText.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded) + (epgLoaded ? " (" + matchedCount + ")" : "");

                else if (epgLoaded)
                    updateText += (updateText.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded) + " (" + matchedCount + ")";

                // With nothing to report, a short notice is shown; a summary stays up for twice
                // that duration.
                if (updateText == null || updateText.length() == 0)
                    showMessage(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_nothing_updated), 6, 5000);

                else
                    showMessage(MainActivity.appContext.getString(R.string.text_update), updateText, 6, 10000);
            }

            // Only busy passes reset the progress, ask for storage permissions and clear the busy
            // indicator.
            if (busy)
            {
                setProgress(0, false);
                requestStoragePermission();
                postBusy(false);
            }

            // Clearing busy under the monitor lets insertChannel and applyPlaylistFilter work
            // again and makes requestUpdate act at once instead of recording.
            synchronized (this)
            {
                resetPending();
                busy = false;
            }

            // Example: flags 5 (bits 1 and 4) replay requestUpdate with immediate true, no toast
            // and a forced refresh; flags 1 from the EPG import replays it with neither.
            final int flags = pendingFlags;
            if (flags > 0)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        requestUpdate(true, (flags & 2) != 0, (flags & 4) != 0, false);
                    }
                });
            }

            try
            {
                // Half a second between passes; new requests are picked up at the next snapshot.
                sleep(500);
            }
            catch (InterruptedException e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }
}
