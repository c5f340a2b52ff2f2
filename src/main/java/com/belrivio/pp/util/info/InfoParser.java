package com.belrivio.pp.util.info;

/**
 * Turns a server's info reply into display text.
 */
public interface InfoParser {
	/**
	 * Gets the whole reply as one string.
	 */
	String parseInfo(String input);
}
