package ru.pelraro.util.push;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ru.pelraro.data.cmd.server.PongHostProvider;
import ru.pelraro.data.cmd.server.SendPongCmd;
import ru.pelraro.data.entities.PongUrl;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Sending the pongs that pushes asked for and that are still kept in the mail store.
 */
public class SendAllPongRequestWorker {

	/**
	 * Sends every kept pong to its URL and drops the ones the server took. OK carries the number
	 * sent; if one fails it stays kept for the next run and the result is the first failure.
	 */
	public static class SendPongRequestCommand extends Command<Context, CommandStatus<?>> {

		public SendPongRequestCommand(Context context) {
			super(context.getApplicationContext());
		}

		@Override
		protected CommandStatus<?> onExecute(ExecutorSelector selector) {
			Context context = getParams();
			Dao<PongUrl, String> dao = MailContentProvider.getDao(context, PongUrl.class);
			CommandStatus<?> failure = null;
			int sent = 0;
			try {
				for (PongUrl pong : dao.queryForAll()) {
					SendPongCmd cmd = new SendPongCmd(context, new SendPongCmd.PongCommandParams(pong),
							new PongHostProvider(context, Uri.parse(pong.getUrl())));
					CommandStatus<?> status = run(cmd, selector);
					if (status instanceof CommandStatus.OK) {
						dao.delete(pong);
						sent++;
					} else if (failure == null) {
						failure = status;
					}
				}
			} catch (SQLException e) {
				return new CommandStatus.ERROR<>(e);
			}
			return failure != null ? failure : new CommandStatus.OK<>(sent);
		}

		private CommandStatus<?> run(SendPongCmd cmd, ExecutorSelector selector) {
			try {
				return cmd.execute(selector).getOrThrow();
			} catch (InterruptedException e) {
				cmd.cancel();
				throw new CancellationException("Pongs interrupted");
			} catch (ExecutionException e) {
				return new CommandStatus.ERROR<>(e.getCause());
			}
		}
	}
}
