/*
 * Stand-in for the platform's request identification; not the platform's code.
 */
package com.ixteza.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An id for one request, used to relate log messages to it.
 */
public class RequestIdentification {

    private static final AtomicLong NEXT = new AtomicLong(1);

    private final long id = NEXT.getAndIncrement();

    public String toString() {
        return "request-" + id;
    }
}
