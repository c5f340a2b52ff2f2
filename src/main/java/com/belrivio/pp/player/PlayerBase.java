/*
 * Abstract base for the player back ends: it holds the playback state they share (running and
 * switching flags, current and pending channel, track lists, display option indices, audio delay)
 * and implements the control logic around that state, while subclasses supply decoding, surfaces,
 * seeking and layout. Most stop and error paths go through playChannel, which saves resume data to
 * MediaCache and the last channel to preferences. It then hands off to a pending channel, tries
 * another decoder through DecoderChooser, or passes the event to the listener. updateLayout picks
 * a target rectangle from the host's mode and passes it to applyLayout. Cache reads return nothing
 * during the 3000 ms switch grace period.
 */
package com.belrivio.pp.player;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.channels.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 播放器实现的抽象父类
 */
abstract class PlayerBase 
{
    private final static String TAG = PlayerBase.class.getSimpleName();
    
    /**
     * Controller that supplies the fullscreen and PiP geometry; DecoderChooser.applyTo also
     * receives it when a decoder fallback is tried.
     */
    protected PlaybackController host = null;
    /**
     * Start of the switch grace period; isSwitching measures the 3000 ms window from this time.
     */
    protected long lastPlayTime = 0;
    protected SurfaceView surfaceView = null;
    protected SurfaceHolder surfaceHolder = null;
    protected PlayerEventListener listener = null;
    /**
     * Checked raw by reapplyLayout and playChannel's history step, but timed by isSwitching for
     * cache reads and unforced playChannel calls.
     */
    protected boolean switching = false;
    /**
     * When false, playChannel refuses every event and the video size getters report 0.
     */
    protected boolean running = false;
    protected boolean prepared = false;
    protected boolean enabled = false;
    protected ArrayList<String> audioTrackNames = new ArrayList<String>();
    protected ArrayList<Integer> audioTrackIds = new ArrayList<Integer>();
    protected ArrayList<String> subtitleNames = new ArrayList<String>();
    protected int channelIndex = -1;
    /**
     * Audio delay step, kept within -10..10 by setDelay and stored with each history entry.
     */
    private int delayLevel = 0;
    protected ArrayList<String> subtitleLanguages = new ArrayList<String>();
    protected ArrayList<Integer> channelIds = new ArrayList<Integer>();
    protected int sourceIndex = -1;
    protected Channel currentChannel = null;
    /**
     * Channel waiting to take over; playChannel reports it with event 11 on events 5 and 10
     * instead of forwarding the event itself.
     */
    protected Channel pendingChannel = null;
    /**
     * Set by selectChannel before playSource and cleared by every playChannel call that gets past
     * the running and switching checks.
     */
    protected boolean pendingSelect = false;
    protected long lastErrorTime = 0;
    protected String urlPrimary = null;
    protected String urlSecondary = null;
    protected String lastUrl = null;
    protected int level = 0;
    /**
     * Value 1 makes saveChannelHistory key by the channel's resolved URL and record catch-up
     * resume bounds; any other value keys by urlSecondary.
     */
    protected int sourceType = -1;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * Index 0 of each of these three means the default and is saved to the cache as null.
     */
    protected int deinterlaceIndex = 0;
    protected int aspectIndex = 0;
    protected int zoomIndex = 0;
    /**
     * True only while reconnect is running; it sends playChannel down the PRE_REPLAY branch.
     */
    private boolean reconnecting = false;

    public PlayerBase(PlaybackController controller) 
    {
        this.host = controller;
    }
    
    /**
     * Reads the buffer type preference as a 1-based number and returns it 0-based. Unparsable or
     * out-of-range values fall back to 1. Example: "3" with maxType 4 gives 2, while "7" or "abc"
     * gives 0.
     */
    public static int readBufferType(int maxType) 
    {
        int index = 0;
        try {
            String val = MainActivity.prefs.getString("pref_key_buffer_type", MainActivity.appContext.getString(R.string.array_buffer_type_value_1));
            index = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            index = 0;
        }
        
        if (index < 1 || index > maxType) 
        {
            index = 1;
        }
        
        return index - 1;
    }

