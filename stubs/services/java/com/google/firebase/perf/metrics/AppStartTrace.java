/*
 * Stand-in for Firebase Performance's AppStartTrace, which is not served here: the program marks
 * the times its entry activities pass onCreate, onStart and onResume. The stand-in keeps the last
 * time of each mark per activity name; nothing is sent anywhere.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppStartTrace {

    private static final Map<String, Long> marks = new ConcurrentHashMap<>();

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
        marks.put(activity + ".onCreate", SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        marks.put(activity + ".onStart", SystemClock.elapsedRealtime());
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        marks.put(activity + ".onResume", SystemClock.elapsedRealtime());
    }
}
