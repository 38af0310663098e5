package ru.pelraro.util.push;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Checks that the program holds a push token (default preference "push_token"): OK with the
 * token, ERROR without one.
 */
public class PushTokenCheckCommand extends Command<Context, CommandStatus<?>> {

	public PushTokenCheckCommand(Context context) {
		super(context.getApplicationContext());
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		String token = PreferenceManager.getDefaultSharedPreferences(getParams()).getString("push_token", null);
		return TextUtils.isEmpty(token) ? new CommandStatus.ERROR<>() : new CommandStatus.OK<>(token);
	}
}
