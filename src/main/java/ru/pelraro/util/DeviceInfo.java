package ru.pelraro.util;

/**
 * The device's class, given as the year in which such a device was high-end: it is estimated from
 * the number of processor cores and the memory the program may use.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static int getYearClass() {
        int cores = Runtime.getRuntime().availableProcessors();
        long memoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        if (cores <= 1 || memoryMb < 64) {
            return 2010;
        } else if (cores <= 2 || memoryMb < 128) {
            return 2012;
        } else if (cores <= 4 || memoryMb < 256) {
            return 2014;
        }
        return 2016;
    }
}
