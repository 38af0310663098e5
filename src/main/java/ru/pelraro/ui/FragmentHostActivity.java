package ru.pelraro.ui;

import android.app.Activity;
import android.content.ContextWrapper;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * Runs access events for an activity that hosts fragments (for example the event that adds the
 * compose fragment once access is confirmed); the events reach the activity through getActivity.
 */
public class FragmentHostActivity extends ContextWrapper implements AccessProcessor {
    private final Activity activity;

    public FragmentHostActivity(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void process(AccessCallBack event) {
        FragmentAccessEvent.process(this, event);
    }

    public void processAccessEvent(FragmentAccessEvent<FragmentHostActivity> event) {
        event.onAttach(this);
        process(event);
    }
}