    /**
     * Writes a resume entry for the current stream to MediaCache and flushes it at once. Any
     * exception is logged and swallowed so the caller's stop or error handling continues.
     */
    private void saveChannelHistory(int errorCode) 
    {
        try {
        	String key;
            if (sourceType == 1) {
            	key = PlaybackController.resolveUrl(currentChannel);
            } else {
            	key = urlSecondary;
            }
            
            if (!TextUtils.isEmpty(key)) 
            {
                long duration = this.getDuration();
                long position = this.getPosition();
                float progress;
                // Zero duration counts as no progress, which avoids dividing by zero. Error code 5
                // counts as fully watched whatever the position.
                if (duration == 0) 
                {
                    progress = 0.0f;
                } else if (errorCode == 5) 
                {
                    progress = 1.0f;
                } else 
                {
                    progress = (float) position / duration;
                }
                
                MediaCache.CacheEntry entry = MediaCache.get(key);
                if (entry == null) 
                {
                    entry = new MediaCache.CacheEntry();
                }
                
                // Progress at or below 2% is not kept as a resume point. Example: 1000 ms into
                // 100000 ms gives 0.01, so position and ratio are stored as -1.
                entry.position = (progress > 0.02f) ? position : -1;
                entry.ratio = (progress > 0.02f) ? progress : -1f;
                // Non-default display choices are stored by name from the controller's tables, not
                // by index.
                entry.deinterlace = (this.deinterlaceIndex == 0) ? null : PlaybackController.deinterlaceModes[this.deinterlaceIndex];
                entry.aspect = (this.aspectIndex == 0) ? null : PlaybackController.aspectNames[this.aspectIndex];
                entry.zoom = (this.zoomIndex == 0) ? null : PlaybackController.scaleModes[this.zoomIndex];
                entry.channelIndex = this.channelIndex;
                entry.delayLevel = this.delayLevel;
                entry.sourceIndex = this.sourceIndex;
                entry.hits++;
                
                // For catch-up playback the resume start is the channel's offset plus the current
                // position, and the end comes from the channel. Every other stream clears both
                // bounds.
                if (sourceType == 1 && currentChannel.catchupOffset != 0) 
                {
                    entry.resumeStart = currentChannel.catchupOffset + this.getPosition();
                    entry.resumeEnd = currentChannel.endPos;
                } else 
                {
                    entry.resumeEnd = entry.resumeStart = 0;
                }
                
                entry.updated = System.currentTimeMillis();
                MediaCache.put(key, entry);
                MediaCache.flush();
            }
        } catch (Exception e) 
        {
            Log.e(TAG, "Exception", e);
        }
    }

    public abstract Bitmap captureFrame();

    abstract public boolean isAvailable();

    /**
     * True when nothing is loaded or playback has come to its end.
     */
    public abstract boolean isIdle();

    /**
     * True while a stream is playing and not paused.
     */
    public abstract boolean isPlaying();

    /**
     * Clamps to -10..10, stores the value and returns what was stored. Example: 15 stores and
     * returns 10.
     */
    int setDelay(int val) 
    {
        if (val < -10) 
        {
            val = -10;
        } else if (val > 10) 
        {
            val = 10;
        }
        
        return delayLevel = val;
    }

    /**
     * Index 0 means "take it from preferences": the stored string is matched case-insensitively
     * against values[1..], and values[0] is never compared. Positive results are shifted down by
     * one, so an explicit 1 and a failed lookup both return 0. Example: values {auto, a, b} with
     * preference "B" gives index 2 and returns 1.
     */
    protected int resolveOption(int index, String[] values, String name) 
    {
        if (index == 0) 
        {
            String config = MainActivity.prefs.getString(name, null);
            if (config != null) 
            {
                for (int i = 1; i < values.length; i++) 
                {
                    if (config.equalsIgnoreCase(values[i])) 
                    {
                        index = i;
                        break;
                    }
                }
            }
        }
        
        return (index > 0) ? (index - 1) : index;
    }

