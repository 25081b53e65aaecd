/*
 * register installs the handler only once: later calls find it already installed and return,
 * whatever Context they pass.
 */
package com.ixrazo.androidtrace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Stand-in for the maker's crash reporter, which is not served. register installs an
 * uncaught-exception handler that writes the stack trace to a file in the app's files dir, then
 * hands on to the handler that was there before.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final File mTraceDir;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private ExceptionHandler(File traceDir, Thread.UncaughtExceptionHandler previous) {
        mTraceDir = traceDir;
        mPrevious = previous;
    }

    public static synchronized void register(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context.getFilesDir(), current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        File trace = new File(mTraceDir, System.currentTimeMillis() + ".stacktrace");
        try (PrintWriter out = new PrintWriter(new FileWriter(trace))) {
            error.printStackTrace(out);
        } catch (Exception e) {
            // the trace is lost; the previous handler still gets the error
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, error);
        }
    }
}
