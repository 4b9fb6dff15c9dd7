package com.talrodex.upload.client.utils;

/**
 * A count of bytes, shown for a person in the largest unit that keeps it at one or more.
 */
public class ByteSizeValue {

    private static final String[] UNITS = {"b", "kb", "mb", "gb", "tb", "pb", "eb"};

    private final long bytes;

    public ByteSizeValue(long bytes) {
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        int unit = 0;
        double value = bytes;
        // Divide until below 1024 to pick the unit: 1,572,864 takes two steps to 1.5, so mb.
        while (value >= 1024) {
            value /= 1024;
            unit++;
        }
        // Bytes stay exact; larger units round to one decimal.
        return unit == 0 ? bytes + UNITS[0] : Math.round(value * 10) / 10.0 + UNITS[unit];
    }
}
