package ru.pelraro.mailbox.cmd;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.arbiter.RequestArbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** Runs on the "DATABASE" executor and returns the name of the thread it ran on. */
    static class ThreadNameCommand extends Command<String, CommandStatus<String>> {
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
        ObservableFuture<CommandStatus<String>> future = command.execute(new RequestArbiter())
                .observe(Schedulers.mainThread(), new CompletionObserver<CommandStatus<String>>() {
                    @Override
                    public void onComplete() {
                        listener.onCommandComplete(command);
                    }
                });

        assertEquals("ran on Arbiter-DATABASE-1", future.getOrThrow().getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, seen.get(0));
        assertSame(command.getResult(), seen.get(1));
        assertTrue(seen.get(1) instanceof CommandStatus.OK);
    }
}
