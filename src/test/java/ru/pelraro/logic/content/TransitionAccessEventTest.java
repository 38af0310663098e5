/*
 * Tests how TransitionAccessEvent hands queued actions to its owning fragment and releases the
 * fragment's transition on completion. Host records everything it receives in `received`,
 * including "transition" when its controller's callback runs. LoadEvent wraps a string in a
 * SerializableRunnable and passes it to handleAction.
 */
package ru.pelraro.logic.content;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.TransitionEventControllerProvider;
import ru.pelraro.ui.fragments.mailbox.TransitionEventController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TransitionAccessEventTest {

    /**
     * Host implements both interfaces the event needs: one gives the transition controller, the
     * other marks it as an access event host.
     */
    public static class Host extends Fragment implements TransitionEventControllerProvider, AccessEventHost {
        final List<String> received = new ArrayList<>();
        /**
         * The controller's callback appends "transition", so its position in `received` shows when
         * the release ran relative to delivered actions.
         */
        final TransitionEventController controller = new TransitionEventController(() -> received.add("transition"));

        @Override
        public TransitionEventController getTransitionEventController() {
            return controller;
        }
    }

    /**
     * access does nothing here; the tests call the lifecycle methods themselves.
     */
    static class LoadEvent extends TransitionAccessEvent<Host, Host, Void> {
        LoadEvent(Host host) {
            super(host);
        }

        /**
         * Deliver finds the owner through getOwner() when it runs rather than keeping a host, so
         * it reaches whichever fragment is attached then; as an inner class it is serialized
         * together with its event.
         */
        class Deliver implements SerializableRunnable {
            private final String text;

            Deliver(String text) {
                this.text = text;
            }

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).received.add(text);
            }
        }

        void deliver(String text) {
            handleAction(new Deliver(text));
        }

        @Override
        public void access(AccessProcessor accessProcessor) {
        }

        @Override
        public Host getFragmentAsInterface(Fragment fragment) {
            return (Host) fragment;
        }
    }

    @Test
    public void actionsReachTheOwnerOnceAndCompletionReleasesTheTransition() {
        // The order is: accessed, an action queued, attach, then completion; "mail" must arrive
        // once, before "transition".
        Host host = new Host();
        LoadEvent event = new LoadEvent(host);
        event.onAccessed();
        event.deliver("mail");
        event.onAttach(host);
        event.onEventComplete();

        assertEquals(List.of("mail", "transition"), host.received);
    }

    @Test
    public void aRestoredEventRunsItsActionWhenAttached() throws Exception {
        // The event is written with one host and read back; the restored copy queues an action
        // while no owner is attached.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new LoadEvent(new Host()));
        LoadEvent restored = (LoadEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        restored.deliver("mail");
        Host host = new Host();
        // The first attach runs the queued action and the second must not run it again, so exactly
        // one "mail" is expected.
        restored.onAttach(host);
        restored.onAttach(host);

        assertEquals(List.of("mail"), host.received);
    }
}
