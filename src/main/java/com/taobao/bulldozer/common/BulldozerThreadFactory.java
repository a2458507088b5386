/*
 * Builds threads that are named from a fixed prefix plus a running counter, so one factory's
 * threads come out as prefix-1, prefix-2 and so on.
 */
package com.taobao.bulldozer.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class BulldozerThreadFactory implements ThreadFactory {

    private AtomicLong cursor = new AtomicLong();

    private String prefixThreadName;

    public BulldozerThreadFactory(String prefixThreadName) {
        this.prefixThreadName = prefixThreadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        // incrementAndGet is atomic, so threads created concurrently never share a number, and the
        // first thread gets 1.
        t.setName(prefixThreadName + "-" + cursor.incrementAndGet());
        return t;
    }
}
