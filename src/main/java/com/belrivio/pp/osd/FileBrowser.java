/*
 * Shows one directory as an on-screen menu: a ".." row, then subfolders, then files whose
 * extension is in the media list, with item types 2, 1 and 3 for those rows. navigateTo starts a
 * fresh listing with an empty history, while opening a folder or ".." adds a history entry, and
 * goBack/goForward only move the history index. listDirectory does all listing work and updates
 * currentDir last, then refreshProgressIcons marks each file row with its saved playback progress
 * from MediaCache.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.menu.OsdMenu;
import com.belrivio.pp.menu.MenuEntry;
import com.belrivio.pp.menu.MenuListener;
import com.belrivio.pp.menu.items.HeaderItem;
import com.belrivio.pp.menu.items.MenuItem;
import com.belrivio.pp.player.MediaCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class FileBrowser extends OsdMenu {
	/**
	 * Matched against the lowercased text after the last dot, so "CLIP.MKV" qualifies; the list
	 * includes audio formats too.
	 */
	private static final String[] VIDEO_EXTENSIONS = new String[]{
		"3gp", "avi", "dat", "flac", "flv", "m2ts", "m4v", "mkv", "mov", "mp3", "mp4", "mpeg", "mpg", "mts", "qt", "rm", "ts", "wmv"
	};

	private String currentPath = null;
	private ArrayList<MenuEntry> entries = new ArrayList<MenuEntry>();
	private Bitmap parentIcon = null;
	private Bitmap folderIcon = null;
	private Bitmap videoIcon = null;
	private Bitmap watchedIcon = null;
	private HashSet<String> extensionSet = new HashSet<String>();
	private File currentDir = null;
	private ArrayList<String> history = new ArrayList<String>();
	/**
	 * Position in history of the directory being shown; -1 while history is empty.
	 */
	private int historyIndex = -1;

	public FileBrowser(final PlayerOverlayView overlay) {
		super(overlay, 0f, 0f, 0f, 0f, ThemeManager.useAccentBackground() ? ThemeManager.windowAccentBg : ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
		parentIcon = ThemeManager.getIcon(0x7e1);
		folderIcon = ThemeManager.getIcon(0x3f1);
		videoIcon = ThemeManager.getIcon(0x7e2);
		watchedIcon = ThemeManager.getIcon(0x7e3);

		HeaderItem header = new HeaderItem(false);
		header.title = MainActivity.appContext.getString(R.string.osd_files_window_files);
		header.textColor = ThemeManager.windowTitle;
		header.background = ThemeManager.windowTitleBg;
		header.alignment = 1;
		setHeader(header);

		Collections.addAll(extensionSet, VIDEO_EXTENSIONS);

		setListener(new MenuListener() {
			@Override
			public void onItemSelected(MenuEntry entry, int index) {
				// do nothing
			}

			@Override
			public void onDismiss() {
				// Closing the browser stops playback before hiding the menu.
				MainActivity.instance.player.stop();
				MainActivity.instance.player.stopPlayback(true);
				overlay.showMenu(false);
			}
		});
	}

	/**
	 * Rebuilds the menu for path. It returns silently for null or an uncanonicalizable path, and
	 * falls back to navigateTo("/") when the path is not a directory. scrollSelectionIntoView
	 * selects the folder row named like the previous directory, which is how moving up keeps the
	 * child highlighted.
	 */
	private void listDirectory(String path, boolean scrollSelectionIntoView, boolean addHistoryItem) {
		if (path == null)
			return;

		// make sure path is abs, then resolve symbolic links to get real path
		File file = new File(path);
		File canonicalFile;
		try {
			canonicalFile = new File(file.getCanonicalPath());
		} catch (IOException e) {
			return;
		}

		if (!canonicalFile.isDirectory()) {
			navigateTo("/");
			return;
		}

		// listFiles yields null for an unreadable directory, leaving only the ".." row.
		File[] files = canonicalFile.listFiles();
		if (addHistoryItem) {
			// A new folder drops the entries ahead of the current one, as a browser does.
			history.subList(historyIndex + 1, history.size()).clear();
			historyIndex++;
			history.add(historyIndex, canonicalFile.getAbsolutePath());
		}
		int selectedIndex = 0;

		// File ordering compares pathnames, so rows are alphabetical within each group.
		if (files != null)
			Arrays.sort(files);

		entries.clear();
		entries.ensureCapacity(files == null ? 1 : files.length + 1);

		MenuItem item = new MenuItem();
		item.title = "..";
		item.textColor = ThemeManager.windowItem;
		item.alignment = PlayerOverlayView.rtlLayout ? 2 : 0;
		item.type = 2;
		item.icon = parentIcon;
		entries.add(item);

		if (files != null) {
			int index = 0;
			for (File f : files) {
				if (f.isDirectory()) {
					// Starts counting at 1 because ".." occupies row 0, so index equals the
					// folder's row position.
					index++;
					item = new MenuItem();
					item.title = f.getName();
					// currentDir is non-null here because the flag is only set from the ".."
					// branch of openSelected, which checks currentDir first.
					if (scrollSelectionIntoView && currentDir.getName().equals(item.title))
						selectedIndex = index;

					item.type = 1;
					item.icon = folderIcon;
					item.textColor = ThemeManager.windowItem;
					item.alignment = PlayerOverlayView.rtlLayout ? 2 : 0;
					entries.add(item);
				}
			}

			for (File f : files) {
				if (!f.isDirectory()) {
					String nameLower = f.getName().toLowerCase();
					int lastDotIndex = nameLower.lastIndexOf('.');
					// A dot is required and must not be the last character: "movie." is skipped,
					// "a.mp4" becomes "mp4".
					if (lastDotIndex >= 0 && lastDotIndex < nameLower.length() - 1 && extensionSet.contains(nameLower.substring(lastDotIndex + 1))) {
						item = new MenuItem();
						item.title = f.getName();
						item.type = 3;
						item.icon = videoIcon;
						item.textColor = ThemeManager.windowItem;
						item.alignment = PlayerOverlayView.rtlLayout ? 2 : 0;
						entries.add(item);
					}
				}
			}
		}

		setItems(entries);
		setSelection(selectedIndex);
		// Assigned only after both loops so the comparison in the folder loop sees the old directory.
		currentDir = canonicalFile;
		currentPath = currentDir.getPath();
		// Must follow the currentDir update because the progress lookup builds paths from
		// getCurrentPath.
		refreshProgressIcons();
	}

	public void navigateTo(String path) {
		if (path == null) {
			setItems(null);
		} else {
			// Repeating the current path does nothing; an empty string lists the root. currentPath
			// is later replaced with the canonical path.
			if (currentPath == null || !currentPath.equals(path)) {
				history.clear();
				historyIndex = -1;
				currentPath = path;
				listDirectory(path.length() == 0 ? "/" : path, false, true);
			}
		}
	}

	@Override
	public boolean handleHit(float x, float y, float w, float h) {
		// if parent layout is horizontally inverted, reverse horizontal hit coordinates
		if (PlayerOverlayView.rtlLayout) {
			// Mirrors the hit box horizontally: x 0.1 with w 0.3 becomes 0.6.
			return super.handleHit(1 - w - x, y, w, h);
		} else {
			return super.handleHit(x, y, w, h);
		}
	}

	// overridden to append autohide functionality
	@Override
	public int[] draw(Canvas canvas) {
		int[] result = super.draw(canvas);
		if (result != null) {
			// Any draw result naming an enabled item restarts the auto-hide timer.
			if (result[0] >= 0 && isItemEnabled(result[0])) {
				autoHide.reset(0);
			}
			// Shows when result[1] is in (100, 200], or at most 200 with result[4] equal to 1;
			// hides when result[1] exceeds 200 or result[4] is 2; otherwise leaves it unchanged.
			if (result[1] <= 200 && result[4] != 2) {
				if (result[1] > 100 || result[4] == 1)
					autoHide.show(0, false);
			} else {
				autoHide.hide(0, false);
			}
		}
		return result;
	}

	public boolean selectFileByPath(String filePath) {
		if (filePath == null)
			return false;

		int dirIndex = filePath.lastIndexOf(File.separator);
		// A separator at position 0, as in "/a.mp4", fails this check, so such paths return false
		// without navigating.
		if (dirIndex > 0) {
			// call navigateTo() first, and then find the last path component in the menu
			// return true if the file was found in the new menu, otherwise return false
			navigateTo(filePath.substring(0, dirIndex));
			// A trailing separator leaves no file name, so the method returns false after
			// navigating.
			String fileName = dirIndex + 1 < filePath.length() ? filePath.substring(dirIndex + 1) : null;
			if (fileName != null && items != null) {
				int index = 0;
				for (MenuEntry e : items) {
					if (e instanceof MenuItem) {
						MenuItem item = (MenuItem)e;
						if (item.type == 3 && fileName.equals(item.title)) {
							setSelection(index);
							return true;
						}
						index++;
					}
				}
			}
		}
		return false;
	}

	public void selectTab(int n) {
		if (header != null && header instanceof HeaderItem) {
			((HeaderItem)header).selectTab(n);
		}
	}

	public MenuEntry openSelected(boolean isActionConfirmed) {
		// returns the new selection if it's a file
		// otherwise returns null (e.g. if selection is invalid, or is another directory)
		MenuEntry sel = getSelectedItem();
		if (sel == null) {
			return null;
		}

		// The cast relies on every selectable entry being a MenuItem.
		MenuItem menuItem = (MenuItem)sel;
		if (menuItem.type == 1) {
			if (isActionConfirmed) {
				// With no currentDir the title alone is used, which canonicalization resolves
				// against the working directory.
				listDirectory((currentDir == null ? "" : currentDir.getPath() + File.separator) + menuItem.title, false, true);
			}
			return null;
		}

		if (menuItem.type == 2) {
			if (isActionConfirmed) {
				if (currentDir == null) {
					return null;
				}
				// At the root getParent returns null, so listDirectory returns at once and ".."
				// does nothing.
				listDirectory(currentDir.getParent(), true, true);
			}
			return null;
		}

		if (currentDir == null) {
			return null;
		}
		// Only a file row reaches here; the caller receives it to act on.
		return sel;
	}

	public String getCurrentPath() {
		if (currentDir == null) {
			return null;
		}
		// Ends with a separator so file names can be appended directly.
		return currentDir.getPath() + File.separator;
	}

	public void goBack() {
		// if a previous history entry exists, set currentDir to that path
		int historySize = history.size();
		// Index 0 is the oldest entry, so there is nothing earlier to show.
		if (historySize == 0 || historyIndex <= 0) {
			return;
		}
		historyIndex--;
		listDirectory(history.get(historyIndex), false, false);
	}

	public void goForward() {
		// if a subsequent history entry exists, set currentDir to that path
		int historySize = history.size();
		// Already at the newest entry.
		if (historySize == 0 || historyIndex >= historySize - 1) {
			return;
		}
		historyIndex++;
		listDirectory(history.get(historyIndex), false, false);
	}

	public void refreshProgressIcons() {
		String path = getCurrentPath();
		if (items == null || path == null) {
			return;
		}

		for (MenuEntry e : items) {
			MenuItem item = (MenuItem)e;
			if (item.type == 3) {
				boolean isWatched = false;
				// Example: 0.5 shows a progress bar with the video icon; 0.96 also switches to the
				// watched icon; zero or no record stores -1.
				float progress = MediaCache.getProgress(path + item.title);
				if (progress > 0) {
					item.progress = progress;
					isWatched = (progress > 0.95);
				} else {
					item.progress = -1f;
				}
				item.setIcon(isWatched ? watchedIcon : videoIcon);
			}
		}
	}
}
