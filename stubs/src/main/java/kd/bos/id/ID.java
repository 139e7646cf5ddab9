package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's id generator: ids unique within the process. */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1000000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
