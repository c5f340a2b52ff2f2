/*
 * Builds the option lists shown in the player's on-screen menu and draws the menu over a dimmed
 * background. Each of the three show methods records what the menu is about in the channel,
 * programme and search query fields, adds a non-selectable title entry, then fills a list of
 * entries according to its flags and passes it to setItems. Each also returns the number of
 * entries it planned. After a selection, callers read the stored context through the getters and
 * the chosen entry's action code through getSelectedItemId. draw fades in a black backdrop, timed
 * from the moment the last show call finished.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.archive.ArchiveUtils;
import com.belrivio.pp.epg.EpgEntry;
import com.belrivio.pp.epg.EpgManager;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.OsdDialog;
import com.belrivio.pp.menu.items.CheckItem;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.menu.items.OptionItem;
import com.belrivio.pp.channels.Channel;
import com.belrivio.pp.channels.ChannelFilter;
import com.belrivio.pp.player.MediaCache;
import com.belrivio.pp.player.PlaybackController;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps the context of the last opened menu so a caller can tell which channel, programme or query
 * a selected action applies to. isSameChannel and isSameProgramme compare against that context.
 */
public class PlayerMenu extends OsdDialog {


    /**
     * Passed to every setIcon call, but only when ThemeManager.isSplit() is true; otherwise icons
     * get null.
     */
    private static final float[] SHADOW_OFFSETS = {0.002f, 0.004f, 0.002f, 0.004f};


    /**
     * Holds the time the menu was last filled and starts the backdrop fade. A positive value means
     * the fade is still running. draw resets it to 0 once the fade completes, and 0 then means
     * full opacity.
     */
    private long      lastShownTime  = 0;
    private Channel   channel        = null;
    private EpgEntry  programme      = null;
    /**
     * Holds the key used for the decoder cache lookup. showQueryMenu stores proxy plus query,
     * showListMenu stores the raw query, and showChannelMenu clears it.
     */
    private String    searchQuery    = null;

    public PlayerMenu(PlayerOverlayView playerOverlayView, float x, float y, float width, float height) {
        super(playerOverlayView, x, y, width, height);
    }

