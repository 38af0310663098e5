package ru.pelraro.logic.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.Configuration;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Checks which of the given packages are installed on the device. OK carries the names of the
 * installed ones, in the given order.
 */
public class PackagesCheckCommand extends Command<List<Configuration.PackageCheckerItem>, CommandStatus<?>> {

	private final Context context;

	public PackagesCheckCommand(Context context, List<Configuration.PackageCheckerItem> packages) {
		super(packages);
		this.context = context.getApplicationContext();
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		PackageManager packageManager = context.getPackageManager();
		List<String> installed = new ArrayList<>();
		for (Configuration.PackageCheckerItem item : getParams()) {
			try {
				packageManager.getPackageInfo(item.getPackageName(), 0);
				installed.add(item.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return new CommandStatus.OK<>(installed);
	}
}
