package ru.pelraro.ui.fragments.mailbox;

import ru.pelraro.logic.content.AccessCallBack;

/**
 * Follows the access events that drive a fragment's transition: told when each is accessed and
 * when it completes.
 */
public interface TransitionEventController {

    void onEventAccessed(AccessCallBack event);

    void onEventCompleted(AccessCallBack event);
}