    /**
     * Returns -1 inside the switch grace period, so a stream that is still starting gets no resume
     * position.
     */
    public long getSavedPosition(String url) 
    {
        if (this.isSwitching())
            return -1;
        
        return MediaCache.getPosition(url);
    }

    public abstract void seekToPercent(float percent, boolean immediate);

    /**
     * Fullscreen and PiP raise event 9 before layout and normal mode does not. Fullscreen and
     * normal both use the host's video size at the origin, and PiP uses its own rectangle.
     */
    public void updateLayout(int aspect, int zoom) 
    {
        int width, height, x, y;
        if (host.isFullscreen()) 
        {
            notifyListener(9, null);
            width = host.videoWidth;
            height = host.videoHeight;
            x = 0;
            y = 0;
        } else if (host.isPipMode()) {
            notifyListener(9, null);
            width = host.pipWidth;
            height = host.pipHeight;
            x = host.pipX;
            y = host.pipY;
        } else 
        {
            width = host.videoWidth;
            height = host.videoHeight;
            x = 0;
            y = 0;
        }

        applyLayout(aspect, zoom, width, height, x, y);
    }

    protected abstract void applyLayout(int aspect, int zoom, int width, int height, int x, int y);

    /**
     * Without a listener, events are dropped.
     */
    protected void notifyListener(int eventType, Object param) 
    {
        if (this.listener == null)
            return;

        this.listener.notifyListener(eventType, param);
    }

    abstract public void attachSurface(SurfaceView view);

    public void setListener(PlayerEventListener listener) 
    {
        this.listener = listener;
    }

    abstract public void startStream(String url, String key, int source, int extra);

    abstract protected void setAudioEnabled(boolean enabled);

    /**
     * A switch left flagged longer than 3000 ms after lastPlayTime no longer counts, so later
     * calls are not blocked forever.
     */
    public boolean isSwitching() 
    {
        final int SWITCH_GRACE_PERIOD = 3000;
        return this.switching && System.currentTimeMillis() - lastPlayTime < SWITCH_GRACE_PERIOD;
    }

    /**
     * Returns false when not running, or while a switch is within its grace period unless force is
     * set. A reconnect only re-enables audio and raises eventType with "PRE_REPLAY", skipping
     * history, handover and decoder fallback. Event 10 records the failing URL. Events 0 and 5
     * save history when no switch is flagged, and event 5 marks the stream as watched to the end.
     */
    protected boolean playChannel(int eventType, boolean force, boolean enabled) 
    {
        if (!this.running) 
        {
            return false;
        } else if (force || !this.isSwitching()) 
        {
            if (this.reconnecting) 
            {
                this.pendingSelect = false;
                this.setAudioEnabled(enabled);
                this.notifyListener(eventType, "PRE_REPLAY");
                return true;
            } else 
            {
                if (eventType == 10) 
                {
                    lastUrl = (currentChannel != null) ? currentChannel.url : this.urlPrimary;
                }

                if (!this.switching && (eventType == 0 || eventType == 5)) 
                {
                    saveChannelHistory(eventType);
                    if (currentChannel != null) 
                    {
                        // Stores the last channel as "number,url" for later restore.
                        SharedPreferences.Editor editor = MainActivity.prefs.edit();
                        editor.putString("pref_key_last_channel", currentChannel.number + "," + currentChannel.url);
                        editor.apply();
                    }
                }

                this.pendingSelect = false;
                this.setAudioEnabled(enabled);
                if (this.pendingChannel != null) 
                {
                    // Handover to the pending channel happens only if the last error is more than
                    // 3000 ms old. Otherwise the pending channel is dropped and the event goes on
                    // normally.
                    if ((eventType == 5 || eventType == 10) && System.currentTimeMillis() - lastErrorTime > 3000) 
                    {
                        notifyListener(11, pendingChannel);
                        return true;
                    }

                    pendingChannel = null;
                }

                // On event 10 with a decoder chosen, that decoder is marked failed and the next
                // available one is applied to the host. Only when none is left is the chooser
                // reset and the error passed to the listener.
                if (eventType == 10 && DecoderChooser.hasSelection())
                {
                    DecoderChooser.markFailed();
                    if (DecoderChooser.hasAvailable(false)) 
                    {
                        DecoderChooser.applyTo(host);
                        return true;
                    }
                    DecoderChooser.reset();
                }

                this.notifyListener(eventType, null);
                return true;
            }
        } else 
        {
            return false;
        }
    }

