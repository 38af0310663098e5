/*
 * Stand-in for Play services' GoogleApiAvailability (see ConnectionResult in this folder): Play
 * services count as available when their package (com.google.android.gms) is installed on the
 * device, else as missing, which the user can mend by installing them.
 */
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** The Play services client version the program is built with: none here (stand-in), so 0. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(GOOGLE_PLAY_SERVICES_PACKAGE,
                "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(GOOGLE_PLAY_SERVICES_PACKAGE, errorCode, new Notification.Builder(context, GOOGLE_PLAY_SERVICES_PACKAGE)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Google Play services are missing")
                .build());
    }
}
