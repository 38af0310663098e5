package ru.pelraro.data.cmd.database;

import java.util.Collections;
import java.util.List;

/**
 * The mail store's database commands share their answer, {@link CommonResponse}.
 */
public class DatabaseCommands {

    /**
     * What a database command dealt with: the rows it read (if any) and how many rows it read or
     * changed; or that it failed, with the error.
     */
    public static class CommonResponse<T, ID> {

        private final List<T> mItems;
        private final int mCount;
        private final Exception mError;

        public CommonResponse(int count) {
            this(null, count, null);
        }

        public CommonResponse(List<T> items) {
            this(items, items.size(), null);
        }

        public CommonResponse(Exception error) {
            this(null, 0, error);
        }

        private CommonResponse(List<T> items, int count, Exception error) {
            mItems = items;
            mCount = count;
            mError = error;
        }

        public boolean isFailed() {
            return mError != null;
        }

        /** The rows read, or null for a command that reads none. */
        public List<T> getItems() {
            return mItems == null ? null : Collections.unmodifiableList(mItems);
        }

        /** The first row read, or null. */
        public T getItem() {
            return mItems == null || mItems.isEmpty() ? null : mItems.get(0);
        }

        public int getCount() {
            return mCount;
        }
    }

    /** True for a database command's answer that did not fail; anything else, null included, is false. */
    public static boolean statusOK(Object result) {
        return result instanceof CommonResponse && !((CommonResponse<?, ?>) result).isFailed();
    }
}
