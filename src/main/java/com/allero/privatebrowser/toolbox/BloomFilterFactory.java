package com.allero.privatebrowser.toolbox;

public class BloomFilterFactory {

    // Sized for the ad-domain list: about 1% false positives at 50,000 hosts.
    private static final int EXPECTED_HOSTS = 50000;
    private static final int HASH_COUNT = 7;

    public static BloomFilter<String> createDefaultBloomFilter() {
        return new BloomFilter<>(EXPECTED_HOSTS * 10, HASH_COUNT);
    }
}
