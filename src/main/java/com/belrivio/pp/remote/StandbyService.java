/*
 * Runs as a foreground service that, on its first start command, posts an ongoing minimum-priority
 * notification with a turn-off action and then calls e.a with the main looper and a listener.
 * Bound clients reach the service object through LocalBinder. They can call startServer, which
 * first makes the no-argument e.a() call and then launches again with their own listener or a
 * StandbyListener. The foregroundStarted flag is the only state, and it stops later start commands
 * from posting the notification or launching a second time.
 */
package com.belrivio.pp.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.belrivio.VD.pp.R;
import com.belrivio.pp.BootupReceiver;
import com.niklabs.a.a.e;
import com.niklabs.a.a.g;

public class StandbyService extends Service {
    /**
     * Set after the first onStartCommand, so later start commands only return START_STICKY.
     */
    private boolean foregroundStarted = false;
    private final IBinder binder = new LocalBinder();

    /**
     * Returned by onBind so clients in the same process get this service object directly and can
     * call startServer.
     */
    public class LocalBinder extends Binder {
        public StandbyService getService() {
            return StandbyService.this;
        }
    }

    private void stopServer() {
        e.a();
    }

    private String createServiceChannel() {
        // Channels exist only from Android O on, so onStartCommand calls this only there; a
        // channel id that already exists is simply reused.
        String channelId = "perfect_cast_service";
        NotificationChannel channel = new NotificationChannel(channelId,
                "Perfect Cast Service", NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(channel);
        }
        return channelId;
    }

    private void launchServer(g listener) {
        // A null listener falls back to a StandbyListener bound to this service, which is what
        // onStartCommand relies on.
        if (listener == null)
            listener = new StandbyListener(this);
        e.a(this, Looper.getMainLooper(), listener);
    }

    public void startServer(g listener) {
        // The no-argument e.a() call always comes before a new launch, whatever ran before.
        stopServer();
        launchServer(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Go foreground once, with a notification offering a turn-off action.
        if (!foregroundStarted) {
            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createServiceChannel();
            }
            // The turn-off action does not stop anything here; it sends a broadcast with this
            // action string to BootupReceiver.
            Intent intentTerminate = new Intent(this, BootupReceiver.class);
            intentTerminate.setAction("disable_perfect_remote");
            intentTerminate.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentTerminate, 0);
            NotificationCompat.Action terminate = new NotificationCompat.Action.Builder
                    (0, getString(R.string.text_turn_off), pendingIntent).build();
            // The notification is ongoing and at minimum priority, under the service category,
            // with id 101 for the foreground slot.
            startForeground(101, new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true).setContentTitle("Perfect Cast Receiver").setSmallIcon(R.drawable.banner)
                    .setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(terminate).build());
            launchServer(null);
            foregroundStarted = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed; a new instance
        // starts with foregroundStarted false and so goes foreground again.
        return START_STICKY;
    }
}
