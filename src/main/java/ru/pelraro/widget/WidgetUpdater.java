package ru.pelraro.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the program's home-screen widgets the number of unread mails: each widget provider of
 * this package gets an update broadcast for its widgets, with the count in {@link #EXTRA_UNREAD_COUNT}.
 */
public class WidgetUpdater {

	public static final String EXTRA_UNREAD_COUNT = "unread_count";

	public static void update(Context context, int unreadCount) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) {
			return;
		}
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			if (!context.getPackageName().equals(info.provider.getPackageName())) {
				continue;
			}
			int[] ids = manager.getAppWidgetIds(info.provider);
			if (ids.length == 0) {
				continue;
			}
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setComponent(info.provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
					.putExtra(EXTRA_UNREAD_COUNT, unreadCount);
			context.sendBroadcast(intent);
		}
	}
}