    /**
     * Returns null during the switch grace period; otherwise bookmarks are looked up by the
     * channel's resolved URL.
     */
    public long[] getBookmarks(Channel channel) 
    {
        if (this.isSwitching())
            return null;
        
        return MediaCache.getBookmarks(PlaybackController.resolveUrl(channel));
    }

    abstract protected void setPlayerVolume(float volume, boolean muted);

    public abstract void seekToPosition(int position);

    public abstract void playSource(Channel channel);

    /**
     * Uses an unforced event 0, so it returns false while a switch is within its grace period. The
     * flag is cleared again right after.
     */
    public boolean reconnect() 
    {
        this.reconnecting = true;
        boolean success = this.playChannel(0, false, false);
        this.reconnecting = false;
        return success;
    }

    /**
     * Clears the pending channel first so playChannel forwards event 0 instead of handing over.
     * The argument acts as force.
     */
    public boolean stopPlayback(boolean stop) 
    {
        this.pendingChannel = null;
        return this.playChannel(0, stop, false);
    }

    abstract public void stop();

    public abstract void seek(int seekAmount);

    /**
     * Plays only a channel that matches the pending one, and marks the selection so the start is
     * known to come from it.
     */
    public void selectChannel(Channel channel) 
    {
        if (channel != null && channel.matches(pendingChannel)) 
        {
            this.pendingSelect = true;
            this.playSource(channel);
        }
    }

    public abstract void setPaused(boolean pause);

