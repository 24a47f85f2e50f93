package me.quanebex.matrix;

/**
 * Key seed of the relocated classes' string tables: it mixes its two seeds and a salt into one
 * long, and no more.
 */
public final class HashNode {
    private final long seed;

    private HashNode(long seed) {
        this.seed = seed;
    }

    public static HashNode create(long high, long low, Object owner) {
        return new HashNode(high ^ Long.rotateLeft(low, 32));
    }

    public long advance(long salt) {
        return seed ^ salt * 0x9E3779B97F4A7C15L;
    }
}
