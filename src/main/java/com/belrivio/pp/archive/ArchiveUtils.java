package com.belrivio.pp.archive;

import com.belrivio.pp.channels.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catch-up helpers for channels.
 */
public class ArchiveUtils
{
    /**
     * Days of archive the channel offers, 0 when it has no catch-up.
     */
    public static int countArchiveDays(Channel channel)
    {
        // A negative duration also counts as no catch-up.
        if (channel == null || channel.catchup == null || channel.catchup.getType() == null ||
                channel.catchup.getType().length() == 0 || channel.catchup.duration < 0)
            return 0;

        return channel.catchup.duration;
    }

    /**
     * Moves the channel's catch-up playback to the absolute time start (ms); duration is its length
     * in seconds, 0 when unknown (the archive then runs up to now). Returns false when the position
     * cannot be set: the channel has no catch-up, or start lies outside its archive.
     */
    public static boolean setCatchupPosition(Channel channel, int duration, long start, String catchupId)
    {
        long now = System.currentTimeMillis();
        // Start must fall inside the archive window: with 7 days it may go back at most 604800000
        // ms. No catch-up gives a 0-day window, so every start fails.
        if (start <= 0 || start >= now || start < now - countArchiveDays(channel) * 86400000L)
            return false;

        channel.catchupOffset = start;
        // e.g. a duration of 3600 s gives endPos = start + 3600000 ms.
        channel.endPos = duration > 0 ? start + duration * 1000L : 0;
        channel.catchupId = catchupId;
        return true;
    }

    /**
     * The URL that plays the channel's catch-up from catchupOffset, made from its live URL by the
     * catch-up type: "append" adds the source template to the URL (with none it plays the URL as
     * "default" does), "shift" adds utc and lutc,
     * "flussonic" rewrites the path as that server expects, any other type ("default") plays the
     * source template, or the URL when there is none, with its placeholders filled in.
     */
    public static String buildCatchupUrl(Channel channel, String url)
    {
        // Templates take seconds; the channel keeps ms.
        long start = channel.catchupOffset / 1000;
        long now = System.currentTimeMillis() / 1000;
        long end = channel.endPos != 0 ? channel.endPos / 1000 : now;
        String source = channel.catchup.source;

        // The channel must have catch-up with a type; a null type throws NullPointerException in
        // the switch.
        switch (channel.catchup.getType())
        {
            case "append":
                return source == null ? fill(url, channel, start, end, now) : url + fill(source, channel, start, end, now);
            case "shift":
                return url + (url.indexOf('?') < 0 ? "?" : "&") + "utc=" + start + "&lutc=" + now;
            case "flussonic":
                // e.g. .../mpegts?t=1 becomes .../timeshift_abs-1000.ts?t=1 for a start of 1000 s.
                if (url.matches(".*/mpegts(\\?.*)?"))
                    return url.replaceFirst("/mpegts", "/timeshift_abs-" + start + ".ts");
                // e.g. .../index.m3u8 becomes .../index-1000-3600.m3u8 for a start of 1000 s and
                // an end of 4600 s.
                return url.replaceFirst("/([^/?]*)\\.m3u8", "/$1-" + start + "-" + (end - start) + ".m3u8");
            default:
                return fill(source != null ? source : url, channel, start, end, now);
        }
    }

    /**
     * Fills in the placeholders of a catch-up template (times in seconds), written {name} or
     * ${name}: utc, start, lutc, now, timestamp, utcend, end, duration (or {duration:N}, divided by
     * N, e.g. minutes with 60), offset, Y, m, d, H, M, S (the start in local time) and catchup-id.
     */
    private static String fill(String template, Channel channel, long start, long end, long now)
    {
        // Formatted in the default time zone; split gives year, month, day, hour, minute and
        // second.
        String[] date = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.US).format(new Date(start * 1000)).split(" ");
        String[] names = { "utc", "start", "lutc", "now", "timestamp", "utcend", "end", "duration", "offset",
                "Y", "m", "d", "H", "M", "S", "catchup-id" };
        String[] values = { "" + start, "" + start, "" + now, "" + now, "" + now, "" + end, "" + end, "" + (end - start),
                "" + (now - start), date[0], date[1], date[2], date[3], date[4], date[5],
                channel.catchupId == null ? "" : channel.catchupId };

        // Both spellings become {name} before the plain replacements.
        String url = template.replace("${", "{");
        for (int i = 0; i < names.length; i++)
            url = url.replace("{" + names[i] + "}", values[i]);

        // Runs after the plain names, which leave {duration:N} alone. Integer division: 5430 s
        // with {duration:60} gives 90; an N of 0 throws ArithmeticException.
        Matcher m = Pattern.compile("\\{duration:(\\d+)\\}").matcher(url);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, "" + (end - start) / Integer.parseInt(m.group(1)));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the channel to live playback.
     */
    public static void clearCatchup(Channel channel)
    {
        if (channel == null)
            return;

        channel.catchupOffset = 0;
        channel.endPos = 0;
        channel.catchupId = null;
    }
}
