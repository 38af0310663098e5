/*
 * Thread that, once started, calls report on a new CrashReporter.
 */
package ru.pelraro.ui.fragments.settings

class ThreadException : Thread() {

    override fun run() {
        CrashReporter().report()
    }

}
