package com.belrivio.pp.player;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.channels.Channel;

/**
 * Auto-fallback helper for the "auto" decoder option.
 * Keeps an ordered list of decoders, and on failure moves to the next one.
 */
public class DecoderChooser {
    /**
     * Ordered list of decoders. Index 0 is always tried first; on failure
     * we walk forward through the list.
     */
    private static String[] decoderNames = new String[2];
    /**
     * -1 means no decoder is selected; otherwise it indexes both decoderNames and available.
     */
    private static int selectedIndex = -1;

    // Last requested item or URL, replayed by applyTo().
    private static Channel lastItem;
    private static String lastUrl;
    private static String lastSubtitleUrl;
    private static int lastWidth;
    private static int lastHeight;
    // Decoders that have not failed yet for the current request.
    private static boolean[] available = new boolean[decoderNames.length];
    static{
        decoderNames[0] = MainActivity.appContext.getString(R.string.array_decoder_value_native);
        decoderNames[1] = MainActivity.appContext.getString(R.string.array_decoder_value_hw);
        // Static initializers run in textual order, so available already exists when reset() runs
        // here.
        reset();
    }

    /**
     * Pick a decoder for the given item. Starts over when the item changes
     * or when every decoder has failed.
     *
     * @return chosen decoder name, or null if all have failed
     */
    public static String chooseForItem(Channel item) {
        if(item == null)
            return null;
        boolean sameItem = item.matches(lastItem);
        // A different item, or the same one with every decoder failed, starts over from index 0.
        // The same item with candidates left resumes at the first decoder not yet marked failed.
        if(!sameItem || !hasAvailable(false))
            reset();
        lastItem = item;
        return pickNext();
    }

    /**
     * Same as chooseForItem for a stream given by its URL.
     */
    public static String chooseForUrl(String url, String subtitleUrl, int width, int height) {
        if(url == null)
            return null;
        boolean sameUrl = url.equals(lastUrl);
        if(!sameUrl || !hasAvailable(false))
            reset();
        lastUrl = url;
        lastSubtitleUrl = subtitleUrl;
        lastWidth = width;
        lastHeight = height;
        return pickNext();
    }

    /**
     * Mark all decoders available and clear the remembered request.
     */
    public static void reset() {
        for(int i = 0; i < available.length; i++)
            available[i] = true;
        selectedIndex = -1;
        lastItem = null;
        lastUrl = null;
        lastSubtitleUrl = null;
        lastWidth = 0;
        lastHeight = 0;
    }

    /**
     * Replay the last chooseForItem/chooseForUrl request on the playback
     * controller. Returns true if there was one.
     */
    public static boolean applyTo(PlaybackController controller) {
        if(controller == null)
            return false;
        // When both an item and a URL are remembered, the item wins.
        if(lastItem != null) {
            controller.play(lastItem);
            return true;
        }
        if(lastUrl != null) {
            controller.open(lastUrl, lastSubtitleUrl, lastWidth, lastHeight);
            return true;
        }
        return false;
    }

    /**
     * True if there's at least one candidate left to try.
     * When excludeSelected is true, the currently selected decoder
     * is not counted.
     */
    public static boolean hasAvailable(boolean excludeSelected){
        for(int i = 0; i < available.length; i++){
            // With excludeSelected the question becomes whether a fallback exists besides the
            // decoder now in use.
            if(excludeSelected && i == selectedIndex)
                continue;
            if (available[i])
                return true;
        }
        return false;
    }

    /**
     * Whether a decoder is selected for a remembered request.
     */
    public static boolean hasSelection(){
        return selectedIndex >= 0 && (lastItem != null || lastUrl != null);
    }

    /**
     * Mark the currently-selected decoder as failed and clear the selection.
     */
    public static void markFailed(){
        // Calling this twice is harmless, because the second call sees selectedIndex -1 and marks
        // nothing.
        if (selectedIndex >= 0 && selectedIndex < available.length)
            available[selectedIndex] = false;
        selectedIndex = -1;
    }

    /**
     * Advance to the next available decoder and return its name.
     * Returns null if all candidates are exhausted.
     */
    private static String pickNext(){
        // Cleared first so that a null return leaves no selection behind.
        selectedIndex = -1;
        for(int i = 0; i < available.length; i++){
            if(!available[i])
                continue;
            // skip the native decoder while a previous decoder reset is pending
            if(i == 0 && (PlaybackController.getResetState() == PlaybackController.RESET_NATIVE_RELEASING
                    || PlaybackController.getResetState() == PlaybackController.RESET_HW)) {
                // The native decoder stays disabled for the rest of this request, even once the
                // reset state clears; only reset() makes it available again.
                available[0] = false;
                continue;
            }
            selectedIndex = i;
            return decoderNames[i];
        }
        return null;
    }
}
