/*
 * Closes a stack of registered resources in reverse order and keeps the first failure as the one
 * thrown. Callers create an instance, register each resource as it opens, call rethrow from catch
 * and close from finally. Later close failures are attached to the primary one through
 * Throwable.addSuppressed when the runtime has it, and are only logged when it does not.
 */
package com.google.io;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;

public final class Closer implements Closeable {
    private static final Suppressor defaultSuppressor;

    static interface Suppressor {
        void suppress(Closeable closeable, Throwable thrown, Throwable suppressed);
    }

    static final class LoggingSuppressor implements Suppressor {
        static final LoggingSuppressor INSTANCE = new LoggingSuppressor();

        public void suppress(Closeable closeable, Throwable thrown, Throwable suppressed) {
            Closeables.logger.log(Level.WARNING, "Suppressing exception thrown when closing " + closeable, suppressed);
        }
    }

    static final class ReflectionSuppressor implements Suppressor {
        static final ReflectionSuppressor INSTANCE = new ReflectionSuppressor();
        /**
         * Looked up once; it is null when Throwable has no addSuppressed method.
         */
        static final Method addSuppressedMethod = findAddSuppressed();

        ReflectionSuppressor() {}

        private static Method findAddSuppressed() {
            try {
                return Throwable.class.getMethod("addSuppressed", new Class[]{Throwable.class});
            } catch (Throwable e) {
                return null;
            }
        }

        static boolean isAvailable() {
            return addSuppressedMethod != null;
        }

        public void suppress(Closeable closeable, Throwable thrown, Throwable suppressed) {
            // Skips self-suppression, which addSuppressed rejects.
            if (thrown != suppressed) {
                try {
                    addSuppressedMethod.invoke(thrown, new Object[]{suppressed});
                } catch (Throwable e) {
                    // If the reflective call fails, the error is logged instead, so close carries
                    // on.
                    LoggingSuppressor.INSTANCE.suppress(closeable, thrown, suppressed);
                }
            }
        }
    }

    static {
        // Prefer Throwable.addSuppressed when the runtime has it, otherwise only log
        defaultSuppressor = ReflectionSuppressor.isAvailable() ? ReflectionSuppressor.INSTANCE : LoggingSuppressor.INSTANCE;
    }

    /**
     * Primary failure recorded by rethrow; null means the body finished without one.
     */
    private Throwable thrown;
    /**
     * Last registered, first closed.
     */
    private final Deque<Closeable> stack;
    final Suppressor suppressor;

    public static Closer create() {
        return new Closer(defaultSuppressor);
    }

    Closer(Suppressor suppressor) {
        this.stack = new ArrayDeque<>(4);
        this.suppressor = Preconditions.checkNotNull(suppressor);
    }

    /**
     * Null is returned without being registered, so an absent resource needs no special case.
     */
    public <C extends Closeable> C register(C closeable) {
        if (closeable != null) {
            this.stack.push(closeable);
        }
        return closeable;
    }

    /**
     * Never returns normally; the RuntimeException return type lets callers write throw
     * closer.rethrow(e).
     */
    public RuntimeException rethrow(Throwable e) throws IOException {
        Preconditions.checkNotNull(e);
        this.thrown = e;
        Throwables.propagateIfPossible(e, IOException.class);
        throw new RuntimeException(e);
    }

    public void close() throws IOException {
        // Starts from the body's failure, so every close error ends up suppressed under it.
        Throwable throwable = this.thrown;
        while (!this.stack.isEmpty()) {
            Closeable closeable = this.stack.pop();
            try {
                closeable.close();
            } catch (Throwable e) {
                if (throwable == null) {
                    throwable = e;
                } else {
                    this.suppressor.suppress(closeable, throwable, e);
                }
            }
        }
        // Throws only when the body succeeded but a close failed. A checked non-IO throwable
        // becomes an AssertionError.
        if (this.thrown == null && throwable != null) {
            Throwables.propagateIfPossible(throwable, IOException.class);
            throw new AssertionError(throwable);
        }
    }
}
