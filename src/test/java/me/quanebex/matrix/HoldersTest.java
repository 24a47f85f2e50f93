/*
 * Unit tests for the small value holders and static singletons: Pair's value equality and sample
 * main, ObjectHolder's typed access, ProtectionRecord's defaults, IdentifiedRunnable's ids and
 * registry, and TimeTracker's instance life. The tests that touch static state restore it in
 * finally blocks, so other tests see it unchanged.
 */
package me.quanebex.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HoldersTest {
    @Test
    void pairComparesByValueAndItsSamplePrints() throws Exception {
        Pair<Double, Integer> pair = new Pair<>(0.1, 1);
        assertEquals(new Pair<>(0.1, 1), pair);
        assertEquals(new Pair<>(0.1, 1).hashCode(), pair.hashCode());
        assertNotEquals(new Pair<>(0.1, 2), pair);
        // A pair changed while in a hash set is no longer found there.
        Set<Pair<Double, Integer>> set = new HashSet<>(Set.of(pair));
        // second is a public mutable field; changing it changes equality and hash code, so the set
        // no longer finds the pair.
        pair.second = 2;
        assertFalse(set.contains(pair));

        Method main = Class.forName("me.quanebex.matrix.Pair$TestClass").getMethod("main", String[].class);
        // setAccessible lets the reflective call go through even if the nested class is not
        // public.
        main.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so the printed text reaches the buffer before it is read; System.out is
        // restored even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            main.invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        // %n gives the platform line separator, matching what println writes.
        assertEquals(String.format("0.1%n1%n"), printed.toString());
    }

    @Test
    void objectHolderGivesItsValueAsTheTypeAsked() {
        ObjectHolder holder = new ObjectHolder();
        assertNull(holder.getValueAs(String.class));
        holder.setValue("text");
        assertEquals("text", holder.getValueAs(String.class));
        // getValueAs casts, so a stored String asked for as Integer throws ClassCastException.
        assertThrows(ClassCastException.class, () -> holder.getValueAs(Integer.class));
        ObjectHolder same = new ObjectHolder();
        same.setValue("text");
        assertEquals(same, holder);
    }

    @Test
    void protectionRecordStartsEmpty() {
        ProtectionRecord record = new ProtectionRecord();
        assertNull(record.location);
        assertNull(record.lastState);
        assertEquals(0, record.violations);
        assertEquals(0, record.timestamp);
        assertFalse(record.onGround || record.flagged || record.teleported || record.exempt);
        assertTrue(record.history.getPistons().isEmpty());
    }

    @Test
    void identifiedRunnablesHaveTheirOwnIds() {
        Runnable task = () -> { };
        IdentifiedRunnable first = new IdentifiedRunnable(task);
        IdentifiedRunnable second = new IdentifiedRunnable(task);
        // Ids are handed out one after another, so two creations in a row differ by one, and
        // sharing the same task does not make them equal.
        assertEquals(first.getId() + 1, second.getId());
        assertNotEquals(first, second);
        int size = IdentifiedRunnable.getRegistry().size();
        try {
            IdentifiedRunnable.register(first);
            IdentifiedRunnable.register(first);
            IdentifiedRunnable.register(second);
            // Registering the same runnable twice adds it once, so the registry grows by two, not
            // three.
            assertEquals(size + 2, IdentifiedRunnable.getRegistry().size());
        } finally {
            // The registry is static; removing both entries leaves its size as other tests found
            // it.
            IdentifiedRunnable.getRegistry().remove(first);
            IdentifiedRunnable.getRegistry().remove(second);
        }
    }

    @Test
    void timeTrackerInstanceLife() {
        boolean had = TimeTracker.getInstance() != null;
        try {
            TimeTracker.clearInstance();
            // With no instance, updateTimestamp does nothing and does not create one.
            TimeTracker.updateTimestamp();
            assertNull(TimeTracker.getInstance());
            TimeTracker.ensureInstance();
            TimeTracker tracker = TimeTracker.getInstance();
            assertNotNull(tracker);
            // A second ensureInstance keeps the existing tracker.
            TimeTracker.ensureInstance();
            assertSame(tracker, TimeTracker.getInstance());
            long before = System.currentTimeMillis();
            TimeTracker.updateTimestamp();
            assertTrue(tracker.getTimestamp() >= before);
        } finally {
            // A tracker is put back only if one existed before the test.
            TimeTracker.clearInstance();
            if (had) {
                TimeTracker.ensureInstance();
            }
        }
    }
}
