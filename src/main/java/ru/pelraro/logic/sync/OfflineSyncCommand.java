package ru.pelraro.logic.sync;

import android.content.Context;
import android.os.Bundle;

/**
 * The sync run once the device is back online, with the same parameters as BundleSyncCommand.
 */
public class OfflineSyncCommand extends BundleSyncCommand {

	public OfflineSyncCommand(Context context, Bundle extras) {
		super(context, extras);
	}
}
