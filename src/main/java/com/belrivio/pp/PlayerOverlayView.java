package com.belrivio.pp;

import android.content.Context;
import android.view.View;

import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.model.ChannelItem;

import java.util.ArrayList;

/**
 * The player screen's overlay: the splash, the channel list, the menus, the EPG views and the
 * info bar are drawn on its canvas, in fractions of the canvas size.
 */
public class PlayerOverlayView extends View {
    /** Right-to-left layout of the OSD. */
    public static boolean rtlLayout = false;
    public static boolean use24HourClock = true;
    /** Height of one list row as a fraction of the canvas height. */
    public static float lineStep;
    /** Time of the last successful PIN entry in ms; 0 forces a new check. */
    public static long lastPinCheck = 0;

    static {
        lineStep = 0.0625F;
    }

    public PlayerOverlayView(Context context) {
        super(context);
    }

    public void closeEpgInfo() {
        // gap: [epg]
    }

    /**
     * A group chosen in GroupSelectMenu; null means the selected row.
     */
    public void onGroupChosen(String group, boolean b) {
        // gap: [menus]
    }

    public void stepBack(boolean b, int steps) {
        // gap: [menus]
    }

    public void stepForward(boolean b, int steps) {
        // gap: [menus]
    }

    public void showMenu(boolean show) {
        // gap: [menus]
    }

    public void setSplashStart(boolean start) {
        // gap: [start]
    }

    public void setChannels(ArrayList<Channel> channels, ArrayList<ChannelItem> playlists, boolean showMsg, boolean showEpgUpdated) {
        // gap: [start]
    }

    public void setChannelsVOD(ArrayList<Channel> channels) {
        // gap: [start]
    }

    public void onStatusTap() {
        // gap: [start]
    }

    public void setSplashProgress(float progress, boolean isDownload) {
        // gap: [start]
    }

    public void showNotice(String title, String text, int anim, int duration) {
        // gap: [start]
    }

    public void onResumeState(boolean isPlaying, boolean isPaused) {
        // gap: [start]
    }

    public void setChannelSort(boolean isBusy) {
        // gap: [start]
    }

    /**
     * Applies the chosen playlists (one flag per playlist); false when nothing changed.
     */
    public boolean applyPlaylistFilter(ArrayList<Boolean> selected) {
        return false; // gap: [menus]
    }

    public boolean isSettingsOpen() {
        return false; // gap: [start]
    }

    public void onInitialLoadDone() {
        // gap: [start]
    }

    public void onPause() {
        // gap: [start]
    }
}
