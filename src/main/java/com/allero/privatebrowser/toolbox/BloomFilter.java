package com.allero.privatebrowser.toolbox;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.zip.CRC32;

/**
 * A probabilistic set: contains() is never false for an added element, and rarely true for another.
 */
public class BloomFilter<E> {

    private final BitSet bits;
    private final int size;
    private final int hashCount;
    private int count;

    public BloomFilter(int size, int hashCount) {
        this.bits = new BitSet(size);
        this.size = size;
        this.hashCount = hashCount;
    }

    public void add(E element) {
        for (int i = 0; i < hashCount; i++) {
            bits.set(index(element, i));
        }
        count++;
    }

    public boolean contains(E element) {
        for (int i = 0; i < hashCount; i++) {
            if (!bits.get(index(element, i))) {
                return false;
            }
        }
        return true;
    }

    public int count() {
        return count;
    }

    // Double hashing: the i-th index is h1 + i * h2.
    private int index(E element, int i) {
        byte[] bytes = String.valueOf(element).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        int h1 = (int) crc.getValue();
        int h2 = java.util.Arrays.hashCode(bytes) | 1;
        return Math.floorMod(h1 + i * h2, size);
    }
}