    /**
     * Builds the decoder picker used by all three menus. The caller sets the action code on the
     * returned item, which is 19 for a channel and 20 for a query.
     */
    private OptionItem createDecoderItem(String query) {
        OptionItem il = new OptionItem();
        il.title = MainActivity.appContext.getString(R.string.pref_playback_title_decoder);
        il.textColor = ThemeManager.windowItem;
        il.setIcon(ThemeManager.getIcon(2016), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        il.values = new String[] {
                MainActivity.appContext.getString(R.string.text_default),
                MainActivity.appContext.getString(R.string.array_decoder_auto),
                MainActivity.appContext.getString(R.string.array_decoder_native),
                MainActivity.appContext.getString(R.string.array_decoder_hw),
                MainActivity.appContext.getString(R.string.array_decoder_sw),
                MainActivity.appContext.getString(R.string.array_decoder_hw_plus)
        };
        il.valueColor = ThemeManager.windowItem;

        // With no query or no cache entry, value stays null, so none of the comparisons below
        // match and index 0 is chosen.
        String value = null;
        if (query != null) {
            MediaCache.CacheEntry cached = MediaCache.get(query);
            if (cached != null)
                value = cached.decoder;
        }

        // Maps the cached decoder value string to its index in values; the two arrays share the
        // same order. For example, a cached value equal to the hw value string gives selected = 3,
        // which shows the hw label. Any unknown string falls back to index 0.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(value))
            il.selected = 1;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_native).equals(value))
            il.selected = 2;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(value))
            il.selected = 3;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(value))
            il.selected = 4;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(value))
            il.selected = 5;
        else
            il.selected = 0;

        return il;
    }

    /**
     * Builds the context menu for a channel or group, or for the list itself when channel is null.
     * The window and action codes decide which entries appear. The returned count matches the
     * entries added to the list and does not include the title entry.
     */
    public int showChannelMenu(Channel channel, boolean listVisible, boolean favoritesOnly, boolean groupView, int window, int action, boolean epgShown, boolean multiplePlaylists, EpgEntry epgEntry, boolean hasProxy) {
        this.channel = channel;
        this.programme = epgEntry;
        searchQuery = null;

        MenuItem item = new MenuItem();
        item.textColor    = ThemeManager.windowTitle;
        item.alignment    = 1;
        item.background   = ThemeManager.windowTitleBg;
        item.title        = channel == null || TextUtils.isEmpty(channel.name) ? MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title) : channel.name;
        item.selectable   = false;
        item.setMarquee(true, 2000, 2000);
        addItem(item);

        // expected number of items; used as list capacity and returned to the caller
        boolean notification = false;
        // The base of 2 covers the two entries that are always added: the main menu entry and the
        // sorting check item. Every conditional increment below pairs with one conditional add
        // further down, so adding or removing an entry means changing both places.
        int num = 2;

        if (window == 1 || window == 2) {
            if (hasProxy && (action == 6 || action == 5))
                num++;

            if (action != 6)
                num++;

            // A notification entry is offered only in EPG mode with the EPG shown and only for a
            // programme that has not started yet.
            if (action == 1 && epgShown && programme != null && programme.start > System.currentTimeMillis()) {
                num++;
                notification = true;
            } else if (action == 2)
                num++;

        }
        // Action 1 adds two entries, the view selector and the preview check item. These sit
        // outside the window check.
        if (action == 1) {
            num += 2;
        } else if ((action == 3 || action == 4) && (window == 1 || window == 2))
            num++;

        if (multiplePlaylists)
            num++;

        // An archive entry is offered only for a real channel outside action 6 that has at least
        // one archive day. It is always false when there is no channel.
        boolean hasArchive;
        if (channel != null) {
            hasArchive = action != 6 && ArchiveUtils.countArchiveDays(channel) != 0;
            if (hasArchive)
                num++;
            num += 1;

            if (channel.isGroup) {
                if (channel.name != null) {
                    num++;
                    if (action == 5)
                        num++;
                }
            } else {
                num += 3;
                if (!groupView && action == 5) {
                    num++;
                }
            }
        } else
            hasArchive = false;

        if (listVisible)
            num++;

        // The title entry was already added through addItem above; this list holds only the
        // selectable entries.
        ArrayList<MenuEntry> items = new ArrayList<>(num);

        item = new MenuItem();
        item.setIcon(ThemeManager.getIcon(2001), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        item.textColor = ThemeManager.windowItem;
        item.action     = 1;
        items.add(item);

        if (window == 1 || window == 2) {
            if (hasProxy && (action == 6 || action == 5)) {
                item = new MenuItem();
                item.action     = 25;
                item.title      = MainActivity.appContext.getString(R.string.text_save);
                item.textColor = ThemeManager.windowItem;
                item.setIcon(ThemeManager.getIcon(2028), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                items.add(item);

            }

            // The logos check item is created alongside the action 3 or 4 label but added later,
            // after the EPG shift option.
            CheckItem logosItem = null;
            if (action != 6) {
                item = new MenuItem();
                StringBuilder sb = new StringBuilder();
                // Whether the EPG is currently shown picks both the wording and the action code: 3
                // for hide and 2 for show. The label then gets the word for the current action
                // appended.
                if (epgShown) {
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
                    sb.append(' ');
                    item.action = 3;
                } else {
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                    sb.append(' ');
                    item.action = 2;
                }
                if (action == 1) {
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg));
                    item.setIcon(ThemeManager.getIcon(2002), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                } else if (action == 2) {
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                    item.setIcon(ThemeManager.getIcon(2002), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                } else if (action == 3 || action == 4) {
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_logos_list));
                    item.setIcon(ThemeManager.getIcon(2003), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                    logosItem = new CheckItem();
                    logosItem.title      = MainActivity.appContext.getString(R.string.pref_general_title_logos_dir);
                    logosItem.textColor = ThemeManager.windowItem;
                    logosItem.action     = 18;
                    logosItem.setChecked(MainActivity.prefs.getBoolean("pref_key_local_logos_assign_mode", false), false);
                } else if (action == 5) {
                    sb.append(MainActivity.appContext.getString(R.string.osd_channels_window_groups).toLowerCase(Locale.getDefault()));
                    item.setIcon(ThemeManager.getIcon(2004), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                }
                item.title = sb.toString();
                item.textColor = ThemeManager.windowItem;
                items.add(item);

            }

            if (action == 2) {
                OptionItem oi = new OptionItem();
                oi.title       = MainActivity.appContext.getString(R.string.text_epg_shift).replace(":", "");
                oi.textColor   = ThemeManager.windowItem;
                oi.setIcon(ThemeManager.getIcon(2005), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                // Offers shifts from -10 to +10 as 21 labels, where index = shift + 10. Positive
                // values get an explicit "+" because Integer.toString adds none, so index 13 reads
                // "+3" and index 7 reads "-3".
                String[] strShifts = new String[21];
                for (int i = -10; i < 11; i++)
                    strShifts[i + 10] = i > 0 ? "+" + i : Integer.toString(i);
                oi.values = strShifts;
                oi.valueColor = ThemeManager.windowItem;
                // A stored shift outside -10..10 would index past the array, so it is shown as 0,
                // which is index 10.
                int shift = ChannelFilter.getEpgShift(channel);
                if (shift < -10 || shift > 10)
                    shift = 0;
                oi.selected = shift + 10;
                oi.setLabelWidth(0.7f);
                oi.action      = 21;
                items.add(oi);
            }

            if (logosItem != null)
                items.add(logosItem);

            if (notification) {
                item = new MenuItem();
                item.setIcon(ThemeManager.getIcon(2006), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                // The label switches between cancel and set depending on whether EpgManager
                // already has this programme scheduled for the channel.
                item.title = MainActivity.appContext.getString(EpgManager.isScheduled(programme, channel) ? R.string.osd_media_list_menu_window_cancel_notify_of_a_programme : R.string.osd_media_list_menu_window_set_notify_of_a_programme);
                item.textColor = ThemeManager.windowItem;
                item.action = 16;
                items.add(item);
            }
        }


        if (channel != null) {
            if (hasArchive) {
                item = new MenuItem();
                item.setIcon(ThemeManager.getIcon(2007), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_archive);
                item.textColor = ThemeManager.windowItem;
                item.action     = 24;
                items.add(item);
            }

            // The channel search entry is added for both channels and groups, while the decoder,
            // favorites and other channel-only entries depend on isGroup.
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2008), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            item.textColor = ThemeManager.windowItem;
            ArrayList<Bitmap> icons = new ArrayList<>();
            // Picks one of four icons by two flags, the RTL layout and the unlocked full version.
            // With ratio 1.0 the single icon goes into the icon list instead of the left icon
            // slot.
            icons.add(ThemeManager.getIcon(PlayerOverlayView.rtlLayout ?
                            (MainActivity.fullVersionUnlocked ? 2035 : 2037) :
                            (MainActivity.fullVersionUnlocked ? 2034 : 2036)
            ));
            item.ratio = 1.0f;
            item.setIcons(icons);
            item.action = 17;
            items.add(item);
        }

        if (channel != null && !channel.isGroup) {
            // The decoder cache is looked up by the URL that PlaybackController resolves for the
            // channel. Groups get no decoder entry.
            OptionItem oi = createDecoderItem(PlaybackController.resolveUrl(channel));
            oi.action = 19;
            items.add(oi);
        }

        if (action == 1) {
            OptionItem oi = new OptionItem();
            oi.title       = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
            oi.textColor   = ThemeManager.windowItem;
            oi.setIcon(ThemeManager.getIcon(2009), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            oi.values      = new String[]{
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_details),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
            };
            oi.valueColor = ThemeManager.windowItem;
            // The index follows the current window: window 3 selects the third view and window 2
            // the second. Any other window leaves the OptionItem's default selection.
            if (window == 3)
                oi.selected = 2;
            if (window == 2)
                oi.selected = 1;
            oi.action   = 13;
            items.add(oi);
        }

        if (action == 1) {
            // When the full version is locked, the preview item is shown in the disabled color and
            // stays unchecked whatever the stored preference says.
            boolean unlocked = MainActivity.fullVersionUnlocked;
            CheckItem ci = new CheckItem();
            ci.title         = MainActivity.appContext.getString(R.string.text_preview);
            ci.textColor     = unlocked ? ThemeManager.windowItem : ThemeManager.windowItemDisabled;
            ci.action        = 27;
            ci.setChecked(unlocked && MainActivity.prefs.getBoolean("pref_key_preview", false), false);
            items.add(ci);
        }

        // This one item is always added, which is why num starts at 2. In action 6 it toggles sort
        // by name with action 26; otherwise it toggles adaptive sorting with action 15.
        CheckItem ci = new CheckItem();
        if (action != 6) {
            ci.title         = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
            ci.textColor     = ThemeManager.windowItem;
            ci.action        = 15;
            ci.setChecked(MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false), false);
        } else {
            ci.title         = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_sort_by_name);
            ci.textColor     = ThemeManager.windowItem;
            ci.action        = 26;
            ci.setChecked(MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false), false);
        }
        items.add(ci);


        if (channel != null) {
            if (!channel.isGroup) {
                item = new MenuItem();
                item.setIcon(ThemeManager.getIcon(2010), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                // The label reflects the current state: a channel already marked favorite is
                // offered removal.
                item.title      = MainActivity.appContext.getString(channel.favorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
                item.textColor = ThemeManager.windowItem;
                item.action     = 4;
                items.add(item);
            }


            // Unnamed groups get no lock entry. The label then picks group or channel wording, and
            // unlock or lock from the locked flag.
            if (!channel.isGroup || channel.name != null) {
                item = new MenuItem();
                item.setIcon(ThemeManager.getIcon(2011), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                item.title = channel.isGroup ?
                        (channel.locked ? MainActivity.appContext.getString(R.string.osd_media_list_menu_window_unlock_group) : MainActivity.appContext.getString(R.string.osd_media_list_menu_window_lock_group)) :
                        (channel.locked ? MainActivity.appContext.getString(R.string.osd_media_list_menu_window_unlock_channel) : MainActivity.appContext.getString(R.string.osd_media_list_menu_window_lock_channel));
                item.textColor = ThemeManager.windowItem;
                item.action     = 5;
                items.add(item);
            }


            // Shown only in action 5, for a plain channel outside group view or for a named group.
            // The label offers the opposite of what ChannelFilter.isGroupVisible reports.
            if ((!channel.isGroup && !groupView || channel.isGroup && channel.name != null) && action == 5) {
                item = new MenuItem();
                item.setIcon(ThemeManager.getIcon(2033), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
                StringBuilder sb = new StringBuilder();
                if (!ChannelFilter.isGroupVisible(channel))
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                else
                    sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
                sb.append(' ').append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_group));
                item.title = sb.toString();
                item.textColor = ThemeManager.windowItem;
                item.action = 6;
                items.add(item);
            }
        }

        if (listVisible) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2012), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            // Offers to show all entries while the list is in favorites-only mode, and to show
            // favorites otherwise.
            StringBuilder sb = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            item.title = sb.append(favoritesOnly ? MainActivity.appContext.getString(R.string.text_all) : MainActivity.appContext.getString(R.string.text_favorites)).toString();
            item.textColor = ThemeManager.windowItem;
            item.action = 11;
            items.add(item);
        }

        if (multiplePlaylists) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2013), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            item.textColor = ThemeManager.windowItem;
            item.action     = 7;
            items.add(item);
        }

        setItems(items);
        // Stamping the time here restarts the backdrop fade in draw every time the menu is
        // refilled.
        lastShownTime = System.currentTimeMillis();

        return num;
    }

    /**
     * Builds a two-entry menu for a raw query: the main menu entry and a decoder picker. If proxy
     * or query is empty it returns 0 and leaves the items and stored context untouched.
     */
    public int showQueryMenu(String proxy, String query) {
        if (TextUtils.isEmpty(proxy) || TextUtils.isEmpty(query))
            return 0;

        channel = null;
        programme = null;
        // The decoder cache is keyed by the proxy-prefixed string, and getSearchQuery later
        // returns that same combined value.
        searchQuery = proxy + query;

        MenuItem item = new MenuItem();
        item.textColor    = ThemeManager.windowTitle;
        item.alignment    = 1;
        item.background   = ThemeManager.windowTitleBg;
        item.title        = query;
        item.selectable   = false;
        item.setMarquee(true, 2000, 2000);
        addItem(item);

        final ArrayList<MenuEntry> items = new ArrayList<>(2);

        item = new MenuItem();
        item.setIcon(ThemeManager.getIcon(2001), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        item.textColor = ThemeManager.windowItem;
        item.action     = 1;
        items.add(item);

        OptionItem oi = createDecoderItem(searchQuery);
        oi.action = 20;
        items.add(oi);

        setItems(items);

        lastShownTime = System.currentTimeMillis();
        return 2;
    }

    /**
     * Builds the context menu for a list view. The title and query decide whether the favorites
     * and decoder entries appear, and the returned num matches the entries added below.
     */
    public int showListMenu(String title, String query, boolean isFavorite, boolean showFavoritesToggle, boolean favoritesOnly, int action, boolean infoShown, boolean canSearch, boolean canSetProxy) {
        channel = null;
        programme = null;
        searchQuery = query;

        MenuItem item = new MenuItem();
        item.textColor    = ThemeManager.windowTitle;
        item.alignment    = 1;
        item.background   = ThemeManager.windowTitleBg;
        item.title        = title == null ? MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title) : title;
        item.selectable   = false;
        item.setMarquee(true, 2000, 2000);
        addItem(item);

        // The three entries always present are main menu, the info toggle and the view selector;
        // search adds a fourth. Each later increment matches one conditional add.
        int num = canSearch ? 4 : 3;
        if (!TextUtils.isEmpty(query))
            num++;
        if (title != null)
            num++;
        if (showFavoritesToggle)
            num++;
        if (canSetProxy)
            num++;

        final ArrayList<MenuEntry> items = new ArrayList<>(num);

        item = new MenuItem();
        item.setIcon(ThemeManager.getIcon(2001), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        item.title      = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        item.textColor = ThemeManager.windowItem;
        item.action     = 1;
        items.add(item);

        item = new MenuItem();
        StringBuilder sb = new StringBuilder();
        // Whether extra info is currently shown picks the wording and the action code: 9 for hide
        // and 8 for show.
        if (infoShown) {
            sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
            sb.append(' ');
            item.action = 9;
        } else {
            sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
            sb.append(' ');
            item.action = 8;
        }
        sb.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_additional_info));
        item.setIcon(ThemeManager.getIcon(2318), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        item.title = sb.toString();
        item.textColor = ThemeManager.windowItem;
        items.add(item);

        if (canSearch) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2008), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            item.title      = MainActivity.appContext.getString(R.string.text_search);
            item.textColor = ThemeManager.windowItem;
            item.action     = 22;
            items.add(item);
        }

        if (!TextUtils.isEmpty(query)) {
            // Unlike the query menu, the decoder lookup here uses the query as passed, with no
            // proxy prefix.
            OptionItem oi = createDecoderItem(query);
            oi.action = 20;
            items.add(oi);
        }

        OptionItem oi = new OptionItem();
        oi.title       = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
        oi.textColor   = ThemeManager.windowItem;
        oi.setIcon(ThemeManager.getIcon(2009), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
        oi.values      = new String[]{
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)
        };
        oi.valueColor = ThemeManager.windowItem;
        // This view selector has only two values, so action 2 selects the second one and any other
        // action leaves the default selection.
        if (action == 2)
            oi.selected = 1;
        oi.action   = 14;
        items.add(oi);


        // A favorites entry is offered only when a title is given; isFavorite decides between add
        // and remove wording, under action 10.
        if (title != null) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2010), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            item.title      = MainActivity.appContext.getString(isFavorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
            item.textColor = ThemeManager.windowItem;
            item.action     = 10;
            items.add(item);
        }


        if (showFavoritesToggle) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2012), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            sb = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');
            item.title = sb.append(favoritesOnly ? MainActivity.appContext.getString(R.string.text_all) : MainActivity.appContext.getString(R.string.text_favorites)).toString();
            item.textColor = ThemeManager.windowItem;
            item.action = 12;
            items.add(item);
        }

        if (canSetProxy) {
            item = new MenuItem();
            item.setIcon(ThemeManager.getIcon(2015), ThemeManager.isSplit() ? SHADOW_OFFSETS : null);
            item.title      = MainActivity.appContext.getString(R.string.text_set_proxy);
            item.textColor = ThemeManager.windowItem;
            item.action     = 23;
            items.add(item);
        }

        setItems(items);
        lastShownTime = System.currentTimeMillis();

        return num;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isSameProgramme(EpgEntry programme) {
        // Two programmes count as the same only when both are present, both have a channel id, the
        // ids are equal and the start times are identical. A menu opened without a programme never
        // matches.
        return programme != null && this.programme != null && programme.channelId != null && this.programme.channelId != null &&
                  programme.start == this.programme.start && programme.channelId.equals(this.programme.channelId);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isSameChannel(Channel channel) {
        // Equality is delegated to Channel.matches. The result is false whenever either side is
        // null, including after the query or list menus cleared the stored channel.
        return channel != null && this.channel != null && channel.matches(this.channel);
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The backdrop is painted only while the menu is open. The base class draw runs in every
        // case.
        if (isOpen() && lastShownTime >= 0) {
            // dim the background, fading in over 400 ms after the menu was shown
            float alpha = 1.0f;
            if (lastShownTime > 0) {
                // Alpha is the elapsed time over 400 ms: 200 ms after showing it is 0.5, giving a
                // backdrop alpha of round(0.5 × 0.75 × 255) = 96. A negative elapsed time, such as
                // after a clock change, is clamped to 0.
                alpha = (System.currentTimeMillis() - lastShownTime) / 400.0f;
                if (alpha < 0.0f)
                    alpha = 0.0f;
                else if (alpha > 1.0f) {
                    alpha = 1.0f;
                    // Clearing the timestamp once the fade is complete makes later frames skip the
                    // time math and keep the full 0.75 opacity, which is about 191 of 255.
                    lastShownTime = 0;
                }
            }
            canvas.drawColor(Color.argb(Math.round(alpha * 0.75f * 255.0f), 0, 0, 0));
        }
        return super.draw(canvas);
    }

    public Channel getChannel() {
        return channel;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public int getSelectedItemId() {
        MenuEntry mi = getSelectedItem();
        // No selection returns 1, the same code as the main menu entry. A selected entry that is
        // not a MenuItem returns -1.
        return mi == null ? 1 : mi instanceof MenuItem ? ((MenuItem) mi).action : -1;
    }
}
