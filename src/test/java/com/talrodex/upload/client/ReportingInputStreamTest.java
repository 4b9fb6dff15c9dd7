/*
 * Reads nine bytes through two wrapped streams, one with a one-hour interval and one with zero,
 * and checks the byte count and the total number of hook calls.
 */
package com.talrodex.upload.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReportingInputStreamTest {

    private int reports;

    @Test
    void countsBytesAndReportsAtMostOncePerInterval() throws IOException {
        for (long hours : new long[] {1, 0}) {
            ReportingInputStream in = new ReportingInputStream(new ByteArrayInputStream(new byte[9]), hours, TimeUnit.HOURS) {
                @Override
                public void onRead() {
                    reports++;
                }
            };
            in.read(new byte[4]);
            // This reads the remaining five bytes and then gets -1, which is two read calls.
            in.readAllBytes();
            assertEquals(9, in.readCount());
        }
        // The one-hour stream never reports; the zero stream reports on each of its three reads.
        assertEquals(3, reports);
    }
}
