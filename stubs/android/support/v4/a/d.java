// Stands in for the notification builder of the outside Android support library (obfuscated
// class android.support.v4.a.d), which StandbyService uses for its foreground notification.
// Written on android.app.Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * d.a is a notification action, built with d.a.a; d.b builds a notification.
 */
public class d {

    /**
     * A notification action. Its builder d.a.a is the member class it inherits from ActionHolder,
     * since a Java class cannot declare a member class of its own name.
     */
    public static class a extends ActionHolder {
        final Notification.Action action;

        a(Notification.Action action) {
            this.action = action;
        }
    }

    /**
     * Notification builder: a(boolean) ongoing, a(CharSequence) title, a(int) small icon, b(int)
     * priority, a(String) category, a(d.a) adds an action, a() builds.
     */
    public static class b {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public b(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26)
                builder = new Notification.Builder(context, channelId);
            else
                builder = new Notification.Builder(context);
        }

        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        @SuppressWarnings("deprecation")
        public b b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public b a(String category) {
            builder.setCategory(category);
            return this;
        }

        public b a(d.a action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}

/**
 * Holds the action builder that d.a inherits as d.a.a.
 */
class ActionHolder {

    /**
     * Builds a d.a from an icon, a title and the intent the action sends.
     */
    public static class a {
        private final Notification.Action.Builder builder;

        @SuppressWarnings("deprecation")
        public a(int icon, CharSequence title, PendingIntent intent) {
            builder = new Notification.Action.Builder(icon, title, intent);
        }

        public d.a a() {
            return new d.a(builder.build());
        }
    }
}
