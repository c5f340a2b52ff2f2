package com.belrivio.pp.series;

/**
 * A browsable list (e.g. series, seasons, episodes) shown by the list menu. Rows are given by
 * parallel arrays of names, ids, kinds, covers and plots.
 */
public interface ListItem {
	boolean isSelectable();

	boolean isLive();

	boolean isBrowsable();

	boolean isRefreshable();

	boolean applyFilter(String filter);

	void setPath(String path);

	boolean setExtras(String[] extras);

	String[] getExtraInfo(int index);

	/**
	 * index is a row of the parallel arrays.
	 */
	boolean selectItem(int index);

	boolean goBack();

	boolean fetchData();

	/**
	 * The ids, names, kinds, covers and plots are indexed alike: row i is element i of each.
	 */
	String[] getIds();

	String getPlot(int index);

	int[] getKinds();

	String[] getNames();

	String[] getCovers();

	Object getIcon();

	/**
	 * What the list window shows beside the names, as bits: 2 the covers, 4 the plots.
	 */
	int getViewMode();

	String getTitle();
}
