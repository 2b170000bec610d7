/*
 * Stand-in for the support library's notification helper, which the app calls under its minified
 * names: n.b is the notification builder. It hands on to the framework's Notification.Builder.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class n
{
    public static class b
    {
        private final Notification.Builder builder;

        public b(Context context)
        {
            builder = new Notification.Builder(context);
        }

        /** The text. */
        public b a(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /** Whether a tap removes the notification. */
        public b b(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Whether the notification is ongoing. */
        public b a(boolean ongoing)
        {
            builder.setOngoing(ongoing);
            return this;
        }

        /** The small icon. */
        public b a(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        /** What a tap opens. */
        public b a(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a()
        {
            return builder.build();
        }
    }
}
