package com.belrivio.pp.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.channels.Channel;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The one implementation of the backends, on android.media.MediaPlayer. HwBackend, HwPlusBackend
 * and SwBackend extend it and differ only where PlaybackController calls them.
 */
abstract class MediaPlayerBackend extends PlayerBase implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener {
    private static final String TAG = "MediaPlayerBackend";

    private MediaPlayer player = null;
    /** True once the player is prepared. */
    private boolean ready = false;
    /** The request headers of the stream: the user agent and X-Forwarded-For. */
    private HashMap<String, String> headers = new HashMap<String, String>();
    /** Where an opened file resumes, ms; 0 plays it from the start. */
    private int resumePosition = 0;
    /** Buffered part of the stream, 0..1; -1 unknown. */
    private float buffered = -1;
    /** The player's own volume, used while the system volume is not changed. */
    private float playerVolume = 1;
    /** Volume factor above the system volume (HwBackend), at least 1. */
    protected float gain = 1;
    private LoudnessEnhancer enhancer = null;

    MediaPlayerBackend(PlaybackController controller) {
        super(controller);
    }

    /**
     * Plays the channel: its URL after the udpxy rewrite, its catch-up from catchupOffset when set,
     * with its user agent (the user agent setting when it has none).
     */
    @Override
    public void playSource(Channel channel) {
        String url = buildUrl(channel);
        if (url != null && channel.catchupOffset != 0)
            url = ArchiveUtils.buildCatchupUrl(channel, url);
        start(url, channel, PlaybackController.resolveUrl(channel));
    }

    /**
     * Opens url (a file or a stream) from where it was left; key is what it is remembered
     * under in MediaCache, url itself when null.
     */
    @Override
    public void startStream(String url, String key, int source, int extra) {
        start(url, null, key != null ? key : url);
    }

