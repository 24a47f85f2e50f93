/*
 * Wraps a Runnable with an int id from a shared counter and keeps instances in one static
 * concurrent set. Equality and hashing use only the id, so two wrappers of the same task stay
 * distinct set entries.
 */
package me.quanebex.matrix;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class IdentifiedRunnable {
    private final Runnable task;

    public Runnable getTask() {
        return this.task;
    }

    public boolean canEqual(final Object other) {
        return other instanceof IdentifiedRunnable;
    }

    /**
     * With result starting at 1, an id of 3 hashes to 1 * 59 + 3 = 62.
     */
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        result = result * 59 + this.getId();
        return result;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IdentifiedRunnable)) {
            return false;
        }
        final IdentifiedRunnable other = (IdentifiedRunnable)o;
        return other.canEqual(this) && this.getId() == other.getId();
    }

    private static final Set<IdentifiedRunnable> registry;
    private static final AtomicInteger idCounter;
    private final int id;

    public int getId() {
        return this.id;
    }

    /**
     * Each call creates a new id, so submitting one Runnable twice adds two entries.
     */
    public static void submit(final Runnable runnable) {
        register(new IdentifiedRunnable(runnable));
    }

    public static Set<IdentifiedRunnable> getRegistry() {
        return IdentifiedRunnable.registry;
    }

    public static void register(final IdentifiedRunnable runnable) {
        getRegistry().add(runnable);
    }

    public IdentifiedRunnable(final Runnable task) {
        // The counter starts at 0, so the first id is 1, and atomic increments keep ids distinct
        // across threads.
        this.id = IdentifiedRunnable.idCounter.incrementAndGet();
        this.task = task;
    }

    static {
        registry = new CopyOnWriteArraySet<IdentifiedRunnable>();
        idCounter = new AtomicInteger();
    }
}
