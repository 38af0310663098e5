package ru.pelraro.ui.fragments.settings

/**
 * Developer settings' crash test: report() raises the crash that the crash reporting is to catch.
 */
class CrashReporter {

    fun report() {
        throw RuntimeException("Crash test from the developer settings")
    }
}
