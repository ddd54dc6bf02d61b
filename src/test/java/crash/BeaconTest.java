/*
 * Runs Beacon directly on a collecting context whose collect() also asserts that the checkpoint
 * lock is held, then checks the emitted values or that cancel() ends run().
 */
package crash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.streaming.api.functions.source.SourceFunction.SourceContext;
import org.apache.flink.streaming.util.CollectingSourceContext;
import org.junit.jupiter.api.Test;

class BeaconTest {
    private final Object lock = new Object();
    private final List<Long> emitted = new ArrayList<>();
    // Fails run() with an AssertionError if a value is emitted outside the checkpoint lock.
    private final SourceContext<Long> ctx = new CollectingSourceContext<Long>(lock, emitted) {
        @Override
        public void collect(Long value) {
            assertTrue(Thread.holdsLock(lock), "emitted outside the checkpoint lock");
            super.collect(value);
        }
    };

    @Test
    void emitsZeroToMaxTicksMinusOneUnderTheLock() {
        // With a bound of 3 the expected list stops at 2, so the bound is exclusive.
        new Beacon(0, 3).run(ctx);
        assertEquals(List.of(0L, 1L, 2L), emitted);
    }

    @Test
    void maxTicksOfZeroStillEmitsZeroOnce() {
        // The expected list shows the first value goes out even when the bound is zero.
        new Beacon(0, 0).run(ctx);
        assertEquals(List.of(0L), emitted);
    }

    @Test
    void cancelFromAnotherThreadEndsRun() throws Exception {
        // The bound is far beyond what can be emitted in 50 ms, so only cancel() should end run()
        // here.
        Beacon beacon = new Beacon(1, 999000000L);
        Thread runner = new Thread(() -> beacon.run(ctx));
        runner.start();
        Thread.sleep(50);
        beacon.cancel();
        // The 5 s limit keeps a run() that ignores cancel() from hanging the test; the liveness
        // check then fails it.
        runner.join(5000);
        assertFalse(runner.isAlive(), "run() did not end after cancel()");
    }
}