    /**
     * Each call releases the current stream and builds a new MediaPlayer. key names the MediaCache
     * entry whose position and video options are restored; a missing entry gives the defaults.
     */
    private void start(String url, Channel channel, String key) {
        // A replay of the pending channel keeps the video options as they are.
        boolean keepOptions = pendingSelect;
        // Cleared here, so only the first start after a pending select keeps the options.
        pendingSelect = false;
        // Saves and releases the stream that plays now.
        stopPlayback(true);
        currentChannel = channel;
        sourceType = channel != null ? 1 : 0;
        urlPrimary = url;
        urlSecondary = key;
        MediaCache.CacheEntry entry = MediaCache.get(key);
        if (entry == null)
            entry = new MediaCache.CacheEntry();
        if (!keepOptions) {
            deinterlaceIndex = indexOf(PlaybackController.deinterlaceModes, entry.deinterlace);
            aspectIndex = indexOf(PlaybackController.aspectNames, entry.aspect);
            zoomIndex = indexOf(PlaybackController.scaleModes, entry.zoom);
        }
        // A file played to its end starts again from the beginning.
        resumePosition = channel == null && entry.position > 0 && entry.ratio < 1 ? (int) entry.position : 0;
        // Cleared so that one channel's user agent or X-Forwarded-For never reaches the next
        // stream.
        headers.clear();
        String agent = channel != null && !TextUtils.isEmpty(channel.userAgent) ? channel.userAgent
                : MainActivity.prefs.getString("pref_key_user_agent", null);
        if (!TextUtils.isEmpty(agent))
            headers.put("User-Agent", agent);
        if (channel != null && !TextUtils.isEmpty(channel.xForwardedFor))
            headers.put("X-Forwarded-For", channel.xForwardedFor);

        buffered = -1;
        videoWidth = videoHeight = 0;
        audioTrackNames.clear();
        subtitleLanguages.clear();
        running = true;
        switching = true;
        // prepared stays true until onPrepared clears it. onInfo sets it again while buffering,
        // and setPaused sets it while paused.
        prepared = true;
        lastPlayTime = System.currentTimeMillis();
        // mp is kept final so the posted error names this player; if another start has replaced it
        // by then, onError ignores it.
        final MediaPlayer mp = player = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnVideoSizeChangedListener(this);
        mp.setOnBufferingUpdateListener(this);
        // Without a surface yet, attachSurface gives the display later.
        if (surfaceHolder != null)
            mp.setDisplay(surfaceHolder);
        // The new player takes the volume and gain set before it existed.
        mp.setVolume(playerVolume, playerVolume);
        applyGain();
        try {
            mp.setDataSource(MainActivity.appContext, Uri.parse(url), headers);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            // Reported as the player reports its errors, after the caller has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    /**
     * A value not in the list, or null, gives 0, the default setting.
     */
    private static int indexOf(String[] values, String value) {
        return Math.max(0, Arrays.asList(values).indexOf(value));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        switching = false;
        ready = true;
        prepared = false;
        // The channel that plays is the one to play again when its stream ends or fails.
        pendingChannel = currentChannel;
        // The info bar reads the audio tracks and the subtitle languages.
        for (MediaPlayer.TrackInfo track : mp.getTrackInfo()) {
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                audioTrackNames.add(track.getLanguage());
            else if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                subtitleLanguages.add(track.getLanguage());
        }
        // The seek is issued before start so a resumed file does not play its first frames.
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        mp.start();
        reapplyLayout();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playChannel(5, true, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error from a player already replaced is dropped. Returning true also keeps
        // MediaPlayer from calling onCompletion after an error.
        if (mp != player)
            return true;
        switching = false;
        playChannel(10, true, false);
        lastErrorTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            prepared = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
        // false: the info is not treated as handled.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        reapplyLayout();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is 0..100, e.g. 45 gives 0.45.
        buffered = percent / 100f;
    }

    /**
     * Called by playChannel when a stream has ended or is stopped: false releases the player.
     */
    @Override
    protected void setAudioEnabled(boolean enabled) {
        // true does nothing; a new stream is opened only through start.
        if (enabled)
            return;
        running = false;
        switching = false;
        ready = false;
        prepared = false;
        // The enhancer is attached to this player's audio session, so it goes with it.
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops what plays, saving its position; the backend stays ready for the next stream.
     */
    @Override
    public void stop() {
        stopPlayback(true);
    }

    @Override
    public void setPaused(boolean pause) {
        // Before onPrepared, pause and resume are ignored.
        if (!ready)
            return;
        if (pause)
            player.pause();
        else
            player.start();
        prepared = pause;
    }

    /**
     * The current frame of the stream, read from its URL at the current position; null when none.
     */
    @Override
    public Bitmap captureFrame() {
        if (!ready)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The frame is decoded from a second read of the URL with the same headers, not taken
            // from the player.
            retriever.setDataSource(urlPrimary, headers);
            // getFrameAtTime takes microseconds: 2500 ms gives 2,500,000.
            return retriever.getFrameAtTime(getPosition() * 1000);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * MediaPlayer is part of every Android device.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isIdle() {
        return player == null;
    }

    @Override
    public boolean isPlaying() {
        return ready && player.isPlaying();
    }

    /**
     * Seeks to percent (0..100) of the duration: the timeline's click.
     */
    @Override
    public void seekToPercent(float percent, boolean immediate) {
        // E.g. a duration of 600000 ms at 25 gives 150000.
        seekTo(Math.round(getDuration() * percent / 100));
    }

    /**
     * Seeks to the position in ms.
     */
    @Override
    public void seekToPosition(int position) {
        seekTo(position);
    }

    /**
     * Seeks by seekAmount ms, forward or back.
     */
    @Override
    public void seek(int seekAmount) {
        seekTo(getPosition() + seekAmount);
    }

    private void seekTo(long position) {
        // Clamped to 0..duration. Nothing happens while the duration is not positive: before
        // prepare (-1) or for a live stream.
        if (isSeekable())
            player.seekTo((int) Math.max(0, Math.min(position, getDuration())));
    }

    /**
     * The player's volume (0..1) and mute, used while the system volume is not changed.
     */
    @Override
    protected void setPlayerVolume(float volume, boolean muted) {
        // Muting overwrites the stored volume; unmuting needs the volume passed again.
        playerVolume = muted ? 0 : volume;
        if (player != null)
            player.setVolume(playerVolume, playerVolume);
    }

    /**
     * Amplifies the player by gain (HwBackend's volume above 1).
     */
    protected void applyGain() {
        // No enhancer is made while gain is at most 1. Once made, it is kept and only disabled.
        if (player == null || (gain <= 1 && enhancer == null))
            return;
        try {
            if (enhancer == null)
                enhancer = new LoudnessEnhancer(player.getAudioSessionId());
            // millibel: 2000 * log10 of the factor, e.g. a gain of 2 gives 602.
            enhancer.setTargetGain(Math.round(2000 * (float) Math.log10(gain)));
            enhancer.setEnabled(gain > 1);
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Takes the aspect (an index of aspectNames) and zoom (an index of scaleModes), 0 meaning the
     * default setting, and places the video in the window width x height at x, y: "normal" fits it
     * inside, "fitWidth" fills the width, "stretch" fills the window.
     */
    @Override
    protected void applyLayout(int aspect, int zoom, int width, int height, int x, int y) {
        aspectIndex = aspect;
        zoomIndex = zoom;
        if (surfaceView == null || width <= 0 || height <= 0)
            return;
        String name = PlaybackController.aspectNames[resolveOption(aspect, PlaybackController.aspectNames, "pref_key_default_aspect_ratio") + 1];
        // The window's own ratio is the fallback when neither the aspect name nor the video size
        // gives one.
        float ratio = (float) width / height;
        // A name such as "16:9" gives 16 / 9, about 1.78.
        if (name.indexOf(':') > 0)
            ratio = Float.parseFloat(name.substring(0, name.indexOf(':'))) / Float.parseFloat(name.substring(name.indexOf(':') + 1));
        else if (videoWidth > 0 && videoHeight > 0)
            ratio = (float) videoWidth / videoHeight;
        int mode = resolveOption(zoom, PlaybackController.scaleModes, "pref_key_default_zoom_mode");
        int w = width, h = height;
        // Mode 1 fills the width, mode 0 fits inside, and any other mode keeps the whole window.
        // E.g. a 1920x1080 window with 4:3 video in mode 0 gives 1440x1080.
        if (mode == 1 || (mode == 0 && ratio > (float) width / height))
            h = Math.round(width / ratio);
        else if (mode == 0)
            w = Math.round(height * ratio);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (params != null) {
            params.width = w;
            params.height = h;
            surfaceView.setLayoutParams(params);
        }
        // Centred in the window: (1920 - 1440) / 2 = 240 px from x in the example above.
        surfaceView.setX(x + (width - w) / 2f);
        surfaceView.setY(y + (height - h) / 2f);
    }

    @Override
    public void attachSurface(SurfaceView view) {
        surfaceView = view;
        surfaceHolder = view != null ? view.getHolder() : null;
        // A playing stream is moved to the new surface, or loses its display on null.
        if (player != null)
            player.setDisplay(surfaceHolder);
    }

    /**
     * MediaPlayer sizes its buffer itself.
     */
    @Override
    public void setBufferSize(int bufferSize) {
    }

    @Override
    public long getDuration() {
        // -1 before prepare keeps isSeekable false.
        return ready ? player.getDuration() : -1;
    }

    @Override
    public long getPosition() {
        return ready ? player.getCurrentPosition() : 0;
    }

    /**
     * True when the stream can be sought: it has a duration.
     */
    @Override
    public boolean isSeekable() {
        return getDuration() > 0;
    }

    @Override
    public float getBuffered() {
        return buffered;
    }

    @Override
    protected String getCurrentUrl() {
        return urlPrimary;
    }

    /**
     * No subtitle track is ever selected: MediaPlayer shows none by itself.
     */
    @Override
    public int getSelectedSubtitle() {
        return -1;
    }

    @Override
    public Rational getAspectRatio() {
        return videoWidth > 0 && videoHeight > 0 ? new Rational(videoWidth, videoHeight) : null;
    }
}
