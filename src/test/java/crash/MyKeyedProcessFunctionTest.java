/*
 * Drives MyKeyedProcessFunction through a keyed operator harness, keyed by each Exec's symbol,
 * under manually set processing time. Elements come from StreamingJob.MakeExec, and keyed state
 * and timer counts are checked as time advances and again after a snapshot is restored into a new
 * function and harness.
 */
package crash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.runtime.checkpoint.OperatorSubtaskState;
import org.apache.flink.streaming.api.operators.KeyedProcessOperator;
import org.apache.flink.streaming.util.KeyedOneInputStreamOperatorTestHarness;
import org.junit.jupiter.api.Test;

class MyKeyedProcessFunctionTest {
    /**
     * A fresh harness per call lets the test restore a snapshot into a new operator.
     */
    private static KeyedOneInputStreamOperatorTestHarness<String, Exec, Exec> harness(
            MyKeyedProcessFunction function) throws Exception {
        return new KeyedOneInputStreamOperatorTestHarness<>(
                new KeyedProcessOperator<>(function), exec -> exec.symbol, Types.STRING);
    }

    @Test
    void oneQueueAndOneRearmedTimerPerKeyThatSurviveASnapshot() throws Exception {
        MyKeyedProcessFunction function = new MyKeyedProcessFunction();
        // A longer period than the job's 1 ms, so that time can pass between elements without a firing.
        function.emitFrequencyMs = 10;
        StreamingJob.MakeExec makeExec = new StreamingJob.MakeExec();
        KeyedOneInputStreamOperatorTestHarness<String, Exec, Exec> h = harness(function);
        h.open();
        h.processElement(makeExec.map(7L), 0);
        h.setProcessingTime(5);
        h.processElement(makeExec.map(7L), 0);
        h.processElement(makeExec.map(8L), 0);
        // Two keys give two entries, so the second element for the first key reused its state
        // rather than adding more.
        assertEquals(2, h.numKeyedStateEntries());
        assertEquals(2, h.numProcessingTimeTimers());

        // Moving to 15 ms passes the 10 ms period; the unchanged timer count shows each fired
        // timer registers its next one, and no output is expected.
        h.setProcessingTime(15);
        assertEquals(2, h.numProcessingTimeTimers());
        assertTrue(h.extractOutputValues().isEmpty());

        OperatorSubtaskState snapshot = h.snapshot(1, 15);
        h.close();
        KeyedOneInputStreamOperatorTestHarness<String, Exec, Exec> restored = harness(new MyKeyedProcessFunction());
        // initializeState has to come before open() for the snapshot's state and timers to be
        // restored.
        restored.initializeState(snapshot);
        restored.open();
        assertEquals(2, restored.numKeyedStateEntries());
        assertEquals(2, restored.numProcessingTimeTimers());
    }
}
