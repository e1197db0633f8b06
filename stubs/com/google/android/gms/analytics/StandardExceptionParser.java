/*
 * Stand-in for Google Play services' exception parser: it describes a throwable in a short line.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * Both arguments are ignored here; the real parser uses the packages to choose the reported
     * stack frame.
     */
    public StandardExceptionParser(Context context, Collection<String> packages) {
    }

    /** The throwable's class and message, where it was thrown, and the thread. */
    public String getDescription(String threadName, Throwable throwable) {
        StringBuilder description = new StringBuilder(throwable.getClass().getSimpleName());
        if (throwable.getMessage() != null) {
            description.append(" (").append(throwable.getMessage()).append(")");
        }
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace.length > 0) {
            description.append(" @").append(trace[0].getClassName()).append(':')
                    .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber());
        }
        return description.append(" {").append(threadName).append('}').toString();
    }
}
