package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.TouchInput;
import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.util.FileDownloader;
import com.belrivio.pp.widget.Backdrop;
import com.belrivio.pp.widget.BarDecoration;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.widget.ClockOverlay;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.widget.Metric;
import com.belrivio.pp.widget.PaintHelper;
import com.belrivio.pp.widget.Timeline;
import com.belrivio.pp.menu.items.OsdTextBox;
import com.belrivio.pp.widget.timeline.IntegratedTimeline;
import com.belrivio.pp.widget.timeline.ModernTimeline;
import com.belrivio.pp.widget.timeline.SplitTimeline;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class of the info bar drawn over video playback.
 *
 * <p>The info bar shows the channel or file name, the playback state, status icons,
 * the current and next EPG entries, a thumbnail and a timeline. It can also open a
 * window with the category and description of the current EPG entry. Subclasses lay
 * out the theme specific parts.</p>
 *
 * <p>Layout values are fractions of the canvas size.</p>
 */
public abstract class InfoBar
{
	private static final String TAG = InfoBar.class.getSimpleName();

	/** Cached timeout value in milliseconds (-1 = read again from the preferences). */
	private static int cachedTimeoutMs = -1;

	// ==================== TIME FORMATTERS ====================

	/** Short time format (HH:mm or hh:mm a) for EPG start/end times. */
	private SimpleDateFormat shortTimeFormat = null;

	/** Full time format (HH:mm:ss or hh:mm:ss a). */
	protected SimpleDateFormat longTimeFormat = null;

	// ==================== STATE ====================

	/** Canvas height divided by canvas width, updated on every draw. */
	protected float aspectRatio = 1.0F;

	/** Status text shown while playing. */
	private String playingText = null;

	/** Status text shown while paused. */
	private String pausedText = null;

	/** Status text shown while stopped. */
	private String stoppedText = null;

	/** Label text put in front of the next EPG entry. */
	private String nextText = null;

	/** Icon drawn while the player reports {@code isIdle()}. */
	protected Bitmap recordIcon = null;

	/** Fallback icon when a resolution icon is missing. */
	protected Bitmap defaultIcon = null;

	/** Resolution icon for a video height of at least 1200. */
	protected Bitmap uhdIcon = null;

	/** Resolution icon for a video height of at least 900. */
	protected Bitmap fullHdIcon = null;

	/** Resolution icon for a video height of at least 650. */
	protected Bitmap hdIcon = null;

	/** Resolution icon for a video height below 650. */
	protected Bitmap sdIcon = null;

	/** Icon drawn when at least two audio tracks are reported. */
	protected Bitmap audioIcon = null;

	/** Icon drawn when at least one subtitle track is reported. */
	protected Bitmap subtitleIcon = null;

	// ==================== STATUS DISPLAY ====================

	/** Current status text (playback state or channel title). */
	private String statusText = null;

	/** Status text of the current {@link #statusLabel}, used to detect changes. */
	private String lastStatusText = null;

	// ==================== ANIMATION & VISIBILITY ====================

	/**
	 * Visibility timeout.
	 *
	 * <ul>
	 *   <li>{@code -1} — hidden</li>
	 *   <li>{@code 0} — shown without timeout</li>
	 *   <li>{@code >0} — shown for this many milliseconds after {@link #hideStartMs}</li>
	 * </ul>
	 */
	protected int timeoutMode = -1;

	/** Time (ms) the current timeout started. */
	private long hideStartMs = 0L;

	/** Time (ms) the fade-in started (0 = no fade-in). */
	private long showStartMs = 0L;

	// ==================== EPG STATE ====================

	/** Last EPG entry displayed. Used for change detection. */
	private EpgEntry lastEpg = null;

	/** Title of the EPG entry shown by {@link #currentTitleView}. */
	private String lastCurrentTitle = null;

	/** File name shown by {@link #titleView}. */
	private String lastFileName = null;

	// ==================== UI ELEMENTS ====================

	/** Label for the status text. */
	private ClockOverlay statusLabel = null;

	/** Listener notified on mode changes. */
	protected StatusIndicator listener = null;

	/** Backdrop for the record indicator. */
	private Backdrop titleLabel = null;

	/** Backdrop for the resolution icon. */
	private Backdrop resolutionLabel = null;

	/** Backdrop for the audio track indicator. */
	private Backdrop audioLabel = null;

	/** Backdrop for the subtitle track indicator. */
	private Backdrop subtitleLabel = null;

	/** Label for the file name. */
	protected ClockOverlay titleView = null;

	/** Label for the title of the current EPG entry. */
	protected ClockOverlay currentTitleView = null;

	/** Label for the title of the next EPG entry. */
	protected ClockOverlay nextTitleView = null;

	/** Timeline progress bar (type depends on theme). */
	protected Timeline timeView = null;

	/** Additional label available to subclasses. */
	protected ClockOverlay extraView = null;

	/** Label for the "Next:" text. */
	private ClockOverlay nextLabel = null;

	/** Thumbnail panel showing the channel logo or a frame of the playing file. */
	protected ThumbnailPanel panel = null;

	/** Decoration drawn over the bar background, created by {@link #initBar()}. */
	private BarDecoration clockView = null;

	/** Clipping path for rounded corner bars (split theme). */
	private Path clipPath = null;

	/** Bounds of the bar. */
	private RectF boundsRect = new RectF();

	/** Currently selected channel. */
	private Channel currentItem = null;

	/** Name of the currently playing file. */
	private String currentFile = null;

	/** Result of the last {@link #refreshEpgState()} call made by {@link #drawEpgWindow}. */
	private int currentMode = 0;

	// ==================== TIMELINE STATE ====================

	protected float progressValue = 0.0F;

	/** Accumulated size returned by {@link #layoutText} for the status icons of this frame. */
	private float contentHeight = 0.0F;

	/** Progress value passed to the timeline. */
	private float progressFraction = 0.0F;

	/** Pending seek position (0.0 to 1.0), or -1 when not seeking. */
	private float seekFraction = -1.0F;

	/** Formatted start time of the current EPG entry. */
	private String startTimeText = null;

	/** Formatted end time of the current EPG entry. */
	private String endTimeText = null;

