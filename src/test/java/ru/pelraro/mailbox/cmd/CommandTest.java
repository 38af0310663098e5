/*
 * Tests the command framework. A Command picks a CodeExecutor by name through ExecutorSelector,
 * runs onExecute there when executed with a RequestArbiter, and returns an ObservableFuture whose
 * observers run on a chosen scheduler. getOrThrow blocks until the command ends, while observers
 * scheduled on the main thread run only when the test idles the main looper. Further tests cover
 * CommandGroup running its members in order and stopping at the first failure, cancellation before
 * execute, and the arbiter counting requests until they finish.
 */
package ru.pelraro.mailbox.cmd;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import ru.pelraro.arbiter.RequestArbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** Runs on the "DATABASE" executor and returns the name of the thread it ran on. */
    static class ThreadNameCommand extends Command<String, CommandStatus<String>> {
        /**
         * The prefix becomes the command's params, and onExecute puts it in front of the current
         * thread name.
         */
        ThreadNameCommand(String prefix) {
            super(prefix);
        }

        @Override
        protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
            return selector.getExecutor("DATABASE");
        }

        @Override
        protected CommandStatus<String> onExecute(ExecutorSelector selector) {
            return new CommandStatus.OK<>(getParams() + Thread.currentThread().getName());
        }
    }

    @Test
    public void commandRunsOnTheExecutorItNamesAndItsListenerGetsTheResultOnTheMainThread() throws Exception {
        final ThreadNameCommand command = new ThreadNameCommand("ran on ");
        final List<Object> seen = new ArrayList<>();
        final ExecutionListener listener = new ExecutionListener() {
            @Override
            public void onCommandComplete(Command done) {
                seen.add(Looper.myLooper() == Looper.getMainLooper());
                seen.add(done.getResult());
            }
        };
        // The observer only relays completion. The listener then reads the result back from the
        // command, so the command must already hold its result when observers run.
        ObservableFuture<CommandStatus<String>> future = command.execute(new RequestArbiter())
                .observe(Schedulers.mainThread(), new CompletionObserver<CommandStatus<String>>() {
                    @Override
                    public void onComplete() {
                        listener.onCommandComplete(command);
                    }
                });

        // A fresh arbiter is used, so the command is expected on the first DATABASE thread, named
        // Arbiter-DATABASE-1.
        assertEquals("ran on Arbiter-DATABASE-1", future.getOrThrow().getData());
        // getOrThrow has already returned, but the main-thread observer only runs now.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, seen.get(0));
        assertSame(command.getResult(), seen.get(1));
        assertTrue(seen.get(1) instanceof CommandStatus.OK);
    }

    /** Records its name when run; fails when its name starts with "fail". */
    static class StepCommand extends Command<String, String> {
        final List<String> log;

        StepCommand(String name, List<String> log) {
            super(name);
            this.log = log;
        }

        @Override
        protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
            return selector.getExecutor("DATABASE");
        }

        @Override
        protected String onExecute(ExecutorSelector selector) {
            log.add(getParams());
            if (getParams().startsWith("fail")) {
                throw new IllegalStateException(getParams());
            }
            return getParams();
        }
    }

    @Test
    public void groupRunsMembersInOrderOnTheirExecutorEvenFromThatExecutorAndStopsAtAFailure() throws Exception {
        List<String> log = new ArrayList<>();
        // This group names the same DATABASE executor as its members. The test expects members
        // started from inside that executor to still run in order rather than stall.
        CommandGroup onDatabase = new CommandGroup() {
            @Override
            protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
                return selector.getExecutor("DATABASE");
            }
        };
        onDatabase.addCommand(new StepCommand("a", log));
        onDatabase.addCommand(new StepCommand("b", log));
        // The group's result is that of its last member, b.
        assertEquals("b", onDatabase.execute(new RequestArbiter()).getOrThrow());

        // This group has no selectCodeExecutor override. After "fail c" throws, "d" must not run,
        // and the error arrives as the cause of an ExecutionException.
        CommandGroup failing = new CommandGroup();
        failing.addCommand(new StepCommand("fail c", log));
        failing.addCommand(new StepCommand("d", log));
        try {
            failing.execute(new RequestArbiter()).getOrThrow();
            fail();
        } catch (ExecutionException e) {
            assertEquals("fail c", e.getCause().getMessage());
        }
        // Both groups share one log: a and b run, then only fail c.
        assertEquals(java.util.Arrays.asList("a", "b", "fail c"), log);
    }

    @Test
    public void cancelledCommandNeverRunsAndItsObserversHearTheCancel() throws Exception {
        List<String> log = new ArrayList<>();
        StepCommand command = new StepCommand("x", log);
        // Cancelled before execute, so onExecute is never called. getOrThrow reports a
        // CancellationException as the cause, and observers get only onCancelled.
        command.cancel();
        final List<String> heard = new ArrayList<>();
        ObservableFuture<String> future = command.execute(new RequestArbiter());
        future.observe(Schedulers.mainThread(), new ObservableFuture.Observer<String>() {
            public void onDone(String result) { heard.add("done"); }
            public void onError(Throwable error) { heard.add("error"); }
            public void onCancelled() { heard.add("cancelled"); }
        });
        try {
            future.getOrThrow();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof CancellationException);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("cancelled"), heard);
        assertTrue(log.isEmpty());
        assertTrue(command.isCancelled());
    }

    @Test
    public void arbiterCountsRunningRequestsUntilTheyFinish() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        RequestArbiter arbiter = new RequestArbiter();
        // The latch holds the command inside onExecute, so the arbiter is checked while the
        // request is still running.
        ObservableFuture<Void> future = new Command<Void, Void>(null) {
            @Override
            protected Void onExecute(ExecutorSelector selector) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        }.execute(arbiter);
        assertTrue(arbiter.hasActiveRequests());
        release.countDown();
        future.getOrThrow();
        // The arbiter can still count the request just after the future completes, so the test
        // polls up to 3000 times 10 ms before asserting none is left.
        for (int i = 0; i < 3000 && arbiter.hasActiveRequests(); i++) {
            Thread.sleep(10);
        }
        assertFalse(arbiter.hasActiveRequests());
    }
}
