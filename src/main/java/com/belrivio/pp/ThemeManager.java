package com.belrivio.pp;

import android.graphics.Bitmap;

/**
 * Colours, icons and layout choices of the OSD theme. Themes are the values of pref_key_theme:
 * "graphite", "modern" and "split". Colours are ARGB values.
 */
public class ThemeManager {
    public static int windowItem = 0xFFE0E0E0;
    public static int windowTitle = 0xFFFFFFFF;
    public static int windowTitleBg = 0xFF303030;
    public static int windowBg = 0xE0202020;
    public static int windowAccentBg = 0xE0202A36;
    public static int selectionBg = 0xFF2D6CB5;
    public static int rolloverBg = 0x802D6CB5;
    public static int windowItemDisabled = 0xFF808080;
    public static int epgTime = 0xFFA0A0A0;
    public static int epgProgrammeSelectedBg = 0xFF2D6CB5;
    public static int epgProgrammeShiftedSelectedBg = 0xFFB5762D;
    public static int timelineLineShiftedFg = 0xFFFFA726;
    public static int infoBarBg = 0xC0101010;
    public static int infoBarFilename = 0xFFFFFFFF;
    public static int infoBarEpgNow = 0xFFFFFFFF;
    public static int infoBarEpgNextWord = 0xFFA0A0A0;
    public static int infoBarEpgNext = 0xFFE0E0E0;
    public static int infoBarChannel = 0xFFFFFFFF;

    /** Size of one inset step, as a fraction of the canvas size. */
    private static final float INSET_STEP = 0.005f;

    private static String currentTheme() {
        return MainActivity.prefs.getString("pref_key_theme", "graphite");
    }

    public static boolean isSplit() {
        return "split".equals(currentTheme());
    }

    public static boolean isModern() {
        return "modern".equals(currentTheme());
    }

    public static boolean isGraphite(String theme) {
        return "graphite".equals(theme);
    }

    /** Whether list windows use windowAccentBg instead of windowBg. */
    public static boolean useAccentBackground() {
        return false; // gap: [osd]
    }

    /** Window insets in steps of the theme, one value per side, in the order given. */
    public static float[] insets(float a, float b, float c, float d) {
        return new float[] {a * INSET_STEP, b * INSET_STEP, c * INSET_STEP, d * INSET_STEP};
    }

    /** Default pref_key_transparency value (1 to 5) of a theme. */
    public static int defaultTransparency(String theme) {
        return 3; // gap: [osd]
    }

    /** Default pref_key_info_bar_position value ("bottom" or "top") of a theme. */
    public static String infoBarPosition(String theme) {
        return "bottom"; // gap: [osd]
    }

    /** Icon of the theme by id, or null. */
    public static Bitmap getIcon(int id) {
        return null; // gap: [osd]
    }
}
