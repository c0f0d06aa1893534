/*
 * Receives each change vector, with its paired undo, through process, and keeps a map of open
 * transactions keyed by xid. Begin and end vectors move a transaction into and out of the map.
 * Other vectors are added to a transaction only while it is open, and the listener, if one is set,
 * is told of each step. The counters feed getSummary.
 */
package pelronex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Groups the change vectors of a parse by transaction and reports begins, operations and ends.
 */
public class TransactionManager {

    public interface TransactionListener {
        void onTransactionBegin(Transaction tx);

        void onTransactionEnd(Transaction tx);

        /** undo is the paired 5.1 of a row change, else null. */
        void onOperation(Transaction tx, LogRecord record, LogRecord undo);
    }

    private TransactionListener listener;
    /**
     * LinkedHashMap keeps the open transactions in the order they began.
     */
    private final Map<TransactionId, Transaction> active = new LinkedHashMap<>();
    private int begun, committed, rolledBack, operations;

    /** The byte order is not needed here: the parser has already read each vector. */
    public TransactionManager(EndianReader env) {
    }

    public void setListener(TransactionListener l) {
        listener = l;
    }

    /**
     * A 5.2 opens a transaction and a 5.4 ends it, as a commit or a rollback. Other
     * vectors outside layer 5 with the xid of an open transaction are its operations.
     */
    void process(LogRecord r, LogRecord undo) {
        // Vectors without an xid, or with an empty one, are ignored.
        if (r.xid == null || r.xid.isEmpty()) {
            return;
        }
        if (r.opcode == 0x0502) {
            // A second 5.2 for an xid that is already open is ignored, so the first transaction
            // and its operations are kept.
            if (!active.containsKey(r.xid)) {
                Transaction tx = new Transaction(r.xid);
                active.put(r.xid, tx);
                begun++;
                if (listener != null) {
                    listener.onTransactionBegin(tx);
                }
            }
        } else if (r.opcode == 0x0504) {
            Transaction tx = active.remove(r.xid);
            // A 5.4 with no earlier 5.2 in this parse is dropped and not counted.
            if (tx == null) {
                return;
            }
            boolean rollback = CommitDetector.isRollback(r);
            tx.state = rollback ? Transaction.State.ROLLED_BACK : Transaction.State.COMMITTED;
            if (rollback) {
                rolledBack++;
            } else {
                committed++;
            }
            if (listener != null) {
                listener.onTransactionEnd(tx);
            }
        } else if (r.layer != 5) {
            Transaction tx = active.get(r.xid);
            if (tx != null) {
                tx.getOperations().add(r);
                operations++;
                if (listener != null) {
                    listener.onOperation(tx, r, undo);
                }
            }
        }
    }

    public String getSummary() {
        return String.format("%d begun, %d committed, %d rolled back, %d still active, %d operations",
                begun, committed, rolledBack, active.size(), operations);
    }
}
