/*
 * Wraps a stream, adds what each bulk read returns to a running byte total, and calls the subclass
 * hook onRead once at least the interval has passed since construction or the previous call.
 */
package com.talrodex.upload.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Counts the bytes read through it and calls {@link #onRead()} at most once per interval.
 */
public abstract class ReportingInputStream extends FilterInputStream {

    private final long intervalNanos;
    private long readCount;
    private long lastReport = System.nanoTime();

    protected ReportingInputStream(InputStream in, long interval, TimeUnit unit) {
        super(in);
        intervalNanos = unit.toNanos(interval);
    }

    public abstract void onRead();

    public long readCount() {
        return readCount;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // End of stream returns -1, which must not lower the total.
        readCount += Math.max(n, 0);
        long now = System.nanoTime();
        // nanoTime values are compared by difference so that wraparound stays correct; a zero
        // interval fires on every read.
        if (now - lastReport >= intervalNanos) {
            lastReport = now;
            onRead();
        }
        return n;
    }
}
