package com.belrivio.pp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrivio.pp.util.ResourceCache;

/**
 * Colours, icons and layout choices of the OSD theme. Themes are the values of pref_key_theme:
 * "graphite", "modern" and "split". Colours are ARGB values; the window and info bar backgrounds
 * take their alpha from pref_key_transparency. Values are read once and again after
 * ResourceCache.clear().
 */
public class ThemeManager {
    /**
     * The fields are filled from the theme arrays by index, so their order must match the array
     * order.
     */
    public static int windowItem;
    public static int windowTitle;
    public static int windowTitleBg;
    public static int windowBg;
    public static int windowAccentBg;
    public static int selectionBg;
    public static int rolloverBg;
    public static int windowItemDisabled;
    public static int epgTime;
    public static int epgProgrammeSelectedBg;
    public static int epgProgrammeShiftedSelectedBg;
    public static int timelineLineShiftedFg;
    public static int infoBarBg;
    public static int infoBarFilename;
    public static int infoBarEpgNow;
    public static int infoBarEpgNextWord;
    public static int infoBarEpgNext;
    public static int infoBarChannel;
    /** Factor of the OSD text size from pref_key_font_size. */
    public static float textScale;

    /** Size of one inset step, as a fraction of the canvas size. */
    private static final float INSET_STEP = 0.005f;

    /** The colours of each theme in the order of the fields above (background alphas are replaced). */
    private static final int[] GRAPHITE = {0xFFE0E0E0, 0xFFFFFFFF, 0xFF3A3A3A, 0xFF202020, 0xFF262B31,
            0xFF2D6CB5, 0x802D6CB5, 0xFF808080, 0xFFA0A0A0, 0xFF2D6CB5, 0xFFB5762D, 0xFFFFA726,
            0xFF101010, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA0A0A0, 0xFFD0D0D0, 0xFFFFFFFF};
    /**
     * Each theme array holds 18 colours, one per field from windowItem to infoBarChannel; adding a
     * field means adding an entry to all three arrays.
     */
    private static final int[] MODERN = {0xFFE8F1F8, 0xFFFFFFFF, 0xFF0F6E8C, 0xFF14202B, 0xFF1C3140,
            0xFF1AA3C8, 0x801AA3C8, 0xFF7A8B99, 0xFF8FD3E8, 0xFF1AA3C8, 0xFFC8701A, 0xFFFFB74D,
            0xFF0C161E, 0xFFFFFFFF, 0xFFE8F1F8, 0xFF8FD3E8, 0xFFC9DCE8, 0xFF8FD3E8};
    private static final int[] SPLIT = {0xFFF0F0F0, 0xFFFFFFFF, 0xFF8C2D19, 0xFF161616, 0xFF2A1D1A,
            0xFFD9541E, 0x80D9541E, 0xFF7D7D7D, 0xFFF0A080, 0xFFD9541E, 0xFF1E8CD9, 0xFF4FC3F7,
            0xFF161616, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFF0A080, 0xFFDADADA, 0xFFF0A080};

    static {
        // Fills the fields on first use of the class, so they are never all zero when first read.
        load();
    }

    private static String currentTheme() {
        // Without preferences the graphite theme applies.
        return MainActivity.prefs == null ? "graphite" : MainActivity.prefs.getString("pref_key_theme", "graphite");
    }

