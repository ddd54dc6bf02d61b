/*
 * Emits an increasing Long count from each parallel subtask, starting at 0, one value per loop
 * pass followed by a sleep of interval milliseconds. Emission and the counter step run under the
 * checkpoint lock. The loop ends when the count reaches maxTicks or cancel is called.
 */
package crash;

import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;

public class Beacon extends RichParallelSourceFunction<Long> {
    private Long offset = 0L;
    public long  interval ;
    public long  maxTicks ;
    /**
     * Volatile so that cancel, called from another thread, is seen by the run loop.
     */
    private volatile boolean isRunning = true;

    // ~~* * * * * * * * * * * * * * * * * * * **
    //  ctor
    // ~~* * * * * * * * * * * * * * * * * * * **
    public Beacon(long intervalIn,long maxTicksIn){
        interval = intervalIn;
        maxTicks = maxTicksIn;
    }

    // ~~* * * * * * * * * * * * * * * * * * * **
    //  run
    // ~~* * * * * * * * * * * * * * * * * * * **
    @Override
    public void run(SourceContext<Long> ctx) {
        // this synchronized block ensures that state checkpointing,
        // internal state updates and emission of elements are an atomic operation
        final Object lock = ctx.getCheckpointLock();

        while (isRunning) {
            synchronized (lock) {
                ctx.collect(offset) ;
                offset = offset + 1;

                // The check runs after emitting. With maxTicks 3 it emits 0, 1, 2 and stops at
                // offset 3. A maxTicks of 0 or less still emits 0 once.
                if (offset >= maxTicks) isRunning = false;
            }
            // Sleeping outside the synchronized block lets a checkpoint take the lock between
            // emissions.
            try{ Thread.sleep(interval) ;}catch(InterruptedException e){} ;
        }
    }

    // ~~* * * * * * * * * * * * * * * * * * * **
    //  cancel
    // ~~* * * * * * * * * * * * * * * * * * * **
    @Override
    public void cancel() {isRunning = false; }
}
