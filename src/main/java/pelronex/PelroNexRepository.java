/*
 * Stores mined redo records in SQLite through one connection: tables for sessions, log files,
 * transactions, contents rows and per-column raw bytes, plus views that show only the newest
 * session under LOGMNR-style names. Opening the repository brings the schema up to date, rebuilds
 * the views, registers the MINE_VALUE and COLUMN_PRESENT SQL functions and prepares the insert
 * statements. startSession must run first, because every insert carries the stored session id
 * under a foreign key. Contents rows queue in a batch until flush, which queries, commit,
 * endSession and close call first; other writes run at once. Raw bytes are tied to a contents row
 * id, and the SQL functions read them back through a signed reference.
 */
package pelronex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sqlite.Function;

/**
 * SQLite repository for PelroNex session data.
 *
 * <p>Note: Oracle's LOGMNR$CONTENTS uses # in column names (DATA_OBJ#, DATA_OBJV#, etc.)
 * but the tables here use underscore versions; the views expose the # names.</p>
 */
public class PelroNexRepository implements AutoCloseable {

    /**
     * Logs startup and session start and end at INFO, and close-time failures at WARNING.
     */
    private static final Logger LOG = Logger.getLogger(PelroNexRepository.class.getName());

    /**
     * Goes into the JDBC URL as is. ":memory:" opens a private in-memory database that is lost
     * when the connection closes, and getFileSize reports 0 for it.
     */
    private final String dbPath;
    /**
     * Every method and both registered SQL functions use this one connection. Foreign keys are
     * enabled on it, so each child row needs its parent row to be written first.
     */
    private Connection connection;

    // Reused prepared statements
    private PreparedStatement insertContentsStatement;
    /**
     * Inserts a transaction row with status ACTIVE and skips any repeat of the same XID within the
     * same session.
     */
    private PreparedStatement insertTransactionStatement;
    /**
     * Fills in commit data for the transaction row that matches the XID text and the current
     * session.
     */
    private PreparedStatement updateTransactionStatement;
    /**
     * Adds a log-file row with status ADDED, and the caller reads back its generated FILE_ID.
     */
    private PreparedStatement insertLogFileStatement;
    /**
     * Adds one column value to the raw-data table; it runs at once and is never batched.
     */
    private PreparedStatement insertRawDataStatement;

    /**
     * Id from the last startSession call, and 0 until that call. Every insert and every
     * per-session query uses it, while the views pick the highest SESSION_ID in the file instead.
     */
    private long sessionId;
    /**
     * Number of contents rows added to the batch since the last flush. flush runs the batch only
     * when this is above zero, and then resets it to 0.
     */
    private int pendingBatchCount = 0;
    /**
     * insertContent flushes once this many rows are queued; for example, the 1000th batched call
     * writes all 1000 rows.
     */
    private static final int BATCH_SIZE = 1000;
    private static final int SMALL_BATCH_SIZE = 10;

