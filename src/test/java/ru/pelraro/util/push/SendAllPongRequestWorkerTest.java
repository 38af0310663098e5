/*
 * Runs the pong command with one reachable and one unreachable pong and checks that only the
 * delivered pong is dropped while the failed one stays stored.
 */
package ru.pelraro.util.push;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.PongUrl;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.stubs.MailServerStub;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendAllPongRequestWorkerTest {

    @Test
    public void sentPongsAreDroppedAndAnUnreachableOneIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailServerStub server = MailServerStub.start(0);
        Dao<PongUrl, String> pongs = MailContentProvider.getDao(context, PongUrl.class);
        pongs.create(new PongUrl("http://" + server.getHost() + "/pong?id=7"));
        // This URL points at port 1 on the local host, so its send is expected to fail.
        pongs.create(new PongUrl("http://127.0.0.1:1/pong?id=8"));

        CommandStatus<?> status = new SendAllPongRequestWorker.SendPongRequestCommand(context)
                .execute(new RequestArbiter()).getOrThrow();
        server.stop();

        // The command returns the first failure it met, here the network error of the unreachable
        // pong, instead of OK with the count sent.
        assertTrue(status instanceof CommandStatus.NETWORK_ERROR);
        assertEquals(singletonList("/pong?id=7"), server.getPongs());
        assertEquals(1, pongs.countOf());
        assertEquals("http://127.0.0.1:1/pong?id=8", pongs.queryForAll().get(0).getUrl());
    }
}
