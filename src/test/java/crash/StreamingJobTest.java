/*
 * Starts the whole job locally with parallelism 2 and a sink that drops every record, then polls
 * this job's checkpoint directory every 500 ms until a completed checkpoint appears or two minutes
 * pass, cancelling the job either way.
 */
package crash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.flink.core.execution.JobClient;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.DiscardingSink;
import org.junit.jupiter.api.Test;

class StreamingJobTest {
    @Test
    void jobRunsAndCompletesACheckpoint() throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.createLocalEnvironment(2);
        StreamingJob.buildJobGrapth(env, new DiscardingSink<>());
        JobClient client = env.executeAsync("crashTest");
        try {
            File jobDir = new File("/opt/flink/ha", client.getJobID().toString());
            // A checkpoint's _metadata is written only once it has completed; the first is due about 30 s in.
            long deadline = System.currentTimeMillis() + 120_000;
            while (!hasCompletedCheckpoint(jobDir)) {
                assertTrue(System.currentTimeMillis() < deadline, "no completed checkpoint under " + jobDir);
                Thread.sleep(500);
            }
        } finally {
            // get() waits for the cancellation to finish so the job does not outlive the test.
            client.cancel().get();
        }
    }

    private static boolean hasCompletedCheckpoint(File jobDir) {
        // listFiles returns null when the directory does not exist yet or cannot be read, which
        // counts as no checkpoint, so polling goes on.
        File[] checkpoints = jobDir.listFiles((dir, name) -> name.startsWith("chk-"));
        if (checkpoints == null) return false;
        for (File checkpoint : checkpoints) {
            if (new File(checkpoint, "_metadata").isFile()) return true;
        }
        return false;
    }
}
