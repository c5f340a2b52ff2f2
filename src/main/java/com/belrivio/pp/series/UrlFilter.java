package com.belrivio.pp.series;

/**
 * Rewrites a stream URL before it is played.
 */
public interface UrlFilter {
	/**
	 * Returns the URL to play in place of url.
	 */
	String apply(String url);
}
