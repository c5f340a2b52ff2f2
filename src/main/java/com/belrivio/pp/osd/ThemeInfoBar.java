package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.widget.Backdrop;
import com.belrivio.pp.widget.ClockOverlay;
import com.belrivio.pp.widget.Metric;
import com.belrivio.pp.widget.PaintHelper;

/**
 * The info bar of the program: sets the layout that InfoBar reads and lays out the theme
 * specific parts. Lines of the bar: status (with the time of day and the status icons at the
 * end), current programme or file name, "Next:", timeline.
 */
public class ThemeInfoBar extends InfoBar {
    /** Left edge of the clock in the status line (right-to-left: its right edge is 1 minus this). */
    private static final float CLOCK_LEFT = 0.83f;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String clockText = null;

    public ThemeInfoBar(PlaybackController controller) {
        super(controller);
        recordIcon = ThemeManager.getIcon(2040);
        defaultIcon = ThemeManager.getIcon(2041);
        uhdIcon = ThemeManager.getIcon(2042);
        fullHdIcon = ThemeManager.getIcon(2043);
        hdIcon = ThemeManager.getIcon(2044);
        sdIcon = ThemeManager.getIcon(2045);
        audioIcon = ThemeManager.getIcon(2046);
        subtitleIcon = ThemeManager.getIcon(2047);

        // barHeight must be set first, since every position below is derived from it.
        updateBarHeight();
        boolean top = "top".equals(MainActivity.prefs.getString("pref_key_info_bar_position", "bottom"));
        // The bar spans the width less a margin of 0.03 on each side, 0.03 from the top or bottom.
        leftElement = new Metric(0.03f, 0f);
        rightElement = new Metric(0.94f, 0f);
        // At the bottom the bar ends 0.03 above the edge, so a barHeight of 0.2 gives a top of
        // 0.77.
        topMargin = top ? 0.03f : 1f - barHeight - 0.03f;

        // Thumbnail: a square of barHeight less 0.04, 0.02 inside the bar.
        anchorLeft = new Metric(0.04f, 0f);
        thumbnailTop = topMargin + 0.02f;
        // Inset 0.02 on each side, so the square loses 0.04.
        thumbnailSize = barHeight - 0.04f;

        // Status text in the first line, from after the thumbnail to 0.55 (moved by the
        // thumbnail width).
        statusElement = new Metric(0.05f, 0f);
        statusTop = topMargin + 0.02f;
        // Height of the status line, and also the size of the status icons.
        statusPad = barHeight * 0.22f;
        statusRight = 0.55f;

        // Timeline in the last line.
        leftOffsetElement = new Metric(0.05f, 0f);
        rightOffsetElement = new Metric(0.95f, 0f);
        bottomOffsetElement = new Metric(0.05f, 0f);
        timelineTop = topMargin + barHeight * 0.7f;
        // The timeline runs from 0.7 to 0.94 of the bar height.
        timelineHeight = barHeight * 0.24f;
        textSize = barHeight * 0.12f;

        // "Next:" line in the third line; its box includes the thumbnail width.
        nextLabelElement = new Metric(0.05f, 0f);
        textTop = topMargin + barHeight * 0.47f;
        nextLineHeight = barHeight * 0.18f;
        nextLabelWidth = 0.25f;

        // EPG info window: slides in at the right edge above or below the bar.
        windowWidth = 0.35f;
        slideDistance = windowWidth;
        // Left edge of the window, so its right edge lies 0.03 from the canvas edge: 1 − 0.35 −
        // 0.03 = 0.62.
        fadeScale = 1f - windowWidth - 0.03f;
        // With the bar at the top the window starts 0.02 below it; otherwise it starts 0.05 from
        // the canvas top.
        slideOffset = top ? topMargin + barHeight + 0.02f : 0.05f;
        epgRowCount = 7;
    }

    @Override
    protected Backdrop layoutIcon(Canvas canvas, Backdrop backdrop, Bitmap icon, boolean withPad) {
        Backdrop b = backdrop != null ? backdrop : new Backdrop();
        b.icon = icon;
        b.pad = withPad;
        return b;
    }

