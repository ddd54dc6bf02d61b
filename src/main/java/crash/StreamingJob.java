/*
 * Builds and runs a Flink job: a Beacon source is folded to 0..99999, wrapped in Exec records,
 * keyed by symbol and fed to MyKeyedProcessFunction, with file-system state and periodic
 * checkpoints. main parses arguments and publishes them as global job parameters. It then builds
 * the graph through buildJobGrapth and starts the job under the name crashTest.
 */
package crash;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.runtime.state.filesystem.FsStateBackend;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingJob {

	// ~~* * * * * * * * * * * * * * * * * * * *
	//
	// LOG
	//
	// ~~* * * * * * * * * * * * * * * * * * * *
	static final Logger LOG = LoggerFactory.getLogger(StreamingJob.class);

	/* ~~* * * * * * * * * * * * * * * * * * * **
	 *
	 *  main
	 *
	 * ~~* * * * * * * * * * * * * * * * * * * **
	 */
	public static void main(String[] args) throws Exception {
		final ParameterTool params = ParameterTool.fromArgs(args);

		final StreamExecutionEnvironment env = 
			      StreamExecutionEnvironment.getExecutionEnvironment();

		// Makes the parsed arguments readable from every operator through the runtime context.
		env.getConfig().setGlobalJobParameters(params);

		SinkFunction<String> sink = new TestSink();

		buildJobGrapth(env, sink);

		// Run program
		LOG.info("Starting Execution crashTest");
		env.execute("crashTest");
	}

	/* ~~* * * * * * * * * * * * * * * * * * * **
	 *
	 *  buildJobGraph
	 *
	 * ~~* * * * * * * * * * * * * * * * * * * **
	 */
	public static void buildJobGrapth(StreamExecutionEnvironment env, SinkFunction<String> sink)
			throws Exception {
		// set to use FsStateBackend.
		LOG.info("Setting stateBackend to FsStateBackend");
		// The second argument enables asynchronous snapshots for this file-system backend.
		env.setStateBackend(new FsStateBackend("file:///opt/flink/ha", true));
		env.enableCheckpointing(30000); // take checkpoint every 30 seconds
		/* ~~ * * * * * * * * * * * * * * * * * * 
		 * 
		 *  Flows
		 *  
	     * ~~ * * * * * * * * * * * * * * * * * * */
		DataStream<Exec>        source1 ; 
		// Each source subtask ticks every 1 ms, up to 999000000 values. The modulo folds these
		// into 0..99999 (for example, 123456 becomes 23456), so there are at most 100000 symbols.
		source1 = env
				.addSource(new Beacon(1, 999000000L))
				.map((value) -> (value % 100000))
                .map(new MakeExec()) ;

			// Each source subtask emits the same sequence, so every parallel subtask produces the
			// same symbols. Records with equal symbol text from different subtasks reach the same
			// keyed instance and share one state entry and timer chain.
			source1
				.keyBy(value -> value.symbol)
				.process(new MyKeyedProcessFunction())
				.name("MyKeyedProcessFunction")
			   ;
	}


	// ~~* * * * * * * * * * * * * * * * * * * *
	//
	// MakeExec
	//
	// ~~* * * * * * * * * * * * * * * * * * * **
	public static class MakeExec implements MapFunction<Long, Exec> {
		private static final Logger LOG = LoggerFactory.getLogger(
				MakeExec.class);


		@Override
		public Exec map(Long in) {
			// Creates one Exec per folded number. For example, 23456 becomes an Exec with seqNum
			// 23456 and symbol "23456".
			return new Exec(in);
		}
	}

	// ~~* * * * * * * * * * * * * * * * * * * **
	// 
	//  TestSink
	//
	// ~~* * * * * * * * * * * * * * * * * * * **
	private static class TestSink implements SinkFunction<String> {

		public static final List<String> values = new ArrayList<>();

		@Override
		public synchronized void invoke(String value) throws Exception {
		}
	}
}
