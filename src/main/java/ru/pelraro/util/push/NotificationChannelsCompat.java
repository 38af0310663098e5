/*
 * Creates the program's notification channels on Android 8 and later, and gives out their ids on
 * every version. Each login gets a group whose id and name are the login, holding one new-mail
 * channel whose id is new_mail_ followed by the login. The sending channel is created each time
 * its id is asked for.
 */
package ru.pelraro.util.push;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collection;

import park.hotm.email.app.R;

/**
 * The notification channels of the program: one group per account with its new-mail channel, and
 * the channel of the sending-mail notifications. Before Android 8 there are no channels and this
 * only names their ids.
 */
public class NotificationChannelsCompat {

	private static final String SENDING_CHANNEL_ID = "sending";
	private static final String NEW_MAIL_CHANNEL_PREFIX = "new_mail_";

	private final Context context;

	private NotificationChannelsCompat(Context context) {
		this.context = context;
	}

	public static NotificationChannelsCompat from(Context context) {
		return new NotificationChannelsCompat(context.getApplicationContext());
	}

	public static String getNewMailChannelId(String login) {
		// E.g. the login user1 gives new_mail_user1; the same id is returned whether or not
		// channels exist on the device.
		return NEW_MAIL_CHANNEL_PREFIX + login;
	}

	public void initUserChannels(Collection<String> logins) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		for (String login : logins) {
			// The group is created first, so that setGroup below points the channel at a group
			// that exists; creating an existing group or channel again updates it rather than
			// failing.
			manager.createNotificationChannelGroup(new NotificationChannelGroup(login, login));
			NotificationChannel channel = new NotificationChannel(getNewMailChannelId(login),
					context.getString(R.string.notification_channel_new_mail), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setGroup(login);
			manager.createNotificationChannel(channel);
		}
	}

	public String getSendingChannelId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					SENDING_CHANNEL_ID, context.getString(R.string.notification_channel_sending),
					NotificationManager.IMPORTANCE_LOW));
		}
		return SENDING_CHANNEL_ID;
	}
}
