/*
 * Drives notification handling end to end by broadcasting io.dalvinia.core.NOTIFICATION intents
 * and reading back what the shadow NotificationManager holds under the app's notification tag and
 * id. Avatars come from a local ImageServer; broadcast sends an intent and idles the main looper
 * until a different notification is posted, since the avatar is fetched in the background. The
 * tests cover the notification's fields and round avatar, the fallback to a bundled avatar, and
 * suppression while ConversationActivity is resumed. Each test starts with the conversation opened
 * and paused, which resets ConversationFragment's static pending count.
 */
package io.dalvinia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ImageServer server;
    /**
     * Shadow of the system NotificationManager, queried by tag and id in posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new ImageServer();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Opening the conversation starts the pending count again, whatever an earlier test posted.
        Robolectric.buildActivity(ConversationActivity.class).setup().pause();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void messagePostsOneNotificationThatOpensTheConversation() throws Exception {
        // 120x80 red with the leftmost 20 columns blue; a centred 80x80 crop keeps columns 20 to
        // 99, so only red should remain.
        Bitmap avatar = ImageServer.solid(120, 80, Color.RED);
        Canvas canvas = new Canvas(avatar);
        canvas.clipRect(0, 0, 20, 80);
        canvas.drawColor(Color.BLUE); // cut off by the crop to the shorter side
        Notification first = broadcast("Ann", server.serve("/ann.png", avatar), 1700000000000L);

        assertEquals("Ann", title(first));
        assertEquals("Hello Ann", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The date extra becomes the notification's when.
        assertEquals(1700000000000L, first.when);
        assertEquals(0, first.number);
        assertEquals(R.drawable.dalvinia_ic_notification, first.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_HIGH, first.priority);
        // Masking isolates the auto-cancel bit from any other flags.
        assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertRoundAvatar(first, Color.RED);

        // Same tag and id, so Bob's notification replaces Ann's: still one notification, and its
        // number is 2 after two posts.
        Notification second = broadcast("Bob", server.url("/ann.png"), 1700000060000L);
        assertEquals(1, notifications.size());
        assertEquals("Bob", title(second));
        assertEquals(2, second.number);
    }

    @Test
    public void missingAvatarFallsBackToTheBundledOneRounded() throws Exception {
        // Colour the fallback avatar should show inside the circle, taken from the bundled
        // resource's corner pixel.
        int bundled = BitmapFactory.decodeResource(context.getResources(), R.drawable.dalvinia_img_avatar).getPixel(0, 0);

        // Empty URL first, then a path the server answers with 404.
        Notification emptyUrl = broadcast("Ann", "", null);
        assertRoundAvatar(emptyUrl, bundled);
        assertNotEquals(0, emptyUrl.when); // no date keeps the builder's own time
        assertRoundAvatar(broadcast("Bob", server.url("/missing.png"), null), bundled);

        // A second server stopped at once gives a URL on a port with no listener.
        ImageServer down = new ImageServer();
        String refused = down.url("/ann.png");
        down.stop(); // a failed download, not only a non-200 answer, falls back too
        assertRoundAvatar(broadcast("Cid", refused, null), bundled);
    }

    @Test
    public void noNotificationWhileTheConversationIsOnScreen() throws Exception {
        String url = server.serve("/ann.png", ImageServer.solid(8, 8, Color.RED));
        // Ann is posted first, so there is a notification to compare against.
        broadcast("Ann", url, null);

        ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class).setup();
        // send, not broadcast, because no new notification is expected and broadcast would wait
        // for one.
        send("Bob", url, null);
        // Delivers the broadcast; the notification under the tag still being Ann's shows that
        // Bob's message was dropped.
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", title(posted()));

        // Pausing ends the on-screen state, so the next message notifies again.
        conversation.pause();
        Notification next = broadcast("Cid", url, null);
        assertEquals("Cid", title(next));
        assertEquals(0, next.number); // the count started again while the conversation was seen
    }

    private void send(String name, String avatarUrl, Long date) {
        Intent intent = new Intent("io.dalvinia.core.NOTIFICATION")
                .putExtra("name", name).putExtra("text", "Hello " + name).putExtra("avatarUrl", avatarUrl);
        if (date != null) {
            intent.putExtra("date", date.longValue());
        }
        context.sendBroadcast(intent);
    }

    private Notification broadcast(String name, String avatarUrl, Long date) throws InterruptedException {
        Notification before = posted();
        send(name, avatarUrl, date);
        // Compares by identity, waiting until a new Notification object replaces the one posted
        // before, or failing at the await limit.
        ImageServer.await(() -> posted() != before);
        return posted();
    }

    private Notification posted() {
        // Tag and id are read from app resources, so the lookup matches whatever posts under them.
        return notifications.getNotification(context.getString(R.string.DalviNia_settings_notificationTag),
                context.getResources().getInteger(R.integer.DalviNia_settings_notificationId));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void assertRoundAvatar(Notification notification, int color) {
        // The large icon is expected to load as a BitmapDrawable.
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(context)).getBitmap();
        int size = icon.getWidth();
        assertEquals(size, icon.getHeight());
        // The top-left corner lies outside the circle, so it must be fully transparent.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
        assertEquals(color, icon.getPixel(size / 2, size / 2));
        // size/8 on the middle row is inside the circle but near its left edge, where leftover
        // blue from an off-centre crop would show.
        assertEquals(color, icon.getPixel(size / 8, size / 2));
    }
}