    // Session table
    private static final String CREATE_SESSIONS_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$SESSIONS (\n" +
        "    SESSION_ID          INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "    START_TIME          TEXT NOT NULL,\n" +
        "    END_TIME            TEXT,\n" +
        "    STATUS              TEXT DEFAULT 'ACTIVE',\n" +
        "    START_SCN           INTEGER,\n" +
        "    END_SCN             INTEGER,\n" +
        "    OPTIONS             TEXT,\n" +
        "    OPTIONS_FLAGS       INTEGER,\n" +
        "    REQUESTED_START_TIME TEXT,\n" +
        "    REQUESTED_END_TIME  TEXT,\n" +
        "    DICTIONARY_PATH     TEXT,\n" +
        "    DICTIONARY_NAME     TEXT,\n" +
        "    DICTIONARY_DB_NAME  TEXT,\n" +
        "    DICTIONARY_DB_VERSION INTEGER,\n" +
        "    DICTIONARY_CHARSET  TEXT,\n" +
        "    DICTIONARY_NCHARSET TEXT,\n" +
        "    REDO_DB_NAME        TEXT,\n" +
        "    REDO_DBID           INTEGER,\n" +
        "    INFO                TEXT,\n" +
        "    TOTAL_RECORDS       INTEGER DEFAULT 0,\n" +
        "    TOTAL_TRANSACTIONS  INTEGER DEFAULT 0\n" +
        ")\n";

    // Log files table
    private static final String CREATE_LOGFILES_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$LOGFILES (\n" +
        "    FILE_ID             INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "    SESSION_ID          INTEGER NOT NULL,\n" +
        "    FILE_PATH           TEXT NOT NULL,\n" +
        "    FILE_SIZE           INTEGER,\n" +
        "    FIRST_CHANGE        INTEGER,\n" +
        "    NEXT_CHANGE         INTEGER,\n" +
        "    FIRST_TIME          TEXT,\n" +
        "    NEXT_TIME           TEXT,\n" +
        "    SEQUENCE_NUM        INTEGER,\n" +
        "    THREAD_NUM          INTEGER,\n" +
        "    STATUS              TEXT DEFAULT 'ADDED',\n" +
        "    BLOCKS_PROCESSED    INTEGER DEFAULT 0,\n" +
        "    RECORDS_FOUND       INTEGER DEFAULT 0,\n" +
        "    FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)\n" +
        ")\n";

    // Transactions table
    private static final String CREATE_TRANSACTIONS_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$TRANSACTIONS (\n" +
        "    XID                 TEXT,\n" +
        "    SESSION_ID          INTEGER NOT NULL,\n" +
        "    XIDUSN              INTEGER,\n" +
        "    XIDSLT              INTEGER,\n" +
        "    XIDSQN              INTEGER,\n" +
        "    START_SCN           INTEGER,\n" +
        "    START_TIMESTAMP     TEXT,\n" +
        "    COMMIT_SCN          INTEGER,\n" +
        "    COMMIT_TIMESTAMP    TEXT,\n" +
        "    STATUS              TEXT DEFAULT 'ACTIVE',\n" +
        "    OPERATION_COUNT     INTEGER DEFAULT 0,\n" +
        "    REDO_SIZE           INTEGER DEFAULT 0,\n" +
        "    ROLLBACK            INTEGER DEFAULT 0,\n" +
        "    PRIMARY KEY (XID, SESSION_ID),\n" +
        "    FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)\n" +
        ")\n";

    // Main contents table - comprehensive LOGMNR$CONTENTS structure
    private static final String CREATE_CONTENTS_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$CONTENTS (\n" +
        "    -- Primary key\n" +
        "    RECORD_ID           INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "    SESSION_ID          INTEGER NOT NULL,\n" +
        "\n" +
        "    -- SCN information\n" +
        "    SCN                 INTEGER NOT NULL,\n" +
        "    SUB_SCN             INTEGER,\n" +
        "    START_SCN           INTEGER,\n" +
        "    COMMIT_SCN          INTEGER,\n" +
        "\n" +
        "    -- Timestamp\n" +
        "    TIMESTAMP           TEXT,\n" +
        "    START_TIMESTAMP     TEXT,\n" +
        "    COMMIT_TIMESTAMP    TEXT,\n" +
        "\n" +
        "    -- Transaction ID\n" +
        "    XID                 TEXT,\n" +
        "    XIDUSN              INTEGER,\n" +
        "    XIDSLT              INTEGER,\n" +
        "    XIDSQN              INTEGER,\n" +
        "\n" +
        "    -- Operation\n" +
        "    OPERATION           TEXT NOT NULL,\n" +
        "    OPERATION_CODE      INTEGER NOT NULL,\n" +
        "    REDO_OPCODE         INTEGER,\n" +
        "    REDO_OPCODE_NAME    TEXT,\n" +
        "\n" +
        "    -- Segment/Table info\n" +
        "    SEG_OWNER           TEXT,\n" +
        "    SEG_NAME            TEXT,\n" +
        "    TABLE_NAME          TEXT,\n" +
        "    SEG_TYPE            INTEGER,\n" +
        "    SEG_TYPE_NAME       TEXT,\n" +
        "    TABLE_SPACE         TEXT,\n" +
        "\n" +
        "    -- Object IDs (Oracle uses # but SQLite doesn't support it)\n" +
        "    DATA_OBJNO          INTEGER,\n" +
        "    DATA_OBJVNO         INTEGER,\n" +
        "    DATA_OBJDNO         INTEGER,\n" +
        "\n" +
        "    -- Row identification\n" +
        "    ROW_ID              TEXT,\n" +
        "\n" +
        "    -- SQL statements\n" +
        "    SQL_REDO            TEXT,\n" +
        "    SQL_UNDO            TEXT,\n" +
        "\n" +
        "    -- SQL sequencing (for long statements split across rows)\n" +
        "    RS_ID               TEXT,\n" +
        "    SSN                 INTEGER,\n" +
        "    CSF                 INTEGER DEFAULT 0,\n" +
        "\n" +
        "    -- Status and info\n" +
        "    STATUS              INTEGER DEFAULT 0,\n" +
        "    INFO                TEXT,\n" +
        "\n" +
        "    -- Redo/Undo value references (for MINE_VALUE function)\n" +
        "    REDO_VALUE          INTEGER,\n" +
        "    UNDO_VALUE          INTEGER,\n" +
        "\n" +
        "    -- Additional Oracle columns\n" +
        "    ROLLBACK            INTEGER DEFAULT 0,\n" +
        "    RBASQN              INTEGER,\n" +
        "    RBABLK              INTEGER,\n" +
        "    RBABYTE             INTEGER,\n" +
        "    PXID                TEXT,\n" +
        "\n" +
        "    -- User/session info captured from redo session attributes\n" +
        "    USERNAME            TEXT,\n" +
        "    OS_USERNAME         TEXT,\n" +
        "    MACHINE_NAME        TEXT,\n" +
        "    AUDIT_SESSIONID     INTEGER,\n" +
        "    SESSION_NUM         INTEGER,\n" +
        "    SERIAL_NUM          INTEGER,\n" +
        "    CLIENT_ID           TEXT,\n" +
        "    SESSION_INFO        TEXT,\n" +
        "\n" +
        "    -- Container info (for CDB)\n" +
        "    SRC_CON_NAME        TEXT,\n" +
        "    SRC_CON_ID          INTEGER,\n" +
        "    SRC_CON_UID         INTEGER,\n" +
        "    CON_ID              INTEGER,\n" +
        "\n" +
        "    -- Internal tracking\n" +
        "    FILE_OFFSET         INTEGER,\n" +
        "    LOG_FILE_ID         INTEGER,\n" +
        "    THREAD_NUM          INTEGER,\n" +
        "    SEQUENCE_NUM        INTEGER,\n" +
        "\n" +
        "    FOREIGN KEY (SESSION_ID) REFERENCES LOGMNR$SESSIONS(SESSION_ID)\n" +
        ")\n";

    // Raw data table for column values with positional and name access
    private static final String CREATE_RAW_DATA_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$RAW_DATA (\n" +
        "    DATA_ID             INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "    RECORD_ID           INTEGER NOT NULL,\n" +
        "    COLUMN_ID           INTEGER NOT NULL,\n" +
        "    COLUMN_NAME         TEXT,\n" +
        "    IS_REDO             INTEGER NOT NULL,\n" +
        "    COLUMN_DATA         BLOB,\n" +
        "    DATA_TYPE           INTEGER,\n" +
        "    CHARSET_FORM        INTEGER DEFAULT 0,\n" +
        "    DATA_LENGTH         INTEGER,\n" +
        "    FOREIGN KEY (RECORD_ID) REFERENCES LOGMNR$CONTENTS(RECORD_ID)\n" +
        ")\n";

    /**
     * Key/value table. createTables writes the schema version marker here under the key 'version'
     * and replaces it on every open.
     */
    private static final String CREATE_SCHEMA_TABLE =
        "CREATE TABLE IF NOT EXISTS LOGMNR$SCHEMA (\n" +
        "    KEY                 TEXT PRIMARY KEY,\n" +
        "    VALUE               TEXT\n" +
        ")\n";

    // Index definitions
    private static final String[] CREATE_INDEXES = {
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_SCN ON LOGMNR$CONTENTS(SCN)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_XID ON LOGMNR$CONTENTS(XID)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_SESSION ON LOGMNR$CONTENTS(SESSION_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_OPERATION ON LOGMNR$CONTENTS(OPERATION)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_REDO_OPCODE ON LOGMNR$CONTENTS(REDO_OPCODE)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_TABLE ON LOGMNR$CONTENTS(SEG_OWNER, TABLE_NAME)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_DATA_OBJ ON LOGMNR$CONTENTS(DATA_OBJNO, DATA_OBJDNO)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_COMMIT_SCN ON LOGMNR$CONTENTS(COMMIT_SCN)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_ORDER ON LOGMNR$CONTENTS(SESSION_ID, SCN, SUB_SCN, SSN, FILE_OFFSET)",
        "CREATE INDEX IF NOT EXISTS IDX_CONTENTS_LOG_POSITION ON LOGMNR$CONTENTS(LOG_FILE_ID, FILE_OFFSET)",
        "CREATE INDEX IF NOT EXISTS IDX_TRANSACTIONS_SESSION ON LOGMNR$TRANSACTIONS(SESSION_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_RECORD ON LOGMNR$RAW_DATA(RECORD_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_LOOKUP ON LOGMNR$RAW_DATA(RECORD_ID, IS_REDO, COLUMN_ID)",
        "CREATE INDEX IF NOT EXISTS IDX_RAW_DATA_NAME ON LOGMNR$RAW_DATA(RECORD_ID, IS_REDO, COLUMN_NAME)"
    };

    // REDO_CONTENTS view - LOGMNR$CONTENTS rows of the latest session
    // Maps internal underscore names (SESSION_NUM, etc.) to # names for Oracle LOGMNR compat
    private static final String REDO_CONTENTS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS REDO_CONTENTS AS\n" +
        "SELECT\n" +
        "    SCN,\n" +
        "    SUB_SCN,\n" +
        "    START_SCN,\n" +
        "    COMMIT_SCN,\n" +
        "    TIMESTAMP,\n" +
        "    START_TIMESTAMP,\n" +
        "    COMMIT_TIMESTAMP,\n" +
        "    XIDUSN,\n" +
        "    XIDSLT,\n" +
        "    XIDSQN,\n" +
        "    XID,\n" +
        "    PXID,\n" +
        "    USERNAME,\n" +
        "    OS_USERNAME,\n" +
        "    MACHINE_NAME,\n" +
        "    AUDIT_SESSIONID,\n" +
        "    SESSION_NUM AS \"SESSION#\",\n" +
        "    SERIAL_NUM AS \"SERIAL#\",\n" +
        "    SESSION_INFO,\n" +
        "    OPERATION,\n" +
        "    OPERATION_CODE,\n" +
        "    REDO_OPCODE,\n" +
        "    REDO_OPCODE_NAME,\n" +
        "    ROLLBACK,\n" +
        "    SEG_OWNER,\n" +
        "    SEG_NAME,\n" +
        "    TABLE_NAME,\n" +
        "    SEG_TYPE,\n" +
        "    SEG_TYPE_NAME,\n" +
        "    TABLE_SPACE,\n" +
        "    ROW_ID,\n" +
        "    SQL_REDO,\n" +
        "    SQL_UNDO,\n" +
        "    RS_ID,\n" +
        "    SSN,\n" +
        "    SSN AS \"SEQUENCE#\",\n" +
        "    CSF,\n" +
        "    REDO_VALUE,\n" +
        "    UNDO_VALUE,\n" +
        "    INFO,\n" +
        "    STATUS,\n" +
        "    DATA_OBJNO,\n" +
        "    DATA_OBJNO AS \"DATA_OBJ#\",\n" +
        "    DATA_OBJVNO,\n" +
        "    DATA_OBJVNO AS \"DATA_OBJV#\",\n" +
        "    DATA_OBJDNO,\n" +
        "    DATA_OBJDNO AS \"DATA_OBJD#\",\n" +
        "    RBASQN,\n" +
        "    RBABLK,\n" +
        "    RBABYTE,\n" +
        "    NULL AS UBAFIL,\n" +
        "    NULL AS UBABLK,\n" +
        "    NULL AS UBAREC,\n" +
        "    NULL AS UBASQN,\n" +
        "    NULL AS \"ABS_FILE#\",\n" +
        "    NULL AS \"REL_FILE#\",\n" +
        "    NULL AS \"DATA_BLK#\",\n" +
        "    SESSION_ID,\n" +
        "    SRC_CON_NAME,\n" +
        "    SRC_CON_ID,\n" +
        "    SRC_CON_UID,\n" +
        "    NULL AS SRC_CON_DBID,\n" +
        "    NULL AS SRC_CON_GUID,\n" +
        "    CON_ID,\n" +
        "    NULL AS OBJECT_ID,\n" +
        "    NULL AS EDITION_NAME,\n" +
        "    CLIENT_ID,\n" +
        "    NULL AS SAFE_RESUME_SCN,\n" +
        "    COMMIT_SCN AS CSCN,\n" +
        "    FILE_OFFSET,\n" +
        "    LOG_FILE_ID,\n" +
        "    THREAD_NUM,\n" +
        "    THREAD_NUM AS \"THREAD#\",\n" +
        "    SEQUENCE_NUM\n" +
        "FROM LOGMNR$CONTENTS\n" +
        "WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "ORDER BY SCN, SUB_SCN, SSN, THREAD_NUM, SEQUENCE_NUM, FILE_OFFSET\n";

    /**
     * Same rows and columns as REDO_CONTENTS under the V$ name. It selects from that view, so it
     * is created after it.
     */
    private static final String V_LOGMNR_CONTENTS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_CONTENTS\" AS\n" +
        "SELECT * FROM REDO_CONTENTS\n";

    /**
     * Log files of the newest session with renamed columns, ordered by thread, then sequence, then
     * file id.
     */
    private static final String REDO_LOGS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS REDO_LOGS AS\n" +
        "SELECT\n" +
        "    FILE_ID AS LOG_ID,\n" +
        "    FILE_PATH AS FILENAME,\n" +
        "    FILE_SIZE,\n" +
        "    FIRST_CHANGE AS LOW_SCN,\n" +
        "    NEXT_CHANGE AS NEXT_SCN,\n" +
        "    FIRST_TIME AS LOW_TIME,\n" +
        "    NEXT_TIME AS HIGH_TIME,\n" +
        "    SEQUENCE_NUM AS THREAD_SQN,\n" +
        "    THREAD_NUM AS THREAD_ID,\n" +
        "    STATUS,\n" +
        "    BLOCKS_PROCESSED,\n" +
        "    RECORDS_FOUND,\n" +
        "    SESSION_ID\n" +
        "FROM LOGMNR$LOGFILES\n" +
        "WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "ORDER BY THREAD_NUM, SEQUENCE_NUM, FILE_ID\n";

    /**
     * Log files of the newest session, joined to their session row for the database name and id;
     * the name falls back from the redo source name to the dictionary name. A file whose STATUS
     * starts with ERROR shows that text as INFO with STATUS 4; any other file shows NULL and 0.
     * For example, 'ERROR read' gives INFO 'ERROR read' and STATUS 4.
     */
    private static final String V_LOGMNR_LOGS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_LOGS\" AS\n" +
        "SELECT\n" +
        "    l.FILE_ID AS LOG_ID,\n" +
        "    l.FILE_PATH AS FILENAME,\n" +
        "    l.FIRST_TIME AS LOW_TIME,\n" +
        "    l.NEXT_TIME AS HIGH_TIME,\n" +
        "    s.REDO_DBID AS DB_ID,\n" +
        "    COALESCE(s.REDO_DB_NAME, s.DICTIONARY_DB_NAME) AS DB_NAME,\n" +
        "    NULL AS RESET_SCN,\n" +
        "    NULL AS RESET_SCN_TIME,\n" +
        "    NULL AS COMPATIBLE,\n" +
        "    l.THREAD_NUM AS THREAD_ID,\n" +
        "    l.SEQUENCE_NUM AS THREAD_SQN,\n" +
        "    l.FIRST_CHANGE AS LOW_SCN,\n" +
        "    l.NEXT_CHANGE AS NEXT_SCN,\n" +
        "    'NO' AS DICTIONARY_BEGIN,\n" +
        "    'NO' AS DICTIONARY_END,\n" +
        "    'ARCHIVED' AS TYPE,\n" +
        "    NULL AS BLOCKSIZE,\n" +
        "    l.FILE_SIZE AS FILESIZE,\n" +
        "    CASE WHEN l.STATUS LIKE 'ERROR%' THEN l.STATUS ELSE NULL END AS INFO,\n" +
        "    CASE WHEN l.STATUS LIKE 'ERROR%' THEN 4 ELSE 0 END AS STATUS,\n" +
        "    0 AS CON_ID,\n" +
        "    l.BLOCKS_PROCESSED,\n" +
        "    l.RECORDS_FOUND,\n" +
        "    l.SESSION_ID\n" +
        "FROM LOGMNR$LOGFILES l\n" +
        "JOIN LOGMNR$SESSIONS s ON s.SESSION_ID = l.SESSION_ID\n" +
        "WHERE l.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "ORDER BY l.THREAD_NUM, l.SEQUENCE_NUM, l.FILE_ID\n";

    /**
     * Transactions of the newest session, ordered by commit SCN (or by start SCN when no commit
     * SCN is stored) and then by XID. For example, an open transaction started at 50 sorts before
     * one committed at 60.
     */
    private static final String REDO_TRANSACTIONS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS REDO_TRANSACTIONS AS\n" +
        "SELECT\n" +
        "    XID,\n" +
        "    XIDUSN,\n" +
        "    XIDSLT,\n" +
        "    XIDSQN,\n" +
        "    START_SCN,\n" +
        "    START_TIMESTAMP,\n" +
        "    COMMIT_SCN,\n" +
        "    COMMIT_TIMESTAMP,\n" +
        "    STATUS,\n" +
        "    OPERATION_COUNT,\n" +
        "    REDO_SIZE,\n" +
        "    ROLLBACK,\n" +
        "    SESSION_ID\n" +
        "FROM LOGMNR$TRANSACTIONS\n" +
        "WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "ORDER BY COALESCE(COMMIT_SCN, START_SCN), XID\n";

    /**
     * A single row holding the newest session's requested range. The REQUIRED_ columns repeat the
     * start time and start SCN only when bit value 4 is set in OPTIONS_FLAGS, and a NULL flag
     * counts as 0. For example, flags 6 fills them, while flags 3 leaves them NULL.
     */
    private static final String V_LOGMNR_PARAMETERS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_PARAMETERS\" AS\n" +
        "SELECT\n" +
        "    REQUESTED_START_TIME AS START_DATE,\n" +
        "    CASE WHEN (COALESCE(OPTIONS_FLAGS, 0) & 4) != 0 THEN REQUESTED_START_TIME ELSE NULL END AS REQUIRED_START_DATE,\n" +
        "    REQUESTED_END_TIME AS END_DATE,\n" +
        "    START_SCN,\n" +
        "    CASE WHEN (COALESCE(OPTIONS_FLAGS, 0) & 4) != 0 THEN START_SCN ELSE NULL END AS REQUIRED_START_SCN,\n" +
        "    END_SCN,\n" +
        "    COALESCE(OPTIONS_FLAGS, 0) AS OPTIONS,\n" +
        "    INFO,\n" +
        "    0 AS STATUS,\n" +
        "    0 AS CON_ID\n" +
        "FROM LOGMNR$SESSIONS\n" +
        "WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n";

    /**
     * A single row for the newest session. A STATUS of 'COMPLETED', as set by endSession, shows as
     * DETACHED; 'ACTIVE' stays as is, and any other text passes through. The processed, prepared
     * and read SCN columns take the highest contents SCN of that session, and the low-mark and
     * consumed columns take its highest COMMIT_SCN. The delivered counts repeat the
     * TOTAL_TRANSACTIONS passed to endSession, and the memory and work columns are fixed at 0.
     */
    private static final String V_LOGMNR_SESSION_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_SESSION\" AS\n" +
        "SELECT\n" +
        "    s.SESSION_ID,\n" +
        "    'MINER_' || s.SESSION_ID AS SESSION_NAME,\n" +
        "    CASE s.STATUS\n" +
        "        WHEN 'ACTIVE' THEN 'ACTIVE'\n" +
        "        WHEN 'COMPLETED' THEN 'DETACHED'\n" +
        "        ELSE s.STATUS\n" +
        "    END AS SESSION_STATE,\n" +
        "    COALESCE(s.REDO_DB_NAME, s.DICTIONARY_DB_NAME) AS DB_NAME,\n" +
        "    s.REDO_DBID AS DB_ID,\n" +
        "    s.START_SCN AS RESET_SCN,\n" +
        "    NULL AS RESET_TIMESTAMP,\n" +
        "    s.START_TIME AS RESET_TIME,\n" +
        "    1 AS NUM_PROCESS,\n" +
        "    0 AS CHUNK_SIZE,\n" +
        "    s.START_SCN,\n" +
        "    s.END_SCN,\n" +
        "    NULL AS SPILL_SCN,\n" +
        "    (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS PROCESSED_SCN,\n" +
        "    s.END_TIME AS PROCESSED_TIME,\n" +
        "    (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS PREPARED_SCN,\n" +
        "    (SELECT MAX(c.SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS READ_SCN,\n" +
        "    (SELECT MAX(c.COMMIT_SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS LOW_MARK_SCN,\n" +
        "    (SELECT MAX(c.COMMIT_SCN) FROM LOGMNR$CONTENTS c WHERE c.SESSION_ID = s.SESSION_ID) AS CONSUMED_SCN,\n" +
        "    0 AS MAX_MEMORY_SIZE,\n" +
        "    0 AS USED_MEMORY_SIZE,\n" +
        "    0 AS BUILDER_WORK_SIZE,\n" +
        "    0 AS PREPARED_WORK_SIZE,\n" +
        "    0 AS AVAILABLE_WORK_SIZE,\n" +
        "    (SELECT COUNT(*) FROM LOGMNR$TRANSACTIONS t WHERE t.SESSION_ID = s.SESSION_ID) AS AVAILABLE_TXN,\n" +
        "    (SELECT COUNT(*) FROM LOGMNR$TRANSACTIONS t WHERE t.SESSION_ID = s.SESSION_ID AND t.STATUS = 'COMMITTED') AS AVAILABLE_COMMITTED_TXN,\n" +
        "    s.TOTAL_TRANSACTIONS AS DELIVERED_TXN,\n" +
        "    s.TOTAL_TRANSACTIONS AS DELIVERED_COMMITTED_TXN,\n" +
        "    0 AS PINNED_TXN,\n" +
        "    0 AS PINNED_COMMITTED_TXN,\n" +
        "    0 AS CHECKPOINT_INTERVAL,\n" +
        "    0 AS CON_ID\n" +
        "FROM LOGMNR$SESSIONS s\n" +
        "WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n";

    /**
     * The newest session's dictionary row. It appears only when a non-empty DICTIONARY_PATH is
     * stored, so otherwise the view has no rows. The name, version and charset come from
     * updateDictionary.
     */
    private static final String V_LOGMNR_DICTIONARY_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_DICTIONARY\" AS\n" +
        "SELECT\n" +
        "    DICTIONARY_DB_NAME AS DB_NAME,\n" +
        "    NULL AS DB_ID,\n" +
        "    NULL AS DB_CREATED,\n" +
        "    START_TIME AS TIMESTAMP,\n" +
        "    NULL AS RESET_SCN,\n" +
        "    NULL AS RESET_SCN_TIME,\n" +
        "    NULL AS DB_VERSION_TIME,\n" +
        "    DICTIONARY_CHARSET AS DB_CHARACTER_SET,\n" +
        "    DICTIONARY_DB_VERSION AS DB_VERSION,\n" +
        "    NULL AS DB_STATUS,\n" +
        "    START_SCN AS DICTIONARY_SCN,\n" +
        "    NULL AS ENABLED_THREAD_MAP,\n" +
        "    START_SCN AS DB_TXN_SCN,\n" +
        "    DICTIONARY_PATH AS FILENAME,\n" +
        "    INFO,\n" +
        "    NULL AS STATUS,\n" +
        "    0 AS CON_ID\n" +
        "FROM LOGMNR$SESSIONS\n" +
        "WHERE SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "  AND DICTIONARY_PATH IS NOT NULL\n" +
        "  AND DICTIONARY_PATH <> ''\n";

    /**
     * Four name/value rows for the newest session, with each value cast to text. The record and
     * transaction values are the totals passed to endSession. The DML value counts INSERT, UPDATE
     * and DELETE contents rows. The byte value sums FILE_SIZE only over files whose status is
     * exactly 'PROCESSED', and is 0 when there are none.
     */
    private static final String V_LOGMNR_STATS_VIEW_SQL =
        "CREATE VIEW IF NOT EXISTS \"V$LOGMNR_STATS\" AS\n" +
        "SELECT s.SESSION_ID, 'Redo Records Processed' AS NAME, CAST(s.TOTAL_RECORDS AS TEXT) AS VALUE, 0 AS CON_ID\n" +
        "FROM LOGMNR$SESSIONS s\n" +
        "WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "UNION ALL\n" +
        "SELECT s.SESSION_ID, 'Txns Delivered to Client', CAST(s.TOTAL_TRANSACTIONS AS TEXT), 0\n" +
        "FROM LOGMNR$SESSIONS s\n" +
        "WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "UNION ALL\n" +
        "SELECT s.SESSION_ID, 'DML records mined',\n" +
        "       CAST((SELECT COUNT(*) FROM LOGMNR$CONTENTS c\n" +
        "             WHERE c.SESSION_ID = s.SESSION_ID\n" +
        "               AND c.OPERATION IN ('INSERT', 'UPDATE', 'DELETE')) AS TEXT),\n" +
        "       0\n" +
        "FROM LOGMNR$SESSIONS s\n" +
        "WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n" +
        "UNION ALL\n" +
        "SELECT s.SESSION_ID, 'Bytes of Redo Processed',\n" +
        "       CAST(COALESCE((SELECT SUM(l.FILE_SIZE) FROM LOGMNR$LOGFILES l\n" +
        "                      WHERE l.SESSION_ID = s.SESSION_ID\n" +
        "                        AND l.STATUS = 'PROCESSED'), 0) AS TEXT),\n" +
        "       0\n" +
        "FROM LOGMNR$SESSIONS s\n" +
        "WHERE s.SESSION_ID = (SELECT MAX(SESSION_ID) FROM LOGMNR$SESSIONS)\n";

    /**
     * Create an in-memory repository.
     */
    public PelroNexRepository() throws SQLException {
        // Passes ":memory:", so the data lasts only as long as this repository's connection.
        this(":memory:");
    }

    /**
     * Create a repository at the specified path.
     *
     * @param dbPath Path to SQLite database, or ":memory:" for in-memory
     */
    public PelroNexRepository(String dbPath) throws SQLException {
        // Set before initialize runs, because initialize builds the JDBC URL from it.
        this.dbPath = dbPath;
        try {
            // If connecting fails, connection stays null and close skips it. No rows are queued
            // yet, so close's flush does nothing and close only releases the statements and
            // connection that were already created.
            initialize();
        } catch (SQLException e) {
            // A failure after the connection opened closes it again.
            close();
            // The same exception is rethrown after cleanup, so the caller never receives a
            // half-built repository.
            throw e;
        }
    }

    private void initialize() throws SQLException {
        try {
            // Loads the sqlite-jdbc driver class so that DriverManager can resolve jdbc:sqlite:
            // URLs. A missing jar surfaces as an SQLException instead of a ClassNotFoundException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver not found. Please add sqlite-jdbc to classpath.", e);
        }

        // For example, dbPath "mined.db" becomes jdbc:sqlite:mined.db, a file relative to the
        // working directory that SQLite creates if it is absent.
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);

        // Configure SQLite connection settings
        try (Statement stmt = connection.createStatement()) {
            // SQLite leaves foreign keys off unless this is set per connection. With it on, log
            // files, transactions and contents rows need an existing session row, and raw data
            // needs a contents RECORD_ID that has already been written.
            stmt.execute("PRAGMA foreign_keys = ON");
            // WAL journaling combined with NORMAL sync gives faster writes but less durability on
            // power loss. A file database then keeps a separate write-ahead log beside the main
            // file.
            stmt.execute("PRAGMA journal_mode = WAL");
            stmt.execute("PRAGMA synchronous = NORMAL");
            // A positive cache_size counts pages, so up to 10000 pages are cached in memory.
            stmt.execute("PRAGMA cache_size = 10000");
        }

        // prepareStatements runs at the end of createTables, because preparing an insert checks
        // its column names against the finished schema.
        createTables();
        registerFunctions();
        LOG.info("PelroNexRepository initialized: " + dbPath);
    }

    private void registerFunctions() throws SQLException {
        // Both functions receive this connection so they can query LOGMNR$RAW_DATA from inside a
        // running SELECT. They exist only on this connection and are not visible to other tools
        // that open the file.
        Function.create(connection, "MINE_VALUE", new MineValueFunction(connection));
        Function.create(connection, "COLUMN_PRESENT", new ColumnPresentFunction(connection));
    }

    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(CREATE_SCHEMA_TABLE);
            stmt.execute(CREATE_SESSIONS_TABLE);
            stmt.execute(CREATE_LOGFILES_TABLE);
            stmt.execute(CREATE_TRANSACTIONS_TABLE);
            stmt.execute(CREATE_CONTENTS_TABLE);
            stmt.execute(CREATE_RAW_DATA_TABLE);
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so a file with fewer
            // columns is brought up to the current layout here; on a new file these calls change
            // nothing. They run before the indexes are built, because some indexes cover these
            // columns; for example, IDX_CONTENTS_ORDER needs SUB_SCN.
            addColumnIfMissing("LOGMNR$CONTENTS", "REDO_OPCODE", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "REDO_OPCODE_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "SUB_SCN", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "THREAD_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SEQUENCE_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "USERNAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "OS_USERNAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "MACHINE_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "AUDIT_SESSIONID", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SESSION_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "SERIAL_NUM", "INTEGER");
            addColumnIfMissing("LOGMNR$CONTENTS", "CLIENT_ID", "TEXT");
            addColumnIfMissing("LOGMNR$CONTENTS", "SESSION_INFO", "TEXT");
            addColumnIfMissing("LOGMNR$LOGFILES", "NEXT_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$RAW_DATA", "COLUMN_NAME", "TEXT");
            // The added column keeps DEFAULT 0, so existing raw-data rows read CHARSET_FORM 0, the
            // same value the shorter insert overloads write.
            addColumnIfMissing("LOGMNR$RAW_DATA", "CHARSET_FORM", "INTEGER DEFAULT 0");
            addColumnIfMissing("LOGMNR$SESSIONS", "OPTIONS_FLAGS", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "REQUESTED_START_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REQUESTED_END_TIME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_PATH", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_DB_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_DB_VERSION", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_CHARSET", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "DICTIONARY_NCHARSET", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REDO_DB_NAME", "TEXT");
            addColumnIfMissing("LOGMNR$SESSIONS", "REDO_DBID", "INTEGER");
            addColumnIfMissing("LOGMNR$SESSIONS", "INFO", "TEXT");
            // Runs only after the session columns exist, because it fills OPTIONS_FLAGS, the
            // requested times and the dictionary columns from each session's OPTIONS text.
            backfillSessionFields();

            // IF NOT EXISTS skips indexes that are already present, so reopening a file rebuilds
            // nothing.
            for (String indexSql : CREATE_INDEXES) {
                stmt.execute(indexSql);
            }

            // Views are dropped and recreated on every open, because CREATE VIEW IF NOT EXISTS
            // would keep whatever definition the file already holds. Recreating them makes each
            // view match the SQL constants above.
            stmt.execute("DROP VIEW IF EXISTS REDO_CONTENTS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_CONTENTS\"");
            stmt.execute("DROP VIEW IF EXISTS REDO_LOGS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_LOGS\"");
            stmt.execute("DROP VIEW IF EXISTS REDO_TRANSACTIONS");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_PARAMETERS\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_SESSION\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_DICTIONARY\"");
            stmt.execute("DROP VIEW IF EXISTS \"V$LOGMNR_STATS\"");
            stmt.execute(REDO_CONTENTS_VIEW_SQL);
            stmt.execute(V_LOGMNR_CONTENTS_VIEW_SQL);
            stmt.execute(REDO_LOGS_VIEW_SQL);
            stmt.execute(V_LOGMNR_LOGS_VIEW_SQL);
            stmt.execute(REDO_TRANSACTIONS_VIEW_SQL);
            stmt.execute(V_LOGMNR_PARAMETERS_VIEW_SQL);
            stmt.execute(V_LOGMNR_SESSION_VIEW_SQL);
            stmt.execute(V_LOGMNR_DICTIONARY_VIEW_SQL);
            stmt.execute(V_LOGMNR_STATS_VIEW_SQL);

            // Update schema version
            stmt.execute("INSERT OR REPLACE INTO LOGMNR$SCHEMA (KEY, VALUE) VALUES ('version', '10')");
        }
        // The statements are prepared last, once every column they name exists.
        prepareStatements();
    }

    private void addColumnIfMissing(String table, String column, String type) throws SQLException {
        boolean exists = false;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        // The type string can carry a default as well, as "INTEGER DEFAULT 0" does.
        if (!exists) {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        }
    }

    /**
     * Copies values from each session's OPTIONS JSON into their own columns where those are still
     * NULL. All rows are read first and then updated in one batch after the result set closes, so
     * the update never runs while the select is still open on the same connection.
     */
    private void backfillSessionFields() throws SQLException {
        List<SessionOptions> updates = new ArrayList<>();
        String selectSql =
            "SELECT SESSION_ID, OPTIONS\n" +
            "FROM LOGMNR$SESSIONS\n" +
            "WHERE OPTIONS IS NOT NULL\n" +
            "  AND (OPTIONS_FLAGS IS NULL\n" +
            "       OR REQUESTED_START_TIME IS NULL\n" +
            "       OR REQUESTED_END_TIME IS NULL\n" +
            "       OR DICTIONARY_PATH IS NULL\n" +
            "       OR DICTIONARY_NAME IS NULL)\n";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(selectSql)) {
            while (rs.next()) {
                SessionOptions parsed = parseSessionOptions(rs.getLong("SESSION_ID"), rs.getString("OPTIONS"));
                // A session whose JSON yields none of the known keys is skipped; for example,
                // OPTIONS "{}" adds nothing.
                if (parsed.hasAnyField()) {
                    updates.add(parsed);
                }
            }
        }

        // When nothing needs filling, the update statement is never prepared.
        if (updates.isEmpty()) {
            return;
        }

        // Each COALESCE keeps a stored value and fills only NULLs. START_SCN and END_SCN are
        // filled too, even though the select does not test them. For example, a stored START_SCN
        // of 500 with a JSON startScn of 400 stays 500.
        try (PreparedStatement ps = connection.prepareStatement(
            "UPDATE LOGMNR$SESSIONS\n" +
            "SET START_SCN = COALESCE(START_SCN, ?),\n" +
            "    END_SCN = COALESCE(END_SCN, ?),\n" +
            "    OPTIONS_FLAGS = COALESCE(OPTIONS_FLAGS, ?),\n" +
            "    REQUESTED_START_TIME = COALESCE(REQUESTED_START_TIME, ?),\n" +
            "    REQUESTED_END_TIME = COALESCE(REQUESTED_END_TIME, ?),\n" +
            "    DICTIONARY_PATH = COALESCE(DICTIONARY_PATH, ?),\n" +
            "    DICTIONARY_NAME = COALESCE(DICTIONARY_NAME, ?)\n" +
            "WHERE SESSION_ID = ?\n")) {
            for (SessionOptions update : updates) {
                ps.setObject(1, update.startScn);
                ps.setObject(2, update.endScn);
                ps.setObject(3, update.optionsFlags);
                ps.setString(4, update.startTime);
                ps.setString(5, update.endTime);
                ps.setString(6, update.dictionaryPath);
                ps.setString(7, update.dictionaryName);
                ps.setLong(8, update.sessionId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Reads each field from the JSON text by its key; a key that is missing or not in the expected
     * form leaves that field null.
     */
    private SessionOptions parseSessionOptions(long sessionId, String optionsJson) {
        SessionOptions parsed = new SessionOptions(sessionId);
        parsed.optionsFlags = extractJsonInteger(optionsJson, "options");
        parsed.startScn = extractJsonLong(optionsJson, "startScn");
        parsed.endScn = extractJsonLong(optionsJson, "endScn");
        parsed.startTime = extractJsonString(optionsJson, "startTime");
        parsed.endTime = extractJsonString(optionsJson, "endTime");
        parsed.dictionaryPath = extractJsonString(optionsJson, "dictionaryPath");
        parsed.dictionaryName = extractJsonString(optionsJson, "dictionaryName");
        return parsed;
    }

    /**
     * Narrows the long to an int. A value outside int range gives null rather than a wrapped
     * number; for example, 3000000000 gives null.
     */
    private Integer extractJsonInteger(String json, String key) {
        Long value = extractJsonLong(json, key);
        if (value == null) {
            return null;
        }
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return value.intValue();
    }

    /**
     * Text that does not parse as a long, such as "-" alone or "1-2", yields null.
     */
    private Long extractJsonLong(String json, String key) {
        String numeric = extractJsonNumber(json, key);
        if (numeric == null) {
            return null;
        }
        try {
            return Long.parseLong(numeric);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Finds the first "key": with no space after the colon and takes the run of digits and minus
     * signs that follows. For example, {"startScn":1200} gives "1200". A space after the colon, or
     * a quoted value, makes the run empty and gives null.
     */
    private String extractJsonNumber(String json, String key) {
        if (json == null) {
            return null;
        }
        String token = "\"" + key + "\":";
        int start = json.indexOf(token);
        if (start < 0) {
            return null;
        }
        int idx = start + token.length();
        int end = idx;
        while (end < json.length()) {
            char c = json.charAt(end);
            if ((c >= '0' && c <= '9') || c == '-') {
                end++;
            } else {
                break;
            }
        }
        return end > idx ? json.substring(idx, end) : null;
    }

    /**
     * Finds "key":" with no space and reads up to the next unescaped quote, undoing JSON escapes
     * along the way. For example, "dictionaryPath":"C:\\d\\a.txt" gives C:\d\a.txt. If there is no
     * closing quote, the result is null.
     */
    private String extractJsonString(String json, String key) {
        if (json == null) {
            return null;
        }
        String token = "\"" + key + "\":\"";
        int start = json.indexOf(token);
        if (start < 0) {
            return null;
        }
        int idx = start + token.length();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        for (int i = idx; i < json.length(); i++) {
            char c = json.charAt(i);
            // Handles the character after a backslash. An unknown escape keeps only the character;
            // for example, \q gives q.
            if (escaped) {
                switch (c) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (i + 4 < json.length()) {
                            String hex = json.substring(i + 1, i + 5);
                            try {
                                out.append((char) Integer.parseInt(hex, 16));
                                i += 4;
                            } catch (NumberFormatException invalidHex) {
                                out.append("\\u").append(hex);
                                i += 4;
                            }
                        } else {
                            out.append("\\u");
                        }
                        break;
                    default:
                        out.append(c);
                        break;
                }
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                // An unescaped quote ends the value.
                return out.toString();
            } else {
                out.append(c);
            }
        }
        // Reached only when the text ends before a closing quote.
        return null;
    }

    /**
     * Each statement is prepared once and reused, and every call rebinds all of its parameters, so
     * no value carries over from one row to the next.
     */
    private void prepareStatements() throws SQLException {
        // The 54 columns listed here are bound in this exact order by insertContent.
        // RETURN_GENERATED_KEYS lets an immediate insert read back its RECORD_ID, and batched rows
        // use the same statement.
        insertContentsStatement = connection.prepareStatement(
            "INSERT INTO LOGMNR$CONTENTS (\n" +
            "    SESSION_ID, SCN, SUB_SCN, START_SCN, COMMIT_SCN,\n" +
            "    TIMESTAMP, START_TIMESTAMP, COMMIT_TIMESTAMP,\n" +
            "    XID, XIDUSN, XIDSLT, XIDSQN,\n" +
            "    PXID,\n" +
            "    USERNAME, OS_USERNAME, MACHINE_NAME, AUDIT_SESSIONID,\n" +
            "    SESSION_NUM, SERIAL_NUM, CLIENT_ID, SESSION_INFO,\n" +
            "    OPERATION, OPERATION_CODE, REDO_OPCODE, REDO_OPCODE_NAME,\n" +
            "    SEG_OWNER, SEG_NAME, TABLE_NAME, SEG_TYPE, SEG_TYPE_NAME, TABLE_SPACE,\n" +
            "    DATA_OBJNO, DATA_OBJVNO, DATA_OBJDNO, ROW_ID,\n" +
            "    SQL_REDO, SQL_UNDO,\n" +
            "    RS_ID, SSN, CSF,\n" +
            "    REDO_VALUE, UNDO_VALUE,\n" +
            "    STATUS, INFO,\n" +
            "    ROLLBACK, RBASQN, RBABLK, RBABYTE,\n" +
            "    FILE_OFFSET, LOG_FILE_ID, THREAD_NUM, SEQUENCE_NUM,\n" +
            "    SRC_CON_ID, CON_ID\n" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n",
            Statement.RETURN_GENERATED_KEYS
        );

        // OR IGNORE turns a repeat call for the same XID in the same session into a no-op, so the
        // first start SCN and timestamp are kept.
        insertTransactionStatement = connection.prepareStatement(
            "INSERT OR IGNORE INTO LOGMNR$TRANSACTIONS (\n" +
            "    XID, SESSION_ID, XIDUSN, XIDSLT, XIDSQN, START_SCN, START_TIMESTAMP, STATUS\n" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, 'ACTIVE')\n"
        );

        // The start fields are left alone. If the transaction was never inserted in this session,
        // no row changes.
        updateTransactionStatement = connection.prepareStatement(
            "UPDATE LOGMNR$TRANSACTIONS\n" +
            "SET COMMIT_SCN = ?, COMMIT_TIMESTAMP = ?, STATUS = ?, OPERATION_COUNT = ?, REDO_SIZE = ?\n" +
            "WHERE XID = ? AND SESSION_ID = ?\n"
        );

        insertLogFileStatement = connection.prepareStatement(
            "INSERT INTO LOGMNR$LOGFILES (\n" +
            "    SESSION_ID, FILE_PATH, FILE_SIZE, FIRST_CHANGE, NEXT_CHANGE,\n" +
            "    FIRST_TIME, NEXT_TIME, SEQUENCE_NUM, THREAD_NUM, STATUS\n" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'ADDED')\n",
            Statement.RETURN_GENERATED_KEYS
        );

        insertRawDataStatement = connection.prepareStatement(
            "INSERT INTO LOGMNR$RAW_DATA (\n" +
            "    RECORD_ID, COLUMN_ID, COLUMN_NAME, IS_REDO, COLUMN_DATA, DATA_TYPE, CHARSET_FORM, DATA_LENGTH\n" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n"
        );
    }

    /**
     * Start a new PelroNex session.
     */
    public long startSession(String options) throws SQLException {
        // START_TIME comes from SQLite's datetime('now'), which is UTC text in YYYY-MM-DD HH:MM:SS
        // form.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO LOGMNR$SESSIONS (START_TIME, OPTIONS) VALUES (datetime('now'), ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, options);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // The new id becomes the current session, so later inserts, counts and updates
                    // use it. An earlier session is left as it was, and its STATUS stays ACTIVE
                    // unless endSession ran for it.
                    sessionId = rs.getLong(1);
                    LOG.info("Started PelroNex session: " + sessionId);
                    return sessionId;
                }
            }
        }
        // Reached only when the driver returns no generated key.
        throw new SQLException("Failed to create session");
    }

    /**
     * Start a new PelroNex session with enhanced metadata.
     */
    public long startSession(SessionSpec spec) throws SQLException {
        // A null spec opens a session with NULL options and no metadata.
        if (spec == null) {
            return startSession((String) null);
        }

        String sql =
            "INSERT INTO LOGMNR$SESSIONS (\n" +
            "    START_TIME, OPTIONS, START_SCN, END_SCN, OPTIONS_FLAGS,\n" +
            "    REQUESTED_START_TIME, REQUESTED_END_TIME, DICTIONARY_PATH, DICTIONARY_NAME\n" +
            ") VALUES (datetime('now'), ?, ?, ?, ?, ?, ?, ?, ?)\n";

        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, spec.getOptions());
            // bindNullableLong stores an SCN of 0 as NULL; for example, a startScn of 0 leaves
            // START_SCN NULL in the session views.
            bindNullableLong(ps, 2, spec.getStartScn());
            bindNullableLong(ps, 3, spec.getEndScn());
            // Flags are stored even when they are 0, unlike the SCNs.
            ps.setInt(4, spec.getOptionsFlags());
            ps.setString(5, spec.getStartTime());
            ps.setString(6, spec.getEndTime());
            ps.setString(7, spec.getDictionaryPath());
            ps.setString(8, spec.getDictionaryName());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    sessionId = rs.getLong(1);
                    LOG.info("Started PelroNex session: " + sessionId);
                    return sessionId;
                }
            }
        }
        throw new SQLException("Failed to create session");
    }

    /**
     * End the current session.
     */
    public void endSession(long recordsMined, long transactionsMined) throws SQLException {
        // Writes the queued contents rows before the session is marked COMPLETED, so no batched
        // row is left behind when the totals are recorded.
        flush();

        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$SESSIONS\n" +
                "SET END_TIME = datetime('now'), STATUS = 'COMPLETED',\n" +
                "    TOTAL_RECORDS = ?, TOTAL_TRANSACTIONS = ?\n" +
                "WHERE SESSION_ID = ?\n")) {
            // The totals are stored exactly as the caller counted them, since nothing here counts
            // rows. V$LOGMNR_STATS and V$LOGMNR_SESSION show these numbers as given.
            ps.setLong(1, recordsMined);
            ps.setLong(2, transactionsMined);
            ps.setLong(3, sessionId);
            ps.executeUpdate();
        }
        LOG.info("Ended PelroNex session: " + sessionId + ", records: " + recordsMined +
                 ", transactions: " + transactionsMined);
    }

    /**
     * Returns 0 until the first startSession call.
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Update dictionary metadata for the active session.
     */
    public void updateDictionary(String dictionaryName, Integer dbVersion, String charset, String ncharset)
            throws SQLException {
        // Overwrites all four fields on every call, unlike updateRedoDatabase. Blank text and a
        // version of 0 or less are stored as NULL; for example, ("  ", 19, "UTF8", null) stores
        // NULL, 19, UTF8, NULL.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$SESSIONS\n" +
                "SET DICTIONARY_DB_NAME = ?,\n" +
                "    DICTIONARY_DB_VERSION = ?,\n" +
                "    DICTIONARY_CHARSET = ?,\n" +
                "    DICTIONARY_NCHARSET = ?\n" +
                "WHERE SESSION_ID = ?\n")) {
            ps.setString(1, trimToNull(dictionaryName));
            if (dbVersion == null || dbVersion <= 0) {
                ps.setNull(2, Types.INTEGER);
            } else {
                ps.setInt(2, dbVersion);
            }
            ps.setString(3, trimToNull(charset));
            ps.setString(4, trimToNull(ncharset));
            ps.setLong(5, sessionId);
            ps.executeUpdate();
        }
    }

    /**
     * Set redo source database metadata for the active session, keeping values already stored.
     */
    public void updateRedoDatabase(String dbName, Long dbId) throws SQLException {
        // COALESCE keeps the first non-null value, so calling with "A" and then with "B" leaves
        // REDO_DB_NAME as "A". An id of 0 or less is bound as NULL and therefore never replaces a
        // stored id.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$SESSIONS\n" +
                "SET REDO_DB_NAME = COALESCE(REDO_DB_NAME, ?),\n" +
                "    REDO_DBID = COALESCE(REDO_DBID, ?)\n" +
                "WHERE SESSION_ID = ?\n")) {
            ps.setString(1, trimToNull(dbName));
            if (dbId == null || dbId <= 0) {
                ps.setNull(2, Types.BIGINT);
            } else {
                ps.setLong(2, dbId);
            }
            ps.setLong(3, sessionId);
            ps.executeUpdate();
        }
    }

    /**
     * Append session info text, skipping text already present.
     */
    public void appendSessionInfo(String info) throws SQLException {
        // Null or blank text returns here without touching the database.
        String value = trimToNull(info);
        if (value == null) {
            return;
        }
        // An empty or NULL INFO takes the text as is, text already found inside INFO is skipped,
        // and any other text is appended after "; ". For example, INFO "a" plus "b" gives "a; b",
        // and adding "a" again changes nothing. INSTR matches substrings, so "a" is also skipped
        // when INFO is "ab".
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$SESSIONS\n" +
                "SET INFO = CASE\n" +
                "    WHEN INFO IS NULL OR INFO = '' THEN ?\n" +
                "    WHEN INSTR(INFO, ?) > 0 THEN INFO\n" +
                "    ELSE INFO || '; ' || ?\n" +
                "END\n" +
                "WHERE SESSION_ID = ?\n")) {
            ps.setString(1, value);
            ps.setString(2, value);
            ps.setString(3, value);
            ps.setLong(4, sessionId);
            ps.executeUpdate();
        }
    }

    /**
     * Add a log file to the session.
     */
    public long addLogFile(String filePath, long fileSize, long firstChange, long nextChange,
                          String firstTime, int seq, int thread) throws SQLException {
        // Same as the full overload, with NEXT_TIME left NULL.
        return addLogFile(filePath, fileSize, firstChange, nextChange, firstTime, null, seq, thread);
    }

    /**
     * Times are stored as the text given. Each new row starts with STATUS ADDED and its block and
     * record counters at 0.
     */
    public long addLogFile(String filePath, long fileSize, long firstChange, long nextChange,
                          String firstTime, String nextTime, int seq, int thread) throws SQLException {
        // The row belongs to the current session, which must already exist for the foreign key to
        // hold.
        insertLogFileStatement.setLong(1, sessionId);
        insertLogFileStatement.setString(2, filePath);
        insertLogFileStatement.setLong(3, fileSize);
        insertLogFileStatement.setLong(4, firstChange);
        insertLogFileStatement.setLong(5, nextChange);
        insertLogFileStatement.setString(6, firstTime);
        insertLogFileStatement.setString(7, nextTime);
        insertLogFileStatement.setInt(8, seq);
        insertLogFileStatement.setInt(9, thread);
        insertLogFileStatement.executeUpdate();

        // The generated FILE_ID is what updateLogFileStatus expects and what contents rows carry
        // as LOG_FILE_ID.
        try (ResultSet rs = insertLogFileStatement.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        // Reached only when no generated key comes back.
        throw new SQLException("Failed to add log file");
    }

    /**
     * Update log file status.
     */
    public void updateLogFileStatus(long fileId, String status, int blocksProcessed, int recordsFound)
            throws SQLException {
        // The status text drives the views: a value starting with ERROR marks the file as failed
        // in V$LOGMNR_LOGS, and only 'PROCESSED' files count toward the byte statistic. The
        // counters are replaced, not added to.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$LOGFILES SET STATUS = ?, BLOCKS_PROCESSED = ?, RECORDS_FOUND = ? WHERE FILE_ID = ?")) {
            ps.setString(1, status);
            ps.setInt(2, blocksProcessed);
            ps.setInt(3, recordsFound);
            ps.setLong(4, fileId);
            ps.executeUpdate();
        }
    }

    /**
     * Insert a redo record into the contents table.
     */
    public long insertContent(RedoRecord record) throws SQLException {
        // This batched form is fast but returns -1, so the caller gets no RECORD_ID to attach raw
        // data to.
        return insertContent(record, false);
    }

    /**
     * Insert a redo record into the contents table.
     *
     * @param record The record to insert
     * @param immediate If true, execute immediately and return the generated key.
     *                  If false, add to batch (faster but returns -1).
     * @return The generated RECORD_ID if immediate=true, otherwise -1
     */
    public long insertContent(RedoRecord record, boolean immediate) throws SQLException {
        // The queued batch is written first, so the shared statement is empty before
        // executeUpdate, and the queued rows receive lower RECORD_IDs than this one.
        if (immediate) {
            flush();
        }

        // The index advances once per column in the prepared insert's column order. A new column
        // must be added at the same position in both the column list and these bindings.
        int i = 1;
        insertContentsStatement.setLong(i++, sessionId);
        insertContentsStatement.setLong(i++, record.scn);
        insertContentsStatement.setInt(i++, record.subScn);
        // A start or commit SCN of 0 becomes NULL, and so do audit session, session and serial
        // numbers of 0 below. Every other numeric field is stored even when it is 0.
        bindNullableLong(insertContentsStatement, i++, record.startScn);
        bindNullableLong(insertContentsStatement, i++, record.commitScn);
        insertContentsStatement.setString(i++, record.timestamp);
        insertContentsStatement.setString(i++, record.startTimestamp);
        insertContentsStatement.setString(i++, record.commitTimestamp);
        insertContentsStatement.setString(i++, record.xid);
        insertContentsStatement.setInt(i++, record.xidUsn);
        insertContentsStatement.setInt(i++, record.xidSlt);
        insertContentsStatement.setLong(i++, record.xidSqn);
        insertContentsStatement.setString(i++, record.parentXid);
        insertContentsStatement.setString(i++, record.username);
        insertContentsStatement.setString(i++, record.osUsername);
        insertContentsStatement.setString(i++, record.machineName);
        bindNullableInteger(insertContentsStatement, i++, record.auditSessionId);
        bindNullableInteger(insertContentsStatement, i++, record.sessionNum);
        bindNullableInteger(insertContentsStatement, i++, record.serialNum);
        insertContentsStatement.setString(i++, record.clientId);
        insertContentsStatement.setString(i++, record.sessionInfo);
        insertContentsStatement.setString(i++, record.operation);
        insertContentsStatement.setInt(i++, record.operationCode);
        insertContentsStatement.setInt(i++, record.redoOpcode);
        insertContentsStatement.setString(i++, record.redoOpcodeName);
        insertContentsStatement.setString(i++, record.segOwner);
        insertContentsStatement.setString(i++, record.segName);
        insertContentsStatement.setString(i++, record.tableName);
        insertContentsStatement.setInt(i++, record.segType);
        insertContentsStatement.setString(i++, record.segTypeName);
        insertContentsStatement.setString(i++, record.tableSpace);
        insertContentsStatement.setInt(i++, record.dataObjNo);
        insertContentsStatement.setInt(i++, record.dataObjvNo);
        insertContentsStatement.setInt(i++, record.dataObjdNo);
        insertContentsStatement.setString(i++, record.rowId);
        insertContentsStatement.setString(i++, record.sqlRedo);
        insertContentsStatement.setString(i++, record.sqlUndo);
        insertContentsStatement.setString(i++, record.rsId);
        insertContentsStatement.setInt(i++, record.ssn);
        insertContentsStatement.setInt(i++, record.csf);
        insertContentsStatement.setLong(i++, record.redoValue);
        insertContentsStatement.setLong(i++, record.undoValue);
        insertContentsStatement.setInt(i++, record.status);
        insertContentsStatement.setString(i++, record.info);
        insertContentsStatement.setInt(i++, record.rollback);
        insertContentsStatement.setInt(i++, record.rbaSqn);
        insertContentsStatement.setInt(i++, record.rbaBlk);
        insertContentsStatement.setInt(i++, record.rbaByte);
        insertContentsStatement.setLong(i++, record.fileOffset);
        insertContentsStatement.setLong(i++, record.logFileId);
        insertContentsStatement.setInt(i++, record.threadNum);
        insertContentsStatement.setInt(i++, record.sequenceNum);
        insertContentsStatement.setInt(i++, record.srcConId);
        insertContentsStatement.setInt(i++, record.conId);

        if (immediate) {
            // Execute immediately and get generated key
            insertContentsStatement.executeUpdate();
            // The generated key is this row's RECORD_ID, which raw-data rows and updateRedoValues
            // need.
            try (ResultSet rs = insertContentsStatement.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            throw new SQLException("Failed to get generated LOGMNR$CONTENTS record ID");
        } else {
            // Add to batch
            insertContentsStatement.addBatch();
            // Counts the queued row so that flush knows there is work to do.
            pendingBatchCount++;

            // For example, after 999 queued rows the next call brings the count to 1000 and
            // flushes, and the count returns to 0.
            if (pendingBatchCount >= BATCH_SIZE) {
                flush();
            }
            return -1; // Cannot return ID when batching
        }
    }

    /** The collector's row: a SqlRecord is stored as its RedoRecord columns. */
    public long write(SqlRecord record, boolean immediate) throws SQLException {
        // Converts the record with toRow and stores the result like any other contents row, either
        // batched or immediate.
        return insertContent(record.toRow(), immediate);
    }

    /**
     * Same as insertRawData with a column name and charset form 0, written at once.
     */
    public void insertLobData(long recordId, int columnId, String columnName, boolean isRedo, byte[] data, int dataType)
            throws SQLException {
        insertRawData(recordId, columnId, columnName, isRedo, data, dataType);
    }

    /**
     * Flush pending batch inserts.
     */
    public void flush() throws SQLException {
        // Only the contents statement is ever batched, so it holds the only queued work.
        if (pendingBatchCount > 0) {
            // Runs every queued contents row in a single call.
            insertContentsStatement.executeBatch();
            // Only commit if autocommit is disabled (transaction is active)
            // When autocommit is true, each statement is its own transaction automatically
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            pendingBatchCount = 0;
        }
    }

    /**
     * Treats 0 the same as null and stores SQL NULL. For example, a commitScn of 0 becomes NULL,
     * so MAX(COMMIT_SCN) in V$LOGMNR_SESSION ignores it.
     */
    private void bindNullableLong(PreparedStatement ps, int index, Long value) throws SQLException {
        if (value == null || value == 0L) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setLong(index, value);
        }
    }

    /**
     * Applies the same rule to ints; for example, a serialNum of 0 is stored as NULL.
     */
    private void bindNullableInteger(PreparedStatement ps, int index, Integer value) throws SQLException {
        if (value == null || value == 0) {
            ps.setNull(index, Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    /**
     * For example, "  db1 " gives "db1", and "   " gives null.
     */
    private static String trimToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Insert a transaction.
     */
    public void insertTransaction(TransactionId xid, Scn startScn, String startTimestamp)
            throws SQLException {
        // The XID text is the row key. updateTransaction finds the row by the same toString text,
        // so both calls must receive TransactionId values with equal text.
        insertTransactionStatement.setString(1, xid.toString());
        insertTransactionStatement.setLong(2, sessionId);
        insertTransactionStatement.setInt(3, xid.getUsn());
        insertTransactionStatement.setInt(4, xid.getSlot());
        insertTransactionStatement.setLong(5, xid.getSequence());
        // Unlike contents SCNs, a start SCN of 0 is stored as 0 here, not as NULL.
        insertTransactionStatement.setLong(6, startScn.longValue());
        insertTransactionStatement.setString(7, startTimestamp);
        insertTransactionStatement.executeUpdate();
    }

    /**
     * Update transaction commit info.
     */
    public void updateTransaction(TransactionId xid, Scn commitScn, String commitTimestamp,
                                  String status, int operationCount, long redoSize) throws SQLException {
        // The commit SCN is stored as given, including 0.
        updateTransactionStatement.setLong(1, commitScn.longValue());
        updateTransactionStatement.setString(2, commitTimestamp);
        updateTransactionStatement.setString(3, status);
        updateTransactionStatement.setInt(4, operationCount);
        updateTransactionStatement.setLong(5, redoSize);
        updateTransactionStatement.setString(6, xid.toString());
        updateTransactionStatement.setLong(7, sessionId);
        updateTransactionStatement.executeUpdate();
    }

    /**
     * Insert raw column data.
     */
    public void insertRawData(long recordId, int columnId, boolean isRedo, byte[] data, int dataType)
            throws SQLException {
        // Passes a null column name and charset form 0. Without a name, MINE_VALUE can find the
        // row only by its column id.
        insertRawData(recordId, columnId, null, isRedo, data, dataType, 0);
    }

    /**
     * Insert raw column data with column name.
     */
    public void insertRawData(long recordId, int columnId, String columnName, boolean isRedo, byte[] data, int dataType)
            throws SQLException {
        // Charset form 0 makes decodeValue use the plain string decoder for character types; only
        // form 2 selects the national decoder.
        insertRawData(recordId, columnId, columnName, isRedo, data, dataType, 0);
    }

    /**
     * Insert raw column data with charset form.
     */
    public void insertRawData(long recordId, int columnId, String columnName, boolean isRedo, byte[] data,
                              int dataType, int charsetForm)
            throws SQLException {
        // Because of the foreign key, RECORD_ID must belong to a contents row that has already
        // been written, such as the id returned by an immediate insertContent.
        insertRawDataStatement.setLong(1, recordId);
        insertRawDataStatement.setInt(2, columnId);
        insertRawDataStatement.setString(3, columnName);
        // Stored as 1 or 0. MINE_VALUE and COLUMN_PRESENT choose between these rows by the sign of
        // their first argument.
        insertRawDataStatement.setInt(4, isRedo ? 1 : 0);
        insertRawDataStatement.setBytes(5, data);
        insertRawDataStatement.setInt(6, dataType);
        insertRawDataStatement.setInt(7, charsetForm);
        // Null data gives a NULL blob with length 0. MINE_VALUE returns NULL for such a row, while
        // COLUMN_PRESENT still reports 1.
        insertRawDataStatement.setInt(8, data != null ? data.length : 0);
        insertRawDataStatement.executeUpdate();
    }

    /**
     * Update REDO_VALUE and UNDO_VALUE for a record.
     * These columns store the record ID for use with MINE_VALUE function.
     * A positive reference selects redo data, a negative one undo data.
     */
    public void updateRedoValues(long recordId) throws SQLException {
        // For example, recordId 42 stores REDO_VALUE 42 and UNDO_VALUE -42. MINE_VALUE(UNDO_VALUE,
        // 'COL_1') then reads record 42's rows with IS_REDO 0.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE LOGMNR$CONTENTS SET REDO_VALUE = ?, UNDO_VALUE = ? WHERE RECORD_ID = ?")) {
            ps.setLong(1, recordId);  // Positive value = redo data
            ps.setLong(2, -recordId); // Negative value = undo data
            ps.setLong(3, recordId);
            ps.executeUpdate();
        }
    }

    /**
     * Execute a SQL query.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // Writes queued rows first so that the query can see them.
        flush();
        Statement statement = connection.createStatement();
        // Closing the returned result set also closes its statement, so the caller must close the
        // result set.
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }

    /**
     * Execute a parameterized query.
     */
    public ResultSet query(String sql, Object... params) throws SQLException {
        flush();
        // As in executeQuery, closing the result set releases the prepared statement.
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.closeOnCompletion();
        for (int i = 0; i < params.length; i++) {
            // Parameters bind in order starting at index 1. For example, query("... WHERE SCN > ?
            // AND XID = ?", 100L, "1.2.3") binds 100 and then "1.2.3".
            ps.setObject(i + 1, params[i]);
        }
        return ps.executeQuery();
    }

    /**
     * Count records matching filter.
     */
    public long countContents(String whereClause) throws SQLException {
        flush();
        // Always limited to the current session, with the extra clause appended after AND. For
        // example, "OPERATION = 'INSERT'" gives ... WHERE SESSION_ID = ? AND OPERATION = 'INSERT'.
        // A null or empty clause counts every row in the session.
        String sql = "SELECT COUNT(*) FROM LOGMNR$CONTENTS WHERE SESSION_ID = ?";
        if (whereClause != null && !whereClause.isEmpty()) {
            sql += " AND " + whereClause;
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row; the 0 only covers a missing row.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /**
     * Get distinct operations in current session.
     */
    public List<String> getOperations() throws SQLException {
        // Flushes first so batched rows are included; each name appears once, in sorted order.
        flush();
        List<String> ops = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT DISTINCT OPERATION FROM LOGMNR$CONTENTS WHERE SESSION_ID = ? ORDER BY OPERATION")) {
            ps.setLong(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ops.add(rs.getString(1));
                }
            }
        }
        return ops;
    }

    /**
     * Get distinct tables with counts.
     */
    public List<String[]> getTableCounts() throws SQLException {
        // Each entry holds the owner, the table name and the row count as text. Rows with a NULL
        // TABLE_NAME are left out, and a NULL owner forms its own group.
        flush();
        List<String[]> tables = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT DISTINCT SEG_OWNER, TABLE_NAME, COUNT(*) as CNT\n" +
                "FROM LOGMNR$CONTENTS\n" +
                "WHERE SESSION_ID = ? AND TABLE_NAME IS NOT NULL\n" +
                "GROUP BY SEG_OWNER, TABLE_NAME\n" +
                "ORDER BY SEG_OWNER, TABLE_NAME\n")) {
            ps.setLong(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(new String[] {
                        rs.getString(1),
                        rs.getString(2),
                        String.valueOf(rs.getLong(3))
                    });
                }
            }
        }
        return tables;
    }

    /**
     * Decode raw value bytes based on data type to a human-readable string.
     * Falls back to hex when decoding fails.
     */
    private static String decodeValue(byte[] data, int dataType, int charsetForm) {
        // Picks a decoder from the stored DATA_TYPE code. If any decoder throws, for example on
        // malformed bytes, the hex form is returned instead, so MINE_VALUE yields text rather than
        // an SQL error.
        try {
            return switch (dataType) {
                case 2 -> ValueDecoder.decodeNumber(data);           // NUMBER
                case 12 -> ValueDecoder.decodeDate(data);          // DATE
                case 180 -> ValueDecoder.decodeTimestamp(data);   // TIMESTAMP
                case 181 -> ValueDecoder.decodeTimestampTz(data); // TIMESTAMP WITH TIME ZONE
                case 231 -> ValueDecoder.decodeTimestampLtz(data); // TIMESTAMP WITH LOCAL TZ
                case 23 -> bytesToHex(data);            // RAW
                case 24 -> bytesToHex(data);            // LONG RAW
                case 113 -> bytesToHex(data);           // BLOB
                case 1, 9, 96, 112 -> {           // VARCHAR2, VARCHAR, CHAR, CLOB
                    // Charset form 2 sends character types to the national decoder; any other form
                    // uses the plain string decoder.
                    if (charsetForm == 2) {
                        yield ValueDecoder.decodeNationalString(data);
                    }
                    yield ValueDecoder.decodeString(data);
                }
                default -> {
                    // Try text for unknown types
                    if (isPrintableText(data)) {
                        // An unknown type is returned as UTF-8 text when it is mostly printable,
                        // and as hex otherwise; for example, the bytes of "abc" with an unknown
                        // code come back as "abc".
                        yield new String(data, StandardCharsets.UTF_8);
                    }
                    yield bytesToHex(data);
                }
            };
        } catch (Exception e) {
            return bytesToHex(data);
        }
    }

    /**
     * Check if byte data is printable text.
     */
    private static boolean isPrintableText(byte[] data) {
        // Empty values and values over 4000 bytes never count as text.
        if (data.length == 0 || data.length > 4000) {
            return false;
        }
        int printable = 0;
        for (byte b : data) {
            // Counts printable ASCII bytes plus tab, newline and carriage return. Bytes of 128 and
            // above are negative in Java, so they are never counted.
            if ((b >= 32 && b < 127) || b == 9 || b == 10 || b == 13) {
                printable++;
            }
        }
        // Strictly more than 80% is required: 9 printable bytes out of 10 pass, while 8 out of 10
        // fail, because 8 > 8.0 is false.
        return printable > data.length * 0.8;
    }

    /**
     * Convert bytes to hex string.
     */
    private static String bytesToHex(byte[] data) {
        // All hex output goes through HexCodec.
        return HexCodec.toHex(data);
    }

    /**
     * Get the underlying connection for advanced operations.
     */
    public Connection getConnection() {
        // This is the same connection the batch statement uses. This call does not flush queued
        // contents rows, so queries on it can miss them until flush runs.
        return connection;
    }

    /**
     * Set auto-commit mode.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // With autocommit off, rows become durable only on flush, commit, endSession or close.
        connection.setAutoCommit(autoCommit);
    }

    /**
     * Commit current transaction.
     */
    public void commit() throws SQLException {
        // flush commits only when rows are queued, so this step also commits other writes, such as
        // log files, raw data and transactions, when autocommit is off.
        flush();
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Get the database file path.
     */
    public String getDbPath() {
        return dbPath;
    }

    /**
     * Get database file size in bytes.
     */
    public long getFileSize() {
        // An in-memory database has no file and reports 0.
        if (":memory:".equals(dbPath)) {
            return 0;
        }
        File file = new File(dbPath);
        // Only the main file's length is counted; in WAL mode recent writes can sit in the
        // separate -wal file, so this size can lag behind. A missing file gives 0.
        return file.exists() ? file.length() : 0;
    }

    @Override
    public void close() {
        // Rows still queued in the batch are written first. Prepared statements are closed
        // before the connection that owns them.
        try {
            flush();
        } catch (SQLException e) {
            // A failed flush is logged, and closing carries on.
            LOG.log(Level.WARNING, "Error writing queued rows", e);
        }
        try {
            if (insertContentsStatement != null) insertContentsStatement.close();
            if (insertTransactionStatement != null) insertTransactionStatement.close();
            if (updateTransactionStatement != null) updateTransactionStatement.close();
            if (insertLogFileStatement != null) insertLogFileStatement.close();
            if (insertRawDataStatement != null) insertRawDataStatement.close();
            // The isClosed check means a second close leaves the connection alone.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            // SQLExceptions are logged rather than thrown, so close declares no checked exception.
            LOG.log(Level.WARNING, "Error closing repository", e);
        }
    }

    /**
     * Holds the values parsed from one session's OPTIONS JSON for backfillSessionFields. A null
     * field means the key was absent or unreadable, and it leaves the stored column unchanged.
     */
    private static final class SessionOptions {
        private final long sessionId;
        private Long startScn;
        private Long endScn;
        private Integer optionsFlags;
        private String startTime;
        private String endTime;
        private String dictionaryPath;
        private String dictionaryName;

        private SessionOptions(long sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * True when at least one key parsed, which decides whether the session is queued for an
         * update.
         */
        private boolean hasAnyField() {
            return startScn != null
                || endScn != null
                || optionsFlags != null
                || startTime != null
                || endTime != null
                || dictionaryPath != null
                || dictionaryName != null;
        }
    }

    /**
     * MINE_VALUE SQL function - looks up column values from LOGMNR$RAW_DATA.
     * Usage: MINE_VALUE(RECORD_ID, 'COL_1') or MINE_VALUE(-RECORD_ID, 'USER_NAME')
     */
    private static final class MineValueFunction extends Function {
        /**
         * The connection this function is registered on; it runs its lookup on that same
         * connection.
         */
        private final Connection connection;

        MineValueFunction(Connection connection) {
            this.connection = connection;
        }

        @Override
        protected void xFunc() throws SQLException {
            // Fewer than two arguments raises an SQL error instead of returning NULL.
            if (args() < 2) {
                throw new SQLException("MINE_VALUE requires value reference and column name");
            }

            long signedRecordId = value_long(0);
            // A reference of 0 returns NULL. A NULL argument also reads as 0 through value_long,
            // so it returns NULL too.
            if (signedRecordId == 0L) {
                result();
                return;
            }

            // A null ColumnRef comes from a null or blank column argument.
            ColumnRef columnRef = ColumnRef.parse(value_text(1));
            if (columnRef == null) {
                result();
                return;
            }

            // The sign picks the side: 42 reads the redo rows of record 42, and -42 reads its undo
            // rows.
            long recordId = Math.abs(signedRecordId);
            boolean isRedo = signedRecordId > 0;

            // A row matches by position or by upper-cased name. When these match different rows,
            // ORDER BY COLUMN_ID with LIMIT 1 takes the lowest COLUMN_ID. For a name such as
            // 'USER_NAME' the id is -1, so only the name can match.
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COLUMN_DATA, DATA_TYPE, CHARSET_FORM\n" +
                "FROM LOGMNR$RAW_DATA\n" +
                "WHERE RECORD_ID = ?\n" +
                "  AND IS_REDO = ?\n" +
                "  AND (\n" +
                "      COLUMN_ID = ?\n" +
                "      OR (? IS NOT NULL AND UPPER(COLUMN_NAME) = ?)\n" +
                "  )\n" +
                "ORDER BY COLUMN_ID\n" +
                "LIMIT 1\n")) {
                ps.setLong(1, recordId);
                ps.setInt(2, isRedo ? 1 : 0);
                ps.setInt(3, columnRef.columnId);
                ps.setString(4, columnRef.columnName);
                ps.setString(5, columnRef.columnName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        result();
                        return;
                    }

                    // Stored NULL bytes give NULL rather than a decoded empty value.
                    byte[] data = rs.getBytes("COLUMN_DATA");
                    if (data == null) {
                        result();
                        return;
                    }

                    int dataType = rs.getInt("DATA_TYPE");
                    int charsetForm = rs.getInt("CHARSET_FORM");
                    // The bytes are decoded to text according to the stored data type and charset
                    // form.
                    result(decodeValue(data, dataType, charsetForm));
                }
            }
        }
    }

    /**
     * COLUMN_PRESENT SQL function - checks for raw data presence by name/position.
     * Usage: COLUMN_PRESENT(RECORD_ID, 'ROW_ID') or COLUMN_PRESENT(-RECORD_ID, 'COL_1')
     */
    private static final class ColumnPresentFunction extends Function {
        private final Connection connection;

        ColumnPresentFunction(Connection connection) {
            this.connection = connection;
        }

        @Override
        protected void xFunc() throws SQLException {
            // Uses the same argument checks as MINE_VALUE, but answers 1 or 0 instead of a value.
            if (args() < 2) {
                throw new SQLException("COLUMN_PRESENT requires value reference and column name");
            }

            long signedRecordId = value_long(0);
            if (signedRecordId == 0L) {
                // A zero or NULL reference reports 0 instead of NULL.
                result(0);
                return;
            }

            ColumnRef columnRef = ColumnRef.parse(value_text(1));
            if (columnRef == null) {
                result(0);
                return;
            }

            long recordId = Math.abs(signedRecordId);
            boolean isRedo = signedRecordId > 0;

            // Uses the same match rule as MINE_VALUE, without ordering, since only existence
            // matters.
            try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1\n" +
                "FROM LOGMNR$RAW_DATA\n" +
                "WHERE RECORD_ID = ?\n" +
                "  AND IS_REDO = ?\n" +
                "  AND (\n" +
                "      COLUMN_ID = ?\n" +
                "      OR (? IS NOT NULL AND UPPER(COLUMN_NAME) = ?)\n" +
                "  )\n" +
                "LIMIT 1\n")) {
                ps.setLong(1, recordId);
                ps.setInt(2, isRedo ? 1 : 0);
                ps.setInt(3, columnRef.columnId);
                ps.setString(4, columnRef.columnName);
                ps.setString(5, columnRef.columnName);
                try (ResultSet rs = ps.executeQuery()) {
                    result(rs.next() ? 1 : 0);
                }
            }
        }
    }

    /**
     * Parsed form of the SQL functions' column argument: a position plus an upper-case name, both
     * of which the queries match against.
     */
    private static final class ColumnRef {
        final int columnId;
        final String columnName;

        private ColumnRef(int columnId, String columnName) {
            this.columnId = columnId;
            this.columnName = columnName;
        }

        /**
         * Null or blank input gives null, which the functions turn into NULL or 0. For example,
         * "T.COL_3" keeps "COL_3" after the last dot, giving id 3 and name "COL_3".
         * "\"user_name\"" is unquoted to user_name, which is not a number, giving id -1 and name
         * "USER_NAME".
         */
        static ColumnRef parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            String trimmed = raw.trim();
            int dot = trimmed.lastIndexOf('.');
            // A trailing dot, as in "abc.", keeps the whole text, since nothing follows the dot.
            if (dot >= 0 && (dot + 1) < trimmed.length()) {
                trimmed = trimmed.substring(dot + 1);
            }
            trimmed = unquote(trimmed.trim());

            int columnId = parseColumnId(trimmed);
            // A positive id rewrites the name to COL_n, so "col 7", "7" and "COL_7" all match by
            // id 7 and name COL_7. An id of 0 or a non-number falls back to the upper-cased text.
            String columnName = columnId > 0 ? "COL_" + columnId : normalizeCase(trimmed);
            return new ColumnRef(columnId, columnName);
        }

        /**
         * Strips one COL_ or "COL " prefix and parses what remains. Anything else, such as
         * "ROW_ID", gives -1.
         */
        private static int parseColumnId(String column) {
            String upper = column.toUpperCase(Locale.ROOT);
            if (upper.startsWith("COL_")) {
                upper = upper.substring(4);
            } else if (upper.startsWith("COL ")) {
                upper = upper.substring(4);
            }
            try {
                return Integer.parseInt(upper);
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        /**
         * Removes surrounding double quotes and turns each doubled quote into one; for example,
         * "\"A\"\"B\"" gives A"B. A lone quote character is kept as is.
         */
        private static String unquote(String value) {
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                return value.substring(1, value.length() - 1).replace("\"\"", "\"");
            }
            return value;
        }

        private static String normalizeCase(String value) {
            // Locale.ROOT makes upper-casing independent of the default locale, so the result
            // lines up with UPPER(COLUMN_NAME) in the lookup queries.
            return value.toUpperCase(Locale.ROOT);
        }
    }
}
