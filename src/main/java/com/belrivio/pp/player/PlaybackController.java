/*
 * Fronts a swappable playback backend (HwBackend, HwPlusBackend or SwBackend) and keeps the state
 * that outlives any one backend: surface size, PiP geometry, volume, mute and audio focus. play()
 * and open() take a decoder name from a MediaCache entry, or else from the pref_key_decoder
 * setting. The auto value is handed to DecoderChooser, and selectDecoderBackend() then keeps or
 * replaces the backend before the stream starts on it. Most other public methods forward to the
 * backend and return a fixed default when there is none. Volume changes pass through
 * syncVolumeFromSystem(), clampVolume() and applyVolume(), which write either the system music
 * stream or the backend's own volume.
 */
package com.belrivio.pp.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Rational;
import android.view.SurfaceView;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.widget.Metric;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.series.UrlFilter;

import java.util.ArrayList;

public class PlaybackController {
	// Decoder reset states persisted in the preferences.
	public static final int RESET_NONE = 0;
	/**
	 * getResetState() maps each stored string back to one of these values, and an absent or
	 * unknown string reads as RESET_NONE. DecoderChooser skips the native decoder while the state
	 * is RESET_NATIVE_RELEASING or RESET_HW.
	 */
	public static final int RESET_NATIVE = 1;
	public static final int RESET_NATIVE_RELEASING = 2;
	public static final int RESET_HW = 3;
	public static final int RESET_HW_RELEASING = 4;

	/**
	 * resolveUrl() applies these in list order, each filter getting the previous one's output;
	 * while the list is null, no filtering happens.
	 */
	private static ArrayList<UrlFilter> filters;

	/** aspect ratio modes */
	public static final String[] aspectNames = {
			"default",
			"original",
			"4:3",
			"16:9",
			"16:10",
			"14:9",
			"221:100",
			"5:4"
	};
	/** deinterlace modes */
	public static final String[] deinterlaceModes = {
		"default",
		"off",
		"on"
	};
	/** scale modes */
	public static final String[] scaleModes = {
		"default",
		"normal",
		"fitWidth",
		"stretch"
	};

	// Active playback backend; null until a decoder has been selected.
	private PlayerBase backend = null;

	/**
	 * Kept here so that a backend created later in selectDecoderBackend() can be attached to it;
	 * updateVideoSize() also measures it.
	 */
	private SurfaceView surfaceView = null;

	// Listener handed to every backend.
	protected PlayerEventListener renderer = null;
	
	// Surface size in pixels.
	public int videoWidth = 0;
	public int videoHeight = 0;

	// PiP rectangle computed by recalcLayout().
	public int pipWidth = 0;
	public int pipHeight = 0;
	public int pipX = 0;
	public int pipY = 0;
	
	/**
	 * All five ratio fields are set together by setVideoRatios(); recalcLayout() does nothing
	 * while either Metric is null or either ratio is 0.
	 */
	private Metric sourceRatioBase = null;

	private float sourceRatio = 0;

	private Metric displayRatioBase = null;
	
	private float displayRatio = 0;

	private float zoomFactor = 0;

	// Screen area with the PiP rectangle cut out.
	private Path clipPath = null;
	
	/**
	 * Setting either flag to its current value is a no-op; a real change makes the backend reapply
	 * its layout.
	 */
	private boolean pipMode = false;
	private boolean fullscreen = false;
	
	// Volume level; values above 1 are applied as gain by the HW backend.
	protected float volume = 0.5f;
	
	/**
	 * Mute is kept apart from volume, so unmuting restores the old level; release() saves both and
	 * the constructor reloads them.
	 */
	protected boolean muted = false;

	// Set when writing a zero system volume failed; the next write uses the lowest non-zero level.
	private boolean restoreVolume = false;
	
	/**
	 * Fetched lazily by initAudioFocus(), which the constructor calls before anything else reads
	 * it.
	 */
	protected AudioManager audioManager = null;
	
	// True while audio focus is held.
	private boolean audioFocus = false;
	