    /**
     * Returns true when the window's preferred display mode would have to change for this frame
     * rate, but applies the change only when forceRefresh is set. Below API 23, or for a
     * non-positive rate, it returns false.
     */
    @TargetApi(23)
    protected boolean setDisplayRefreshRate(float refreshRate, boolean forceRefresh) 
    {
        if (Build.VERSION.SDK_INT < 23) 
        {
            return false;
        }
        
        if (refreshRate <= 0.0f) 
        {
            return false;
        } else 
        {
            Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = MainActivity.instance.getWindow().getAttributes();
            // Frame rates near 25 and 30 are doubled. Example: 29.97 becomes 59.94 and then
            // matches modes that round to 60 Hz.
            if (refreshRate > 24.8 && refreshRate < 25.2 || refreshRate > 29.7 && refreshRate < 30.2) 
            {
                refreshRate *= 2;
            }
            List<Display.Mode> matchedModes = new ArrayList<Display.Mode>();
            List<Float> differences = new ArrayList<Float>();
            Display.Mode currentMode = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) 
            {
                // A candidate must have the same rounded rate and the same physical resolution as
                // the current mode, so only the refresh rate changes.
                boolean isSameFramerate = Math.round(mode.getRefreshRate()) == Math.round(refreshRate);
                boolean isSameSize = mode.getPhysicalWidth() == currentMode.getPhysicalWidth() 
                		&& mode.getPhysicalHeight() == currentMode.getPhysicalHeight();
                
                if (isSameFramerate && isSameSize) 
                {
                    matchedModes.add(mode);
                    differences.add(Math.abs(mode.getRefreshRate() - refreshRate));
                }
            }

            if (matchedModes.isEmpty()) 
            {
                // With no match, mode id 0 leaves the choice to the system. A non-zero preference
                // is reset to 0, and true reports that reset.
                if (params.preferredDisplayModeId == 0) 
                {
                    return false;
                } else 
                {
                    if (forceRefresh) 
                    {
                        params.preferredDisplayModeId = 0;
                        MainActivity.instance.getWindow().setAttributes(params);
                    }

                    return true;
                }
            } else 
            {
                // Picks the mode closest to the exact rate; on a tie, the first one listed wins.
                int bestIndex = differences.indexOf(Collections.min(differences));
                if (params.preferredDisplayModeId != matchedModes.get(bestIndex).getModeId()) 
                {
                    if (forceRefresh) 
                    {
                        params.preferredDisplayModeId = matchedModes.get(bestIndex).getModeId();
                        MainActivity.instance.getWindow().setAttributes(params);
                    }

                    return true;
                } else 
                {
                    return false;
                }
            }
        }

    }

    protected String buildUrl(Channel channel) 
    {
        if (channel == null || channel.url == null)
            return null;
        
        String server = MainActivity.prefs.getString("pref_key_udpxy_server", null);
        String url = channel.url;
        if (server == null || server.length() == 0)
            return url;
 
        String trimmed = url.trim();
        // Needs at least one character after the 7-character prefix.
        if (trimmed.length() >= 8 && (trimmed.toLowerCase().indexOf("udp://@") == 0 || trimmed.toLowerCase().indexOf("rtp://@") == 0)) 
        {
            url = "http://" + server + "/udp/" + trimmed.substring(7);
        }

        return url;
    }

    abstract public void setBufferSize(int bufferSize);

    public boolean isStarted() 
    {
        return this.running;
    }

    /**
     * Reports the prepared flag.
     */
    public boolean isPausedOrBuffering() 
    {
        return this.prepared;
    }

    public abstract long getDuration();

    public abstract long getPosition();

    public abstract boolean isSeekable();

    public abstract float getBuffered();

    /**
     * While not running both size getters return 0, so stale dimensions from an earlier stream are
     * not reported.
     */
    public int getVideoWidth() 
    {
        return !this.running ? 0 : this.videoWidth;
    }

    public int getVideoHeight() 
    {
        return !this.running ? 0 : this.videoHeight;
    }

    protected abstract String getCurrentUrl();

    public int getDelay() 
    {
        return delayLevel;
    }

    public ArrayList<String> getAudioTrackNames() 
    {
        return audioTrackNames;
    }

    public ArrayList<String> getSubtitleNames() 
    {
        return subtitleNames;
    }

    public abstract int getSelectedSubtitle();

    public ArrayList<String> getSubtitleLanguages() 
    {
        return subtitleLanguages;
    }

    public int getSourceIndex() 
    {
        return sourceIndex;
    }

    public int getSourceType() 
    {
        return sourceType;
    }

    public Channel getCurrentChannel() 
    {
        return currentChannel;
    }

    /**
     * Builds a new two-element array on each call; either element may be null.
     */
    public String[] getUrlPair() 
    {
        return new String[] { urlPrimary, urlSecondary };
    }

    public int getDeinterlaceIndex() 
    {
        return deinterlaceIndex;
    }

    /**
     * Skipped while not running or while the switching flag is set at all, regardless of the grace
     * period.
     */
    public void reapplyLayout() 
    {
        if (running && !switching) 
        {
            this.updateLayout(aspectIndex, zoomIndex);
        }
    }

    public int getAspectIndex() 
    {
        return aspectIndex;
    }

    public abstract Rational getAspectRatio();

    public int getZoomIndex() 
    {
        return zoomIndex;
    }

    
}
