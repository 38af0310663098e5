package ru.pelraro.ui;

/**
 * A screen with a toolbar that its fragments may mark and measure.
 */
public interface ToolbarHost {
    void setToolbarTag(String title);

    int getToolbarHeight();
}