	// Callback for audio focus changes.
	protected AudioManager.OnAudioFocusChangeListener focusListener = null;

	// True on Android TV devices other than Fire TV and Bravia models below API 23.
	private final boolean skipSystemVolume;
	
	public PlaybackController() {
		boolean sony = Build.MODEL != null && Build.MODEL.toUpperCase().contains("BRAVIA");
		skipSystemVolume = (!sony || Build.VERSION.SDK_INT >= 23) && !MainActivity.isFireTv && MainActivity.isAndroidTv;
		initAudioFocus();

		// Restores what release() saved; the defaults are 0.5 and unmuted.
		volume = MainActivity.prefs.getFloat("pref_key_volume", 0.5f);
		muted = MainActivity.prefs.getBoolean("pref_key_mute", false);
		MediaCache.trim();
	}	
	
	/**
	 * The view is measured only while no size is known (width or height <= 0), so a size given to
	 * setSurfaceSize() wins over the view's measured size.
	 */
	private void updateVideoSize(){
		if(surfaceView == null || !isSurfaceEmpty())
			return;
		videoWidth = surfaceView.getWidth();
		videoHeight = surfaceView.getHeight();
		// keep the width as the longer side
		if(videoWidth < videoHeight){
			int tmp = videoWidth;
			videoWidth = videoHeight;
			videoHeight = tmp;
		}
		recalcLayout();
	}
	
	/**
	 * The source box is W*scale by H*sourceRatio. The zoom trims one axis and the other is
	 * derived, so the PiP rectangle is always 16:9. Example: 1920x1080, both scales 0.5,
	 * sourceRatio 0.5, displayRatio 1, zoom 0: 960/540 is not above 16/9, so zoomX=0 and
	 * zoomY=540-960*9/16=0, giving a 960x540 rectangle at (960, 540).
	 */
	private void recalcLayout(){
		if(videoWidth == 0 || videoHeight == 0 || sourceRatioBase == null || sourceRatio == 0 || displayRatioBase == null || displayRatio == 0)
			return;
		float zoomX = 0;
		float zoomY = 0;
		// Boxes wider than 16:9 have their height trimmed by 2*zoomFactor and their width cut to
		// match. Otherwise the width is trimmed and the height follows.
		if(videoWidth * sourceRatioBase.scale(videoWidth, videoHeight) / (videoHeight * sourceRatio) > 16.0f / 9.0f){
			zoomY = videoHeight * 2 * zoomFactor;
			zoomX = videoWidth * sourceRatioBase.scale(videoWidth, videoHeight) - ((float)videoHeight * sourceRatio - zoomY) * 16 / 9;
		}
		else{
			zoomX = videoWidth * 2 * zoomFactor;
			zoomY = videoHeight * sourceRatio - ((float)videoWidth * sourceRatioBase.scale(videoWidth, videoHeight) - zoomX) * 9 / 16;
		}
		pipWidth = Math.round(videoWidth * sourceRatioBase.scale(videoWidth, videoHeight) - zoomX);
		pipHeight = Math.round(videoHeight * sourceRatio - zoomY);
		// Half of each trim is added, so the rectangle stays centred in the box; its bottom edge
		// sits at H*displayRatio.
		pipX = Math.round(videoWidth * displayRatioBase.scale(videoWidth, videoHeight) + zoomX / 2);
		pipY = Math.round(videoHeight * displayRatio - videoHeight * sourceRatio + zoomY / 2);
		// The Path is reused through rewind(). With EVEN_ODD, the PiP rectangle lies inside both
		// added rects and so counts as outside the fill.
		if(clipPath == null)
			clipPath = new Path();
		clipPath.rewind();
		clipPath.addRect(0, 0, videoWidth, videoHeight, Path.Direction.CW);
		clipPath.addRect(pipX, pipY, pipX + pipWidth, pipY + pipHeight, Path.Direction.CW);
		clipPath.setFillType(Path.FillType.EVEN_ODD);
	}

