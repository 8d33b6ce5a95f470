/*
 * Turns an incoming message into a system notification unless the conversation screen is running.
 * The sender's avatar is fetched through AsyncImageLoader. Its visitor swaps a missing image for
 * the bundled avatar and rounds it, and its postVisit builds and posts the notification with that
 * bitmap. Every post uses the same tag and id from resources, so a new message replaces the
 * previous notification and the pending count is shown instead.
 */
package io.dalvinia.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import io.dalvinia.core.AbstractNotificationReceiver;
import io.dalvinia.core.Message;
import io.dalvinia.ui.ConversationActivity;
import io.dalvinia.ui.R;
import io.dalvinia.ui.fragment.ConversationFragment;
import io.dalvinia.ui.utils.AsyncImageLoader;
import io.dalvinia.ui.utils.BitmapVisitor;

public class NotificationReceiver extends AbstractNotificationReceiver {

    @Override
    public void onNotification(final Context context, final Message message) {
        // When the conversation is on screen the message is dropped entirely: no avatar is loaded
        // and the pending count is not incremented.
        if (ConversationFragment.isRunning()) {
            return;
        }

        AsyncImageLoader.load(message.getAvatarUrl(), new AsyncImageLoader.Visitor() {
            @Override
            public Bitmap visit(Bitmap input) {
                // Null comes from an empty URL, a non-200 response or a failed download. Those cases
                // fall back to the bundled avatar.
                if (input == null) {
                    input = BitmapFactory.decodeResource(context.getResources(), R.drawable.dalvinia_img_avatar);
                }
                // The shorter side becomes the size argument, so a 120x80 avatar gives 80.
                return BitmapVisitor.createRoundedBitmap(input, Math.min(input.getWidth(), input.getHeight()));
            }

            @Override
            public void postVisit(Bitmap result) {
                // For a cached avatar this runs before load returns; otherwise it runs once the
                // download task completes.
                buildNotification(context, message, result);
            }
        });
    }

    private void buildNotification(Context context, Message message, Bitmap avatar) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent notificationIntent = new Intent(context, ConversationActivity.class);
        int notificationId = context.getResources().getInteger(R.integer.DalviNia_settings_notificationId);
        String notificationTag = context.getString(R.string.DalviNia_settings_notificationTag);

        // The returned count decides the badge: at 1 no number is set, and from 2 on it is shown.
        int number = ConversationFragment.incrementPendingNotifications();

        builder.setAutoCancel(true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and refreshes it rather than creating another.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(message.getName());
        builder.setContentText(message.getText());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setLargeIcon(avatar);
        builder.setSmallIcon(R.drawable.dalvinia_ic_notification);
        if (number > 1) {
            builder.setNumber(number);
        }

        // PRIORITY_HIGH is applied only from Jelly Bean on; older versions keep the builder's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Without a date, the builder's own default time stands.
        if (message.getDate() != null) {
            builder.setWhen(message.getDate().getTime());
        }

        notificationManager.notify(notificationTag, notificationId, builder.build());
    }
}
