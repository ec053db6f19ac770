package com.brameto.laguavrillavignemp3offline;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out distinct request codes, so PendingIntents made from alike intents do not replace each
// other.
public class RequestCodes {
    /**
     * The first code handed out is 1001. Atomic, so no two threads get the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
