/*
 * For each symbol key, stores an ExecQueue in keyed state and starts a processing-time timer
 * chain. The first element seen for a key creates the queue with initQueueSize and registers a
 * timer emitFrequencyMs ahead. Each firing reads the state and registers the next timer. Neither
 * method emits anything to the collector. Failures in both methods are logged with one log line
 * per stack frame rather than rethrown.
 */
package crash;

import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeHint;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.KeyedProcessFunction;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyKeyedProcessFunction extends KeyedProcessFunction<String,Exec, Exec> {
    private static final Logger LOG = LoggerFactory.getLogger(MyKeyedProcessFunction.class);
    public  TypeInformation<ExecQueue>    leftTypeInfo;
    public  transient ValueState<ExecQueue>     leftState;
    public int initQueueSize = 10;
    public long emitFrequencyMs = 1;

    public void open(Configuration conf) {
        leftTypeInfo = TypeInformation.of(new TypeHint<ExecQueue>() {});
        // The descriptor's default is null, so value() returns null for a key with no stored
        // queue, which is how processElement detects a key's first element.
        leftState = getRuntimeContext().getState(new ValueStateDescriptor<ExecQueue>("left", leftTypeInfo, null));
    }

    @Override
    public void processElement(Exec leftIn, Context ctx, Collector<Exec> out) {
        try {
            ExecQueue eq = leftState.value();
            // Only the first element per key registers a timer. Later elements just write the same
            // queue back.
            if (eq == null) {
                eq = new ExecQueue(initQueueSize);
                ctx.timerService().registerProcessingTimeTimer(ctx.timerService().currentProcessingTime() + emitFrequencyMs);
            }
            leftState.update(eq);
        } catch (Exception e) {
            LOG.error("Exception in processElement1. Key: " + ctx.getCurrentKey() + ". " + e +". trace = ");
            for (StackTraceElement s : e.getStackTrace()) {
                LOG.error(s.toString());
            }
        }
    }

    public void onTimer(long timestamp, OnTimerContext ctx,Collector<Exec> out)
    {
        try {
            ExecQueue eq = leftState.value();
            // Re-registering on every firing keeps the chain alive indefinitely. With up to 100000
            // keys and a 1 ms period, up to 100000 timers can be pending at once.
            ctx.timerService().registerProcessingTimeTimer(ctx.timerService().currentProcessingTime() + emitFrequencyMs);
        } catch (Exception e) {
            LOG.error("Exception in onTimer. Key: " + ctx.getCurrentKey() + ". " + e +". trace = ");
            for (StackTraceElement s : e.getStackTrace()) {
                LOG.error(s.toString());
            }
        }
    }
}
