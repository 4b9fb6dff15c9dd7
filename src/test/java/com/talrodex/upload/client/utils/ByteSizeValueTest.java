/*
 * Checks the chosen unit and the rounding to one decimal for three sizes.
 */
package com.talrodex.upload.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteSizeValueTest {

    @Test
    void showsLargestUnitKeepingOneOrMore() {
        assertEquals("1000b", new ByteSizeValue(1000).toString());
        // 1,000,000 / 1024 = 976.5625, which rounds to 976.6.
        assertEquals("976.6kb", new ByteSizeValue(1_000_000).toString());
        assertEquals("1.5mb", new ByteSizeValue(1_572_864).toString());
    }
}
