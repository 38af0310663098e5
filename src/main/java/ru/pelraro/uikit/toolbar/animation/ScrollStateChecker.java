package ru.pelraro.uikit.toolbar.animation;

/**
 * Says whether a swipe may move to the next screen now (not while the content is at an edge it
 * scrolls from).
 */
public interface ScrollStateChecker {

    boolean canSwipe();
}
