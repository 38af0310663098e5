/*
 * MyTracker: a stand-in for the myTracker analytics SDK, which is not served here. It sends
 * nothing; it counts the registration events it is told of, in memory.
 */
package com.my.tracker;

public final class MyTracker {

    private static int registrationEvents;

    private MyTracker() {
    }

    public static synchronized void trackRegistrationEvent() {
        registrationEvents++;
    }

    public static synchronized int getRegistrationEvents() {
        return registrationEvents;
    }
}