	/** Reference to the playback controller. */
	private PlaybackController player = null;

	// ==================== STATE FLAGS ====================

	/** When set, {@code isShowing(true)} reports the info bar as hidden. */
	private boolean enabled = true;

	/** Last mode passed to {@link #onModeChanged}. */
	protected int displayMode = 0;

	// ==================== THUMBNAIL ====================

	/** Time a file without thumbnail was set; a frame is grabbed 3 s later (0 = none pending). */
	private long thumbnailDueMs = 0L;

	// ==================== ANIMATION ====================

	/** Fade value between 0.0 and 1.0. */
	protected float animationProgress = 1.0F;

	/** Reusable paint for drawing operations. */
	private Paint paint = new Paint();

	// ==================== EPG WINDOW ====================

	/**
	 * EPG window state.
	 * -1 = closed, 0 = opening or open, 250 = closing.
	 */
	private int windowState = -1;

	/** Timestamp when the EPG window animation started. */
	private long windowStartMs = 0L;

	/** EPG window. */
	private OsdMenu epgWindow = null;

	// ==================== LAYOUT ====================

	/** Left edge of the bar (fraction of canvas width). */
	protected static Metric leftElement;

	/** Top edge of the bar (fraction of canvas height). */
	protected static float topMargin;

	/** Width of the bar (fraction of canvas width). */
	protected static Metric rightElement;

	/** Height of the bar (fraction of canvas height). */
	public static float barHeight;

	protected static Metric extraElement;

	/** Left edge of the thumbnail. */
	protected static Metric anchorLeft;

	/** Top edge of the thumbnail. */
	protected static float thumbnailTop;

	/** Size of the thumbnail. */
	protected static float thumbnailSize;

	/** Left edge of the status label. */
	protected static Metric statusElement;
	protected static float statusTop;
	protected static float statusPad;

	/** Right edge of the status label. */
	protected static float statusRight;

	protected static Metric clockElement;
	protected static float clockTop;
	protected static float clockHeight;

	protected static Metric backgroundElement;
	protected static Metric bottomElement;
	protected static float iconTop;
	protected static float iconPad;

	protected static Metric iconElement;

	/** Timeline left edge, top, right edge and height. */
	protected static Metric leftOffsetElement;
	protected static float timelineTop;
	protected static Metric rightOffsetElement;
	protected static float timelineHeight;

	/** Timeline text size. */
	protected static float textSize;

	/** Timeline left edge in right-to-left layout. */
	protected static Metric bottomOffsetElement;

	/** Layout of the "Next:" label. */
	protected static Metric nextLabelElement;
	protected static float textTop;
	protected static float nextLineHeight;
	protected static float nextLabelWidth;

	protected static float shadowPad;
	protected static float clockPad;

	protected static Metric titleGroup;
	protected static float titleTop;
	protected static float titleHeight;
	protected static float titleWidth;
	protected static float titleLineTop;
	protected static float titleLineHeight;
	protected static float titleLineWidth;
	protected static float titleSpacing;

	protected static Metric infoElement;
	protected static float infoTop;
	protected static float infoHeight;

	protected static Metric windowElement;

	/** EPG window position while shown (left-to-right layout). */
	protected static float fadeScale;

	/** EPG window width. */
	protected static float slideDistance;

	/** EPG window top. */
	protected static float slideOffset;

	protected static float windowWidth;
	protected static int epgRowCount;

	// ==================== Initialization ====================

	/**
	 * Creates an InfoBar with the given playback controller.
	 *
	 * <p>Initializes text labels and the thumbnail panel. The time format
	 * follows the 24-hour clock setting. The info bar stays hidden unless
	 * the full version is unlocked.</p>
	 *
	 * @param controller the player controller
	 */
	public InfoBar(PlaybackController controller)
	{
		player = controller;
		playingText = MainActivity.appContext.getString(R.string.osd_infobar_playing);
		stoppedText = MainActivity.appContext.getString(R.string.osd_infobar_stopped);
		pausedText = MainActivity.appContext.getString(R.string.osd_infobar_paused);
		nextText = MainActivity.appContext.getString(R.string.osd_infobar_next);

		if (PlayerOverlayView.use24HourClock) {
			shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			longTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		} else {
			// The patterns stay in Locale.US so digits are always ASCII; only the am/pm markers
			// are replaced, in lower case.
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			dfs.setAmPmStrings(new String[] { "am", "pm" });
			shortTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			shortTimeFormat.setDateFormatSymbols(dfs);
			longTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
			longTimeFormat.setDateFormatSymbols(dfs);
		}

		panel = new ThumbnailPanel(0.0F, 0.0F, 0.0F, 0.0F);

		resetTimeoutCache();

		enabled = !MainActivity.fullVersionUnlocked;
	}


	// ==================== Bar Height ====================

	/**
	 * Updates the bar height from the theme.
	 *
	 * <ul>
	 *   <li>Modern theme: 0.21</li>
	 *   <li>Split theme: {@code lineStep * 7 / 2}</li>
	 *   <li>Other themes: 0.25</li>
	 * </ul>
	 */
	public static void updateBarHeight() {
		barHeight = ThemeManager.isModern()
				? 0.21F
				: ThemeManager.isSplit()
					? PlayerOverlayView.lineStep * 7.0F / 2.0F
					: 0.25F;
	}

	// ==================== Thumbnail ====================

