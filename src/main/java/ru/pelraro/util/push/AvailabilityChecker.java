package ru.pelraro.util.push;

/**
 * Tells whether a push service can be used on this device.
 */
public interface AvailabilityChecker {

    AvailabilityCheckResult checkForAvailability();
}
