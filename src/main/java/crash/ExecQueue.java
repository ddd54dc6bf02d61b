/*
 * Wraps a RingBufferExec, which only records a capacity and a count. The no-arg constructor leaves
 * queue null.
 */
package crash;

public class ExecQueue {
    public RingBufferExec queue;

    public ExecQueue() { };

    public ExecQueue(int initSize) {
        queue = new RingBufferExec(initSize);
    }

    /**
     * Non-static inner class, so each instance is tied to its enclosing ExecQueue.
     */
    public class RingBufferExec {
        public int size;
        public int count;

        public RingBufferExec() { };

        public RingBufferExec(int sizeIn) {
            size = sizeIn;
            count = 0;
        }
    }
}