	private void drawThumbnail(Canvas canvas) {
		if ((thumbnailDueMs != 0) && (currentFile != null) &&
				(System.currentTimeMillis() > thumbnailDueMs + 3000)) {

			int max = canvas.getHeight();
			float[] size = panel.measureForHeight(max);
			int maxx = Math.round(size[0]);

			try {
				Bitmap bitmap = player.getCurrentFrame();
				if (bitmap != null) {
					int x = bitmap.getWidth();
					int y = bitmap.getHeight();
					int sizex, sizey;

					// Fit the longer side of the frame into the panel
					if (x > y) {
						// The longer side fills the panel width and the other side keeps the ratio
						// with integer division. A 1920x1080 frame with maxx 200 becomes 200x112,
						// since 1080*200/1920 = 112.5 is floored. Square frames take the else
						// branch.
						sizex = maxx;
						sizey = (y * sizex) / x;
					}
					else {
						sizey = maxx;
						sizex = (x * sizey) / y;
					}
					panel.setBitmap(Bitmap.createScaledBitmap(bitmap, sizex, sizey, true));
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			// Cleared even when no frame came back or an exception was thrown, so each file gets
			// at most one grab attempt.
			thumbnailDueMs = 0;
		}
		// Mirrored for right-to-left layout: x = 1 - left - width. thumbnailSize is a fraction of
		// the height, and aspectRatio turns it into a fraction of the width. On 1920x1080, 0.1
		// becomes 0.05625.
		if (PlayerOverlayView.rtlLayout)
			panel.setBounds(1.0F - InfoBar.anchorLeft.measure(canvas) - InfoBar.thumbnailSize * aspectRatio,
					thumbnailTop, thumbnailSize, thumbnailSize);
		else
			panel.setBounds(InfoBar.anchorLeft.measure(canvas), thumbnailTop, thumbnailSize, thumbnailSize);

		panel.setAlpha(animationProgress);
		panel.draw(canvas);
	}

	// ==================== File Name ====================

	private void drawFileName(Canvas canvas) {
		if (currentFile == null)
			return;

		// A new label is built only when the file name changes; otherwise the label of earlier
		// frames is reused.
		if ((titleView == null) || (lastFileName == null) || (!lastFileName.equals(currentFile))) {
			titleView = new ClockOverlay(currentFile, ThemeManager.infoBarFilename);
			titleView.setMarquee(true, 4000, 3000);
			if (PlayerOverlayView.rtlLayout)
				titleView.setAlignment(2);
			lastFileName = currentFile;
		}

		// The thumbnail width is passed so the text starts after the thumbnail.
		float width = panel != null ? panel.measure(canvas)[0] : 0;
		drawFileNameAt(canvas, width);
		titleView.setAlpha(animationProgress);
		titleView.draw(canvas);
	}

	// ==================== EPG Info ====================

	private void drawEpgInfo(Canvas canvas) {
		// currentMode comes from the last drawEpgWindow call, which resets it to 0 on entry, so
		// drawEpgWindow has to run before draw() in the same frame or no EPG titles appear.
		if ((currentMode == 0) || (currentFile != null) || (currentItem == null))
			return;

		if (currentItem.currentEpg == null)
			return;

		if (currentItem.currentEpg.title == null)
			return;

		// The current, "Next:" and next-entry labels are all rebuilt together when the current
		// title changes.
		if ((currentTitleView == null) || (!currentItem.currentEpg.title.equals(lastCurrentTitle))) {
			lastCurrentTitle = currentItem.currentEpg.title;
			currentTitleView = new ClockOverlay(currentItem.currentEpg.title, ThemeManager.infoBarEpgNow);
			currentTitleView.setMarquee(true, 4000, 3000);
			if (PlayerOverlayView.rtlLayout)
				currentTitleView.setAlignment(2);

			nextLabel = new ClockOverlay(nextText + ": ", ThemeManager.infoBarEpgNextWord);
			if (PlayerOverlayView.rtlLayout)
				nextLabel.setAlignment(2);

			if (currentItem.nextEpg != null) {
				nextTitleView = new ClockOverlay(currentItem.nextEpg.title, ThemeManager.infoBarEpgNext);
				nextTitleView.setMarquee(true, 4000, 3000);
				if (PlayerOverlayView.rtlLayout)
					nextTitleView.setAlignment(2);
			}
			else {
				nextTitleView = null;
			}
		}

		float width = panel != null ? panel.measure(canvas)[0] : 0;

		layoutTextAt(canvas, width);
		currentTitleView.setAlpha(animationProgress);
		currentTitleView.draw(canvas);

		float textWidth;

		if (PlayerOverlayView.rtlLayout) {
			float rtlAnchor = 1.0F - (InfoBar.nextLabelElement.measure(canvas) + InfoBar.nextLabelWidth) - InfoBar.thumbnailSize * aspectRatio;
			nextLabel.setLayout(rtlAnchor, InfoBar.textTop, InfoBar.nextLabelWidth, InfoBar.nextLineHeight);
		}
		else {
			nextLabel.setLayout(InfoBar.nextLabelElement.measure(canvas), InfoBar.textTop, InfoBar.nextLabelWidth, InfoBar.nextLineHeight);
			nextLabel.setPadding(width, 0, 0, 0);
		}
		nextLabel.setAlpha(animationProgress);
		// The drawn width of "Next: " places the next-entry title right after it.
		textWidth = nextLabel.draw(canvas);

		if (nextTitleView != null) {
			drawNextAt(canvas, width, contentHeight, textWidth);
			nextTitleView.setAlpha(animationProgress);
			nextTitleView.draw(canvas);
		}
	}

	// ==================== Status Text ====================

	private void drawStatusText(Canvas canvas) {
		if (statusText == null)
			return;
		if (currentFile != null) {
			// Checked in this order, so a player that is not started shows the stopped text
			// even while buffering. Channels keep the title set by setItem.
			if (player.isStarted() == false) {
				if (stoppedText.equals(statusText) == false)
					statusText = stoppedText;
			}
			else if (player.isPausedOrBuffering())
			{
				if (pausedText.equals(statusText) == false)
					statusText = pausedText;
			}
			else
			{
				if (playingText.equals(statusText) == false)
					statusText = playingText;
			}
		}
		// lastStatusText starts null, so the first frame always builds the label. After that it is
		// rebuilt only when the text changes.
		if (statusText.equals(lastStatusText) == false) {
			lastStatusText = statusText;
			statusLabel = new ClockOverlay(
					statusText,
					ThemeManager.infoBarChannel, true);
			if (PlayerOverlayView.rtlLayout)
				statusLabel.setAlignment(2);
		}
		float textWidth = panel != null ? panel.measure(canvas)[0] : 0;
		if (PlayerOverlayView.rtlLayout) {
			statusLabel.setLayout(1.0F - InfoBar.statusRight, InfoBar.statusTop,
					InfoBar.statusRight - InfoBar.statusElement.measure(canvas) - InfoBar.thumbnailSize * aspectRatio,
					InfoBar.statusPad);
		}
		else {
			statusLabel.setLayout(InfoBar.statusElement.measure(canvas), InfoBar.statusTop,
					InfoBar.statusRight - InfoBar.statusElement.measure(canvas), InfoBar.statusPad);
			statusLabel.setPadding(textWidth, 0, -textWidth, 0);
		}
		statusLabel.setAlpha(animationProgress);
		statusLabel.draw(canvas);
	}

	// ==================== Status Icon ====================

	private float drawStatusIcon(Canvas canvas) {
		if (player.isIdle() == false)
			return 0;
		titleLabel = layoutIcon(canvas, titleLabel, recordIcon, false);
		return layoutText(canvas, titleLabel, contentHeight);
	}

	// ==================== Resolution Icon ====================

	private float drawResolutionIcon(Canvas canvas) {
		int videoHeight = player.getVideoHeight();
		// Zero draws no icon and takes no space. E.g. 1000 selects fullHdIcon.
		if (videoHeight == 0)
			return 0;

		Bitmap resolutionBitmap;

		if (videoHeight >= 1200) {
			resolutionBitmap = uhdIcon != null ? uhdIcon : defaultIcon;
		}
		else if (videoHeight >= 900) {
			resolutionBitmap = fullHdIcon != null ? fullHdIcon : defaultIcon;
		}
		else if (videoHeight >= 650) {
			resolutionBitmap = hdIcon != null ? hdIcon : defaultIcon;
		}
		else {
			resolutionBitmap = sdIcon;
		}

		resolutionLabel = layoutIcon(canvas, resolutionLabel, resolutionBitmap, true);
		return layoutText(canvas, resolutionLabel, contentHeight);
	}

	// ==================== Timeout ====================

	/**
	 * Resets the cached timeout value so it is re-read from preferences
	 * on the next call to {@link #getTimeoutMs()}.
	 */
	public static void resetTimeoutCache() {
		cachedTimeoutMs = -1;
	}

	// ==================== Audio Tracks ====================

	private float drawAudioTracks(Canvas canvas) {
		ArrayList<String> audioTracks = player.getAudioTrackNames();
		if ((audioTracks == null) || (audioTracks.size() < 2))
			return 0;
		audioLabel = layoutIcon(canvas, audioLabel, audioIcon, false);
		return layoutText(canvas, audioLabel, contentHeight);
	}

	// ==================== Timeout Query ====================

	/**
	 * Gets the auto-hide timeout in milliseconds.
	 *
	 * <p>With the full version the value is read from the preferences; valid values are
	 * 2, 4, 6 and 8 seconds, anything else gives 8 seconds. Otherwise it is 8 seconds.
	 * The result is cached until {@link #resetTimeoutCache()} is called.</p>
	 *
	 * @return timeout in milliseconds
	 */
	public static int getTimeoutMs() {
		// The cache holds only -1 or a positive value, so <= 0 means read again.
		if (cachedTimeoutMs <= 0) {
			int value = 8;
			if (MainActivity.fullVersionUnlocked) {
				try {
					// On a value that cannot be parsed, value stays 8. E.g. "4" gives 4000 ms.
					value = Integer.parseInt(MainActivity.prefs.getString(
							"pref_key_info_bar_timeout",
							MainActivity.instance.getString(R.string.array_info_bar_timeout_value_8)));
				}
				catch (NumberFormatException ignored) {
				}
				if ((value != 2) && (value != 4) && (value != 6))
					value = 8;
				cachedTimeoutMs = value * 1000;
			}
			else {
				cachedTimeoutMs = 8000;
			}
		}
		return cachedTimeoutMs;
	}

	// ==================== Subtitle Tracks ====================

	private float drawSubtitleTracks(Canvas canvas) {
		ArrayList<String> subtitles = player.getSubtitleLanguages();
		if ((subtitles == null) || (subtitles.size() < 1))
			return 0;
		subtitleLabel = layoutIcon(canvas, subtitleLabel, subtitleIcon, false);
		return layoutText(canvas, subtitleLabel, contentHeight);
	}

	// ==================== Layout Helpers ====================

	/**
	 * Prepares the backdrop for a status icon.
	 *
	 * @param backdrop the backdrop of the previous frame, may be null
	 * @param icon the icon bitmap
	 * @param withPad whether to add padding after the icon
	 * @return the backdrop to use
	 */
	protected abstract Backdrop layoutIcon(Canvas canvas, Backdrop backdrop, Bitmap icon, boolean withPad);

	/**
	 * Draws a status icon backdrop after the icons drawn so far.
	 *
	 * @param contentY the size taken by the icons drawn so far
	 * @return the size taken by this icon
	 */
	protected abstract float layoutText(Canvas canvas, Backdrop backdrop, float contentY);

	// ==================== Timeout Bar ====================

	/**
	 * Gets the half-timeout value.
	 *
	 * @return half of {@link #getTimeoutMs()}, capped at 4000 and floored at 2000
	 */
	public static int getHalfTimeoutMs() {
		// Examples: 8000 gives 4000, 6000 gives 3000, 4000 gives 2000. 2000 gives 1000, which is
		// raised to 2000.
		int result = getTimeoutMs() / 2;
		if (result > 4000)
			result = 4000;
		else if (result < 2000)
			result = 2000;
		return result;
	}

	// ==================== Animation ====================

	private void updateAnimation() {
		animationProgress = 1;
		long now = System.currentTimeMillis();
		if (showStartMs != 0) {
			// Fade-in over 250 ms: 125 ms after showStartMs the value is 0.5. showStartMs is kept
			// after the fade-in ends, and the clamp below holds the value at 1.
			animationProgress = (float)(now - showStartMs) / 250.0F;

			if (animationProgress < 0)
				animationProgress = 0;
			else if (animationProgress > 1)
				animationProgress = 1;
		}
		else
			animationProgress = 1;

		// Fade out during the last 250 ms of the timeout
		if ((animationProgress == 1) && (timeoutMode > 0) && (hideStartMs != 0)) {
			// Fade-out covers the last 250 ms of the timeout. With timeoutMode 4000, 3875 ms after
			// hideStartMs gives -(3875 - 4000) / 250 = 0.5. At 3750 ms or earlier the value stays
			// 1.
			if ((now - hideStartMs) > (timeoutMode - 250)) {
				animationProgress = -(float)(now - hideStartMs - timeoutMode) / 250.0F;
				if (animationProgress < 0)
					animationProgress = 0;
				else if (animationProgress > 1)
					animationProgress = 1;
			}
		}
	}

	// ==================== EPG Refresh ====================

	/**
	 * Updates the EPG position of the current channel.
	 *
	 * @return 0 if there is no current EPG entry, 2 if it changed, 1 otherwise
	 */
	private int refreshEpgState() {
		if (currentItem != null) {
			// During catch-up playback the EPG position is the catch-up offset plus the player
			// position. Otherwise the channel is reset.
			if ((currentItem.catchupOffset != 0) && player.isStarted())
				currentItem.selectAt(currentItem.catchupOffset + player.getPosition());
			else
				currentItem.selectAt(0);
		}
		if ((currentItem == null) || (currentItem.currentEpg == null)) {
			startTimeText = null;
			endTimeText = null;
			lastEpg = null;
			return 0;
		}
		// lastEpg is null after a reset, so the first call with an entry always returns 2 and
		// formats the times.
		if (!currentItem.currentEpg.equals(lastEpg)) {
			// A zero start or end time gives an empty label instead of formatting time 0.
			startTimeText = currentItem.epgStart == 0 ? "" : shortTimeFormat.format(currentItem.epgStart);
			endTimeText = currentItem.epgEnd == 0 ? "" : shortTimeFormat.format(currentItem.epgEnd);
			lastEpg = currentItem.currentEpg;
			return 2;
		}
		return 1;
	}

	// ==================== Time Labels ====================

	private void updateTimeLabels() {
		long durationMs = player.getDuration();
		if (durationMs < 0) durationMs = 0;
		// Example: 3,723,456 ms gives "01:02:03". Negative values show as 00:00:00, and hours
		// above 99 take more digits.
		long totalSeconds = durationMs / 1000;
		long hours = totalSeconds / 3600;
		totalSeconds -= hours * 3600;
		long totalMinutes = totalSeconds / 60;
		totalSeconds -= totalMinutes * 60;
		String totalStr = String.format(Locale.US, "%02d:%02d:%02d", hours, totalMinutes, totalSeconds);
		if (timeView != null) timeView.setEndText(totalStr);
		long positionMs = player.getPosition();
		if (positionMs < 0) positionMs = 0;
		totalSeconds = positionMs / 1000;
		hours = totalSeconds / 3600;
		totalSeconds -= hours * 3600;
		totalMinutes = totalSeconds / 60;
		totalSeconds -= totalMinutes * 60;
		String posStr = String.format(Locale.US, "%02d:%02d:%02d", hours, totalMinutes, totalSeconds);
		if (timeView != null) timeView.setStartText(posStr);
	}

	// ==================== Abstract Methods ====================

	protected abstract void drawOverlay(Canvas canvas);
	protected abstract void drawFileNameAt(Canvas canvas, float width);
	protected abstract void layoutTextAt(Canvas canvas, float width);
	protected abstract void drawBackground(Canvas canvas);

	/**
	 * Lays out the title of the next EPG entry after the "Next:" label.
	 */
	protected abstract void drawNextAt(Canvas canvas, float maxWidth, float padWidth, float textWidth);

	// ==================== Public API ====================

	/**
	 * Sets the progress value shown on the timeline.
	 *
	 * @param fraction the progress value
	 */
	public void setProgress(float fraction) {
		progressFraction = fraction;
	}

	/**
	 * Shows the info bar with the given timeout.
	 *
	 * @param timeout in milliseconds (0 = no timeout, -1 = hidden)
	 */
	public void showForTimeout(int timeout) {
		long now = System.currentTimeMillis();

		// The fade-in restarts only when the bar was hidden, so showing an already visible bar
		// keeps it opaque. hideStartMs is always moved, so the timeout counts from the latest
		// call.
		if (!isShowing(false)) {
			showStartMs = now;
		}
		else if (timeout == -1) {
			showStartMs = 0;
		}
		hideStartMs = now;
		timeoutMode = timeout;
	}

	/**
	 * Called when the display mode changes and sets the timeout for the mode.
	 *
	 * <ul>
	 *   <li>0: half timeout, or hidden when flag 1 is set</li>
	 *   <li>1 and 4: shown without timeout</li>
	 *   <li>2: half timeout</li>
	 *   <li>3: full timeout, or 2 seconds for a channel without url</li>
	 *   <li>others: hidden</li>
	 * </ul>
	 *
	 * <p>With flag 2 set the timeout is not applied.</p>
	 *
	 * @param mode the new mode
	 * @param showAlways the flags
	 */
	public void onModeChanged(int mode, int showAlways) {
		int timeoutMs;
		displayMode = mode;
		switch (mode) {
			case 0:
				if ((showAlways & 1) != 0)
					timeoutMs = -1;
				else
					timeoutMs = getHalfTimeoutMs();
				break;
			case 1:
			case 4:
				timeoutMs = 0;
				break;
			case 2:
				timeoutMs = getHalfTimeoutMs();
				break;
			case 3:
				if ((currentItem != null) && (currentItem.url == null))
					timeoutMs = 2000;
				else
					timeoutMs = getTimeoutMs();
				break;
			default:
				timeoutMs = -1;
				break;
		}
		// Flag 2 leaves the visibility as it is, but the listener is still told whether the
		// computed timeout means hidden (-1) or shown (0).
		if ((showAlways & 2) == 0)
			showForTimeout(timeoutMs);
		if (listener != null)
			listener.onModeChanged(mode, timeoutMs == -1 ? -1 : 0);
	}

	public void draw(Canvas canvas) {
		// A hidden bar also drops the EPG window, so it does not reappear mid-slide on the next
		// show.
		if (isShowing(true) == false) {
			if (epgWindow != null)
				hide();
			return;
		}
		// Set before any drawing, because the thumbnail, labels and timeline use it to convert
		// height fractions into width fractions.
		aspectRatio = (float) canvas.getHeight() / (float) canvas.getWidth();
		paint.setAntiAlias(true);
		updateAnimation();
		paint.setStyle(Paint.Style.FILL);
		PaintHelper.applyColor(ThemeManager.infoBarBg, animationProgress, paint);
		float barX = (float)canvas.getWidth() * InfoBar.leftElement.measure(canvas);
		float barY = (float)canvas.getHeight() * InfoBar.topMargin;
		float barW = (float)canvas.getWidth() * InfoBar.rightElement.measure(canvas);
		float barH = (float)canvas.getHeight() * barHeight;
		boundsRect.set(barX, barY, barX + barW, barY + barH);
		// In the split theme the clip rounds the corners of the background, decoration, timeline
		// and thumbnail. It is restored before drawBackground, so the later parts are not clipped.
		if (ThemeManager.isSplit()) {
			canvas.save();
			if (clipPath == null)
				clipPath = new Path();
			else
				clipPath.reset();
			float radius = (float)canvas.getHeight() * PlayerOverlayView.lineStep / 6;
			clipPath.addRoundRect(boundsRect, radius, radius, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		canvas.drawRect(boundsRect, paint);
		if (clockView != null)
			clockView.draw(canvas, animationProgress);
		if (boundsRect.contains(TouchInput.getPointerX(), TouchInput.getPointerY()))
			TouchInput.setPointerOver(true);

		if (PlayerOverlayView.rtlLayout)
			drawPanel(canvas, InfoBar.bottomOffsetElement.measure(canvas), InfoBar.timelineTop,
					InfoBar.rightOffsetElement.measure(canvas) - InfoBar.leftOffsetElement.measure(canvas)
							- InfoBar.thumbnailSize * aspectRatio, InfoBar.timelineHeight, false, animationProgress);
		else
			drawPanel(canvas, InfoBar.leftOffsetElement.measure(canvas) + InfoBar.thumbnailSize * aspectRatio, InfoBar.timelineTop,
					InfoBar.rightOffsetElement.measure(canvas) - (InfoBar.leftOffsetElement.measure(canvas) + InfoBar.thumbnailSize * aspectRatio),
					InfoBar.timelineHeight, false, animationProgress);

		drawThumbnail(canvas);
		if (ThemeManager.isSplit())
			canvas.restore();
		drawBackground(canvas);
		// Reset every frame. Each icon method receives the size taken so far and returns its own,
		// so the order of the four calls below is the order of the icons on screen. drawEpgInfo
		// reads the total afterwards.
		contentHeight = 0;
		contentHeight += drawStatusIcon(canvas);
		contentHeight += drawResolutionIcon(canvas);
		contentHeight += drawAudioTracks(canvas);
		contentHeight += drawSubtitleTracks(canvas);
		drawStatusText(canvas);
		drawOverlay(canvas);
		drawEpgInfo(canvas);
		drawFileName(canvas);
	}

	/**
	 * Draws the timeline progress bar.
	 *
	 * <p>For a seekable file the timeline shows position and duration and a click seeks
	 * the player. For a channel it shows the start and end time of the current EPG entry
	 * and a click during catch-up playback moves the catch-up position.</p>
	 *
	 * @param canvas the drawing surface
	 * @param x the left edge of the timeline
	 * @param y the top edge of the timeline
	 * @param width the width of the timeline
	 * @param height the height of the timeline
	 * @param refreshEpg whether to refresh the EPG state first
	 * @param animationProgress the fade value (0.0–1.0)
	 */
	public void drawPanel(Canvas canvas, float x, float y, float width, float height, boolean refreshEpg, float animationProgress) {
		if (((currentFile == null) && (currentItem == null)) ||
				((currentFile != null) && (player.isStarted() == false)))
			return;
		// The timeline type is chosen once from the theme at the first draw and kept after that.
		if (timeView == null) {
			timeView = ThemeManager.isModern() ? (new ModernTimeline()) :
					ThemeManager.isSplit() ? (new SplitTimeline()) :
							(new IntegratedTimeline());
		}
		timeView.setLayout(x, y, width, height);
		timeView.setTextSize(textSize);
		boolean replay;
		// && binds tighter than ||, so this reads (channel && (not refreshing, or an EPG entry was
		// found) && start time known) || not seekable. A channel with EPG times, or any stream
		// that is not seekable, gets the EPG or empty timeline; everything else gets the seek
		// timeline.
		if ((currentFile == null) && (!refreshEpg || (refreshEpgState() != 0)) && (startTimeText != null) ||
				!player.isSeekable())
			replay = false;
		else
			replay = true;
		// A non-negative value from getBuffered() replaces the value given to setProgress(). Negative
		// values leave it unchanged, and -2 also selects the end value -1 below.
		float buffered = player.getBuffered();
		if (buffered >= 0)
			progressFraction = buffered;
		timeView.setProgress(progressFraction, (currentItem != null) && (startTimeText != null));
		long endMs = 0;
		if (replay) {
			// A pending seek is shown on a 0..1000 scale, e.g. seekFraction 0.25 becomes position
			// 250.
			if (seekFraction >= 0) {
				timeView.setTimeline(0, 1000, Math.round(seekFraction * 1000.0f));
			}
			else {
				updateTimeLabels();
				timeView.setTimeline(0, player.getDuration(), player.getPosition());
			}
		}
		else if (currentItem != null) {
			timeView.setStartText(startTimeText);
			timeView.setEndText(endTimeText);
			if (currentItem.epgEnd != 0)
				endMs = currentItem.epgEnd;
			else
				endMs = buffered == -2.0f ? -1 : 0;
			long shiftPos = (currentItem.catchupOffset != 0) && player.isStarted() ?
					currentItem.catchupOffset + player.getPosition() :
					-1;
			timeView.setTimeline(currentItem.epgStart, endMs, shiftPos);
		}
		else {
			timeView.setStartText(null);
			timeView.setEndText(null);
			timeView.setTimeline(0, buffered == -2.0f ? -1 : 0, -1);
		}
		timeView.setLineColor((currentItem != null) && (currentItem.catchupOffset != 0) ?
				ThemeManager.timelineLineShiftedFg : 0);
		timeView.setAlpha(animationProgress);
		float clickProgress = timeView.draw(canvas);
		if (clickProgress > 0) {
			if (replay) {
				// A click on the seek timeline goes straight to the player; the catch-up branch
				// below is skipped.
				player.seekToPercent(clickProgress, true);
				return;
			}
			if ((currentItem != null) && (currentItem.catchupOffset != 0) && (currentItem.epgStart != 0) &&
					(currentItem.epgEnd > currentItem.epgStart) && player.isStarted() && (player.getState() == 1) &&
					currentItem.matches(player.getMediaItem()) && player.isRunning()) {
				// clickProgress is a percentage of the EPG entry. For a one-hour entry of
				// 3,600,000 ms, a click at 25 gives epgStart + 900,000.
				long epgPosition = currentItem.epgStart +
						Math.round((currentItem.epgEnd - currentItem.epgStart) * clickProgress / 100);
				// If the catch-up position cannot be set, catch-up is cleared. Either way the
				// channel is passed to the player again.
				if (ArchiveUtils.setCatchupPosition(currentItem, 0, epgPosition, currentItem.catchupId) == false)
					ArchiveUtils.clearCatchup(currentItem);
				player.setMediaItem(currentItem);
			}
		}
	}

	public void drawEpgWindow(Canvas canvas, boolean showEpg) {
		this.currentMode = 0;

		if (!showEpg || (currentFile != null))
			return;

		if (currentItem != null) {
			currentMode = refreshEpgState();
			if (currentMode == 0)
				return;

			// currentMode is already set at this point, so drawEpgInfo still draws the titles
			// while the window is closed or has nothing to show.
			if ((windowState < 0) || ((currentItem.currentEpg.category == null) &&
					(currentItem.currentEpg.description == null)))
				return;

			// A new EPG entry (mode 2) rebuilds the window so it shows the new category and
			// description.
			if ((currentMode == 2) && (epgWindow != null)) {
				epgWindow.release();
				epgWindow = null;
			}
			if (epgWindow == null) {
				epgWindow = new OsdMenu(null, 0.0F, 0.0F, 0.0F, 0.0F, ThemeManager.windowBg, 0, 0);
				epgWindow.setSize(windowWidth);
				if (ThemeManager.isSplit()) {
					if (PlayerOverlayView.rtlLayout)
						epgWindow.setBorders(new boolean[] { false, true, true, false });
					else
						epgWindow.setBorders(new boolean[] { true, false, false, true });
				}

				OsdTextBox text = new OsdTextBox();
				text.gravity = 0;
				text.textColor = ThemeManager.windowItem;
				text.showMs = 20000;
				text.hideMs = 5000;

				float elementWidth = windowWidth - (text.getPadding()[0] + text.getPadding()[2] + 0.02F);
				text.textSize = elementWidth / epgRowCount;
				String textContent = null;
				if (PlayerOverlayView.rtlLayout) {
					// In right-to-left layout each label is wrapped in the Unicode right-to-left
					// embedding (U+202B) and pop directional formatting (U+202C) marks.
					if (currentItem.currentEpg.category != null)
						textContent = "\u202b{" +
								MainActivity.appContext.getString(R.string.osd_epg_info_window_category) +
								": }\u202c" + currentItem.currentEpg.category;

					if (currentItem.currentEpg.description != null) {
						String prefix = textContent == null ? "" : (textContent + "\n");
						textContent = prefix + "\u202b{" +
								MainActivity.appContext.getString(R.string.osd_epg_info_window_description) +
								": }\u202c" + currentItem.currentEpg.description;
					}
				}
				else {
					if (currentItem.currentEpg.category != null)
						textContent = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) +
								":} " + currentItem.currentEpg.category;

					if (currentItem.currentEpg.description != null) {
						String prefix = textContent == null ? "" : (textContent + "\n");
						textContent = prefix + "{" +
								MainActivity.appContext.getString(R.string.osd_epg_info_window_description) +
								":} " + currentItem.currentEpg.description;
					}
				}
				text.text = textContent;

				ArrayList<MenuEntry> items = new ArrayList<MenuEntry>(1);
				items.add(text);
				epgWindow.setItems(items);
				epgWindow.setSelection(0);
			}
			// The window slides in while opening and out while closing
			float slide;
			boolean gone = false;

			// The window slides only while the bar is fully shown; during the bar's fade it
			// follows animationProgress instead. Left-to-right it moves from x = 1 to fadeScale,
			// e.g. halfway gives 1 - 0.5 * (1 - fadeScale). Right-to-left it moves from
			// -slideDistance to 0.
			if (animationProgress == 1) {
				slide = (float)(System.currentTimeMillis() - windowStartMs) / 250.0F;
				if (slide < 0)
					slide = 0;
				else if (slide > 1)
					slide = 1;
				if (windowState == 0) {
					if (PlayerOverlayView.rtlLayout)
						slide = -slideDistance * (1.0F-slide);
					else
						slide = 1.0F - slide * (1.0F - fadeScale);
				}
				else {
					// Once the closing slide has finished, hide() sets windowState back to -1.
					if (slide >= 1)
						gone = true;
					else if (PlayerOverlayView.rtlLayout)
						slide *= -slideDistance;
					else {
						slide = 1.0F - slide;
						slide = 1.0F - slide * (1.0F - fadeScale);
					}
				}
			}
			else {
				if (PlayerOverlayView.rtlLayout)
					slide = -slideDistance * (1.0F-animationProgress);
				else {
					slide = animationProgress;
					slide = 1.0F - slide * (1.0F - fadeScale);
				}
			}
			if (gone == false) {
				epgWindow.setLayout(slide, slideOffset, slideDistance, windowWidth);
				epgWindow.draw(canvas);
			}
			else {
				hide();
			}
		}
	}

	public void setItem(Channel item) {
		currentItem = item;
		progressFraction = 0;
		seekFraction = -1;
		hide();
		if (item == null)
			return;
		// setFile(null, ...) and setItem(null) both return right after hide(), so these two
		// methods can call each other without looping.
		setFile(null, null);
		statusText = item.name;
		String dir = FileDownloader.getLogosDir();
		if ((item.logo != null) && (dir != null) && (dir.length() > 0))
			panel.setText(dir + File.separator + item.logo, statusText);
		else
			panel.setText(null, statusText);
		// Channels never get a grabbed frame; the logo or title is shown instead.
		thumbnailDueMs = 0;
	}

	public void setFile(String fileName, Bitmap thumbnail) {
		currentFile = fileName;
		progressFraction = 0;
		seekFraction = -1;
		hide();
		if (currentFile == null)
			return;
		setItem(null);
		// Only the part after the last '/' or '\' is kept, e.g. "/sd/movies/a.mkv" becomes
		// "a.mkv". A name ending in a separator is kept whole.
		int idx = Math.max(currentFile.lastIndexOf('/'), currentFile.lastIndexOf('\\'));
		if ((idx != -1) && (idx < currentFile.length() - 1))
			currentFile = currentFile.substring(idx + 1);
		statusText = playingText;
		// Without a thumbnail, drawThumbnail grabs a frame from the player 3 s after this time.
		thumbnailDueMs = (thumbnail == null) ? System.currentTimeMillis() : 0;
		panel.setImagePath(null);
		if (thumbnail != null)
			panel.setBitmap(thumbnail);
	}

	/**
	 * Replaces the current channel with the matching channel from the list,
	 * unless a catch-up offset is set.
	 */
	public void playNextAvailable(ArrayList<Channel> list) {
		// Only a channel with a url and no catch-up offset is replaced, by the first matching
		// entry. setItem then resets progress and closes the EPG window.
		if ((currentItem != null) && (currentItem.url != null) && (currentItem.catchupOffset == 0)) {
			if (list == null)
				return;
			for (int i = 0; i < list.size(); i++) {
				if (currentItem.matches(list.get(i))) {
					setItem(list.get(i));
					break;
				}
			}
		}
	}

	public void setAllowed(boolean allowed) {
		// With the full version unlocked this is always false, whatever is passed.
		this.enabled = !MainActivity.fullVersionUnlocked && allowed;
	}

	/**
	 * Returns the current fade value.
	 *
	 * @return the fade value (0.0 to 1.0)
	 */
	public float getAnimationProgress() {
		return animationProgress;
	}

	/**
	 * Adds a delta to the seek position of the playing file.
	 *
	 * <p>If no seek is active (seekFraction &lt; 0), it is initialized
	 * from the current playback position before adding. The result is
	 * clamped to the [0, 1] range.</p>
	 *
	 * @param deltaFraction the change in progress (e.g., +0.01 for +1%)
	 */
	public void addProgress(float deltaFraction)
	{
		if (currentFile == null)
			return;
		if (seekFraction < 0) {
			long duration = player.getDuration();
			if (duration <= 0)
				return;
			// A seek starts from the real position, e.g. 30000 of 120000 ms gives 0.25, and a
			// delta of +0.01 then gives 0.26. Nothing happens while the duration is zero or
			// unknown.
			seekFraction = (float) player.getPosition() / duration;
		}
		seekFraction += deltaFraction;
		if (seekFraction > 1) {
			seekFraction = 1;
			return;
		} else if (seekFraction < 0) {
			seekFraction = 0;
		}
	}

	/**
	 * Checks if the info bar is currently visible.
	 *
	 * <ul>
	 *   <li>With {@code ignoreEnabled} set and {@link #enabled} set → hidden</li>
	 *   <li>timeoutMode is -1 → hidden</li>
	 *   <li>timeoutMode is 0 → visible</li>
	 *   <li>timeoutMode is greater than 0 → visible until the timeout expires</li>
	 * </ul>
	 *
	 * @return true if the info bar is visible
	 */
	public boolean isShowing(boolean ignoreEnabled) {
		boolean result = false;
		if (ignoreEnabled && enabled)
			return result;
		long now = System.currentTimeMillis();
		// With timeoutMode 4000 the bar counts as shown for 4000 ms after the last showForTimeout
		// call.
		if ((timeoutMode != -1) && ((timeoutMode == 0) || ((now - hideStartMs) < timeoutMode)))
			result = true;
		return result;
	}

	public int getTimeout() {
		return timeoutMode;
	}

	/**
	 * Toggles between show and about-to-hide states.
	 *
	 * <p>If visible → showForTimeout(250)
	 * If hidden → showForTimeout(0)</p>
	 */
	public void toggleShow() {
		// 250 is exactly the fade-out length, so a visible bar starts fading at once:
		// animationProgress = 1 - elapsed / 250, reaching 0 after 250 ms.
		showForTimeout(this.isShowing(false) ? 250 : 0);
	}

	public void hide() {
		if (epgWindow != null) {
			epgWindow.release();
			epgWindow = null;
		}
		windowState = -1;
		windowStartMs = 0;
	}

	/**
	 * Toggles the EPG window open/closed.
	 *
	 * <p>If the info bar is not visible the window is closed.</p>
	 */
	public void toggleWindow() {
		if (isShowing(true) == false) {
			hide();
		}
		else {
			// Any state other than 0 opens the window, so a closed (-1) or closing window opens
			// and an open one starts closing. The slide time restarts either way.
			windowState = windowState != 0 ? 0 : 250;
			windowStartMs = System.currentTimeMillis();
		}
	}

	/**
	 * Resets the seek progress to -1 (not seeking).
	 */
	public void resetProgress() {
		seekFraction = -1;
	}

	/**
	 * Gets the current seek progress fraction.
	 *
	 * @return 0.0 to 1.0 during seeking, -1 if not seeking
	 */
	public float getProgress() {
		return seekFraction;
	}

	/**
	 * Gets the current display mode.
	 *
	 * @return the last mode passed to {@link #onModeChanged}
	 */
	public int getMode() {
		return displayMode;
	}

	/**
	 * Creates the {@link #clockView} from the bar position and size.
	 */
	public void initBar() {
		// Built only once, so later changes to the bar position or barHeight do not reach the
		// decoration.
		if (clockView == null) {
			clockView = new BarDecoration(InfoBar.leftElement, InfoBar.topMargin, InfoBar.rightElement, InfoBar.barHeight);
		}
	}
}
