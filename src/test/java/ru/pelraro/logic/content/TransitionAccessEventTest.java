package ru.pelraro.logic.content;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.fragments.TransitionEventControllerProvider;
import ru.pelraro.ui.fragments.mailbox.TransitionEventController;

import static org.junit.Assert.assertEquals;

public class TransitionAccessEventTest {

    public static class Owner extends Fragment implements TransitionEventControllerProvider, AccessEventHost {
        @Override
        public TransitionEventController getTransitionEventController() {
            return null;
        }

        @Override
        public AccessProcessor getAccessProcessor() {
            return null;
        }
    }

    static class Event extends TransitionAccessEvent<Owner, Object, Object> {
        Event(Owner owner) {
            super(owner);
        }

        @Override
        public void access(AccessProcessor accessProcessor) {
        }

        @Override
        public Object getFragmentAsInterface(Fragment fragment) {
            return fragment;
        }

        @Override
        public void onAuthAccessDenied(AccessCallBack accessCallBack, MailboxProfile mailboxProfile) {
        }
    }

    @Test
    public void actionRunsOnceWithOrWithoutAnOwner() {
        List<String> runs = new ArrayList<>();
        Owner owner = new Owner();
        Event attached = new Event(owner);
        attached.handleAction(() -> runs.add("attached"));
        attached.onAttach(owner);
        Event detached = new Event(null);
        detached.handleAction(() -> runs.add("detached"));
        assertEquals(1, runs.size());
        detached.onAttach(owner);
        detached.onAttach(owner);
        assertEquals(2, runs.size());
    }
}
