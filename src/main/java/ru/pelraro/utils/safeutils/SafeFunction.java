package ru.pelraro.utils.safeutils;

/**
 * A step run where its failure must not break the caller: takes a P, returns an R.
 */
public interface SafeFunction<P, R> {
    R call(P param);
}
