/*
 * Tracks one transaction's state and the records added to it. TransactionManager sets the state
 * when a 5.4 arrives and appends operations through the list that getOperations returns, which is
 * this object's own list.
 */
package pelronex;

import java.util.ArrayList;
import java.util.List;

/**
 * One transaction seen in the redo, with the change vectors it made.
 */
public class Transaction {

    public enum State { ACTIVE, COMMITTED, ROLLED_BACK }

    private final TransactionId xid;
    State state = State.ACTIVE;
    private final List<LogRecord> operations = new ArrayList<>();

    Transaction(TransactionId xid) {
        this.xid = xid;
    }

    public TransactionId getXid() {
        return xid;
    }

    public State getState() {
        return state;
    }

    public List<LogRecord> getOperations() {
        return operations;
    }
}
