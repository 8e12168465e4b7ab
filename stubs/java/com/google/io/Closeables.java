/*
 * Stand-in for the closing helpers of the IO package copied under com.google.io (the app's copy of
 * Guava's IO classes lacks it; Guava's own com.google.common.io.Closeables keeps its logger
 * package-private). Written from the one caller, Closer: the logger that close failures go to
 * when they can't be attached to the exception already thrown.
 */
package com.google.io;

import java.util.logging.Logger;

final class Closeables {
    static final Logger logger = Logger.getLogger(Closeables.class.getName());

    private Closeables() {}
}
