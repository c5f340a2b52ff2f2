package com.belrivio.pp.series;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a URL as text.
 */
public class UrlReader {
	/**
	 * Throws on any failure, including an HTTP status other than 200.
	 */
	public static String read(String url, String charset) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return new String(readBytes(url), charset);
	}

	/**
	 * The body as bytes (e.g. a cover image); throws as read does.
	 */
	public static byte[] readBytes(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			// A redirect across protocols is not followed, so it ends here as a non-200 status.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream()) {
				int count;
				// read returns -1 at the end of the body, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			return out.toByteArray();
		} finally {
			// The connection is closed on every path, including a non-200 status.
			connection.disconnect();
		}
	}
}
