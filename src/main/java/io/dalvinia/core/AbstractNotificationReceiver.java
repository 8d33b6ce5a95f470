package io.dalvinia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Receives the action io.dalvinia.core.NOTIFICATION and hands its extras on as a Message. The
 * extra "date" is in milliseconds; without it the message has no date.
 */
public abstract class AbstractNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Date date = intent.hasExtra("date") ? new Date(intent.getLongExtra("date", 0)) : null;
        onNotification(context, new Message(intent.getStringExtra("name"), intent.getStringExtra("text"),
                intent.getStringExtra("avatarUrl"), date));
    }

    public abstract void onNotification(Context context, Message message);
}
