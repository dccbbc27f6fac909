// Stand-in for the support library's NotificationCompat (published only as an AAR), over Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class aw {

    /** NotificationCompat.Builder. */
    public static class d_2 {
        private static final String CHANNEL_ID = "gartara";
        private final Notification.Builder builder;

        public d_2(Context context) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Gartara", NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        }

        /** Ticker text. */
        public d_2 e(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Small icon. */
        public d_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public d_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public d_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Action button. */
        public d_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Time stamp. */
        public d_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Priority. */
        public d_2 d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Auto cancel. */
        public d_2 c(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Build. */
        public Notification c() {
            return builder.build();
        }
    }
}