	private void clampVolume() {
		// The limit is 1.0 only while a started backend other than HwBackend is active, and 2.0
		// otherwise. For example, 1.6 with SwBackend playing drops to 1.0, but stays 1.6 when
		// nothing is started.
		float maxVol = (isStarted() && !(backend instanceof HwBackend)) ? 1.0f : 2.0f;
		if(volume > maxVol)
			volume = maxVol;
		if(volume < 0)
			volume = 0;
	}

	@SuppressLint("ApplySharedPref")
	static void saveResetState(int state, boolean now) {
		SharedPreferences.Editor prefs = MainActivity.prefs.edit();
		String s = null;
		switch (state) {
			case RESET_NONE: s = null; break;
			case RESET_NATIVE: s = "native_resetting"; break;
			case RESET_NATIVE_RELEASING: s = "native_releasing"; break;
			case RESET_HW: s = "hw_sw_resetting"; break;
			case RESET_HW_RELEASING: s = "hw_sw_releasing"; break;
		}
		prefs.putString("pref_key_decoder_reset_state", s);
		if (now)
			prefs.commit();
		else
			prefs.apply();
	}

	/**
	 * Persist the chosen decoder for this channel's cache key so the next play
	 * of the same channel uses it.
	 */
	public static void saveDecoderFor(Channel item, String decoder) {
		// The key is the resolved URL, so two channels that resolve to the same URL share one
		// entry.
		saveDecoderForKey(resolveUrl(item), decoder);
	}

	/**
	 * Same as saveDecoderFor but takes the cache key directly.
	 */
	public static void saveDecoderForKey(String url, String decoder) {
		// A null or empty key saves nothing.
		if(TextUtils.isEmpty(url))
			return;
		// An existing entry is updated in place, so its other fields survive. flush() runs right
		// after put().
		MediaCache.CacheEntry entry = MediaCache.get(url);
		if(entry == null)
			entry = new MediaCache.CacheEntry();
		entry.decoder = decoder;
		entry.updated = System.currentTimeMillis();
		MediaCache.put(url, entry);
		MediaCache.flush();
	}

	static int getResetState() {
		String s = MainActivity.prefs.getString("pref_key_decoder_reset_state", null);
		if(s == null)
			return RESET_NONE;
		switch (s) {
			case "native_resetting": return RESET_NATIVE;
			case "native_releasing": return RESET_NATIVE_RELEASING;
			case "hw_sw_resetting": return RESET_HW;
			case "hw_sw_releasing": return RESET_HW_RELEASING;
		}
		return RESET_NONE;
	}

	private void changeVolume(float direction) {
		// Returns early without changing anything when syncVolumeFromSystem() refuses, that is,
		// without audio focus while system volume is in use.
		if (!syncVolumeFromSystem(true))
			return;
		// snap to 100% when close to it
		if (volume > 0.995f && volume < 1.005f)
			volume = 1;
		float old_volume = volume;
		// Each step is 0.025 and pauses at 100%. From 0.99 up, 1.015 becomes 1; the next step up
		// snaps and starts from 1 and goes to 1.025. From 1.01 down, 0.985 also becomes 1.
		volume += direction * 0.025f;
		// stop at 100% when crossing it
		if(old_volume < 1 && volume > 1)
			volume = 1;
		if(old_volume > 1 && volume < 1)
			volume = 1;
		// volume is clamped in applyVolume()
		muted = false;
		applyVolume(true);
	}
	
