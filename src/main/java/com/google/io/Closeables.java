package com.google.io;

import java.util.logging.Logger;

/**
 * Holds the logger that Closer's suppressor reports close failures to.
 */
final class Closeables {
    static final Logger logger = Logger.getLogger(Closeables.class.getName());

    private Closeables() {}
}
