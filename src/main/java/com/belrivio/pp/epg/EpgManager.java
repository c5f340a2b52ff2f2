package com.belrivio.pp.epg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.channels.Channel;

import java.util.Map;

/**
 * Programme reminders. Each is stored in the preferences file epgReminders under the programme's
 * EPG channel id and start ("id|start"), with the channel name and title as its text, and a
 * notification shows when the programme starts.
 */
public class EpgManager
{
    /**
     * Reminders run on the main thread. The interned key is the callback token, so
     * removeCallbacksAndMessages(key) finds a reminder's callback by identity.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This runs on the class's first use, so MainActivity.appContext must be set before then.
     */
    static
    {
        // Reminders stored before a restart are armed again.
        for (Map.Entry<String, ?> e : reminders().getAll().entrySet())
            arm(e.getKey(), (String) e.getValue());
    }

    /**
     * True while the EPG database is open.
     */
    public static boolean isEnabled()
    {
        return PlaylistUpdater.epgStore != null;
    }

    /**
     * Returns true when a reminder is set for the programme of the channel.
     */
    public static boolean isScheduled(EpgEntry programme, Channel channel)
    {
        // A programme with no EPG channel id never counts as scheduled.
        return programme.channelId != null && reminders().contains(key(programme));
    }

    /**
     * Sets (for a programme that has not started) or cancels the reminder of the programme.
     */
    public static void setScheduled(EpgEntry programme, Channel channel, boolean scheduled)
    {
        String key = key(programme);

        if (scheduled)
        {
            String text = channel.name + '\n' + programme.title;
            // apply() writes in the background. The reminder is armed at once, whether or not the
            // write has finished.
            reminders().edit().putString(key, text).apply();
            arm(key, text);
        }
        else
        {
            reminders().edit().remove(key).apply();
            // The token is compared by identity, so this only cancels a callback posted with the
            // same interned key.
            handler.removeCallbacksAndMessages(key);
        }
    }

    private static SharedPreferences reminders()
    {
        return MainActivity.appContext.getSharedPreferences("epgReminders", Context.MODE_PRIVATE);
    }

    /**
     * Interned, so the handler finds a reminder's callbacks by its key.
     */
    private static String key(EpgEntry programme)
    {
        return (programme.channelId + '|' + programme.start).intern();
    }

    /**
     * Posts the notification for the programme's start; a reminder whose programme has started
     * is dropped.
     */
    private static void arm(final String key, final String text)
    {
        // The start is read after the last '|', so an id that contains '|' still parses. It is
        // epoch milliseconds: a start of 1,000,000 at now 400,000 gives a delay of 600,000 ms.
        long delay = Long.parseLong(key.substring(key.lastIndexOf('|') + 1)) - System.currentTimeMillis();

        if (delay <= 0)
        {
            reminders().edit().remove(key).apply();

            return;
        }

        // The wall-clock delay is added to the uptime clock, so the callback fires that much
        // uptime later.
        handler.postAtTime(new Runnable()
        {
            @Override
            public void run()
            {
                // The entry is removed before showing, so a restart does not arm the same reminder
                // again.
                reminders().edit().remove(key).apply();
                showNotification(key, text);
            }
        }, key.intern(), SystemClock.uptimeMillis() + delay);
    }

    private static void showNotification(String key, String text)
    {
        Context context = MainActivity.appContext;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("epg", context.getString(R.string.osd_media_list_menu_window_epg), NotificationManager.IMPORTANCE_HIGH));

        // The limit of 2 keeps any newline in the title inside the content text. The channel name
        // is the first line.
        String[] parts = text.split("\n", 2);
        Notification notification = new Notification.Builder(context, "epg")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(parts[0])
                .setContentText(parts[1])
                .setAutoCancel(true)
                .build();
        // The id comes from the key, so the same programme's notification replaces itself.
        manager.notify(key.hashCode(), notification);
    }
}