	/**
	 * The hw and sw names both run on HwBackend and differ only through setHwEnabled(). hw_plus
	 * gets HwPlusBackend, and any other name, including a null from DecoderChooser, gets
	 * SwBackend. A backend of the right class is kept; one of another class is stopped and dropped
	 * first.
	 */
	private void selectDecoderBackend(String decoder) {
		if(MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoder)
				|| MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoder)) {
			if(backend != null && !(backend instanceof HwBackend)) {
				backend.stop();
				backend = null;
			}
			if(backend == null) {
				// New backends get the stored surface and listener at once, because setSurface()
				// and setRenderer() only reach a backend that already exists.
				backend = new HwBackend(this);
				// bind the new backend to the current surface and listener
				backend.attachSurface(surfaceView);
				backend.setListener(renderer);
			}
			((HwBackend)backend).setHwEnabled(MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoder));
			return;
		}
		if(MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoder)) {
			if(backend != null && !(backend instanceof HwPlusBackend)) {
				backend.stop();
				backend = null;
			}
			if(backend == null) {
				backend = new HwPlusBackend(this);
				// bind the new backend to the current surface and listener
				backend.attachSurface(surfaceView);
				backend.setListener(renderer);
			}
			return;
		}
		if(backend != null && !(backend instanceof SwBackend)) {
			backend.stop();
			backend = null;
		}
		if(backend == null) {
			backend = new SwBackend(this);
			// bind the new backend to the current surface and listener
			backend.attachSurface(surfaceView);
			backend.setListener(renderer);
		}
	}

	public static String resolveUrl(Channel item){
		if(item == null)
			return null;
		if(item.url == null)
			return null;

		// Resolution order is filters, then UDP trimming, then the extra suffix. That result is
		// the key for MediaCache decoders and bookmarks.
		String url = item.url;
		// apply the registered URL filters
		if(filters != null)
			for(UrlFilter filter : filters)
				url = filter.apply(url);

		// A null coming out of the filters makes the whole result null.
		if(url == null)
			return null;

		// cut everything before "UDP"
		int pos = url.toUpperCase().indexOf("UDP");
		if(pos != -1)
			url = url.substring(pos);

		// append the channel's extra suffix
		if(item.extra != null)
			url += item.extra;

		return url;
	}

	// Returns false without audio focus while the system volume is used. Otherwise
	// adopts the system volume when it differs from ours by more than a third.
	private boolean syncVolumeFromSystem(boolean checkSystem) {
		// With the system-volume preference off, this always returns true and reads nothing.
		// checkSystem false, as from setMuted(), skips the comparison.
		if(MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {
			if(!audioFocus)
				return false;
			if(checkSystem && skipSystemVolume) {
				int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// A maximum of zero or less leaves our volume as it is.
				if(streamMaxVolume <= 0)
					return true;
				float systemVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / streamMaxVolume;
				if(!(systemVolume < 0)) {
					if(systemVolume > 1)
						return true;
					// Our level is capped at 1 for the comparison. Example: system 3 of 15 is 0.2;
					// against our 0.8 the gap is 0.6, so volume becomes 0.2.
					if(Math.abs(systemVolume - (volume > 1 ? 1 : volume)) > 0.33333334f) {
						volume = systemVolume;
						return true;
					}
				}
			}
		}
		return true;
	}

	public Channel getMediaItem() {
		if(backend != null)
			return backend.getCurrentChannel();
		return null;
	}

	public String[] getUrlPair() {
		if(backend != null)
			return backend.getUrlPair();
		return null;
	}

	public boolean isHwOnlyPlaying() {
		return backend instanceof HwBackend && backend.isStarted() && !backend.isIdle();
	}
	
	public int getDeinterlaceIndex() {
		if(backend != null)
			return backend.getDeinterlaceIndex();
		return 0;
	}
	
	public int getAspectIndex() {
		if(backend != null)
			return backend.getAspectIndex();
		return 0;
	}

	// Video aspect clamped to the range 1:1 to 2.39:1, 16:9 when unknown.
	public Rational getVideoAspect() {
		Rational ratio = backend != null ? backend.getAspectRatio() : null;
		if(ratio == null)
			return new Rational(16, 9);
		if(ratio.floatValue() < 1)
			return new Rational(1, 1);
		if(ratio.floatValue() > 2.39f)
			return new Rational(239, 100);
		return ratio;
	}
	
	public int getZoomIndex() {
		if(backend != null)
			return backend.getZoomIndex();
		return 0;
	}

	/** Sets the deinterlacing (an index of deinterlaceModes), kept with the stream's cache entry. */
	public void setDeinterlace(int index) {
		if(backend != null)
			backend.deinterlaceIndex = index;
	}

	public boolean isPipMode() {
		return pipMode;
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	public Path getClipPath() {
		return clipPath;
	}
	
	/**
	 * Current decoded frame, or null if none is available.
	 */
	public Bitmap getCurrentFrame() {
		if(backend == null)
			return null;
		return backend.captureFrame();
	}

	public boolean isIdle() {
		return backend != null && backend.isIdle();
	}
	
	/**
	 * Without a backend, the position is read straight from MediaCache.
	 */
	public long getSavedPosition(String url) {
		if(backend != null)
			return backend.getSavedPosition(url);
		return MediaCache.getPosition(url);
	}
	
	/**
	 * Does nothing while focus is held; the listener is created once and reused for every request.
	 */
	public void initAudioFocus(){
		// already holding audio focus
		if(audioFocus)
			return;
		if(audioManager == null)
			audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
		if(focusListener == null)
			focusListener = new AudioManager.OnAudioFocusChangeListener() { @Override public void onAudioFocusChange(int event) {		
				// Other focus events leave audioFocus unchanged.
				switch (event) {
					case AudioManager.AUDIOFOCUS_GAIN:
						audioFocus = true;
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					case AudioManager.AUDIOFOCUS_LOSS:
						audioFocus = false;
						break;
				} } };
		// Only a granted request sets audioFocus right away; later changes arrive through the
		// listener.
		int result = audioManager.requestAudioFocus( focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			audioFocus = true;
	}
	
	/**
	 * d is negated, so a positive d lowers the volume; d=2 moves it by -0.05.
	 */
	public void adjustVolume(float d) {
		changeVolume(-d);
	}

	public void seekToPercent(float percent, boolean immediately) {
		if(backend != null)
			backend.seekToPercent(percent, immediately);
	}
	
	public void setDelay(int delay) {
		if(backend != null)
			backend.setDelay(delay);
	}
	
	/**
	 * Zeros are stored too. recalcLayout() then keeps the old PiP rectangle, and updateVideoSize()
	 * measures the view on the next play() or open().
	 */
	public void setSurfaceSize(int width, int height){
		videoWidth = width;
		videoHeight = height;
		recalcLayout();
		if(backend != null)
			backend.reapplyLayout();
	}
	
	public void setSurface(SurfaceView surfaceView){
		this.surfaceView = surfaceView;
		if(backend != null)
			backend.attachSurface(surfaceView);
	}
	
	public void setVideoRatios(Metric sourceRatioBase, float sourceRatio, Metric displayRatioBase, float displayRatio, float zoomFactor){
		this.sourceRatioBase = sourceRatioBase;
		this.sourceRatio = sourceRatio;
		this.displayRatioBase = displayRatioBase;
		this.displayRatio = displayRatio;
		this.zoomFactor = zoomFactor;
		recalcLayout();
	}
	
	public void setRenderer(PlayerEventListener renderer) {
		this.renderer = renderer;
		if(backend != null)
			backend.setListener(renderer);
	}
	
	/**
	 * The cached decoder is looked up by extra, not by url. With auto, all four arguments go to
	 * DecoderChooser.chooseForUrl(), which keeps them for applyTo().
	 */
	public void open(String url, String extra, int presetDuration, int presetFormat){
		// A call while the backend is switching is ignored entirely.
		if(backend != null && backend.isSwitching())
			return;
		updateVideoSize();
		String urlEntryDecoder = null;
		if(extra != null) {
			MediaCache.CacheEntry entry = MediaCache.get(extra);
			if (entry != null)
				urlEntryDecoder = entry.decoder;
		}
		String urlDecoder = urlEntryDecoder != null ? urlEntryDecoder : MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));
		String decoder;
		if(MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(urlDecoder))
			decoder = DecoderChooser.chooseForUrl(url, extra, presetDuration, presetFormat);
		else {
			// A fixed decoder clears DecoderChooser, so an earlier auto fallback sequence does not
			// carry over to a later auto request.
			DecoderChooser.reset();
			decoder = urlDecoder;
		}
		selectDecoderBackend(decoder);
		if(backend != null)
			backend.startStream(url, extra, presetDuration, presetFormat);
	}

	public boolean stopPlayback(boolean force) {
		if(backend != null)
			return backend.stopPlayback(force);
		return false;
	}

	public long[] getBookmarks(Channel item) {
		if(backend != null)
			return backend.getBookmarks(item);
		return MediaCache.getBookmarks(resolveUrl(item));
	}

	public void seekTo(int position) {
		if(backend != null)
			backend.seekToPosition(position);
	}

	public void updateLayout(int aspect, int zoom) {
		if(backend != null)
			backend.updateLayout(aspect, zoom);
	}

	public void play(Channel item){
		if(backend != null && backend.isSwitching())
			return;
		// The surface is measured first, so recalcLayout() has a size before the backend starts.
		updateVideoSize();
		String url = resolveUrl(item);
		String urlEntryDecoder = null;
		if(url != null) {
			MediaCache.CacheEntry entry = MediaCache.get(url);
			if (entry != null)
				urlEntryDecoder = entry.decoder;
		}

		// a decoder saved for this channel overrides the global setting
		String urlDecoder = urlEntryDecoder != null ? urlEntryDecoder : MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));
		String decoder;
		// With auto, replaying a channel that matches the last one continues the fallback order; a
		// different channel starts again at the first decoder.
		if(MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(urlDecoder))
			decoder = DecoderChooser.chooseForItem(item);
		else {
			DecoderChooser.reset();
			decoder = urlDecoder;
		}
		selectDecoderBackend(decoder);
		if(backend != null)
			backend.playSource(item);
	}

	public void setPaused(boolean pause){
		if(backend != null)
			backend.setPaused(pause);
	}

	public void setMediaItem(Channel item){
		if(backend != null)
			backend.selectChannel(item);
	}
	
	public void setMuted(boolean b){
		// Passing false skips the system comparison, but the call is still dropped without audio
		// focus while system volume is in use.
		if (!syncVolumeFromSystem(false))
			return;
		muted = b;
		applyVolume(true);
	}

	public void seek(int seekAmount) {
		if(backend != null)
			backend.seek(seekAmount);
	}
	
	public boolean isSurfaceEmpty(){
		return videoWidth <= 0 || videoHeight <= 0;
	}

	public void setBufferSize(int seconds) {
		if(backend != null)
			backend.setBufferSize(seconds);
	}

	/**
	 * Returns at once when setSystemVolume is false on devices where skipSystemVolume is set.
	 * Example with a maximum of 15: volume 0.6 writes round(9.0)=9, muted writes 0, and volume 1.5
	 * writes 15.
	 */
	void applyVolume(boolean setSystemVolume){
		if(!setSystemVolume && skipSystemVolume)
			return;
		clampVolume();
		if(MainActivity.prefs.getBoolean("pref_key_change_system_volume", true)) {
			int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			boolean retry = false;
			if(restoreVolume) {
				if(streamMaxVolume > 0)
					retry = true;
				restoreVolume = false;
			}
			// A pending restoreVolume writes level 1 instead; the flag is cleared first, so the
			// retry happens only once.
			int vol = retry ? 1 : Math.round((muted ? 0 : (volume > 1 ? 1 : volume)) * streamMaxVolume);
			try{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			} catch(Exception e){
				// setting zero can be refused without notification policy access;
				// retry once with the lowest non-zero level
				if (!MainActivity.instance.checkNotificationPolicy() && vol == 0 && streamMaxVolume > 0) {
					restoreVolume = true;
					applyVolume(true);
					return;
				}
			}
		}
		else if(backend != null)
			backend.setPlayerVolume(volume > 1 ? 1 : volume, muted);
		// Gain is the part above 100%, or 1, and is applied on both the system and the backend
		// path. For example, volume 1.5 gives gain 1.5.
		if(backend instanceof HwBackend)
			((HwBackend)backend).setGain(volume > 1 ? volume : 1);
	}

	public boolean isPlaying() {
		return backend != null && backend.isPlaying();
	}

	/**
	 * 0 without a backend or when idle, 1 while playing, 2 while started but not playing (paused).
	 */
	public int getState() {
		if(backend == null || backend.isIdle())
			return 0;
		return backend.isPlaying() ? 1 : 2;
	}

	/**
	 * True while a backend is started and not switching streams.
	 */
	public boolean isRunning() {
		return backend != null && backend.isStarted() && !backend.isSwitching();
	}

	/**
	 * Stops the backend; it stays selected for the next play or open.
	 */
	public void stop() {
		if(backend != null)
			backend.stop();
	}

	/**
	 * Forwards to stopPlayback(false) and returns its result.
	 */
	public boolean isAudioReady() {
		return stopPlayback(false);
	}
	
	public void setPipMode(boolean pipMode) {
		if(this.pipMode == pipMode)
			return;
		this.pipMode = pipMode;
		if(pipMode && (pipWidth == 0 || pipHeight == 0))
			// PiP needs a valid rectangle
			recalcLayout();
		if(backend != null)
			backend.reapplyLayout();
	}

	/**
	 * Stops and drops the backend, gives up audio focus and saves volume and mute for the next
	 * constructor.
	 */
	public void release(){
		if(backend != null) {
			backend.stop();
			backend = null;
		}
		audioManager.abandonAudioFocus(focusListener);
		SharedPreferences.Editor prefs = MainActivity.prefs.edit();
		prefs.putFloat("pref_key_volume", volume);
		prefs.putBoolean("pref_key_mute", muted);
		prefs.apply();
	}

	public void setFullscreen(boolean fullscreen) {
		if(this.fullscreen == fullscreen)
			return;
		this.fullscreen = fullscreen;
		if(backend != null)
			backend.reapplyLayout();
	}
	
	public boolean isStarted(){
		return backend != null && backend.isStarted();
	}
	
	public boolean isPausedOrBuffering() {
		return backend != null && backend.isPausedOrBuffering();
	}
	
	/**
	 * -1 without a backend, matching getBuffered(); getPosition() gives 0 instead.
	 */
	public long getDuration() {
		if(backend != null)
			return backend.getDuration();
		return -1;
	}
	
	public long getPosition() {
		if(backend != null)
			return backend.getPosition();
		return 0;
	}
	
	public boolean isSeekable() {
		return backend != null && backend.isSeekable();
	}
	
	public float getBuffered() {
		if(backend != null)
			return backend.getBuffered();
		return -1;
	}
	
	public int getVideoHeight() {
		if(backend != null)
			return backend.getVideoHeight();
		return 0;
	}
	
	public String getCurrentUrl(){
		if(backend != null)
			return backend.getCurrentUrl();
		return null;
	}
	
	public float getVolume() {
		return volume;
	}

	/**
	 * Each call moves one 0.025 step, pausing at 100% as changeVolume() describes.
	 */
	public void volumeUp() {
		changeVolume(1);
	}


	public void volumeDown() {
		changeVolume(-1);
	}

	public boolean isMuted() {
		return muted;
	}

	public int getDelay() {
		if(backend != null)
			return backend.getDelay();
		return 0;
	}

	/**
	 * Unlike isHwOnlyPlaying(), this stays true while the started HwBackend is idle.
	 */
	public boolean isHwActive(){
		return backend instanceof HwBackend && backend.isStarted();
	}

	public ArrayList<String> getAudioTrackNames() {
		if(backend != null)
			return backend.getAudioTrackNames();
		return null;
	}
	
	public ArrayList<String> getSubtitleNames() {
		if(backend != null)
			return backend.getSubtitleNames();
		return null;
	}
	
	/**
	 * -1 without a backend, the same default as the other index getters below.
	 */
	public int getSelectedSubtitle() {
		if(backend != null)
			return backend.getSelectedSubtitle();
		return -1;
	}
	
	public ArrayList<String> getSubtitleLanguages() {
		if(backend != null)
			return backend.getSubtitleLanguages();
		return null;
	}
	
	public int getSelectedAudio() {
		if(backend != null)
			return backend.getSourceIndex();
		return -1;
	}
	
	public int getSourceType() {
		if(backend != null)
			return backend.getSourceType();
		return -1;
	}
}
