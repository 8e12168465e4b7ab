/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account fields that the client reads but that the protocol schema does not carry yet (the
 * expiry of a user). Each is set through the generated builder's setter
 * once the schema has it; until then its absence is logged once and the field is left out.
 */
final class SchemaGaps {
    private static final Logger log = LoggerFactory.getLogger(SchemaGaps.class);
    private static final Set<String> reported = new HashSet<>();

    private SchemaGaps() {
    }

    static void set(Object builder, String setter, Class<?> type, Object value) {
        try {
            Method m = builder.getClass().getMethod(setter, type);
            m.invoke(builder, value);
        } catch (NoSuchMethodException e) {
            synchronized (reported) {
                if (reported.add(builder.getClass().getName() + "." + setter)) {
                    log.warn("schema has no {}.{}({}) yet; the field is left out", builder.getClass().getName(), setter, type.getSimpleName());
                }
            }
        } catch (ReflectiveOperationException e) {
            log.warn("{} failed: {}", setter, e.toString());
        }
    }
}