    /** Reads the theme, transparency and font size settings into the fields. */
    public static void load() {
        String theme = currentTheme();
        // Any theme value other than "modern" or "split" falls back to the graphite colours.
        int[] c = "modern".equals(theme) ? MODERN : "split".equals(theme) ? SPLIT : GRAPHITE;
        // The transparency default depends on the theme; it is used only when the preference is
        // unset or there are no preferences.
        String transparency = Integer.toString(defaultTransparency(theme));
        String fontSize = "normal";
        if (MainActivity.prefs != null) {
            transparency = MainActivity.prefs.getString("pref_key_transparency", transparency);
            fontSize = MainActivity.prefs.getString("pref_key_font_size", fontSize);
        }
        // Level 1 is opaque, each further level takes 40 off the alpha: 5 gives 95.
        int alpha = 255 - (Integer.parseInt(transparency) - 1) * 40;
        windowItem = c[0];
        windowTitle = c[1];
        windowTitleBg = c[2];
        // Keeps the RGB of the theme colour and sets the alpha from the transparency level, e.g.
        // level 3 gives 175 (0xAF). Levels 1 to 5 give alphas 255 down to 95.
        windowBg = (c[3] & 0xFFFFFF) | (alpha << 24);
        windowAccentBg = (c[4] & 0xFFFFFF) | (alpha << 24);
        selectionBg = c[5];
        rolloverBg = c[6];
        windowItemDisabled = c[7];
        epgTime = c[8];
        epgProgrammeSelectedBg = c[9];
        epgProgrammeShiftedSelectedBg = c[10];
        timelineLineShiftedFg = c[11];
        infoBarBg = (c[12] & 0xFFFFFF) | (alpha << 24);
        infoBarFilename = c[13];
        infoBarEpgNow = c[14];
        infoBarEpgNextWord = c[15];
        infoBarEpgNext = c[16];
        infoBarChannel = c[17];
        textScale = fontScale(fontSize);
    }

    /** The text size factor of a font size value (array_font_size_values). */
    public static float fontScale(String fontSize) {
        // Any other value, including null, gives the normal factor of 1.
        return "small".equals(fontSize) ? 0.85f : "large".equals(fontSize) ? 1.2f : "huge".equals(fontSize) ? 1.4f : 1f;
    }

    /**
     * Reads the preference on each call, so it follows a theme change even before load() runs
     * again.
     */
    public static boolean isSplit() {
        return "split".equals(currentTheme());
    }

    public static boolean isModern() {
        return "modern".equals(currentTheme());
    }

    public static boolean isGraphite(String theme) {
        return "graphite".equals(theme);
    }

    /** Whether list windows use windowAccentBg instead of windowBg (the modern theme). */
    public static boolean useAccentBackground() {
        return isModern();
    }

    /** Window insets in steps of the theme: top, right, bottom and left. */
    public static float[] insets(float top, float right, float bottom, float left) {
        // Each step is 0.5% of the canvas size, e.g. 4 steps give 0.02.
        return new float[] {top * INSET_STEP, right * INSET_STEP, bottom * INSET_STEP, left * INSET_STEP};
    }

    /** Default pref_key_transparency value (1 to 5) of a theme. */
    public static int defaultTransparency(String theme) {
        return "modern".equals(theme) ? 2 : "split".equals(theme) ? 1 : 3;
    }

    /** Default pref_key_info_bar_position value ("bottom" or "top") of a theme. */
    public static String infoBarPosition(String theme) {
        return "split".equals(theme) ? "top" : "bottom";
    }

    /**
     * Icon of the theme by id: a placeholder of one solid shape (circle, square, triangle or
     * diamond by id) in a colour of its own.
     */
    public static Bitmap getIcon(int id) {
        // Icons are cached per id, so each is drawn once until ResourceCache.clear().
        Bitmap icon = ResourceCache.get(id);
        if (icon != null)
            return icon;
        int size = 48;
        icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Hue steps 67 degrees per id, e.g. id 6 gives 402 % 360 = 42.
        paint.setColor(Color.HSVToColor(new float[] {(id * 67) % 360, 0.75f, 0.95f}));
        Canvas canvas = new Canvas(icon);
        Path path = new Path();
        // Circle and square are drawn directly and leave the path empty, so the drawPath call
        // below draws nothing for them.
        switch (id % 4) {
            case 0:
                canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);
                break;
            case 1:
                canvas.drawRect(size * 0.1f, size * 0.1f, size * 0.9f, size * 0.9f, paint);
                break;
            case 2:
                path.moveTo(size / 2f, size * 0.06f);
                path.lineTo(size * 0.94f, size * 0.9f);
                path.lineTo(size * 0.06f, size * 0.9f);
                break;
            default:
                path.moveTo(size / 2f, size * 0.04f);
                path.lineTo(size * 0.96f, size / 2f);
                path.lineTo(size / 2f, size * 0.96f);
                path.lineTo(size * 0.04f, size / 2f);
                break;
        }
        // The triangle and diamond paths are left open; the fill of the default paint style still
        // closes them.
        canvas.drawPath(path, paint);
        ResourceCache.put(id, icon);
        return icon;
    }
}
