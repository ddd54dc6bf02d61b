/*
 * Holds one execution record whose executionId and symbol are both the decimal text of its seqNum.
 */
package crash;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exec {
    static final Logger LOG = LoggerFactory.getLogger(Exec.class);
    public Long seqNum;
    public String executionId ;
    public String symbol ;

    /**
     * The no-arg constructor leaves all three fields null.
     */
    public Exec(){};

    public Exec(Long seqNum) {
        this.seqNum = seqNum;
        this.executionId = seqNum.toString() ;
        this.symbol = seqNum.toString() ;
    }
}
