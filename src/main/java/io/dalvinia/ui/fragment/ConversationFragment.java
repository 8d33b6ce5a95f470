package io.dalvinia.ui.fragment;

import android.app.Fragment;

public class ConversationFragment extends Fragment {

    private static boolean running;
    private static int pendingNotifications;

    /**
     * True while the conversation is on screen (resumed).
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Counts a posted notification and returns the new count.
     */
    public static int incrementPendingNotifications() {
        return ++pendingNotifications;
    }

    /**
     * The conversation is now seen, so the pending count starts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        running = true;
        pendingNotifications = 0;
    }

    @Override
    public void onPause() {
        running = false;
        super.onPause();
    }
}