    /** Draws the icon on a rounded backdrop before the clock, after contentY already taken. */
    @Override
    protected float layoutText(Canvas canvas, Backdrop backdrop, float contentY) {
        if (backdrop.icon == null)
            return 0f;
        float size = statusPad * canvas.getHeight();
        float sizeW = size / canvas.getWidth();
        // contentY is the width earlier icons took, as a fraction of the canvas width, so icons
        // line up leftwards from the clock (rightwards in right-to-left). For example, statusPad
        // 0.044 on a 1920×1080 canvas makes a 47.5 px square with sizeW about 0.025.
        float left = (PlayerOverlayView.rtlLayout ? 1f - CLOCK_LEFT + 0.01f + contentY : CLOCK_LEFT - 0.01f - contentY - sizeW) * canvas.getWidth();
        RectF rect = new RectF(left, statusTop * canvas.getHeight(), left + size, statusTop * canvas.getHeight() + size);
        PaintHelper.applyColor(ThemeManager.windowTitleBg, animationProgress, paint);
        canvas.drawRoundRect(rect, size * 0.2f, size * 0.2f, paint);
        PaintHelper.applyColor(0xFFFFFFFF, animationProgress, paint);
        PaintHelper.drawIcon(canvas, paint, backdrop.icon, rect.left + size * 0.15f, rect.top + size * 0.15f, size * 0.7f, size * 0.7f);
        // The next icon starts 1.5 or 1.2 icon widths further on.
        return sizeW * (backdrop.pad ? 1.5f : 1.2f);
    }

    /** The time of day at the end of the status line. */
    @Override
    protected void drawOverlay(Canvas canvas) {
        String now = longTimeFormat.format(System.currentTimeMillis());
        // A new ClockOverlay is made only when the shown time changes; layout and alpha are set
        // every frame.
        if (!now.equals(clockText)) {
            clockText = now;
            extraView = new ClockOverlay(now, ThemeManager.infoBarEpgNextWord);
            extraView.setAlignment(PlayerOverlayView.rtlLayout ? 0 : 2);
        }
        // 0.95 − 0.83 leaves the clock 0.12 of the width.
        extraView.setLayout(PlayerOverlayView.rtlLayout ? 0.05f : CLOCK_LEFT, statusTop, 0.95f - CLOCK_LEFT, statusPad);
        extraView.setAlpha(animationProgress);
        extraView.draw(canvas);
    }

    @Override
    protected void drawFileNameAt(Canvas canvas, float width) {
        placeLine(titleView, width);
    }

    @Override
    protected void layoutTextAt(Canvas canvas, float width) {
        placeLine(currentTitleView, width);
    }

    /** Second line, after the thumbnail of the given width. */
    private void placeLine(ClockOverlay view, float thumbWidth) {
        view.setLayout(0.05f, topMargin + barHeight * 0.26f, 0.9f, barHeight * 0.2f);
        if (PlayerOverlayView.rtlLayout)
            view.setPadding(0f, 0f, thumbWidth, 0f);
        else
            view.setPadding(thumbWidth, 0f, 0f, 0f);
    }

    /** A separator line under the status line. */
    @Override
    protected void drawBackground(Canvas canvas) {
        float y = (statusTop + statusPad) * canvas.getHeight();
        PaintHelper.applyColor(ThemeManager.windowItemDisabled, animationProgress, paint);
        // At least 1 px high; 0.002 of a 1080 px canvas is 2.16 px.
        canvas.drawRect(0.05f * canvas.getWidth(), y, 0.95f * canvas.getWidth(), y + Math.max(1f, canvas.getHeight() * 0.002f), paint);
    }

    /** The next title right after the "Next:" label of the drawn width. */
    @Override
    protected void drawNextAt(Canvas canvas, float maxWidth, float padWidth, float textWidth) {
        // Starts after the label and its drawn text width, and the width shrinks by the same
        // amount so the line still ends at 0.95.
        nextTitleView.setLayout(PlayerOverlayView.rtlLayout ? 0.05f : 0.05f + maxWidth + textWidth, textTop, 0.9f - maxWidth - textWidth, nextLineHeight);
    }
}
