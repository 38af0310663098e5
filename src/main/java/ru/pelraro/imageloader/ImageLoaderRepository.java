package ru.pelraro.imageloader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.arbiter.NamedThreadFactory;
import ru.pelraro.utils.Locator;

/**
 * Runs the program's image loads on one pool; stopAll drops the loads still waiting or running,
 * e.g. when the account or its transport changes.
 */
public class ImageLoaderRepository {

    private ExecutorService loads = newPool();

    public static ImageLoaderRepository from(Context context) {
        return Locator.from(context).locate(ImageLoaderRepository.class);
    }

    private static ExecutorService newPool() {
        return Executors.newFixedThreadPool(2, new NamedThreadFactory("IMAGE_LOADER"));
    }

    public synchronized void execute(Runnable load) {
        loads.execute(load);
    }

    public synchronized void stopAll() {
        loads.shutdownNow();
        loads = newPool();
    }
}
