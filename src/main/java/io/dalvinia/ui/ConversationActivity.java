/*
 * Hosts a single ConversationFragment in the activity's content view, so that fragment's resume
 * and pause mark whether the conversation is on screen.
 */
package io.dalvinia.ui;

import android.app.Activity;
import android.os.Bundle;

import io.dalvinia.ui.fragment.ConversationFragment;

public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commit();
        }
    }
}
