/*
 * Turns a JSON reply into a display string of labelled fields, or returns the input unchanged when
 * it has no usable "info" object. Each present field becomes a "{Label: }value" line taken from
 * app string resources. Lines are joined by newlines, and the whole text is wrapped in
 * right-to-left embedding marks when PlayerOverlayView.rtlLayout is set. Null input or malformed
 * JSON yields null.
 */
package com.belrivio.pp.series;

import android.util.Log;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerOverlayView;
import com.belrivio.pp.util.info.InfoParser;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesInfoParser implements InfoParser {
	private static final String logTag = SeriesInfoParser.class.getSimpleName();
	
	@Override
	public String parseInfo(String input) {
		if (input == null) {
			return null;
		}
		
		try {
			JSONObject root = new JSONObject(input);
			// An "info" key holding JSON null counts as absent, so such a reply falls through to
			// returning the input as is.
			if (root.has("info") && !root.isNull("info")) {
				JSONObject info = root.getJSONObject("info");
				
				String res = "";
				if (info.has("genre")) {
					res += "{" +  MainActivity.appContext.getString(R.string.text_video_genre) + ": }" + info.getString("genre");
				}
				// "plot" wins over "description" when both exist, so only one of them is ever
				// shown; "cast" and "actors" below follow the same rule.
				boolean plot = info.has("plot");
				if (plot || info.has("description")) {
					// The newline is added only when earlier text exists, so the first field never
					// starts with a blank line.
					res += (res.length() > 0 ? "\n" : "") + "{" +  MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + info.getString(plot ? "plot" : "description");
				}
				
				boolean cast = info.has("cast");
				if (cast || info.has("actors")) {
					res += (res.length() > 0 ? "\n" : "") + "{" +  MainActivity.appContext.getString(R.string.text_video_cast) + ": }" + info.getString(cast ? "cast" : "actors");
				}
				if (info.has("rating")) {
					res += (res.length() > 0 ? "\n" : "") + "{" +  MainActivity.appContext.getString(R.string.text_video_rating) + ": }" + info.getString("rating");
				}
				if (info.has("director")) {
					res += (res.length() > 0 ? "\n" : "") + "{" +  MainActivity.appContext.getString(R.string.text_video_director) + ": }" + info.getString("director");
				}
				if (info.has("releasedate")) {
					res += (res.length() > 0 ? "\n" : "") + "{" +  MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + info.getString("releasedate");
				}
				
				if (PlayerOverlayView.rtlLayout) {
					// U+202B opens a right-to-left embedding and U+202C closes it, so the mixed
					// label and value text renders in RTL order.
					res = "\u202B" + res + "\u202C";
				}
				
				return res;
			}
			// without an "info" object the input is returned unchanged
			return input;
		} catch (JSONException e) {
			// The error is only logged, and control falls through to return null.
			Log.w(logTag, e.getMessage(), e);
		}
		
		return null;
	}
	
}
