package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.widget.Backdrop;
import com.belrivio.pp.widget.Metric;

/**
 * The info bar of the program: sets the layout that InfoBar reads and lays out the theme
 * specific parts.
 */
public class ThemeInfoBar extends InfoBar {
    public ThemeInfoBar(PlaybackController controller) {
        super(controller);
        // gap: [osd] the status icons (recordIcon, defaultIcon, the level icons, audioIcon,
        // subtitleIcon) come from ThemeManager.getIcon.

        updateBarHeight();
        boolean top = "top".equals(MainActivity.prefs.getString("pref_key_info_bar_position", "bottom"));
        // The bar spans the width less a margin of 0.03 on each side, 0.03 from the top or bottom.
        leftElement = new Metric(0.03f, 0f);
        rightElement = new Metric(0.94f, 0f);
        topMargin = top ? 0.03f : 1f - barHeight - 0.03f;

        // Thumbnail: a square of barHeight less 0.04, 0.02 inside the bar.
        anchorLeft = new Metric(0.04f, 0f);
        iconSize = topMargin + 0.02f;
        shadowOffset = barHeight - 0.04f;

        // Status text in the first line, from after the thumbnail to the right end.
        statusElement = new Metric(0.05f, 0f);
        statusTop = topMargin + 0.02f;
        statusPad = barHeight * 0.25f;
        statusHeight = 0.95f;

        // Timeline in the last line.
        leftOffsetElement = new Metric(0.05f, 0f);
        rightOffsetElement = new Metric(0.95f, 0f);
        bottomOffsetElement = new Metric(0.05f, 0f);
        leftMargin = topMargin + barHeight * 0.7f;
        rightMargin = barHeight * 0.2f;
        textSize = barHeight * 0.12f;

        // "Next:" line between them.
        nextLabelElement = new Metric(0.05f, 0f);
        textTop = topMargin + barHeight * 0.45f;
        textMargin = barHeight * 0.2f;
        textPad = 0.1f;

        // EPG info window: slides in at the right edge above or below the bar.
        windowWidth = 0.35f;
        slideDistance = windowWidth;
        fadeScale = 1f - windowWidth - 0.03f;
        slideOffset = top ? topMargin + barHeight + 0.02f : 0.05f;
        epgRowCount = 7;
    }

    @Override
    protected Backdrop layoutIcon(Canvas canvas, Backdrop backdrop, Bitmap icon, boolean withPad) {
        return backdrop; // gap: [osd]
    }

    @Override
    protected float layoutText(Canvas canvas, Backdrop backdrop, float contentY) {
        return 0f; // gap: [osd]
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        // gap: [osd]
    }

    @Override
    protected void drawFileNameAt(Canvas canvas, float width) {
        // gap: [osd]
    }

    @Override
    protected void layoutTextAt(Canvas canvas, float width) {
        // gap: [osd]
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // gap: [osd]
    }

    @Override
    protected void drawNextAt(Canvas canvas, float maxWidth, float padWidth, float textWidth) {
        // gap: [osd]
    }
}
