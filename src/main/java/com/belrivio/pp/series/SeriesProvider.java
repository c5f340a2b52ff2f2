/*
 * Browses a player_api.php server in three levels, kept in state: 1 lists series, 2 lists the
 * seasons of seriesId, and 3 lists the episodes of the chosen season. fetchData downloads the
 * reply for the current level into json, then loadForState clears five index-aligned lists (names,
 * ids, kinds, covers, plots) and rebuilds them through loadSeries, loadSeasons or loadEpisodes.
 * storeEntries sorts the entries and fills the lists. selectItem moves down a level and goBack
 * moves up, restoring the previous level when a download fails. Entering or leaving level 3
 * re-parses the cached json without a new download.
 */
package com.belrivio.pp.series;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.model.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesProvider implements ListItem {
	private static final String logTag = SeriesProvider.class.getSimpleName();
	/**
	 * 1 = series list, 2 = seasons of seriesId, 3 = episodes of season.
	 */
	private int state = 1;
	private ChannelItem account;
	private String title;
	private String seriesId = null;
	private String season = null;
	private String defaultCover = null;
	private String plotInfo = null;
	private ArrayList<String> filters = null;

	/**
	 * Last successful server reply; it is re-parsed for each level without downloading again when
	 * moving between seasons and episodes.
	 */
	private String json = "";
	
	/**
	 * These five lists stay index-aligned with names; a getter returns null when its list's size
	 * differs from names.
	 */
	private ArrayList<String> names = null;
	private ArrayList<String> ids = null;
	private ArrayList<Integer> kinds = null;
	private ArrayList<String> plots = null;
	private ArrayList<String> covers = null;
	
	/**
	 * Sorting compares number only, so entries with equal numbers keep their insertion order under
	 * the stable Collections.sort.
	 */
	private class Entry implements Comparable {
		public int number = 0;
		public String name = null;
		public String seriesId = null;
		// 1 = playable episode, 2 = browsable series or season
		public int kind = 0;
		public String plot = null;
		public String cover = null;

		public int compareNumber(Entry another) {
			if (number == another.number) {
				return 0;
			} else if (number < another.number) {
				return -1;
			} else {
				return 1;
			}
		}

		@Override
		public int compareTo(Object o) {
			return compareNumber((Entry)o);
		}
		
	}
	
	/**
	 * An account whose format is not 2 is dropped, so fetchData then always returns false for this
	 * provider.
	 */
	public SeriesProvider(ChannelItem account, String title) {
		this.account = account;
		if (this.account != null && this.account.format != 2) {
			this.account = null;
		}
		this.title = title;
	}
	
	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public boolean isBrowsable() {
		return true;
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	/**
	 * Two null accounts count as the same; otherwise only the ids are compared.
	 */
	public boolean isSameAccount(ChannelItem account) {
		if (this.account == null) {
			return account == null;
		}
		
		return account != null && this.account.id == account.id;
	}

	/**
	 * Any filter resets browsing to the series level before refetching.
	 */
	@Override
	public boolean applyFilter(String filter) {
		filters = null;
		state = 1;
		season = null;
		seriesId = null;
		defaultCover = null;
		plotInfo = null;
		
		if (!TextUtils.isEmpty(filter)) {

			// Splits on spaces and lowercases each token; for example "The Office" becomes ["the",
			// "office"]. An empty filter leaves filters null, so no names are dropped.
			StringTokenizer st = new StringTokenizer(filter, " ");
			while (st.hasMoreTokens()) {
				if (filters == null) {
					filters = new ArrayList();
				}
				filters.add(st.nextToken().toLowerCase());
			}
		}
		
		return fetchData();
	}

	@Override
	public void setPath(String path) {}

	@Override
	public boolean setExtras(String[] extras) {
		return false;
	}

	@Override
	public String[] getExtraInfo(int index) {
		return null;
	}

	@Override
	public boolean selectItem(int index) {
		if (names != null && index >= 0 && names.size() > index && kinds != null) {
			// Episodes (kind 1) cannot be browsed into, so selecting one is left to the caller.
			if (kinds.get(index) == 1) {
				return false;
			}
			switch (state) {
				case 1: //series
					try {
						seriesId = ids.get(index);
					} catch (Exception e) {
						seriesId = null;
						break;
					}
					try {
						// The series cover is remembered so seasons without their own cover can
						// fall back to it.
						defaultCover = covers.get(index);
					} catch (Exception e) {}
					plotInfo = null;
					state = 2;
					// On a failed download, json and the lists still hold the series level, so
					// only the fields are rolled back.
					if (fetchData()) {
						return true;
					}
					state = 1;
					seriesId = null;
					defaultCover = null;
					break;
				case 2: // seasons
					if (seriesId == null) {
						return false;
					}
					try {
						// At this level, ids hold season numbers as strings, which loadEpisodes
						// matches against the keys of "episodes".
						season = ids.get(index);
					} catch (Exception e) {
						return false;
					}
					String cover = null;
					try {
						cover = covers.get(index);
						// The season's plot text is later copied to every one of its episodes.
						plotInfo = plots.get(index);
					} catch (Exception e) {}
					if (cover != null) {
						defaultCover = cover;
					}
					state = 3;
					// The season reply is already in json, so episodes are parsed without a new
					// download.
					loadForState();
					return true;
				case 3: // episodes
					return false;
			}
			
		}
		return false;
	}

	@Override
	public boolean goBack() {
		// Season and plotInfo are cleared first, since every level goBack can land on is at or
		// above the season list.
		season = null;
		plotInfo = null;

		switch(state) {
			// At the top level, going back drops the filter and reloads the full series list.
			case 1:
				seriesId = null;
				defaultCover = null;
				filters = null;
				return fetchData();
			case 2:
				state = 1;
				String previousSeriesId = seriesId;
				// Saved so that a failed download leaves the provider at the season level,
				// matching the unchanged json and lists.
				String previousCover = defaultCover;
				seriesId = null;
				defaultCover = null;
				if (fetchData()) {
					return true;
				}
				state = 2;
				seriesId = previousSeriesId;
				defaultCover = previousCover;
				return false;
			case 3:
				// The season list comes from the same cached get_series_info reply.
				state = 2;
				loadForState();
				return true;
		}
		return false;
	}

	@Override
	public String[] getIds() {
		if (ids != null && names != null && ids.size() == names.size()) {
			return ids.toArray(new String[ids.size()]);
		}

		return null;
	}

	@Override
	public String getPlot(int index) {
		// Requires a non-negative index; a negative one passes this check.
		if (plots != null && names != null && plots.size() == names.size() && index < plots.size()) {
			return plots.get(index);
		}

		return null;
	}

	@Override
	public int[] getKinds() {
		if (kinds != null && names != null && kinds.size() == names.size()) {
			// Unboxes the list into a plain array in the same order as names.
			int[] k = new int[kinds.size()];
			for (int i = 0; i < kinds.size(); i++) {
				k[i] = kinds.get(i);
			}
			return k;
		}

		return null;
	}

	@Override
	public boolean fetchData() {
		if (account == null) {
			return false;
		}

		String url = null;

		try {
			switch (state) {
				case 1:
					// list series
					url = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series",
							account.serverUrl,
							Uri.encode(account.username),
							Uri.encode(account.password));
					break;
				case 2:
				// Levels 2 and 3 use the same get_series_info reply; username and password are
				// URL-encoded, while serverUrl and seriesId are inserted as they are.
				case 3:
					// list seasons selected series
					url = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%s",
							account.serverUrl,
							Uri.encode(account.username),
							Uri.encode(account.password),
							seriesId);

					break;
			}

			// Only a successful read replaces the cached reply.
			json = UrlReader.read(url, "UTF-8");

			loadForState();

			return true;
		} catch (Exception e) {
			// A failed read leaves json and the current lists untouched and reports false.
			Log.e(logTag, "Error reading from URL: " + account.serverUrl, e);
			return false;
		}
	}

	/**
	 * Expects a JSON array of series objects and keeps only those whose lowercased name contains
	 * every filter token.
	 */
	private void loadSeries() {
		ArrayList<Entry> items = new ArrayList();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);

				Entry entry = new Entry();
				entry.kind = 2;

				if (object.has("num") && !object.isNull("num")) {
					try {
						// A missing or non-numeric "num" leaves number at 0, which sorts such
						// series before numbered ones with positive values.
						entry.number = Integer.parseInt(object.getString("num"));
					} catch (Exception e) {
						Log.w(logTag, e.getMessage(), e);
					}
				}
				// An absent name becomes "" so the filter check below can run on it.
				entry.name = object.has("name") && !object.isNull("name") ? object.getString("name") : "";

				if (filters != null) {
					String name = entry.name.toLowerCase();
					boolean found = true;
					for (String s : filters) {
						if (!name.contains(s)) {
							found = false;
							break;
						}
					}
					if (!found) {
						continue;
					}
				}

				entry.seriesId = object.has("series_id") && !object.isNull("series_id") ? object.getString("series_id") : null;
				entry.cover = object.has("cover") && !object.isNull("cover") ? object.getString("cover") : null;

				readEpisodeInfo(entry, object);

				items.add(entry);
			}
		} catch (JSONException ex) {
			// A parse error stops the loop, but the entries read so far are still stored below.
			Log.e(logTag, ex.getMessage(), ex);
		}

		storeEntries(items);
	}
	
	/**
	 * Builds the series' detail text from genre, plot, cast, rating, director and release date,
	 * skipping null or empty values. The result is "" (or only the two RTL marks) when none are
	 * present.
	 */
	private void readEpisodeInfo(Entry entry, JSONObject info) throws JSONException {
		// right-to-left embedding around the text for RTL layouts
		entry.plot = PlayerOverlayView.rtlLayout ? "\u202B" : "";
		boolean added = false;
		
		if (info.has("genre") && !info.isNull("genre")) {
			if (!TextUtils.isEmpty(info.getString("genre"))) {
				entry.plot += "{" + MainActivity.appContext.getString(R.string.text_video_genre) + ": }" + info.getString("genre");
				added = true;
			}
		}
		
		if (info.has("plot") && !info.isNull("plot")) {
			if (!TextUtils.isEmpty(info.getString("plot"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + info.getString("plot");
				added = true;
			}
		}
		
		if (info.has("cast") && !info.isNull("cast")) {
			if (!TextUtils.isEmpty(info.getString("cast"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_cast) + ": }" + info.getString("cast");
				added = true;
			}
		}
		
		if (info.has("rating") && !info.isNull("rating")) {
			if (!TextUtils.isEmpty(info.getString("rating"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_rating) + ": }" + info.getString("rating");
				added = true;
			}
		}
		
		if (info.has("director") && !info.isNull("director")) {
			if (!TextUtils.isEmpty(info.getString("director"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_director) + ": }" + info.getString("director");
				added = true;
			}
		}
		
		if (info.has("releasedate") && !info.isNull("releasedate")) {
			if (!TextUtils.isEmpty(info.getString("releasedate"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + info.getString("releasedate");
			}
		}
		
		if (PlayerOverlayView.rtlLayout) {
			entry.plot += "\u202C";
		}
	}
	
	/**
	 * An empty item list stores nothing, so the lists stay null as loadForState left them and
	 * every getter returns null.
	 */
	private void storeEntries(ArrayList<Entry> items) {
		if (items.size() > 0) {
			// Sorting happens before copying so all five lists share the same sorted order.
			Collections.sort(items);
			
			if (names == null) {
				names = new ArrayList<String>(items.size());
			}
			if (ids == null) {
				ids = new ArrayList<String>(items.size());
			}
			if (kinds == null) {
				kinds = new ArrayList<Integer>(items.size());
			}
			if (covers == null) {
				covers = new ArrayList(items.size());
			}
			if (plots == null) {
				plots = new ArrayList(items.size());
			}
			// Each entry adds exactly one value to every list, keeping them index-aligned; a null
			// name is stored as null.
			for (int i = 0; i < items.size(); i++) {
				try {
					names.add(items.get(i).name);
				} catch (Exception e) {
					names.add("-");
				}
				try {
					ids.add(items.get(i).seriesId);
				} catch (Exception e) {
					ids.add(null);
				}
				try {
					kinds.add(items.get(i).kind);
				} catch (Exception e) {
					kinds.add(1);
				}
				try {
					covers.add(items.get(i).cover);
				} catch (Exception e) {
					covers.add(null);
				}
				try {
					plots.add(items.get(i).plot);
				} catch (Exception e) {
					plots.add(null);
				}
			}
		}
	}
	
	/**
	 * "seasons" may be an array or an object whose values are season objects; both feed
	 * parseSeason. Keys under "episodes" that match no parsed season are then added as extra
	 * seasons. For example, seasons 1 and 2 with episode keys "1", "2" and "3" adds a season named
	 * "3".
	 */
	private void loadSeasons() {
		ArrayList<Entry> items = new ArrayList();
		
		try {
			JSONObject root = new JSONObject(json);
			if (root.has("seasons")) {
				Object array = root.get("seasons");
				if (array instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray)array).length(); i++) {
						parseSeason(((JSONArray)array).getJSONObject(i), items);
					}
				} else if (array instanceof JSONObject) {
					Iterator<String> keys = ((JSONObject)array).keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject object = ((JSONObject)array).getJSONObject(key);
						parseSeason(object, items);
					}
				}
			}
			if (root.has("episodes")) {
				ArrayList<Entry> others = null;
				// A non-object "episodes" throws here; the error is caught below, and seasons
				// already parsed are kept.
				JSONObject episodes = root.getJSONObject("episodes");
				Iterator<String> keys = episodes.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!TextUtils.isEmpty(key)) {
						boolean found = false;
						for (Entry e : items) {
							// Season entries hold their number as a string in seriesId, so this
							// compares episode keys against season numbers.
							if (key.equals(e.seriesId)) {
								found = true;
								break;
							}
						}

						// seasons that only appear in the episode list
						if (!found) {
							Entry entry = new Entry();
							entry.kind = 2;

							try {
								// A non-numeric key leaves number 0 while still naming and
								// selecting the season by that key.
								entry.number = Integer.parseInt(key);
							} catch (Exception e) {
								Log.w(logTag, e.getMessage(), e);
							}

							entry.name = key;
							entry.seriesId = key;

							if (others == null) {
								others = new ArrayList();
							}
							others.add(entry);
						}
					}
				}
				if (others != null) {
					items.addAll(others);
				}
			}
		} catch (JSONException ex) {
			Log.e(logTag, ex.getMessage(), ex);
		}
		storeEntries(items);
	}

	/**
	 * Seasons without a season_number are skipped. The number becomes both sort key and the id
	 * later matched against episode keys. Cover precedence is cover_big, then cover, then the
	 * series cover.
	 */
	private void parseSeason(JSONObject season, ArrayList<Entry> items) throws JSONException {
		Entry item = new Entry();
		item.kind = 2;
		item.number = season.has("season_number") && !season.isNull("season_number") ? season.getInt("season_number") : -1;
		if (item.number == -1) {
			return;
		}

		if (season.has("name") && !season.isNull("name")) {
			// Without a name, the stored name stays null.
			item.name = season.getString("name");
		}

		item.seriesId = Integer.toString(item.number);
		item.cover = season.has("cover_big") && !season.isNull("cover_big") ? season.getString("cover_big") : null;
		if (item.cover == null) {
			item.cover = season.has("cover") && !season.isNull("cover") ? season.getString("cover") : null;
		}

		if (item.cover == null) {
			item.cover = defaultCover;
		}
		
		readSeasonInfo(item, season);

		items.add(item);
	}
	
	/**
	 * Season text holds only the overview and air date, each skipped when null or empty.
	 */
	private void readSeasonInfo(Entry entry, JSONObject info) throws JSONException {
		entry.plot = PlayerOverlayView.rtlLayout ? "\u202B" : "";
		boolean added = false;
		
		if (info.has("overview") && !info.isNull("overview")) {
			if (!TextUtils.isEmpty(info.getString("overview"))) {
				entry.plot += "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + info.getString("overview");
				added = true;
			}
		}
		
		if (info.has("air_date") && !info.isNull("air_date")) {
			if (!TextUtils.isEmpty(info.getString("air_date"))) {
				entry.plot += (added ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + info.getString("air_date");
			}
		}
		
		if (PlayerOverlayView.rtlLayout) {
			entry.plot += "\u202C";
		}
	}
	
	/**
	 * Lists the episodes under the "episodes" key equal to the selected season. Each episode id is
	 * turned into a stream URL kept in seriesId.
	 */
	private void loadEpisodes() {
		if (season == null) {
			return;
		}
		
		ArrayList<Entry> items = new ArrayList();
		
		try {
			JSONObject root = new JSONObject(json);
			if (root.has("episodes")) {
				JSONObject episodes = root.getJSONObject("episodes");
				Iterator<String> keys = episodes.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!season.equals(key)) {
						continue;
					}
					
					JSONArray array = episodes.getJSONArray(key);
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject episode = array.getJSONObject(i);
						// Reading stops at the first episode whose own "season" field is missing
						// or names another season, so later episodes in that array are not listed.
						if (!episode.has("season") || episode.isNull("season") || !season.equals(episode.getString("season"))) {
							break;
						}
						
						String id = episode.has("id") && !episode.isNull("id") ? episode.getString("id") : null;
						if (!TextUtils.isEmpty(id)) {
							// Without a container extension, mp4 is assumed.
							String ext = episode.has("container_extension") && !episode.isNull("container_extension") ? episode.getString("container_extension") : null;
							if (TextUtils.isEmpty(ext)) {
								ext = "mp4";
							}

							Entry entry = new Entry();
							entry.kind = 1;
							try {
								// Every episode gets the season number, so sorting leaves them in
								// server order.
								entry.number = Integer.parseInt(key);
							} catch (Exception e) {
								Log.w(logTag, e.getMessage(), e);
							}
							if (episode.has("title") && !episode.isNull("title")) {
								entry.name = episode.getString("title");
							}
							// For example, id 123 with extension mkv yields
							// serverUrl/series/user/pass/123.mkv, with user and password
							// URL-encoded.
							entry.seriesId = String.format(Locale.US, "%s/series/%s/%s/%s.%s",
								account.serverUrl,
								Uri.encode(account.username),
								Uri.encode(account.password),
								id,
								ext);
							// Episodes carry the season's cover and plot chosen in selectItem.
							entry.cover = defaultCover;
							entry.plot = plotInfo;

							items.add(entry);
						}
					}
					// Only one key can match the season, so the scan ends after it.
					break;
				}
				
			}
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage(), e);
		}

		storeEntries(items);
	}
	
	@Override
	public String[] getNames() {
		if (names != null) {
			return names.toArray(new String[names.size()]);
		}
		
		return null;
	}

	@Override
	public String[] getCovers() {
		if (covers != null && names != null && covers.size() == names.size()) {
			return covers.toArray(new String[covers.size()]);
		}
		
		return null;
	}

	@Override
	public Object getIcon() {
		return ThemeManager.getIcon(2025);
	}

	@Override
	public int getViewMode() {
		return 6;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * The lists are cleared first so a reply that yields no entries leaves them null instead of
	 * showing the previous level.
	 */
	private void loadForState() {
		names = null;
		ids = null;
		kinds = null;
		covers = null;
		plots = null;

		if (json != null && account != null) {
			switch (state) {
				case 1:
					loadSeries();
					break;
				case 2:
					loadSeasons();
					break;
				case 3:
					loadEpisodes();
					break;
			}
		}
	}
}
