/*
 * Calls the package manager in two ways without letting a RuntimeException escape.
 * queryIntentActivities runs at once and returns a Result, while create leads to an Action that
 * runs the caller's function only when perform is called.
 */
package ru.pelraro.utils.safeutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Package manager queries that do not throw: a query that fails (the package manager can fail
 * over IPC) gives the default set with withDefault.
 */
public class SafePackageManager {

    public static class Result<T> {
        private final T value;
        private final boolean failed;
        /**
         * Not final, because withDefault sets it after construction. withDefault must therefore
         * come before getResult; without it, a failed query gives null.
         */
        private T defaultValue;

        Result(T value, boolean failed) {
            this.value = value;
            this.failed = failed;
        }

        public Result<T> withDefault(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public T getResult() {
            // A successful query returns its value even when that value is null.
            return failed ? defaultValue : value;
        }
    }

    private final Context context;

    private SafePackageManager(Context context) {
        this.context = context;
    }

    public static SafePackageManager from(Context context) {
        return new SafePackageManager(context);
    }

    public static SafePackageManagerTask create(Context context) {
        return new SafePackageManagerTask(context);
    }

    /**
     * Runs a step with the package manager later: {@code doWithPackageManager(fn).onErrorReturn(x).perform()}
     * gives x when the step throws.
     */
    public static class SafePackageManagerTask {
        private final Context context;

        SafePackageManagerTask(Context context) {
            this.context = context;
        }

        public <T> Action<T> doWithPackageManager(SafeFunction<PackageManager, T> function) {
            return new Action<>(context, function);
        }
    }

    public static class Action<T> {
        private final Context context;
        private final SafeFunction<PackageManager, T> function;
        /**
         * Null unless onErrorReturn is called before perform.
         */
        private T errorValue;

        Action(Context context, SafeFunction<PackageManager, T> function) {
            this.context = context;
            this.function = function;
        }

        public Action<T> onErrorReturn(T errorValue) {
            this.errorValue = errorValue;
            return this;
        }

        /**
         * Each perform calls getPackageManager and the function again. Only a RuntimeException is
         * caught, and one thrown by getPackageManager itself also gives errorValue.
         */
        public T perform() {
            try {
                return function.call(context.getPackageManager());
            } catch (RuntimeException e) {
                return errorValue;
            }
        }
    }

    /**
     * Example: queryIntentActivities(intent, 0).withDefault(emptyList).getResult() gives the empty
     * list when the query throws.
     */
    public Result<List<ResolveInfo>> queryIntentActivities(Intent intent, int flags) {
        try {
            return new Result<>(context.getPackageManager().queryIntentActivities(intent, flags), false);
        } catch (RuntimeException e) {
            // The exception is dropped; the caller sees only the failed flag.
            return new Result<>(null, true);
        }
    }
}
